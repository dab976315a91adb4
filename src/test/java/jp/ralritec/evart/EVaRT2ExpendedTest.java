/*
 * Drives an EVaRT2Expended client against a CaptureServer thread that serves one line of marker
 * positions from a temp file. The address comes from the EVaRT2.SERVER_PROPERTY system property.
 * The data and message listeners put events into blocking queues, and the tests poll these with a
 * 5 second limit. Frames are also unpacked straight from a hand-built buffer.
 */
package jp.ralritec.evart;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import evartserver.CaptureServer;
import jp.ralritec.evart.event.EVaRT2MessageEvent;

public class EVaRT2ExpendedTest {
	/**
	 * JUnit makes a new instance for each test, so the client and both queues start empty every
	 * time.
	 */
	private final EVaRT2Expended client = new EVaRT2Expended();
	private final BlockingQueue<FrameOfData> frames = new LinkedBlockingQueue<FrameOfData>();
	private final BlockingQueue<EVaRT2MessageEvent> messages = new LinkedBlockingQueue<EVaRT2MessageEvent>();

	/** Points the client at a port that is free now. */
	private static void useFreePort() throws Exception {
		// An unbound DatagramSocket takes some free port, and closing it at the end of the try
		// gives that port up for the server.
		try (DatagramSocket s = new DatagramSocket()) {
			System.setProperty(EVaRT2.SERVER_PROPERTY, "localhost:" + s.getLocalPort());
		}
	}

	/** Starts the stand-in server with the given line of marker positions and connects the client. */
	private void connect(String line) throws Exception {
		useFreePort();
		Path file = Files.createTempFile("markers", ".txt");
		file.toFile().deleteOnExit();
		Files.write(file, line.getBytes());
		Thread server = new Thread(new CaptureServer(file));
		server.setDaemon(true);
		server.start();
		client.setDataListener(e -> frames.add(e.getFrameOfData()));
		client.setMessageListener(messages::add);
		// 0 means success; initializeWithoutServerFails expects a nonzero result.
		assertEquals(0, client.initialize("", ""));
	}

	@Test
	public void framesCarryNamedMarkersAtTheFilePositionsPlusOffset() throws Exception {
		// The offset is added to every marker, e.g. left at (-50, 0, 278) is expected at (-49, 2,
		// 281).
		client.setCenterOffset(1, 2, 3, true);
		connect("-50 0 278  50 0 278  0 0 328  0 0 228");
		MarkerData[] m = frames.poll(5, TimeUnit.SECONDS).BodyDataArray[0].Markers;
		String[] names = {"left", "right", "top", "bottom"};
		float[] x = {-50, 50, 0, 0};
		float[] z = {278, 278, 328, 228};
		for (int j = 0; j < 4; j++) {
			assertEquals(names[j], m[j].name);
			assertEquals(x[j] + 1, m[j].X, 0);
			assertEquals(2, m[j].Y, 0);
			assertEquals(z[j] + 3, m[j].Z, 0);
		}
		byte[] version = new byte[4];
		assertEquals(0, client.getSdkVersion(version));
		assertArrayEquals(EVaRT2.VERSION_NUMBER, version);
	}

	@Test
	public void frameWithBadCountIsDroppedAndNextArrives() throws Exception {
		connect("0 0 0 0 0 0 0 0 0 0 0 0");
		// 9 bytes: the FRAME byte, an int 0, then an int of 1,000,000, far more than the packet
		// carries.
		ByteBuffer bad = ByteBuffer.allocate(9).order(EVaRT2.BYTE_ORDER).put(EVaRT2.FRAME).putInt(0).putInt(1000000);
		try (DatagramSocket s = new DatagramSocket()) {
			s.send(new DatagramPacket(bad.array(), 9, InetAddress.getLoopbackAddress(), client.socket.getLocalPort()));
		}
		// The dropped frame is reported as a message. clear() throws away earlier frames, so the
		// next poll waits for one sent after the bad packet.
		assertNotNull(messages.poll(5, TimeUnit.SECONDS));
		frames.clear();
		assertNotNull(frames.poll(5, TimeUnit.SECONDS));
	}

	@Test
	public void withoutBodyDefinitionsMarkersAreUnnamedAndNotFound() throws Exception {
		useFreePort();
		ByteBuffer data = ByteBuffer.allocate(64).order(EVaRT2.BYTE_ORDER).putInt(1).putInt(1).put("handle\0".getBytes()).putInt(1).putFloat(1).putFloat(2).putFloat(3);
		for (int i = 0; i < 7; i++) data.putInt(0);
		// flip sets the limit to the bytes written, so remaining() is the frame length.
		data.flip();
		FrameOfData frame = client.unpackFrameOfData(data, data.remaining());
		assertEquals("", frame.BodyDataArray[0].Markers[0].name);
		// Setting the latest frame directly lets the name lookup run without a server; an unnamed
		// marker never matches "left".
		client.mLatestFrameOfData = frame;
		assertNull(client.getMarkerPointByName("left"));
	}

	@Test
	public void initializeWithoutServerFails() throws Exception {
		useFreePort();
		// Nothing listens on the free port, so initialize must fail.
		assertNotEquals(0, client.initialize("", ""));
	}
}
