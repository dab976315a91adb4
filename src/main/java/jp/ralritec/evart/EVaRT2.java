package jp.ralritec.evart;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

import jp.ralritec.evart.event.EVaRT2DataEvent;
import jp.ralritec.evart.event.EVaRT2DataListener;
import jp.ralritec.evart.event.EVaRT2MessageEvent;
import jp.ralritec.evart.event.EVaRT2MessageListener;

/**
 * Client of the motion-capture server.
 * <p>
 * Protocol: UDP datagrams; numbers are big-endian ({@link #BYTE_ORDER}), int32 unless said,
 * strings are ASCII ending in a zero byte. Every datagram begins with a one-byte code:
 * <ul>
 * <li>{@link #BODY_DEFS}: request with nothing more; the reply has the same code, then the number
 * of bodies and, per body, its name, its number of markers and the marker names (in the order the
 * frames give the markers).</li>
 * <li>{@link #FRAME}: request with nothing more; the reply, and each datagram of the stream, has
 * the same code, then one frame as {@link #unpackFrameOfData} reads it.</li>
 * <li>{@link #STREAM}: request with nothing more and no reply; the server then sends frames to the
 * sender's address, about 30 a second.</li>
 * </ul>
 * The server is named by the system property {@link #SERVER_PROPERTY} as "host:port".
 */
public abstract class EVaRT2 {
	public static final String SERVER_PROPERTY = "evart.server";
	public static final String DEFAULT_SERVER = "localhost:10111";
	public static final byte BODY_DEFS = 'D';
	public static final byte FRAME = 'F';
	public static final byte STREAM = 'S';
	public static final ByteOrder BYTE_ORDER = ByteOrder.BIG_ENDIAN;

	protected static final byte[] VERSION_NUMBER = {1, 0, 0, 0};
	/** Largest datagram. */
	private static final int MAX_PACKET = 65536;
	/** Wait for a reply, in ms. */
	private static final int TIMEOUT = 1000;

	/** The body definitions fetched by initialize. */
	protected volatile BodyDefs mBodyDefs;
	/** The frame last fetched by getCurrentFrame. */
	protected volatile FrameOfData mFrameOfData;
	/** The frame last received from the stream. */
	protected volatile FrameOfData mLatestFrameOfData;

	/** Receives the stream. */
	DatagramSocket socket;
	/**
	 * Volatile because receive reads the listeners on its own thread while other threads set them.
	 */
	private volatile EVaRT2DataListener dataListener;
	private volatile EVaRT2MessageListener messageListener;

	/** The server named by {@link #SERVER_PROPERTY}, by default this machine. */
	public static InetSocketAddress serverAddress() {
		String s = System.getProperty(SERVER_PROPERTY, DEFAULT_SERVER);
		// lastIndexOf keeps any colons inside the host part. A value with no colon makes substring
		// throw.
		int colon = s.lastIndexOf(':');
		return new InetSocketAddress(s.substring(0, colon), Integer.parseInt(s.substring(colon + 1)));
	}

	/**
	 * Fetches the body definitions, asks the server for the stream and starts receiving it on a
	 * thread of its own. The arguments are not used: the server is named by the system property.
	 *
	 * @return 0, or 1 if the server does not answer
	 */
	public int initialize(String local, String server) throws SocketException {
		// Asked first, so a silent server makes this return before any socket is opened.
		mBodyDefs = getBodyDefs();
		if (mBodyDefs == null)
			return 1;
		// The server streams to the address STREAM came from, so this same unconnected socket must
		// both send it and receive the frames.
		socket = new DatagramSocket();
		try {
			socket.send(new DatagramPacket(new byte[] {STREAM}, 1, serverAddress()));
		} catch (IOException e) {
			socket.close();
			return 1;
		}
		Thread receiver = new Thread(this::receive, "capture client");
		// Daemon, so the receiver does not keep the JVM alive. It ends only when socket.receive
		// throws, as it does once the socket is closed.
		receiver.setDaemon(true);
		receiver.start();
		return 0;
	}

	/** Only one data listener is kept: a new one replaces the old. */
	public void setDataListener(EVaRT2DataListener l) {
		dataListener = l;
	}

	/** Only one message listener is kept: a new one replaces the old. */
	public void setMessageListener(EVaRT2MessageListener l) {
		messageListener = l;
	}

