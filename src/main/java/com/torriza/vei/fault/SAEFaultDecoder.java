/*
 * Turns received J1939 diagnostic packets into J1939Fault objects. A static catalogue of fault
 * definitions is loaded from faults.xml beside this class, keyed by SPN and attached to each
 * decoded fault; addFaultDescription can add descriptions to it. getFaults accepts seven PGNs,
 * splits the payload after the two lamp bytes into four-byte DTCs, and copies the lamp states onto
 * every fault. getFaultStatus maps the same seven PGNs to a status, which getFaults itself does
 * not set.
 */
package com.torriza.vei.fault;

import com.torriza.vei.vehicle.elec.SFault;
import com.torriza.vei.vehicle.elec.SFault.FaultStatus;

import itec.util.HashMapK;
import itec.util.MapK;
import itec.util.adapter.Packet;
import itec.util.j1939.PgnMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.bind.JAXB;

public class SAEFaultDecoder
    {
    /**
     * Shared by all instances and static callers, and filled by the static block below before any
     * method can use it.
     */
    private static MapK<Integer, J1939DataFault> faults = new HashMapK<Integer, J1939DataFault>();
    static
        {
        FaultList faultList = JAXB.unmarshal(SAEFaultDecoder.class.getResourceAsStream("faults.xml"), FaultList.class);
        for (J1939DataFault fault : faultList.getFault())
            faults.put(fault.getSpn(), fault);
        }

    public static void addFaultDescription(int spn, J1939DataFaultDescription description)
        {
        J1939DataFault fault = faults.getK(spn);
        if (fault != null)
            {
            // Descriptions are held as an array, so they are copied into a list, extended and
            // written back; an SPN that is not in the catalogue is ignored.
            List<J1939DataFaultDescription> descriptions = new ArrayList<J1939DataFaultDescription>(Arrays.asList(fault.getDescriptions()));
            descriptions.add(description);
            fault.setDescriptions(descriptions.toArray(new J1939DataFaultDescription[descriptions.size()]));
            }
        }

    private boolean isFaultPacket(int pgn)
        {
        return pgn == 0xfeca || pgn == 0xfecb || pgn == 0xfecf || pgn == 0xfed4 || pgn == 0xfdb5 || pgn == 0xfd82 || pgn == 0xfd80;
        }

    public List<? extends SFault> getFaults(Packet packet)
        {
        int pgn = packet.getId();
        List<J1939Fault> faults = new ArrayList<J1939Fault>();
        if (isFaultPacket(pgn))
            {
            int len = packet.getLength();
            byte[] data = packet.getData(0, len);
            int sa = packet.getSourceAddress();
            // A payload over 8 bytes holds two lamp bytes followed by whole four-byte DTCs. If the
            // rest is not a multiple of 4, no DTC is decoded. For example, length 14 yields DTCs
            // at offsets 2, 6 and 10.
            if (len > 8)
                {
                if ((len - 2) % 4 == 0)
                    {
                    for (int i = 2; i < len; i += 4)
                        {
                        J1939Fault fault = getFault(data, i, sa);
                        if (fault != null)
                            faults.add(fault);
                        }
                    }
                }
            else
                {
                // A single-frame payload carries one DTC at offset 2; bytes after offset 5 are not
                // read.
                J1939Fault fault = getFault(data, 2, sa);
                if (fault != null)
                    faults.add(fault);
                }
            for (J1939Fault fault : faults)
                {
                // A lamp counts as on only when its two-bit field is exactly 01; 00, 10 and 11 all
                // leave it off.
                fault.setProtectLamp((data[0] & 0x03) == 0x01);
                fault.setAmberLamp((data[0] & 0x0c) == 0x04);
                fault.setStopLamp((data[0] & 0x30) == 0x10);
                fault.setMilLamp((data[0] & 0xc0) == 0x40);

                // Flash codes are stored unchanged, as values from 0 to 3.
                fault.setProtectLampFlash((data[1] & 0x03));
                fault.setAmberLampFlash((data[1] & 0x0C) >> 2);
                fault.setStopLampFlash((data[1] & 0x30) >> 4);
                fault.setMilLampFlash((data[1] & 0xC0) >> 6);
                }
            }
        return faults;
        }

    public static FaultStatus getFaultStatus(Packet packet)
        {
        switch(packet.getId())
            {
            case 0xfd82:
            case 0xfecf:
                return FaultStatus.PENDING;
            case 0xfdb5:
            case 0xfecb:
                return FaultStatus.PREVIOUSLY_ACTIVE;
            case 0xfeca:
            case 0xfed4:
                return FaultStatus.ACTIVE;
            case 0xfd80:
                return FaultStatus.PERMANENT_ERASED;
            }
        // Any other PGN has no status and returns null.
        return null;
        }

    public J1939Fault getFault(byte[] data, int off, int sa)
        {
        J1939Fault fault = null;
        // Rebuilds the 19-bit SPN: bytes 0 and 1 give bits 0–15, and shifting the top three bits
        // of byte 2 left by 11 puts them at bits 16–18. For example, bytes 45 23 23 give SPN
        // 0x12345 and FMI 3.
        int spn = ((data[off + 0] & 0xFF) | ((data[off + 1] & 0xFF) << 8) | ((data[off + 2] & 0xE0) << 11));

        // An SPN of 0, or one with all 19 bits set, is skipped and null is returned, so getFaults
        // leaves that slot out.
        if ((spn != 0) && (spn != 0x7FFFF))
            {
            fault = new J1939Fault();
            fault.setSpnId(spn);
            // Either lookup may return null; getMessage then falls back to other text.
            fault.setSpn(PgnMap.getSpnMap().getK(spn));
            fault.setFmi((data[off + 2] & 0x1f));
            fault.setOccurrenceCount((data[off + 3] & 0x7F));
            fault.setCm((data[off + 3] & 0x80) == 0x80);
            fault.setModuleAddress(sa);
            fault.setJ1939DataFault(faults.getK(spn));
            }
        return fault;
        }
    }
