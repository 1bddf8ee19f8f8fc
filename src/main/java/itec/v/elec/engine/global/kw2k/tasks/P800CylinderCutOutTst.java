/*
 * Runs an engine cylinder cut-out test on the ECU and publishes each cylinder's final RPM as
 * result globals. execute queues the whole sequence on the connection's scheduler and returns null
 * at once, so progress and outcome are reported only through updateTestStatus. The sequence works
 * out the cylinder count from a probe cut and waits for two uncut runs to agree. It then cuts each
 * cylinder in turn, confirms with another uncut run and rechecks cylinders that look unbalanced.
 * All ECU traffic goes through cutCylinder, and a refused or flagged cut unwinds to the runnable's
 * catch as a CutAbortedException.
 */
package itec.v.elec.engine.global.kw2k.tasks;

import com.torriza.vei.vehicle.SResponse;
import com.torriza.vei.vehicle.elec.SGlobal;
import com.torriza.vei.vehicle.uom.IValueInfo;
import com.torriza.vei.vehicle.uom.UnitValue;

import itec.denim.DataAccess;
import itec.denim.Unit;
import itec.util.adapter.Packet;
import itec.v.RangeValidator;
import itec.v.ValueInfo;
import itec.v.elec.SGlobalConstant;
import itec.v.elec.engine.SEngine;
import itec.v.elec.engine.feature.CylinderCutoutTestFeature;
import itec.v.elec.engine.global.kw2k.KWP2KEngine;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.log4j.Logger;

public class P800CylinderCutOutTst  extends P800GenericTst implements CylinderCutoutTestFeature {

	public P800CylinderCutOutTst(KWP2KEngine a_engine) {
		super(a_engine);
	}

	private static final Logger logger = Logger.getLogger(P800CylinderCutOutTst.class);

	
	/**
	 * Set to null when a run starts and filled only when the run completes, so getResultGlobals
	 * returns either null or a finished list with one entry per cylinder, in cylinder order.
	 */
	private List<SGlobal> resultGlobals;

	public String getName() {
		return "CylCutOutTst";
	}

	public List<SGlobal> getResultGlobals() {
		return resultGlobals;
	}

	/**
	 * Rise and fall times are read as 32-bit values and the RPMs as 16-bit values, each at offset
	 * 2 of its reply.
	 */
	private class CutResult {
		public int riseTime;
		public int fallTime;
		public int startRpm;
		public int endRpm;
		public int midRpmA;
		public int midRpmB;
		public int statusByte;
	}
	
	/**
	 * reason is either the raw status byte that failed the 0xBF mask in cutCylinder, or
	 * LOST_COMMUNICATION.
	 */
	private class CutAbortedException extends Exception {
		private final int reason;
		public CutAbortedException(int reason) {
			this.reason = reason;
		}
	}

	/** The reason of a cut that got no result: no status byte is negative. */
	private static final int LOST_COMMUNICATION = -1;

	/**
	 * As cutCylinder, but a cut that gets no result aborts the test as lost communication.
	 */
	private CutResult cutCylinderOrAbort(byte a_number) throws CutAbortedException {
		CutResult result = cutCylinder(a_number);
		if(result == null) {
			throw new CutAbortedException(LOST_COMMUNICATION);
		}
		return result;
	}

