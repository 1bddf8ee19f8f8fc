/*
 * Reads four event data records from the engine over J1939, each by its own PGN, and hands each
 * decoded Result to the caller's callback in a fixed order. Each read runs as an EngineRequest
 * through requestAndWait, so the request and response exchange happens on the engine's request
 * path while the caller waits. A valid response is split into a freeze frame starting at byte 6,
 * followed by a count of 9-byte pre-event samples and then post-event samples, whose counts come
 * from bytes 3 and 4. Bit fields are pulled out by value and labelled by status using the
 * valueMasks table.
 */
package itec.v.elec.engine.nav.feature;

import com.torriza.vei.vehicle.elec.SParameter;

import itec.util.adapter.Bus;
import itec.util.adapter.Packet;
import itec.util.adapter.PacketImpl;
import itec.v.elec.engine.EngineRequest;
import itec.v.elec.engine.feature.EDRFeature;
import itec.v.elec.engine.nav.ITorrizaEngine;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.log4j.Logger;

public class TorrizaEDRFeature implements EDRFeature {
	public TorrizaEDRFeature(ITorrizaEngine engine){
		this.engine = engine;
	}
	
	private static final Logger logger = Logger.getLogger(TorrizaEDRFeature.class);

	private ITorrizaEngine engine;
	/**
	 * Records are read one after another, and each result reaches the callback before the next
	 * request; a failed read is still delivered, carrying its error text.
	 */
	public void execute(Callback c) {
		c.result(execute("Last Stop Record 1", 0xFFA9));
		c.result(execute("Last Stop Record 2", 0xFFAA));
		c.result(execute("First Hard Accel/Decel event", 0xFFAB));
		c.result(execute("Second Hard Accel/Decel event", 0xFFAC));
	}
	
	public SParameter getHardBreakThresholdParameter(){
		return engine.findSParameter(0x59, 5);
	}
	