	/** Asks the server for the body definitions; null if it does not answer. */
	public BodyDefs getBodyDefs() {
		// request uses a socket of its own, so this reply never mixes with the stream on socket.
		ByteBuffer reply = request(BODY_DEFS);
		if (reply == null)
			return null;
		BodyDefs defs = new BodyDefs();
		// A negative count makes the array allocation throw, and a reply shorter than its counts
		// throws BufferUnderflowException. Neither is caught here.
		defs.NumBodyDefs = reply.getInt();
		defs.BodyDefs = new BodyDef[defs.NumBodyDefs];
		for (int i = 0; i < defs.NumBodyDefs; i++) {
			BodyDef body = defs.BodyDefs[i] = new BodyDef();
			body.Name = string(reply);
			body.NumMarkers = reply.getInt();
			body.MarkerNames = new String[body.NumMarkers];
			for (int j = 0; j < body.NumMarkers; j++)
				body.MarkerNames[j] = string(reply);
		}
		return defs;
	}

	/** Asks the server for its current frame and keeps it in mFrameOfData; null if it does not answer. */
	public FrameOfData getCurrentFrame() {
		ByteBuffer reply = request(FRAME);
		if (reply == null)
			return null;
		// request leaves the buffer just past the code, so remaining() is the frame's length.
		return mFrameOfData = unpackFrameOfData(reply, reply.remaining());
	}

	/** Copies VERSION_NUMBER into version; returns 0. */
	public int getSdkVersion(byte[] version) {
		// version must hold at least VERSION_NUMBER.length (4) bytes, or arraycopy throws.
		System.arraycopy(VERSION_NUMBER, 0, version, 0, VERSION_NUMBER.length);
		return 0;
	}

	/**
	 * Reads one frame.
	 *
	 * @param data array-backed, positioned at the frame, in BYTE_ORDER
	 * @param length bytes of the frame
	 */
	protected abstract FrameOfData unpackFrameOfData(ByteBuffer data, int length);

	/** Length of the zero-ended string at the buffer's position; moves the position past the zero. */
	protected static int strlen(ByteBuffer data) {
		int n = 0;
		// With no zero before the limit, get throws BufferUnderflowException.
		while (data.get() != 0)
			n++;
		return n;
	}

	private static String string(ByteBuffer data) {
		// Taken before strlen moves the position. wrap(array, 0, n) has array offset 0, so the
		// position is also the array index.
		int start = data.position();
		int n = strlen(data);
		return new String(data.array(), start, n, StandardCharsets.US_ASCII);
	}

	/** Sends a request code from a socket of its own; the reply after its code, or null. */
	private static ByteBuffer request(byte code) {
		try (DatagramSocket s = new DatagramSocket()) {
			// Connected, so receive takes datagrams only from the server, and the request packet
			// needs no address.
			s.connect(serverAddress());
			// After TIMEOUT ms receive throws SocketTimeoutException, an IOException, and the
			// result is null.
			s.setSoTimeout(TIMEOUT);
			s.send(new DatagramPacket(new byte[] {code}, 1));
			DatagramPacket reply = new DatagramPacket(new byte[MAX_PACKET], MAX_PACKET);
			s.receive(reply);
			ByteBuffer data = ByteBuffer.wrap(reply.getData(), 0, reply.getLength()).order(BYTE_ORDER);
			// A reply whose first byte is another code also gives null.
			return data.get() == code ? data : null;
		} catch (IOException e) {
			return null;
		}
	}

	/** Receives the stream; a frame that cannot be read is dropped and a message event sent. */
	private void receive() {
		for (;;) {
			// A new packet each time: receive shrinks a packet's length to the datagram's, so a
			// reused one would cut the next datagram short.
			DatagramPacket packet = new DatagramPacket(new byte[MAX_PACKET], MAX_PACKET);
			try {
				socket.receive(packet);
			} catch (IOException e) {
				return;
			}
			ByteBuffer data = ByteBuffer.wrap(packet.getData(), 0, packet.getLength()).order(BYTE_ORDER);
			FrameOfData frame;
			try {
				// Other codes are skipped silently, with no message event.
				if (data.get() != FRAME)
					continue;
				frame = unpackFrameOfData(data, data.remaining());
			} catch (RuntimeException e) {
				// Read once into a local, so the null test and the call see the same listener even
				// if it is replaced meanwhile.
				EVaRT2MessageListener l = messageListener;
				if (l != null)
					l.messageReceived(new EVaRT2MessageEvent(this));
				continue;
			}
			// Stored before the listener runs, so the listener sees mLatestFrameOfData equal to
			// its event's frame.
			mLatestFrameOfData = frame;
			EVaRT2DataListener l = dataListener;
			if (l != null)
				l.received(new EVaRT2DataEvent(this, frame));
		}
	}
}
