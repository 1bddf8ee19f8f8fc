/*
 * Runs an ISO 15765 transport layer over a raw J1939 bus, exchanging frames with id 0xDA00 between
 * one module address and one service tool address. Callers put whole messages on transmitQueue
 * through send and take reassembled messages from receiveQueue through read or sendAndWait. A
 * daemon thread started by the constructor handles all frame traffic. Each pass reads at most one
 * raw frame, starts the next queued transmit if none is in progress, and handles the frame as a
 * single, first, consecutive or flow-control frame. Transport state lives in the thread's locals,
 * so only the two queues and the wrapped bus are shared.
 */
package itec.util.adapter;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.Queue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/*
 * Implements a packet bus that has a raw J1939 bus at the packet level, and a
 * ISO15765 transport protocol bus at the packet level.
 */
@Deprecated
public class J1939toISO15765BusConverter implements Bus {

    /**
     * Outgoing frames go from serviceToolAddress to moduleAddress, and only frames in the reverse
     * direction are accepted.
     */
    private int moduleAddress;
    private int serviceToolAddress;
    private Bus bus;
    
    @Override
    public PacketBus clone() {
    	throw new Error("clone() not implemented for " + getClass().getName());
    }
    
    public J1939toISO15765BusConverter(Bus bus, int moduleAddress, int serviceToolAddress) {
        this.moduleAddress = moduleAddress;
        this.serviceToolAddress = serviceToolAddress;
        // The wrapped bus is a clone set running here, and the thread ends once setRunning(false)
        // stops it. Field initializers run before this body, so both queues exist when the thread
        // starts.
        this.bus = bus.clone();
        this.bus.setRunning(true);
        startMaintenanceThread();
    }

