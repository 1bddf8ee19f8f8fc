/*
 * Looks up a table that a static initializer fills once. The first 34 addresses come from the
 * order of an array, and a few special addresses are added one by one. getSAEName falls back to a
 * localized message for any address not in the table.
 */
package itec.util.j1939;

import com.torriza.vei.adapter.Resources;

import itec.util.HashMapK;
import itec.util.MapK;
import itec.util.Messages;

/**
 * Names of the preferred J1939 source addresses (J1939 appendix B, industry group 0).
 */
public class J1939ModuleNames {
    private static final Messages msg = Messages.getMessages(Resources.class);

    private static final MapK<Integer, String> names = new HashMapK<Integer, String>();
    static {
        String[] n = { "Engine #1", "Engine #2", "Turbocharger", "Transmission #1", "Transmission #2",
                "Shift Console - Primary", "Shift Console - Secondary", "Power TakeOff", "Axle - Steering",
                "Axle - Drive #1", "Axle - Drive #2", "Brakes - System Controller", "Brakes - Steer Axle",
                "Brakes - Drive Axle #1", "Brakes - Drive Axle #2", "Retarder - Engine", "Retarder - Driveline",
                "Cruise Control", "Fuel System", "Steering Controller", "Suspension - Steer Axle",
                "Suspension - Drive Axle #1", "Suspension - Drive Axle #2", "Instrument Cluster #1",
                "Trip Recorder", "Passenger-Operator Climate Control #1", "Alternator/Electrical Charging System",
                "Aerodynamic Control", "Vehicle Navigation", "Vehicle Security", "Electrical System",
                "Starter System", "Tractor-Trailer Bridge #1", "Body Controller" };
        // Each name's position in the array is its address, so Engine #1 is 0 and Body Controller
        // is 33. Inserting an entry moves every later name to a new address.
        for (int i = 0; i < n.length; i++) names.put(i, n[i]);
        // Addresses 34 to 60, and others not listed, get the unknown text.
        names.put(61, "Exhaust Emission Controller");
        names.put(249, "Off Board Diagnostic-Service Tool #1");
        names.put(250, "Off Board Diagnostic-Service Tool #2");
        names.put(254, "Null Address");
        // 255 is the same global address that J1939TransportProtocol broadcasts to.
        names.put(255, "Global");
    }

    private J1939ModuleNames() {
    }

    /**
     * @return the name, or a text with the number for an address not in the table.
     */
    public static String getSAEName(int address) {
        String name = names.getK(address);
        return name != null ? name : msg.msg("J1939ModuleNames.unknown", String.valueOf(address));
    }
}