	/**
	 * Requests one EDR record by its PGN and decodes the response into a result.
	 * @param name
	 * @param pgn
	 * @return
	 */
	private Result execute(final String name, final int pgn){
		// Offsets 0..8 of each event sample are the ones read in processEDRframe, which is why
		// each sample is 9 bytes.
		final int FF_OFFSET = 6;
		final int EVENT_LENGTH = 9;
		final long now = System.currentTimeMillis();
		final Result result = new Result(name, pgn);
		// The anonymous request fills the shared result, and the method returns that object once
		// requestAndWait returns.
		engine.requestAndWait(new EngineRequest(){

			public void execute() {
				Packet request = PacketImpl.newJ1939(true,
						pgn, 0xF9, 0, 6, System.currentTimeMillis(), new byte[8]);
				itec.util.adapter.Packet response = engine.getBus()
						.sendAndWait(request, new Bus.Filter() {
									// Only a packet whose id equals the requested PGN and whose
									// source address is 0 counts as the response.
									public boolean matches(Packet p) {
										return p.getId() == pgn
												&& p.getSourceAddress() == 0;
									}
								}, 14200, 3);
				if (response == null) {
					result.error.append("No response to EDR request: " + request.toShortString(true, true));
				} else {
					int ack = response.get8(1);
					// Byte 1 is the acknowledgement and byte 2 a code: ack 1 with code 5 records
					// nothing, ack 0 is decoded, and any other pair goes to the error table.
					if (ack!=1 || response.get8(2)!=5) {
						if(ack==0){//expecting a valid response
							int preeventCount = response.get8(3);
							int posteventCount = response.get8(4);
							int freezeframeLength = 115;
							// Example: 2 pre-event and 3 post-event samples need 6 + 18 + 115 + 27
							// = 166 bytes; a shorter response records an error and returns before
							// any signal is added.
							int expected = FF_OFFSET+preeventCount*EVENT_LENGTH+freezeframeLength+posteventCount*EVENT_LENGTH;
							int actual = response.getLength();
							if(actual<expected){
								result.error.append("EDR Response is too short: "+
										actual+"<"+expected
										+"\n   req:"+request.toShortString(true, true)
										+"\n  resp:"+response.toShortString(true, true)+"\n");
								return;
							}
							for(int i=0;i<preeventCount;i++){
								// Pre-event samples sit right after the freeze frame, at byte 121
								// + 9*i, so with two samples at 121 and 130.
								result.pre.add(processEDRframe(response.getData(), freezeframeLength+FF_OFFSET+i*EVENT_LENGTH));
							}
							// The freeze frame is walked by advancing offset by each field's
							// width: 4 bytes for get32, 2 for get16, 1 for get8.
							int offset = 6;
														 
							// Each raw integer is multiplied by its scale, so a raw total distance
							// of 123456 gives 123.456 km.
							result.freezeframe.add(new EDRSignal("Total Distance", response.get32(offset)*0.001, "km"));offset+=4;
							result.freezeframe.add(new EDRSignal("Trip Distance", response.get32(offset)*0.01, "km"));offset+=4;
							result.freezeframe.add(new EDRSignal("Average Vehicle Speed", response.get16(offset)*0.01, "kph"));offset+=2;
							result.freezeframe.add(new EDRSignal("Trip Idle percent time", response.get32(offset)*0.0122, "%"));offset+=4;
							// Raw engine hours are divided by 3600, so 7200 gives 2.0 hr.
							result.freezeframe.add(new EDRSignal("Engine Hours", response.get32(offset)/60./60., "hr"));offset+=4;
							result.freezeframe.add(new EDRSignal("Trip Time in minutes", response.get32(offset)/6000., "min"));offset+=4;
							result.freezeframe.add(new EDRSignal("Trip Idle Time in Hrs", response.get32(offset)*0.01, "hr"));offset+=4;
							result.freezeframe.add(new EDRSignal("Average Engine Torque/load", response.get16(offset)*0.1, "Nm"));offset+=2;
							result.freezeframe.add(new EDRSignal("Average Fuel Rate", response.get16(offset)*0.01, "L/hr"));offset+=2;
							result.freezeframe.add(new EDRSignal("Trip Fuel Used", response.get32(offset)*0.1, "L"));offset+=4;
							result.freezeframe.add(new EDRSignal("Trip Idle Fuel Used", response.get32(offset)*0.1, "L"));offset+=4;

							// The time stamp is one byte per field; seconds and days count in
							// quarters, and the year adds 1985, so a raw 38 gives 2023.
							result.freezeframe.add(new EDRSignal("Time Stamp Seconds", response.get8(offset++)*0.25, "s"));
							result.freezeframe.add(new EDRSignal("Time Stamp Minutes", response.get8(offset++), "min"));
							result.freezeframe.add(new EDRSignal("Time Stamp Hours", response.get8(offset++), "hr"));
							result.freezeframe.add(new EDRSignal("Time Stamp Days", response.get8(offset++)*0.25, "day"));
							result.freezeframe.add(new EDRSignal("Time Stamp Months", response.get8(offset++), "month"));
							result.freezeframe.add(new EDRSignal("Time Stamp Year", response.get8(offset++)+1985, "year"));
							// Both local offsets subtract 125 from the raw byte.
							result.freezeframe.add(new EDRSignal("Local Minutes Offset", response.get8(offset++)-125, "min"));
							result.freezeframe.add(new EDRSignal("Local Hours Offset", response.get8(offset++)-125, "hr"));
							// All four 2-bit switch fields share one byte at bit offsets 0, 2, 4
							// and 6, so offset advances only once after the fourth.
							result.freezeframe.add(new EDRSignal("Accelerator Interlock Switch", switchState(response.getData(), offset, 0),null));
							result.freezeframe.add(new EDRSignal("Brake Switch", switchState(response.getData(), offset, 2),null));
							result.freezeframe.add(new EDRSignal("Clutch Switch", switchState(response.getData(), offset, 4),null));
							result.freezeframe.add(new EDRSignal("Cruise Control Enable Switch", switchState(response.getData(), offset, 6),null));
							offset++;
							// Coolant subtracts 40, so raw 130 gives 90 C; oil temperature is
							// 16-bit, so 11000 gives 11000*0.03125 - 273 = 70.75 C.
							result.freezeframe.add(new EDRSignal("Engine Coolant Temperature", response.get8(offset++)-40, "C"));
							result.freezeframe.add(new EDRSignal("Engine Oil Pressure", response.get8(offset++)*0.580150951, "psi"));
							result.freezeframe.add(new EDRSignal("Engine Oil Temperature", response.get16(offset)*0.03125 - 273, "C"));offset+=2;

							// The low 3 bits give the DPF status, so raw 7 falls to the default
							// label "Not available".
							int value = response.get8(offset)&0x07;
							String str;
							switch(value){
								case 0: str = "Regeneration not needed"; break;
								case 1: str = "Regeneration needed - lowest level"; break;
								case 2: str = "Regeneration needed - moderate level"; break;
								case 3: str = "Regeneration needed - highest level"; break;
								case 4: str = "Reserved for SAE assignment"; break;
								case 5: str = "Reserved for SAE assignment"; break;
								case 6: str = "Reserved for SAE assignment"; break;
								default: str = "Not available";
							}
							result.freezeframe.add(new EDRSignal("DPF Trap Status", str+" ("+value+")",null));
							// The upper 5 bits of the same byte give the PTO state (0..31); values
							// 20 to 31 fall to the default "Not defined" label.
							int value1 = (response.get8(offset)>>3)&0x1F;
							String str1;
							switch(value1){
								case 0: str1="Off/Disabled"; break;
								case 1: str1="Hold"; break;
								case 2: str1="Remote Hold"; break;
								case 3: str1="Standby"; break;
								case 4: str1="Remote Standby"; break;
								case 5: str1="Set"; break;
								case 6: str1="Decelerate/Coast"; break;
								case 7: str1="Resume"; break;
								case 8: str1="Accelerate"; break;
								case 9: str1="Accelerator Override"; break;
								case 10: str1="Preprogrammed set speed 1"; break;
								case 11: str1="Preprogrammed set speed 2"; break;
								case 12: str1="Preprogrammed set speed 3"; break;
								case 13: str1="Preprogrammed set speed 4"; break;
								case 14: str1="Preprogrammed set speed 5"; break;
								case 15: str1="Preprogrammed set speed 6"; break;
								case 16: str1="Preprogrammed set speed 7"; break;
								case 17: str1="Preprogrammed set speed 8"; break;
								case 18: str1="PTO set speed memory 1"; break;
								case 19: str1="PTO set speed memory 2"; break;
								case 0x2B67: str1="Not available"; break;
								default: str1 = value1+" Not defined";
							}
							result.freezeframe.add(new EDRSignal("PTO State", str1+" ("+value1+")",null));
							// Post-event samples are located by fixed arithmetic rather than the
							// running offset, starting at 121 + 9*pre; with 2 pre-event samples
							// the first is at 139.
							for(int i=0;i<posteventCount;i++){
								result.post.add(processEDRframe(response.getData(), freezeframeLength+FF_OFFSET+i*EVENT_LENGTH+preeventCount*EVENT_LENGTH));
							}
						} else {
							String[] errors = {
									"No Error in the system, Data transmission is successful",
									"Undefined request command (Byte1 => 0x00, Only read request is supported for this delivery)",
									"Data Length is not sufficient ( DLC = 0x08)",
									"Engine running",
									"Vehicle Moving",
									"EEP Memory failure",
									"Requested event is not yet occurred in the system.",
							};
							// The code in byte 2 indexes the table; a code past its end is
							// reported as an unknown error with its number.
							int errorCode = response.get8(2);
							String errorString = errorCode<errors.length&&errorCode>=0?errors[errorCode]:"Unknown Error: "+errorCode;
							result.error.append("Failed to read EDR "+Integer.toHexString(pgn)+": "+errorString+"\nresponse: "+response.toShortString(true, true));
						}
					}
				}
			}

			// The time stamp is when this record's read was started, not when the engine ran the
			// request.
			public long getTimeStamp() {
				return now;
			}
			
		}, 15000);
		return result;
	}
	
