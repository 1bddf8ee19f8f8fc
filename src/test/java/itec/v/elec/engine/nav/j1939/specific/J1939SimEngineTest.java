/*
 * Starts the simulator program through its main and finds the window it shows. It then joins the
 * cable as a diagnostic tool would, requests one parameter group and waits for the answer, and
 * listens for two broadcast groups from source address 0.
 */
package itec.v.elec.engine.nav.j1939.specific;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import itec.denim.DataAccess;
import itec.util.adapter.Bus;
import itec.util.adapter.Packet;
import itec.util.adapter.PacketBus;
import itec.util.adapter.PacketImpl;
import itec.util.adapter.Protocol;
import itec.util.adapter.RP1210A;

import java.awt.Frame;
import java.net.ServerSocket;
import java.util.HashSet;
import java.util.Set;

import javax.swing.JFrame;

import org.junit.Test;

/**
 * The simulator program: its window with the cable menu, and its traffic seen by a tool on the
 * loopback cable.
 */
public class J1939SimEngineTest {

	@Test(timeout = 30000)
	public void broadcastsAndAnswersOnTheCable() throws Exception {
		System.setProperty(DataAccess.MEMORY_PROPERTY, "true");
		// Port 0 lets the system pick a port that is free at this moment. Its number goes into the
		// RP1210A port property before main runs and before this test's adapter connects.
		ServerSocket free = new ServerSocket(0);
		System.setProperty(RP1210A.PORT_PROPERTY, String.valueOf(free.getLocalPort()));
		free.close();

		J1939SimEngine.main(new String[0]);
		JFrame window = null;
		// The last visible JFrame found is kept. When main showed none, window stays null and the
		// next assert fails.
		for (Frame f : Frame.getFrames()) {
			if (f instanceof JFrame && f.isVisible()) {
				window = (JFrame) f;
			}
		}
		assertNotNull(window);
		assertEquals("Cable", window.getJMenuBar().getMenu(0).getText());

		PacketBus toolSide = PacketBus.newInstance();
		RP1210A adapter = new RP1210A(toolSide.clone());
		Bus tool = toolSide.clone();
		adapter.connect();
		try {
			// This is a J1939 request, PGN 0xEA00, whose three data bytes name PGN 65260 (0xFEEC)
			// low byte first. The wait keeps the first packet whose id is 65260.
			Packet vin = tool.sendAndWait(PacketImpl.newPacket(Protocol.J1939, 0xEA00, 0xF9, 0, 6, new int[] { 0xEC, 0xFE, 0 }),
					p -> p.getId() == 65260, 1000, 3);
			assertEquals("1SIMENGENVINI6ENG*", new String(vin.getData()));
			// DM1 each second and the engine speed group every 100 ms, from 5 s on
			Set<Integer> heard = new HashSet<Integer>();
			long end = System.currentTimeMillis() + 15000;
			while (!(heard.contains(65226) && heard.contains(61444)) && System.currentTimeMillis() < end) {
				Packet p = tool.read(100);
				// Null reads are skipped, and so are packets from any source but address 0.
				if (p != null && p.getSourceAddress() == 0) {
					heard.add(p.getId());
				}
			}
			// The failure message is the set itself, so it shows which groups did arrive before
			// the deadline.
			assertTrue(heard.toString(), heard.contains(65226) && heard.contains(61444));
		} finally {
			adapter.disconnect();
		}
	}
}