    /**
     * Readers block on receiveQueue up to a timeout, while the thread polls transmitQueue without
     * blocking.
     */
    private BlockingQueue<Packet> receiveQueue = new LinkedBlockingQueue<Packet>();
    private Queue<Packet> transmitQueue = new ConcurrentLinkedQueue<Packet>();

    
    private void startMaintenanceThread() {
        Thread t = new Thread() {
            @Override
            public void run() {
                // The tpRx values track one reassembly and the tpTx values one outgoing
                // multi-frame message. tpTxSeq of -1 means no transmit is pending, and
                // tpRxSeqExpected of -1 means consecutive frames are ignored.
                byte[] tpRxData = null;
                int tpRxPos = -1;
                int tpRxSize = -1;
                int tpRxSeqExpected = -1;
                byte[] tpTxData = null;
                int tpTxPos = -1;
                int tpTxSize = -1;
                int tpTxSeq = -1;
                long tpTxWaitStart = 0;
                
                
                while(bus.isRunning()) {
                    Packet p = bus.read(1);

                    // Without flow control from the module within N_Bs (1000 ms), the transmit
                    // is abandoned so the queued messages can go out.
                    if (tpTxSeq != -1 && System.currentTimeMillis() - tpTxWaitStart > 1000) {
                        tpTxSeq = -1;
                    }

                    if (tpTxSeq == -1) {
                        // currently not transmitting a transport protocol message
                    	Packet activetpTxMessage = null;
                    	// Single-frame messages are drained in one pass, but the loop stops at the
                    	// first longer message, so only one multi-frame transmit runs at a time.
                    	while ((activetpTxMessage== null)) {
                    		activetpTxMessage = transmitQueue.poll();
                    		if(activetpTxMessage == null) {
                    			break;
                    		} 
                    		if (activetpTxMessage.getLength() <= 7) {
                    			// send as a single frame
                    			byte[] data = new byte[] {0, 0, 0, 0, 0, 0, 0, 0};
                    			data[0] = (byte) activetpTxMessage.getLength();
                    			System.arraycopy(activetpTxMessage.getData(), 0, data, 1, data[0]);
                    			bus.send(PacketImpl.newJ1939(
                    					false, 
                    					0xDA00,
                    					serviceToolAddress,
                    					moduleAddress,
                    					6,
                    					0,
                    					data));
                    			activetpTxMessage = null;
                    		} else {
                    			// send the first frame
                    			byte[] data = new byte[] {0, 0, 0, 0, 0, 0, 0, 0};
                    			// High nibble 1, then the 12-bit length across the low nibble and
                    			// byte 1, then six data bytes; e.g. length 20 gives 10 14 and
                    			// bytes 0-5. Consecutive frames then start at sequence 1 and
                    			// position 6.
                    			data[0] = (byte) (0x10 | ((activetpTxMessage.getLength() >> 8) & 0x0F));
                    			data[1] = (byte) activetpTxMessage.getLength();
                    			System.arraycopy(activetpTxMessage.getData(), 0, data, 2, 6);
                    			bus.send(PacketImpl.newJ1939(
                    					false, 
                    					0xDA00,
                    					serviceToolAddress,
                    					moduleAddress,
                    					6,
                    					0,
                    					data));
                    			tpTxData = activetpTxMessage.getData();
                    			tpTxSize = activetpTxMessage.getLength();
                    			tpTxSeq = 1;
                    			tpTxPos = 6;
                    			tpTxWaitStart = System.currentTimeMillis();
                    			break;
                    		}
                    	}
                    }
                    
                    // Only non-empty J1939 frames with id 0xDA00 from the module to the tool are
                    // handled, and the high nibble of byte 0 selects the frame type.
                    boolean matches = p != null && p.getLength() > 0 && p.getProtocol().implementsProtocol(Protocol.J1939) &&
                    		 	      (p.getId() == 0xDA00) &
                    		 	      (p.getDestinationAddress() == serviceToolAddress) &
                    		 	      (p.getSourceAddress() == moduleAddress);

                    if (matches) {
						switch (p.get8(0) >> 4) {
						case 0: // 0 Single Frame Message
							{
							    int len = p.get8(0);
							    // A length larger than the bytes after byte 0 drops the frame.
							    if (len > p.getLength() - 1) {
							        break;
							    }
								byte[] data = p.getData(1, len);
								Packet outP = PacketImpl.newKWP2000(
										false, 
										moduleAddress,
										serviceToolAddress,
										p.getTimestamp(),
										data);
								pushTo15765Bus(outP);
							}
							break;
						case 1: // 1 Transport protocol - First Frame
							// Frames shorter than 8 bytes or announcing fewer than 6 bytes cancel
							// any reassembly in progress. Otherwise six bytes are kept and flow
							// control 30 00 is sent; e.g. 10 14 announces 20 bytes.
							if (p.getLength() < 8) {
								tpRxSeqExpected = -1;
								break;
							}
							tpRxSize = p.get16BigEndian(0) & 0x0FFF;
							if (tpRxSize < 6) {
								tpRxSeqExpected = -1;
								break;
							}
							tpRxData = new byte[tpRxSize];
							System.arraycopy(p.getData(), 2, tpRxData, 0, 6);
							tpRxPos = 6;
							tpRxSeqExpected = 1;
							
							// send the CTS packet
							bus.send(PacketImpl.newJ1939(
									false, 
									0xDA00,
									serviceToolAddress,
									moduleAddress,
									6,
									0,
									new byte[] {0x30, 0x00, 0, 0, 0, 0, 0, 0}));
							break;
						case 2: // 2 Transport protocol - Next Frame
							int sequence = p.get8(0) & 0x0F; 
							// An unexpected sequence drops the partial message. Each frame adds up
							// to 7 bytes and the expected number wraps from 15 to 0; for 20 bytes,
							// sequences 1 and 2 move the position from 6 to 13 to 20, and the
							// message is queued.
							if (tpRxSeqExpected == sequence) {
								int lenToCopy = Math.min(7, tpRxSize - tpRxPos);
								if (p.getLength() < 1 + lenToCopy) {
									tpRxSeqExpected = -1;
									break;
								}
								System.arraycopy(p.getData(), 1, tpRxData, tpRxPos, lenToCopy);
								tpRxPos += lenToCopy;
								if (tpRxPos == tpRxSize) {
									tpRxSeqExpected = -1;
									Packet outP = PacketImpl.newKWP2000(
											false, 
											moduleAddress,
											serviceToolAddress,
											p.getTimestamp(),
											tpRxData);
									pushTo15765Bus(outP);
								} else {
									tpRxSeqExpected = (tpRxSeqExpected+1)&0x0F;
								}
							} else {
							    tpRxSeqExpected = -1;
							}
							break;
						case 3: // 3 Transport protocol - Flow control
						    
						    // Flow control matters only while a multi-frame transmit is pending.
						    if (tpTxSeq == -1) 
						        break;
							
						    // if flow control isn't continue to send, abort the transmit
							if ((p.get8(0) & 0x0F) != 0) {
							    tpTxSeq = -1;
								break;
							}
							
							if (p.getLength() < 2) {
								break;
							}
							
							int blockSize = p.get8(1);
							if (blockSize == 0) {
								// A block size of 0 becomes 586, so the loop runs until the data
								// ends instead of not at all.
								blockSize = 586;
							}
							
							for(int i = 0; i < blockSize; ++i) {
								byte[] data = new byte[] {0,0,0,0,0,0,0,0};
								// Byte 0 is 0x20 plus the sequence, followed by up to seven data
								// bytes and zero padding. Reaching the end of the data clears
								// tpTxSeq so the next queued message can start.
								data[0] = (byte) (tpTxSeq + 0x20);
								System.arraycopy(tpTxData, tpTxPos, data, 1, Math.min(7, tpTxSize - tpTxPos));
								bus.send(PacketImpl.newJ1939(
										false, 
										0xDA00,
										serviceToolAddress,
										moduleAddress,
										6,
										0,
										data));
								tpTxPos += 7;
								tpTxSeq = (tpTxSeq+1) & 0xF;
								if (tpTxPos >= tpTxSize) {
									tpTxSeq = -1;
									break;
								}
							}
							// Restarting the timer makes the 1000 ms limit count from the last
							// block while the transmit waits for the next flow control.
							tpTxWaitStart = System.currentTimeMillis();
						}
                    }
                }
                }
        };
        t.setDaemon(true);
        t.start();
    }
    
    private void pushTo15765Bus(Packet p) {
        receiveQueue.add(p);
    }

    
	@Override
    public boolean isRunning() {
    	return bus.isRunning();
    }

	@Override
    public Packet read(int timeout) {
        try {
            // An interrupt returns null, the same as a timeout.
            return receiveQueue.poll(timeout, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            return null;
        }
    }

	@Override
    public void send(Packet p) {
    	// Only queues the message; the thread sends it on a later pass.
    	transmitQueue.add(p);
    }

	@Override
    public Packet sendAndWait(Packet packet, Filter filter, int timeout, int tries) {
    	// Clearing first keeps older messages from answering this request, and each read, matching
    	// or not, uses one try.
    	receiveQueue.clear();
    	send(packet);
    	while (tries > 0) {
    		Packet out = read(timeout);
    		if (out != null) {
    			if (filter.matches(out)) {
    				return out;
    			}
    		}
    		tries--;
    	}
    	return null;
    }

	@Override
    public void setRunning(boolean b) {
    	// Passing false stops the wrapped bus and so ends the thread's loop.
    	bus.setRunning(b);
    }

	@Override
    public Packet wait(Filter filter, int timeout) {
        throw new Error("Not implemented for TransportProtocol.");
    }
	
}
