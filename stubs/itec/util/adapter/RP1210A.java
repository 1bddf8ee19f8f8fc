/*
 * STAND-IN for the RP1210A vehicle adapter (the vendor's Windows driver DLL and the project's
 * bridge to it). It is a loopback cable: every adapter connected on this machine exchanges
 * frames with every other one through a small hub on 127.0.0.1, port from the system property
 * "itec.util.adapter.RP1210A.port" (default 12100). The first adapter to connect starts the hub
 * in its own process; when that process ends, the others start a new hub and join it.
 *
 * SendMessage takes the driver's send frames (J1939: PGN(3, low byte first) 0x80|prio SA DA
 * data; J1708: prio MID PID data; other protocols: the protocol bytes) and puts on the cable the
 * frame that the driver of another adapter would hand to readMessage: a 4-byte big-endian
 * timestamp, then for J1939 the PGN, prio & 7, SA, DA and data, for J1708 MID, PID and data.
 * Each frame is tagged with its protocol, and the cable carries J1939 and J1708 together, as a
 * truck's diagnostic connector does: an adapter decodes every frame with the protocol of its
 * tag. A frame never comes back to the adapter that sent it.
 */
package itec.util.adapter;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.BindException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

/**
 * Joins a bus endpoint to the vehicle: frames read from the adapter are sent on the endpoint,
 * and packets that others send on the endpoint's bus go out through the adapter.
 */
public class RP1210A {
	private static final Logger log = Logger.getLogger(RP1210A.class);

	public static final String PORT_PROPERTY = "itec.util.adapter.RP1210A.port";
	private static final int DEFAULT_PORT = 12100;
	private static final String HOST = "127.0.0.1";
	/** How long readMessage waits for a frame. */
	private static final int READ_MS = 10;

	private final Bus endpoint;
	private RP1210ADevice device;
	private Protocol protocol = Protocol.J1939;

	private volatile boolean connected;
	private Socket socket;
	private DataOutputStream out;
	private volatile Thread reader;
	private BusThread sender;

	/** Frames received from the cable, with the protocol of their tag. */
	private final BlockingQueue<Frame> inbox = new LinkedBlockingQueue<Frame>(QueueBus.CAPACITY);
	/** The frame the reader thread took to learn its protocol; readMessage hands it out. */
	private volatile Frame current;
	/** The protocol of the packet being sent, while the sender thread sends it. */
	private Protocol sending;

	private static final class Frame {
		final Protocol protocol;
		final byte[] bytes;

		Frame(Protocol protocol, byte[] bytes) {
			this.protocol = protocol;
			this.bytes = bytes;
		}
	}

	public RP1210A(Bus endpoint) {
		this.endpoint = endpoint;
	}

	public void setDevice(RP1210ADevice device) {
		this.device = device;
	}

	public Protocol getProtocol() {
		return protocol;
	}

	/**
	 * A connected adapter connects again with the new protocol.
	 */
	public synchronized void setProtocol(Protocol protocol) throws BusException {
		boolean wasConnected = connected;
		if (wasConnected) disconnect();
		this.protocol = protocol;
		if (wasConnected) connect();
	}

	/**
	 * Connects to the chosen device, or to the first installed one when none was chosen.
	 */
	public synchronized void connect() throws BusException {
		if (connected) return;
		if (device == null && RP1210ADevice.getDevices().length > 0) device = RP1210ADevice.getDevices()[0];
		if (device == null) throw new BusException("No RP1210A device installed");
		connected = true;
		try {
			join();
		} catch (IOException e) {
			connected = false;
			closeSocket();
			throw new BusException("Cannot reach the loopback cable on " + HOST + ":" + port(), e);
		}
		endpoint.setRunning(true);
		protocol.postConnectInitialize(this);
		reader = new Thread("RP1210A reader") {
			@Override
			public void run() {
				while (connected && reader == this) {
					try {
						Frame f = inbox.poll(100, TimeUnit.MILLISECONDS);
						if (f == null) continue;
						current = f;
						Packet p = f.protocol.readMessage(RP1210A.this);
						if (p != null) endpoint.send(p);
					} catch (InterruptedException e) {
						return;
					} catch (Exception e) {
						log.warn("Dropped a frame that does not decode", e);
					}
				}
			}
		};
		sender = new BusThread("RP1210A sender", endpoint) {
			@Override
			public void process(Packet p) {
				try {
					transmit(p);
				} catch (BusException e) {
					log.warn("Cannot send " + p.toShortString(true, true) + ": " + e.getMessage());
				}
			}
		};
		reader.setDaemon(true);
		sender.setDaemon(true);
		reader.start();
		sender.start();
	}

	public boolean isConnected() {
		return connected;
	}

	public synchronized void disconnect() throws BusException {
		boolean wasConnected = connected;
		connected = false;
		endpoint.setRunning(false);
		if (!wasConnected) return;
		sender.end();
		closeSocket();
		inbox.clear();
	}

	/**
	 * Puts one frame in the driver's send format on the cable.
	 *
	 * @return 0, the driver's "no error"
	 */
	public synchronized short SendMessage(byte[] message) throws BusException {
		if (!connected) throw new BusException("RP1210A is not connected");
		Protocol p = sending != null ? sending : protocol;
		byte[] frame = toReceiveFrame(p, message);
		try {
			writeFrame(out, p.toString(), frame);
		} catch (IOException e) {
			throw new BusException("Loopback cable lost", e);
		}
		return 0;
	}