	/**
	 * Returns null on no reply or a 0x7F reply to the start request, on no reply to a poll, on any
	 * failed read, or on interrupt. It throws when the status byte has any bit other than 0x40
	 * set.
	 */
	private CutResult cutCylinder(byte a_number) throws CutAbortedException {
		//request cut out test for the given cylinder (0 = none cut)
		Packet response = ecuConnection.smartMsgSendAndWait(new byte[] { 0x31, 0x16, 
				0x00, a_number, 0x00, 0x00, 0x00, 0x00,
				0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
				0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
				0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
				0x00, 0x00, 0x00, 0x00, 0x00,
		});
		if(response != null) {
			if(response.get8(0) == 0x7F) {
				return null;
			}
		}
		else {
			return null;
		}
		
		
		try {
			Thread.sleep(500);
		} catch (InterruptedException e) {
			logger.error("Test interrupted"+e);
			return null;
		}
		
		//poll until the ECU reports the test is finished, then read the results
		
		while(true) {
			
			// This loop ends only on a missing reply or a 0x7F reply; any other reply means the
			// run is still going, and the next poll follows after 100 ms.
			response = ecuConnection.smartMsgSendAndWait(new  byte[] { 0x33, 0x16 });
			if(response==null) {
				
				return null;
			}
			// A 0x7F reply to the poll is taken as the end of the run, after which the seven
			// measured values are read with one request each.
			if(response.get8(0)==0x7F) {
				
				Packet r69 = ecuConnection.smartMsgSendAndWait(new  byte[] { 0x21, 0x69 });
				Packet r6A = ecuConnection.smartMsgSendAndWait(new  byte[] { 0x21, 0x6a });
				Packet r6B = ecuConnection.smartMsgSendAndWait(new  byte[] { 0x21, 0x6b });
				Packet r6C = ecuConnection.smartMsgSendAndWait(new  byte[] { 0x21, 0x6c });
				Packet r6D = ecuConnection.smartMsgSendAndWait(new  byte[] { 0x21, 0x6d });
				Packet r6E = ecuConnection.smartMsgSendAndWait(new  byte[] { 0x21, 0x6e });
				Packet r35 = ecuConnection.smartMsgSendAndWait(new  byte[] { 0x21, 0x35 });
				if(r69 != null && r6A != null && r6B != null && r6C != null && r6D != null && r6E != null && r35 != null) {
					CutResult ret = new CutResult();
					ret.riseTime = (int)r69.get32BigEndian(2);
					ret.fallTime = (int)r6A.get32BigEndian(2);
					ret.startRpm = r6B.get16BigEndian(2);
					ret.endRpm = r6C.get16BigEndian(2);
					ret.midRpmA = r6D.get16BigEndian(2);
					ret.midRpmB = r6E.get16BigEndian(2);
					ret.statusByte = r35.get8(2);
					
					try {
						Thread.sleep(500);
					} catch (InterruptedException e) {
						logger.error("Test interrupted"+e);
						return null;
					}
					// 0xBF clears only bit 0x40, so only status 0x00 or 0x40 passes; for example
					// 0x41 aborts the whole test with 0x41 as the reason.
					if((ret.statusByte & 0xBF) != 0) {
						throw new CutAbortedException(ret.statusByte);
					}
					return ret;
				}
				return null;
			}
			
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				logger.error("Test interrupted"+e);
				return null;
			}
		}
			
	}
	
	/**
	 * With the 2f used throughout, the RPMs may differ by at most (int)(7*2*2)=28 and the times by
	 * 17000. Start RPMs of 800 and 827 pass, while 800 and 830 fail. midRpmA, midRpmB and
	 * statusByte are not compared.
	 */
	public boolean isRunWithinMargin(CutResult a_a, CutResult a_b, float a_mult) {
		//check if rpms match
		if(Math.abs(a_a.startRpm - a_b.startRpm)> (int)(7 * 2 * a_mult)) return false;
		if(Math.abs(a_a.endRpm - a_b.endRpm) > (int)(7 * 2 * a_mult)) return false;
		
		if(Math.abs(a_a.riseTime - a_b.riseTime)> (int)(4250 * 2 * a_mult)) return false;
		if(Math.abs(a_a.fallTime - a_b.fallTime) > (int)(4250 * 2 * a_mult)) return false;
		
		return true;
		
		
	}

	@Override
	public SResponse execute() {

		ecuConnection.runInsideScheduler(new Runnable() {
			@Override
			public void run() {
				try {
					resultGlobals = null;
					
					updateTestStatus(P800TaskReturnCodes.RTNCODE_INITIALIZED, "Starting cylinder cut out test");
					int cylCount = 0;
					// cutCylinder throws for any status other than 0x00 or 0x40, so past this
					// point the count is 6 (status 0x00) or 4 (status 0x40).
					CutResult cylCheck = cutCylinder((byte)0x05);
					if(cylCheck == null) {
						updateTestStatus(P800TaskReturnCodes.RTNCODE_CANCELLED, "Lost communication with the ECU. Test aborted.");
						return;
					}
					if(cylCheck.statusByte  == 0x00) {
						cylCount = 6;
					}
					else if(cylCheck.statusByte == 0x40) {
						cylCount = 4;
					}
					
					getEngine();
					
					
					CutResult[] results = new CutResult[cylCount];
	
					
					// An attempt ends with break on success, with continue tryLoop when a recheck
					// disagrees, or with return when baseline stability is never reached.
					tryLoop:
					for(int tryCnt = 0; tryCnt < 3; tryCnt++) {
						//sample the engine until two consecutive runs match, at most 4 attempts
						int matchCnt = 0;
						CutResult stableStartResult = null;
						
						CutResult previous = cutCylinderOrAbort((byte)0x00);
						// At most five uncut runs are made, one before the loop and four inside
						// it. The first adjacent pair within margin sets stableStartResult, so
						// matchCnt is only ever 0 or 1.
						for(int i =0; i < 4; i++) {
							updateTestStatus(P800TaskReturnCodes.RTNCODE_RUNNING, "Testing for initial RPM stability");
							CutResult current = cutCylinderOrAbort((byte)0x00);
							if(isRunWithinMargin(previous, current, 2f)) {
								matchCnt++;
								stableStartResult = current;
								break;
							}
							else {
								previous = current;
							}
						}
						
						if(matchCnt >= 1) {
							for(int i1 =0 ; i1 < cylCount; i1++) {
								updateTestStatus(P800TaskReturnCodes.RTNCODE_RUNNING, "Cutting Cylinder #"+(i1+1));
								CutResult result = cutCylinderOrAbort((byte)(i1+1));
								results[i1] = result;
							}
							
							updateTestStatus(P800TaskReturnCodes.RTNCODE_RUNNING, "Confirming test stability");
							CutResult finalCheckResult = cutCylinderOrAbort((byte)0x00);
							
							// The closing uncut run is compared with the stable start run, so
							// drift over the whole cut sequence is caught.
							if(isRunWithinMargin(stableStartResult, finalCheckResult, 2f)) {
								// we have a stable result, sort the results by rise time
		
								List<CutResult> sortedResultsByRiseTime = new ArrayList<CutResult>();
		
								for(CutResult cr : results) {
									sortedResultsByRiseTime.add(cr);
								}
								
								Collections.sort(sortedResultsByRiseTime, new Comparator() {
	
									public int compareRiseTime(CutResult obj1, CutResult obj2) {
										return obj1.riseTime - obj2.riseTime;
									}
	
									@Override
									public int compare(Object obj1, Object obj2) {
										return compareRiseTime((CutResult)obj1, (CutResult)obj2);
									}
									
								});
		
								// the first record is our fastest cutout.
		
								// compare each cylinder with cylinder 3; if a dissimilar
								// pattern is confirmed by a second cut, discard the entire test and restart
								for(int cyl =0; cyl < cylCount; cyl++) {
									// results[2] (cylinder 3) is the reference that every other
									// cylinder is measured against.
									if(cyl == 2) continue;
									int max = 3;
									int cylTry = 0;
									// cylTry stays 0, so an unbalanced cylinder gets exactly one
									// confirming cut. If that cut disagrees with the first one,
									// the attempt restarts; if it agrees, the imbalance is kept.
									if(cylTry < max && !isRunWithinMargin(results[cyl], results[2], 2f)) {
										updateTestStatus(P800TaskReturnCodes.RTNCODE_RUNNING, "Cyl #"+(cyl +1) +" is not balanced, testing to see if anomaly is sustained");
										CutResult confirmCutoutResult =	cutCylinderOrAbort((byte)(cyl + 1));
										if(!isRunWithinMargin(results[cyl], confirmCutoutResult, 2f)) {
											updateTestStatus(P800TaskReturnCodes.RTNCODE_RUNNING, "Unknown load detected. Restarting test");
											results = new CutResult[cylCount];
											continue tryLoop;
										}
									}
								}
								
								break;
							}
							else {
								//check not run within margin, restart test
								results = new CutResult[cylCount];
							}
						}
						else {
							updateTestStatus(P800TaskReturnCodes.RTNCODE_CANCELLED, "Unable to acheive initial stability. Please ensure engine driven accessories aren't producing variable loads and restart the test.");
							return;
						}
					}
					
					// results[0] is null only when every attempt was reset before reaching the
					// break.
					if(results[0] == null) {
						updateTestStatus(P800TaskReturnCodes.RTNCODE_SUCCESS, "Test returned unstable/inconclusive results, please restart test");
						return;
					}
					
					Unit rpmUnit = Unit.find(DataAccess.getInstance().getEntityManager(), "RPM");
					
					RangeValidator rangeValidator = new RangeValidator();
					rangeValidator.setDisplayUnit(rpmUnit);
					rangeValidator.setRawUnit(rpmUnit);
					rangeValidator.setResolution(1.0);
					rangeValidator.setOffset(0.0);

					ValueInfo rpmValueInfo = new ValueInfo();
					rpmValueInfo.setValidator(rangeValidator);
					rpmValueInfo.setConfigType(IValueInfo.ValueType.U16);

					// IDs run from -10000 for cylinder 1 down to -10005 for cylinder 6, and each
					// value is endRpm with resolution 1 and offset 0.
					resultGlobals = new ArrayList<SGlobal>();
					for(int i = 0; i < cylCount; i++) {
						UnitValue val = new UnitValue(results[i].endRpm, rpmUnit);
						resultGlobals.add(new SGlobalConstant(-10000-i, "Cyl "+(i+1), "Cylinder "+(i+1)+" Final RPM", rpmValueInfo, val));
					}

					//at this point results are available

					updateTestStatus(P800TaskReturnCodes.RTNCODE_RESULTSAVAILABLE, "Test run successfully, results available");
				}
				catch(CutAbortedException tce) {
					// reason is the raw status byte read from identifier 0x35, or LOST_COMMUNICATION.
					updateTestStatus(P800TaskReturnCodes.RTNCODE_CANCELLED, tce.reason == LOST_COMMUNICATION
							? "Lost communication with the ECU. Test aborted." : "Test canceled for reason: "+tce.reason);
				}
			}
		}); 
		return null;
	}


	@Override
	public void setEngine(SEngine a_eng) {
		throw new IllegalStateException("Not applicable for this task.");
	}
}
