/*
 * Holds one diagnostic trouble code reported by a J1939 module: source address, SPN, FMI,
 * occurrence count, CM flag, and the four lamp states with their two-bit flash codes.
 * SAEFaultDecoder fills these fields through the setters from a received packet. getFaultBytes and
 * getLampBytes pack them back into the same wire layout the decoder reads. getMessage and
 * getFMIString build display text from the optional catalogue entry, the optional Spn and the
 * resource bundle. equals and hashCode identify a fault by module address and SPN, while compareTo
 * and isSameType also take the FMI into account.
 */
package com.torriza.vei.fault;

import com.torriza.vei.adapter.Resources;
import com.torriza.vei.vehicle.elec.SFault;

import itec.util.Messages;
import itec.util.SAEModuleNames;
import itec.util.adapter.Protocol;
import itec.util.adapter.j1939.Spn;

public class J1939Fault implements SFault, Comparable<J1939Fault>
{
/**
 * Resource bundle shared by all instances, used for FMI text and for the unknown-SPN fallback
 * text.
 */
private static final Messages msg = Messages.getMessages(Resources.class);

/**
 * Catalogue definition of the SPN, looked up by the decoder; it may be null, in which case
 * getMessage falls back to text built from the numeric id.
 */
private Spn spn;
private int spnId;
/**
 * -1 marks an unset FMI; getFMIString has a key for it, and getFaultBytes encodes it as 0x1F.
 */
private int fmi = -1;
private boolean cm = false;
/**
 * -1 marks an unset count; getFaultBytes masks it to 0x7F.
 */
private int oc = -1;

private boolean milLamp = false;
private boolean stopLamp = false;
private boolean amberLamp = false;
private boolean protectLamp = false;
/**
 * Flash codes are two-bit fields, and the default 3 sets both bits, so with all four left at their
 * defaults the second byte from getLampBytes is 0xFF.
 */
private int milLampFlash = 3;
private int stopLampFlash = 3;
private int amberLampFlash = 3;
private int protectLampFlash = 3;

private boolean fromFreezeFrame = false;

/**
 * Catalogue entry for this SPN, set by the decoder; it is null when the SPN is not in the
 * catalogue.
 */
private J1939DataFault fault;

private FaultStatus faultStatus;

private int moduleAddress;

/**
 * Creation time in milliseconds, fixed at construction and not changed by any setter.
 */
private final long when = System.currentTimeMillis();

/**
 * Sets only identity, FMI and count; the lamps stay off and every flash code stays at 3.
 */
public J1939Fault(int source, int spn, int fmi, int oc)
    {
    this.moduleAddress = source;
    this.spnId = spn;
    this.fmi = fmi;
    this.oc = oc;
    }

/**
 * Leaves FMI and count at -1 until the setters run, which is how the decoder builds faults.
 */
public J1939Fault()
    {}

/**
 * Orders by module address, then SPN, then FMI. Unlike equals it also compares FMI, so two faults
 * that are equal under equals can still compare as non-zero.
 */
@Override public int compareTo(J1939Fault o)
    {
    final int BEFORE = -1;
    final int EQUAL = 0;
    final int AFTER = 1;

    if (this.getModuleAddress() < o.getModuleAddress()) return BEFORE;
    if (this.getModuleAddress() > o.getModuleAddress()) return AFTER;

    if (this.getSpnId() < o.getSpnId()) return BEFORE;
    if (this.getSpnId() > o.getSpnId()) return AFTER;

    if (this.getFmi() < o.getFmi()) return BEFORE;
    if (this.getFmi() > o.getFmi()) return AFTER;

    return EQUAL;
    }

public int getAmberLampFlash()
    {
    return amberLampFlash;
    }

public J1939DataFault getFault()
    {
    return fault;
    }

/**
 * Packs the fault into the four-byte DTC layout the decoder parses. Bytes 0 and 1 hold SPN bits
 * 0–15, the top three bits of byte 2 hold SPN bits 16–18, and the low five bits of byte 2 hold the
 * FMI. Byte 3 holds the seven-bit count with CM in bit 7. For example, SPN 0x12345, FMI 3, count 2
 * and CM false give 45 23 23 02.
 */
public byte[] getFaultBytes()
    {
    byte[] bytes = new byte[4];

    //SPN
    int spn = getSpnId();

    bytes[0] = (byte) (spn & 0xFF);
    bytes[1] = (byte) ((spn >> 8) & 0xFF);
    // Shifting right by 11 moves SPN bit 16 to bit 5, so the 0xE0 mask keeps bits 16–18; 0x12345
    // >> 11 is 0x24, which masks to 0x20.
    bytes[2] = (byte) ((spn >> 11) & 0xE0);
    //FMI
    bytes[2] |= (byte) (getFmi() & 0x1f);

    //Occurence Count
    bytes[3] = (byte) (getOccurrenceCount() & 0x7F);
    //CM
    bytes[3] |= isCm() ? 0x80 : 0x00;

    return bytes;
    }

public int getFmi()
    {
    return fmi;
    }

/**
 * Keys exist for -1, for 0 to 21 and for 31; any other value, such as 25, falls through to the
 * unknown key.
 */
public String getFMIString()
    {
    switch (getFmi())
        {
        case -1:
            return msg.msg("J1939Fault.fmi.-1");
        case 0:
            return msg.msg("J1939Fault.fmi.0");
        case 1:
            return msg.msg("J1939Fault.fmi.1");
        case 2:
            return msg.msg("J1939Fault.fmi.2");
        case 3:
            return msg.msg("J1939Fault.fmi.3");
        case 4:
            return msg.msg("J1939Fault.fmi.4");
        case 5:
            return msg.msg("J1939Fault.fmi.5");
        case 6:
            return msg.msg("J1939Fault.fmi.6");
        case 7:
            return msg.msg("J1939Fault.fmi.7");
        case 8:
            return msg.msg("J1939Fault.fmi.8");
        case 9:
            return msg.msg("J1939Fault.fmi.9");
        case 10:
            return msg.msg("J1939Fault.fmi.10");
        case 11:
            return msg.msg("J1939Fault.fmi.11");
        case 12:
            return msg.msg("J1939Fault.fmi.12");
        case 13:
            return msg.msg("J1939Fault.fmi.13");
        case 14:
            return msg.msg("J1939Fault.fmi.14");
        case 15:
            return msg.msg("J1939Fault.fmi.15");
        case 16:
            return msg.msg("J1939Fault.fmi.16");
        case 17:
            return msg.msg("J1939Fault.fmi.17");
        case 18:
            return msg.msg("J1939Fault.fmi.18");
        case 19:
            return msg.msg("J1939Fault.fmi.19");
        case 20:
            return msg.msg("J1939Fault.fmi.20");
        case 21:
            return msg.msg("J1939Fault.fmi.21");
        case 31:
            return msg.msg("J1939Fault.fmi.31");
        default:
            return msg.msg("J1939Fault.unknown_fmi");
        }
    }

/**
 * getHow and getWhat return FMI and SPN, and isSameType compares faults through them.
 */
public int getHow()
    {
    return getFmi();
    }

/**
 * Shifts the address above the low 16 bits and ORs in the SPN; address 3 with SPN 100 gives
 * 0x30064.
 */
public int getId()
    {
    return ((getModuleAddress() << 16) | getSpnId());
    }

private J1939DataFault getJ1939DataFault()
    {
    return fault;
    }

/**
 * Builds the two lamp bytes in the layout the decoder parses. Each lamp gets a two-bit field
 * written as 01 when on and 00 when off. Each flash code is masked into its own two-bit field, so
 * a value above 3 cannot spill into a neighbouring field.
 */
public byte[] getLampBytes()
    {
    byte[] bytes = new byte[2];

    bytes[0] = 0x00; // Lamp status

    bytes[0] |= protectLamp ? 0x01 : 0x00; //bit 1 = Protect Lamp
    bytes[0] |= amberLamp ? 0x04 : 0x00; //bit 3 = Amber Lamp
    bytes[0] |= stopLamp ? 0x10 : 0x00; //bit 5 = Red Stop Lamp
    bytes[0] |= milLamp ? 0x40 : 0x00; //bit 7 = Malfunction Indicator Lamp

    bytes[1] = 0x00;//Flashing mode for 4 lamps

    bytes[1] |= (protectLampFlash & 0x03); //bits 1 & 2
    bytes[1] |= (amberLampFlash << 2) & 0x0C; //bits 3 & 4
    bytes[1] |= (stopLampFlash << 4) & 0x30; //bits 5 & 6
    bytes[1] |= (milLampFlash << 6) & 0xC0; //bits 7 & 8

    return bytes;
    }

/**
 * Tries each source in turn: the catalogue description for this module address and FMI, then the
 * catalogue name, then the Spn name, and finally the unknown-SPN text with the numeric id.
 */
public String getMessage()
    {
    String message = null;

    J1939DataFault j1939DataFault = getJ1939DataFault();
    if (j1939DataFault != null)
        {
        J1939DataFaultDescription faultDescription = j1939DataFault.getFaultDescription(getModuleAddress(), getFmi());
        if (faultDescription != null)
            message = faultDescription.getMessage();
        if (message == null)
            message = j1939DataFault.getName();
        }

    if (message == null)
        {
        if (getSpn() != null)
            {
            message = getSpn().getName();
            }
        else
            {
            message = msg.msg("J1939Fault.unknown_spn", getSpnId());
            }
        }

    return message;
    }

public int getMilLampFlash()
    {
    return milLampFlash;
    }

public int getModuleAddress()
    {
    return moduleAddress;
    }

public String getModuleName()
    {
    return SAEModuleNames.getSAEName(getModuleAddress(), Protocol.J1939);
    }

public int getOc()
    {
    return oc;
    }

public int getOccurrenceCount()
    {
    return oc;
    }

public int getProtectLampFlash()
    {
    return protectLampFlash;
    }

public Spn getSpn()
    {
    return spn;
    }

public int getStopLampFlash()
    {
    return stopLampFlash;
    }

public int getWhat()
    {
    return getSpnId();
    }

public int getSpnId()
    {
    return spnId;
    }

public boolean hasFreezeFrame()
    {
    return fromFreezeFrame;
    }

public boolean isAmberLamp()
    {
    return amberLamp;
    }

public boolean isCm()
    {
    return cm;
    }

public boolean isFromFreezeFrame()
    {
    return fromFreezeFrame;
    }

public boolean isMilLamp()
    {
    return milLamp;
    }

public boolean isProtectLamp()
    {
    return protectLamp;
    }

public boolean isStopLamp()
    {
    return stopLamp;
    }

public void setAmberLamp(boolean amberLamp)
    {
    this.amberLamp = amberLamp;
    }

public void setAmberLampFlash(int amberLampFlash)
    {
    this.amberLampFlash = amberLampFlash;
    }

public void setCm(boolean cm)
    {
    this.cm = cm;
    }

public void setJ1939DataFault(J1939DataFault fault)
    {
    this.fault = fault;
    }

public void setFmi(int fmi)
    {
    this.fmi = fmi;
    }

public void setFromFreezeFrame(boolean fromFreezeFrame)
    {
    this.fromFreezeFrame = fromFreezeFrame;
    }

public void setMilLamp(boolean milLamp)
    {
    this.milLamp = milLamp;
    }

public void setMilLampFlash(int milLampFlash)
    {
    this.milLampFlash = milLampFlash;
    }

public void setModuleAddress(int moduleAddress)
    {
    this.moduleAddress = moduleAddress;
    }

public void setOc(int oc)
    {
    this.oc = oc;
    }

public void setOccurrenceCount(int oc)
    {
    if (this.oc != oc)
        {
        this.oc = oc;
        }
    }

public void setProtectLamp(boolean protectLamp)
    {
    this.protectLamp = protectLamp;
    }

public void setProtectLampFlash(int protectLampFlash)
    {
    this.protectLampFlash = protectLampFlash;
    }

public void setSpn(Spn spn)
    {
    this.spn = spn;
    }

public void setSpnId(int spn)
    {
    this.spnId = spn;
    }

public void setStopLamp(boolean stopLamp)
    {
    this.stopLamp = stopLamp;
    }

public void setStopLampFlash(int stopLampFlash)
    {
    this.stopLampFlash = stopLampFlash;
    }

/**
 * Uses the same two fields as equals, so faults that are equal share a hash code.
 */
@Override public int hashCode()
    {
    return ((getSpnId() << 16) ^ getModuleAddress());
    }

/**
 * Ignores FMI and count, so the same SPN from the same module counts as one fault whatever its
 * failure mode.
 */
@Override
public boolean equals(Object obj)
    {
    boolean eq = false;

    if (obj instanceof J1939Fault)
        {
        J1939Fault that = (J1939Fault) obj;
        eq = ((that.getModuleAddress() == this.getModuleAddress()) && (that.getSpnId() == this.getSpnId()));
        }

    return eq;
    }

public long getWhen()
    {
    return when;
    }

public FaultStatus getFaultStatus()
    {
    return faultStatus;
    }

public void setFaultStatus(FaultStatus faultStatus)
    {
    this.faultStatus = faultStatus;
    }

/**
 * Stricter than equals: the FMI must match as well as module address and SPN.
 */
public boolean isSameType(SFault fault)
    {
    boolean isSame = false;

    if (fault instanceof J1939Fault)
        {
        J1939Fault that = (J1939Fault) fault;
        isSame = ((that.getHow() == this.getHow()) &&
                (that.getWhat() == this.getWhat()) &&
                (that.getModuleAddress() == this.getModuleAddress()));
        }
    return isSame;
    }
}