	/**
	 * Decodes one 9-byte sample: bytes 0 and 1 each hold four 2-bit fields, byte 2 holds two
	 * nibbles, bytes 3 and 4 pack several smaller fields, and bytes 5 to 8 are whole-byte values.
	 */
	private List<EDRSignal> processEDRframe(byte[] frame, int offset){
		List<EDRSignal> list = new ArrayList<EDRSignal>();
	//	+---Freeze Frame----------------
	//
	//	Bit1 Bit2 State        Interpretation
	//	---- ---- --------    -------------
	//	0    0    Disabled    Retarder Slowly Disabled
	//	0    1    Enabled     Retarder in control of vehicle speed
	//	1    0    Error       Proper Feedback Not Detected
	//	1    1    NA          Retarder Not Installed
	//
		list.add(new EDRNASignal("ABS Retarder Status", status(frame, offset, 0,2,"Disabled","Enabled","Error","Not Avaliable"),null));
		list.add(new EDRNASignal("ABS Brake Control Status - Tractor", status(frame, offset, 2,2,"ABS passive","ABS Active","ABS Error","ABS Not Available"),null));
		list.add(new EDRNASignal("ABS Warning Lamp Status - Tractor", status(frame, offset, 4,2,"Off","On","Reserved","Take No Action"),null));
		list.add(new EDRNASignal("ABS Brake Control Status - Trailer", status(frame, offset, 6,2,"ABS passive","ABS Active","ABS Error","ABS Not Available"),null));

		list.add(new EDRSignal("ABS Warning Lamp Status - Trailer", status(frame, offset+1, 0, 2, "Off","On","Reserved","Take No Action"), value(frame, offset+1, 0, 2),null));
		list.add(new EDRSignal("Brake Status Parking", status(frame, offset+1, 2, 2, "Not Actuated","Actuated","Error","Not Available"), value(frame, offset+1, 2, 2),null));
		list.add(new EDRSignal("Brake Status Service", status(frame, offset+1, 4, 2, "Brake Depressed","Brake Pressed","Brake Pressed","Brake Pressed"), value(frame, offset+1, 4, 2),null));
		list.add(new EDRSignal("Clutch Switch", status(frame, offset+1, 6, 2, "Clutch Not Pressed","Clutch Pressed","Error","Not Available"), value(frame, offset+1, 6, 2),null));
		// Pedal position and retarder torque are 4-bit nibbles, raw 0..15, each passed with its
		// own scale and unit.
		list.add(new EDRSignal("Accelerator Pedal Position",  value(frame, offset+2, 0,4), 0,7.14,"percent"));
		list.add(new EDRSignal("Engine Retarder Percent Torque", value(frame, offset+2, 4,4), 0,8.9,"percent"));
		// The gear is the low 5 bits of byte 3, and the top 3 bits of that byte index the eight
		// cruise labels.
		list.add(new EDRSignal("Transmission Gear", value(frame, offset+3, 0,5),null));
		list.add(new EDRSignal("Cruise Control Active", status(frame, offset+3, 5, 3, "Disabled","Standby","Enabled","Enabled","Enabled","Enabled","Enabled","Enabled"), value(frame, offset+3, 5, 3),null));
		list.add(new EDRSignal("Cruise Control States", status(frame, offset+4, 0, 3, "Off/Disabled","Hold","Accelerate","Decelerate","Resume","Set","Accelerator Override","Not available"), value(frame, offset+4, 0, 3),null));
		list.add(new EDRSignal("Engine Retarder Status", status(frame, offset+4, 3, 2, "Not Active","Active","Error","Not Available"), value(frame, offset+4, 3, 2),null));
		list.add(new EDRSignal("Two Speed Axle Switch", status(frame, offset+4, 5, 2, "Low Speed Range","High Speed Range","Error","Not Available"), value(frame, offset+4, 5, 2),null));
		// One bit at position 7 picks between the two fault-code labels.
		list.add(new EDRSignal("Fault Code Active Status", status(frame, offset+4, 7, 1, "No Fault Codes","Fault Codes Logged"), value(frame, offset+4, 7, 1),null));
		list.add(new EDRSignal("Cruise Control Set Speed", value(frame, offset+5, 0, 8), 0,1,"kph"));
		list.add(new EDRSignal("Engine Speed",             value(frame, offset+6, 0, 8), 0,10,"RPM"));
		list.add(new EDRSignal("Vehicle Speed",            value(frame, offset+7, 0, 8), 0,1,"kph"));
		list.add(new EDRSignal("Engine Load",              value(frame, offset+8, 0, 8), 0,0.49,"percent"));
		return list;
	}
	
