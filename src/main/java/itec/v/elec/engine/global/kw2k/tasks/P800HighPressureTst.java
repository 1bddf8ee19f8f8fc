/*
 * Runs the rail high-pressure routine on the ECU and turns its five sub-test results into result
 * globals. execute refills the shared results array, then queues one runnable on the connection
 * scheduler and returns null. The runnable starts the routine, polls it, reads each newly reported
 * sub-test, checks the final state and publishes the globals. Every failure path reports
 * RTNCODE_CANCELLED and leaves resultGlobals null.
 */
package itec.v.elec.engine.global.kw2k.tasks;

import com.google.common.util.concurrent.Uninterruptibles;
import com.torriza.vei.vehicle.SResponse;
import com.torriza.vei.vehicle.elec.SGlobal;
import com.torriza.vei.vehicle.uom.IValueInfo;

import itec.denim.DataAccess;
import itec.denim.Unit;
import itec.util.adapter.Packet;
import itec.v.ListValidator;
import itec.v.RangeValidator;
import itec.v.ValueInfo;
import itec.v.ValueValidator;
import itec.v.elec.SGlobalConstant;
import itec.v.elec.engine.SEngine;
import itec.v.elec.engine.feature.HighPressurePumpTestFeature;
import itec.v.elec.engine.global.kw2k.KWP2KEngine;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

public class P800HighPressureTst extends P800GenericTst implements HighPressurePumpTestFeature {

	/**
	 * Sub-tests 0 to 3 fill status, rise and fall time. Sub-test 4 fills status and the three fall
	 * times.
	 */
	private static class PressureResult {
		public int riseTime;
		public int fallTime;
		public int fallTime2;
		public int fallTime3;
		
		public int statusCode;
	}
	
	private static final Logger logger = Logger.getLogger(P800HighPressureTst.class);

	public P800HighPressureTst(KWP2KEngine a_engine) {
		super(a_engine);
	}
	
	public String getName() {
		return "RailHighPressure";
	}

	/**
	 * Indexed by the sub-test number read from identifier 0x31, and refilled with fresh objects on
	 * each execute.
	 */
	private final PressureResult[] results = new PressureResult[5];
	
	/**
	 * Written on the scheduler thread and read by callers of getResultGlobals; it is assigned only
	 * after the full list is built.
	 */
	private volatile List<SGlobal> resultGlobals;
	
	public List<SGlobal> getResultGlobals() {
		return resultGlobals;
	}