	/**
	 * Copies the next received frame (driver's receive format) into buf.
	 *
	 * @return its length, or 0 when none came within READ_MS
	 */
	public short readMessage(byte[] buf) throws BusException {
		Frame f = current;
		current = null;
		try {
			if (f == null) f = inbox.poll(READ_MS, TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		if (f == null) return 0;
		int len = Math.min(buf.length, f.bytes.length);
		System.arraycopy(f.bytes, 0, buf, 0, len);
		return (short) len;
	}

	private synchronized void transmit(Packet p) throws BusException {
		sending = p.getProtocol();
		try {
			sending.sendMessage(this, p);
		} finally {
			sending = null;
		}
	}

	private static byte[] toReceiveFrame(Protocol p, byte[] m) {
		int skip = p == Protocol.J1708 ? 1 : 0;
		byte[] frame = new byte[4 + m.length - skip];
		int now = (int) System.currentTimeMillis();
		for (int i = 0; i < 4; i++) frame[i] = (byte) (now >> (24 - 8 * i));
		System.arraycopy(m, skip, frame, 4, m.length - skip);
		if (p == Protocol.J1939 && m.length > 3) frame[7] = (byte) (m[3] & 0x07);
		return frame;
	}

	/** On the cable a frame is its protocol's name, its length (2 bytes) and its bytes. */
	private static void writeFrame(DataOutputStream o, String tag, byte[] frame) throws IOException {
		synchronized (o) {
			o.writeUTF(tag);
			o.writeShort(frame.length);
			o.write(frame);
			o.flush();
		}
	}

	private static byte[] readFrame(DataInputStream in) throws IOException {
		byte[] frame = new byte[in.readUnsignedShort()];
		in.readFully(frame);
		return frame;
	}

	private static int port() {
		return Integer.getInteger(PORT_PROPERTY, DEFAULT_PORT);
	}

	/**
	 * Starts the hub unless one runs on this machine, connects to it and starts the thread that
	 * fills the inbox. A lost cable is joined again while this adapter stays connected.
	 */
	private void join() throws IOException {
		Hub.startIfNone(port());
		final Socket s = new Socket(HOST, port());
		s.setTcpNoDelay(true);
		socket = s;
		out = new DataOutputStream(s.getOutputStream());
		Thread cable = new Thread("RP1210A cable") {
			@Override
			public void run() {
				try {
					DataInputStream in = new DataInputStream(s.getInputStream());
					while (true) {
						Protocol p = Protocol.Finder.find(in.readUTF());
						byte[] frame = readFrame(in);
						if (p != null && !inbox.offer(new Frame(p, frame))) log.warn("RP1210A inbox full, frame dropped");
					}
				} catch (IOException e) {
					rejoin(s);
				}
			}
		};
		cable.setDaemon(true);
		cable.start();
	}

	private void rejoin(Socket lost) {
		while (connected && socket == lost) {
			try {
				Thread.sleep(200);
				synchronized (this) {
					if (connected && socket == lost) join();
				}
			} catch (IOException e) {
				log.debug("Loopback cable not back yet: " + e.getMessage());
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	private void closeSocket() {
		try {
			if (socket != null) socket.close();
		} catch (IOException e) {
			// closing anyway
		}
		socket = null;
	}

	/**
	 * The loopback hub: passes each frame it gets from one adapter to all the others.
	 */
	private static final class Hub {
		private static ServerSocket server;
		private static final List<DataOutputStream> outs = new CopyOnWriteArrayList<DataOutputStream>();

		static synchronized void startIfNone(int port) throws IOException {
			if (server != null && !server.isClosed()) return;
			try {
				server = new ServerSocket(port, 50, InetAddress.getByName(HOST));
			} catch (BindException e) {
				return; // another adapter on this machine runs the hub
			}
			Thread t = new Thread("RP1210A loopback hub " + port) {
				@Override
				public void run() {
					try {
						while (true) serve(server.accept());
					} catch (IOException e) {
						log.warn("Loopback hub stopped", e);
					}
				}
			};
			t.setDaemon(true);
			t.start();
		}

		private static void serve(final Socket s) throws IOException {
			s.setTcpNoDelay(true);
			final DataOutputStream out = new DataOutputStream(s.getOutputStream());
			outs.add(out);
			Thread t = new Thread("RP1210A loopback hub client") {
				@Override
				public void run() {
					try {
						DataInputStream in = new DataInputStream(s.getInputStream());
						while (true) {
							String tag = in.readUTF();
							byte[] frame = readFrame(in);
							for (DataOutputStream o : outs) {
								if (o != out) forward(o, tag, frame);
							}
						}
					} catch (IOException e) {
						outs.remove(out);
						try {
							s.close();
						} catch (IOException x) {
							// gone anyway
						}
					}
				}
			};
			t.setDaemon(true);
			t.start();
		}

		private static void forward(DataOutputStream o, String tag, byte[] frame) {
			try {
				writeFrame(o, tag, frame);
			} catch (IOException e) {
				outs.remove(o);
			}
		}
	}
}