	private String status(byte[] frame, final int offset, final int bitOffset, final int bitLength, String ... states){
		// A field of n bits should have 2^n labels, for example 4 for 2 bits; a mismatch only logs
		// a warning, and a value past the last label then throws ArrayIndexOutOfBoundsException.
		if(valueMasks[bitLength]+1!=states.length){
			logger.warn("Bit length does not match number of statuses:"+bitLength+" :"+Arrays.asList(states));
		}
		long value = value(frame, offset, bitOffset, bitLength);
		// The label is returned with the raw value appended, for example "On (1)".
		return states[(int) value] + " (" + value + ")";
	}


	/**
	 * Entry n is 2^n - 1, giving the low-n-bit mask for field widths 0 to 8; a larger width has no
	 * entry.
	 */
	final int[] valueMasks = { 0, 1, 3, 7, 15, 31, 63, 127, 255 };

	private String switchState(byte[] frame, int offset, int bitOffset){
		//Bit1 Bit2 State      Interpretation
		//---- ---- --------- -------------
		//0    0    Off       Switch turned Off
		//0    1    On        Switch turned On
		//1    0    Error     Switch Error
		//1    1    NA        Switch Not Installed
		return status(frame, offset, bitOffset,2, "Off","On","Error","Not Available");
	}
		
	private long value(byte[] frame, int byteOffset, int bitOffset, int bitLength) {
		// The signed byte is shifted right and masked, and the mask drops sign-extended bits while
		// the field stays within 8 bits; for 0xB4 with bitOffset 2 and width 2, binary 10110100
		// yields 01, so 1.
		return ((long)(frame[byteOffset]>>bitOffset & valueMasks[bitLength]));
	}
}
