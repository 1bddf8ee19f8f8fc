/*
 * Shared numeric constants for J1939 traffic: parameter group numbers for diagnostic and
 * identification messages, special source and destination addresses, and the byte value that marks
 * a field as not available. Classes reach them by implementing the interface or by naming it.
 */
package itec.util.j1939;

public interface SAE_J1939 {

    /* Parameter Group Numbers*/
    public static final int DM1_PGN = 0xFECA;
    public static final int DM2_PGN = 0xFECB;
    public static final int DM3_PGN = 0xFECC;
    public static final int DM4_PGN = 0xFECD;
    public static final int DM5_PGN = 0xFECE;
    public static final int DM6_PGN = 0xFECF;
    public static final int DM7_PGN = 0xE300;
    public static final int DM8_PGN = 0xFED0;
    public static final int DM10_PGN = 0xFED2;
    public static final int DM11_PGN = 0xFED3;
    public static final int DM12_PGN = 0xFED4;

    /**
     * DM13_PGN and QUIET_PGN hold the same value 0xDF00, as do ID_PGN and
     * COMPONENT_IDENTIFICATION_PGN with 0xFEEB, so one switch cannot use both names of a pair as
     * case labels.
     */
    public static final int DM13_PGN = 0xDF00;

    public static final int DM19_PGN = 0xD300;
    public static final int DM20_PGN = 0xC200;
    public static final int DM21_PGN = 0xC100;
    public static final int DM23_PGN = 0xFDB5;
    public static final int DM26_PGN = 0xFDB8;
    public static final int DM27_PGN = 0xFD82;
    public static final int DM28_PGN = 0xFD80;
    public static final int DM29_PGN = 0x9E00;
    public static final int DM30_PGN = 0xA400;
    public static final int DM34_PGN = 0xA000;

    public static final int ID_PGN = 0xFEEB;
    public static final int ACK_PGN = 0xE800;
    /**
     * PGNs whose high byte is below 0xF0 are PDU1 groups, where the low byte carries the
     * destination address; these constants keep it at 00, and a destination of 0x17 turns 0xEA00
     * into 0xEA17.
     */
    public static final int REQUEST_PGN = 0xEA00;
    public static final int QUIET_PGN = 0xDF00;
    public static final int ADDRESS_CLAIM_PGN = 0xEE00;

    public static final int ELECTRONIC_ENGINE_CONTROLLER_1_PGN = 0xF004;
    public static final int HIGH_RES_VEHICLE_DISTANCE_PGN = 0xFEC1;
    public static final int VEHICLE_DISTANCE_PGN = 0xFEE0;

    public static final int VEHICLE_IDENTIFICATION_PGN = 0xFEEC;
    public static final int COMPONENT_IDENTIFICATION_PGN = 0xFEEB;
    public static final int SOFTWARE_IDENTIFICATION_PGN = 0xFEDA;

    //Special Addresses
    public static final int NULL_ADDR = 0xfe;
    public static final int BROADCAST_ADDR = 0xff; //255
    //TODO We need to pick an arbitrary address for the field service tool
    public static final int SERVICE_TOOL_ADDR = 0xf9;
    
    /* Proprietary messages with all data fields read and write. CAREFUL!*/
    public static final int PROPRIETARY_A_PGN = 0xEF00; //PDU1, Prop A, Dest specific.
    
    public static final int NA = 0xff; //Value 'Not Available' in many fields
    
    public static final int TIME_ADJUST_PGN = 0xd500; //Time/Date Adjust
}