	@Override
	public SResponse execute() {
		for(int i = 0; i <5; i++) {
			results[i] = new PressureResult();
		}

		ecuConnection.runInsideScheduler(new Runnable() {
			@Override
			public void run() {
				resultGlobals = null;
				updateTestStatus(P800TaskReturnCodes.RTNCODE_INITIALIZED, "Starting the test.");
				Packet response = ecuConnection.smartMsgSendAndWait(new byte[] { 0x31, 0x14, 0x00, 0x00,
						0x00, 0x00, 0x00, 0x00,
						0x00, 0x00, 0x00, 0x00,
						0x00, 0x00, 0x00, 0x00,
						0x00, 0x00, 0x00, 0x00,
						0x00, 0x00, 0x00, 0x00,
						0x00, 0x00, 0x00, 0x00,
						0x00,
				});
				if(response == null) {
					updateTestStatus(P800TaskReturnCodes.RTNCODE_CANCELLED, "Lost communication with the ECU. Test aborted.");
					return;
				}

				if(response.get8(0) == 0x7F) {
					logger.warn("Failed to start test. Response from ECU: "+response.toShortString(true, true));
					updateTestStatus(P800TaskReturnCodes.RTNCODE_CANCELLED, "Unable to start the test. Response code: "+response.get8(2));
					return;
				}
				

				updateTestStatus(P800TaskReturnCodes.RTNCODE_RUNNING, "Running the test.");
				Uninterruptibles.sleepUninterruptibly(500, TimeUnit.MILLISECONDS);
				//ok test started, query results
				boolean run = true;
				// The start value 0xFF makes the first reported sub-test count as new, unless the
				// ECU itself reports 0xFF.
				int lastResult = 0xFF;
				while(run) {
					response = ecuConnection.smartMsgSendAndWait(new byte[] { 0x33, 0x14 });
					if(response == null) {
						updateTestStatus(P800TaskReturnCodes.RTNCODE_CANCELLED, "Lost communication with the ECU. Test aborted.");
						return;
					}
					// A 0x7F reply to the poll marks the end of the test; the state read from
					// identifier 0x34 then decides the outcome.
					if(response.get8(0) == 0x7F) {
						logger.warn("Test complete. Received message: "+response.toShortString(true, true));
						break;
					}
					// A nonzero byte 2 means a sub-test result is ready. Identifiers 0x30, 0x32
					// and 0x33 are read only when the number in 0x31 changes, so repeat polls of
					// the same sub-test are skipped.
					if(response.get8(2)!=0) {
						Packet r31 = ecuConnection.smartMsgSendAndWait(new byte[] { 0x21, 0x31 });
						if(r31 == null) {
							updateTestStatus(P800TaskReturnCodes.RTNCODE_CANCELLED, "Lost communication with the ECU. Test aborted.");
							return;
						}
						logger.info("R31: "+r31.toShortString(true, true));
						int resultNumber = r31.get8(2);
						if(lastResult != resultNumber) {
							lastResult = resultNumber;
							
							Packet r30 = ecuConnection.smartMsgSendAndWait(new byte[] { 0x21, 0x30 });
							Packet r32 = ecuConnection.smartMsgSendAndWait(new byte[] { 0x21, 0x32 });
							Packet r33 = ecuConnection.smartMsgSendAndWait(new byte[] { 0x21, 0x33 });
							if(r30 == null || r32 == null || r33 == null) {
								updateTestStatus(P800TaskReturnCodes.RTNCODE_CANCELLED, "Lost communication with the ECU. Test aborted.");
								return;
							}
							
							logger.info("R30: "+r30.toShortString(true, true));
							logger.info("R32: "+r32.toShortString(true, true));
							logger.info("R33: "+r33.toShortString(true, true));
							// The 16-bit values at offset 4 are scaled by 10, so 50 is stored as
							// 500. Numbers above 4 are ignored.
							if(0 <= resultNumber && resultNumber < 4) {
								results[resultNumber].statusCode = r30.get8(3);
								results[resultNumber].riseTime = r30.get16BigEndian(4)* 10;
								results[resultNumber].fallTime = r31.get16BigEndian(4)* 10;
							}
							else if(resultNumber == 4) {
								results[resultNumber].statusCode = r33.get8(3);
								results[resultNumber].fallTime = r31.get16BigEndian(4)* 10;
								results[resultNumber].fallTime2 = r32.get16BigEndian(4)* 10;
								results[resultNumber].fallTime3 = r33.get16BigEndian(4)* 10;
								// Sub-test 4 is the last one, so this break leaves the poll loop
								// without waiting for a 0x7F reply.
								break;
							}
						}
					}
					else {
						logger.warn("Unhandled result: "+response.toShortString(true, true));
						
					}
					Uninterruptibles.sleepUninterruptibly(200, TimeUnit.MILLISECONDS);
				}
				
				//get final test status
				Packet state = ecuConnection.smartMsgSendAndWait(new byte[] { 0x21, 0x34 });
				if(state == null || state.get8(0) == 0x7F) {
					logger.error("Lost communication with the ECU."+(state != null ? " Received packet: "+state.toShortString(true, true): ""));
					updateTestStatus(P800TaskReturnCodes.RTNCODE_CANCELLED, "Lost communication with the ECU. Test aborted.");
					return;
				}
				
				// A nonzero 16-bit value at offset 2 cancels the test even when every sub-test was
				// read.
				if(state.get16BigEndian(2) != 0) {
					logger.warn("Test aborted. Received packet: "+state.toShortString(true, true));
					updateTestStatus(P800TaskReturnCodes.RTNCODE_CANCELLED, "Test aborted due to condition: "+state.get16BigEndian(2));
					return;
				}
				
				// Built locally so readers never see a partial list. Status IDs are -10000-i, rise
				// times -10010-i and fall times -10020-i; sub-test 5 uses -10004 and -10024 to
				// -10026.
				List<SGlobal> resultGlobals = new ArrayList<SGlobal>();
				for(int i =0; i < 4; i++) {
					resultGlobals.add(new SGlobalConstant(-10000-i, "Test "+(i+1)+" Status", "Test "+(i+1)+" Status", passFailInfo, results[i].statusCode));
					resultGlobals.add(new SGlobalConstant(-10010-i, "Test "+(i+1)+" Rise Time", "Test "+(i+1)+" Rise Time", timeInfo, results[i].riseTime));
					resultGlobals.add(new SGlobalConstant(-10020-i, "Test "+(i+1)+" Fall Time", "Test "+(i+1)+" Fall Time", timeInfo, results[i].fallTime));
				}
				
				resultGlobals.add(new SGlobalConstant(-10004, "Test 5 Status", "Test 5 Status", passFailInfo, results[4].statusCode));
				resultGlobals.add(new SGlobalConstant(-10024, "Test 5 Fall Time(1)", "Test 5 Fall Time(1)", timeInfo, results[4].fallTime));
				resultGlobals.add(new SGlobalConstant(-10025, "Test 5 Fall Time(2)", "Test 5 Fall Time(2)", timeInfo, results[4].fallTime2));
				resultGlobals.add(new SGlobalConstant(-10026, "Test 5 Fall Time(3)", "Test 5 Fall Time(3)", timeInfo, results[4].fallTime3));
				P800HighPressureTst.this.resultGlobals = resultGlobals;
				updateTestStatus(P800TaskReturnCodes.RTNCODE_SUCCESS, "Test complete.");
					
			}
		});
		return null;
	}

	/**
	 * S32 holds the scaled times, which can reach 65535*10 = 655350, beyond the 16-bit range.
	 */
	private static final ValueInfo timeInfo = new ValueInfo();
	static {
		RangeValidator rv = new RangeValidator();
		rv.setResolution(1.0);
		rv.setOffset(0.0);
		rv.setDisplayUnit(Unit.find(DataAccess.getInstance().getEntityManager(), "ms"));
		rv.setRawUnit(Unit.find(DataAccess.getInstance().getEntityManager(), "ms"));
		timeInfo.setValidator(rv);
		timeInfo.setConfigType(IValueInfo.ValueType.S32);
	}
	
	/**
	 * Status 0 shows as Pass, and both 1 and 2 show as Fail.
	 */
	private static final ValueInfo passFailInfo = new ValueInfo();
	static {
		ListValidator lv = new ListValidator();
		lv.addValidator(new ValueValidator(0L, "Pass"));
		lv.addValidator(new ValueValidator(1L, "Fail"));
		lv.addValidator(new ValueValidator(2L, "Fail"));
		passFailInfo.setConfigType(IValueInfo.ValueType.U8);
		passFailInfo.setValidator(lv);
	}

	@Override
	public void setEngine(SEngine a_eng) {
		throw new IllegalStateException("Not applicable for this task.");
	}
}
