// Stand-in for the motion-capture system: a server speaking the protocol written down in
// jp.ralritec.evart.EVaRT2, with one body whose four markers it reads from a text file.
package evartserver;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import jp.ralritec.evart.EVaRT2;

/**
 * Serves at EVaRT2.serverAddress() one body, "handle", with the markers left, right, top and
 * bottom. Their positions (mm) come from the file named on the command line: one frame a line,
 * twelve numbers (left x y z, right x y z, top x y z, bottom x y z). After a stream request it
 * sends the requester a frame about 30 times a second, from the first line on, repeating the last.
 */
public class CaptureServer implements Runnable {
	private static final String BODY = "handle";
	private static final String[] MARKERS = {"left", "right", "top", "bottom"};
	/** ms between frames */
	private static final int PERIOD = 1000 / 30;

	private final List<float[]> lines = new ArrayList<float[]>();
	private final DatagramSocket socket;
	/** where the stream goes, null before a stream request */
	private SocketAddress client;
	/** number of the next frame */
	private int frame;

	public static void main(String[] args) throws IOException {
		new CaptureServer(Paths.get(args[0])).run();
	}

	public CaptureServer(Path file) throws IOException {
		for (String line : Files.readAllLines(file)) {
			String[] s = line.trim().split("\\s+");
			float[] xyz = new float[12];
			for (int i = 0; i < 12; i++)
				xyz[i] = Float.parseFloat(s[i]);
			lines.add(xyz);
		}
		socket = new DatagramSocket(EVaRT2.serverAddress());
	}

	/** Answers requests and streams frames until the process ends. */
	public void run() {
		try {
			long next = System.currentTimeMillis();
			for (;;) {
				long wait = next - System.currentTimeMillis();
				if (wait <= 0) {
					if (client != null) {
						send(frame(), client);
						frame++;
					}
					next += PERIOD;
					continue;
				}
				socket.setSoTimeout((int) wait);
				DatagramPacket request = new DatagramPacket(new byte[1], 1);
				try {
					socket.receive(request);
				} catch (SocketTimeoutException e) {
					continue;
				}
				byte code = request.getData()[0];
				if (code == EVaRT2.BODY_DEFS)
					send(bodyDefs(), request.getSocketAddress());
				else if (code == EVaRT2.FRAME)
					send(frame(), request.getSocketAddress());
				else if (code == EVaRT2.STREAM) {
					client = request.getSocketAddress();
					frame = 0;
				}
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	private void send(ByteBuffer data, SocketAddress to) throws IOException {
		socket.send(new DatagramPacket(data.array(), data.position(), to));
	}

	private static ByteBuffer bodyDefs() {
		ByteBuffer b = ByteBuffer.allocate(100).order(EVaRT2.BYTE_ORDER);
		b.put(EVaRT2.BODY_DEFS).putInt(1);
		string(b, BODY).putInt(MARKERS.length);
		for (String m : MARKERS)
			string(b, m);
		return b;
	}

	/** Frame number frame with the markers of its line, and no segments, dofs or analog data. */
	private ByteBuffer frame() {
		ByteBuffer b = ByteBuffer.allocate(100).order(EVaRT2.BYTE_ORDER);
		b.put(EVaRT2.FRAME).putInt(frame).putInt(1);
		string(b, BODY).putInt(MARKERS.length);
		for (float v : lines.get(Math.min(frame, lines.size() - 1)))
			b.putFloat(v);
		for (int i = 0; i < 7; i++)
			b.putInt(0); // segments, dofs, unidentified markers, channels, samples, plates, force samples
		return b;
	}

	private static ByteBuffer string(ByteBuffer b, String s) {
		return b.put(s.getBytes(StandardCharsets.US_ASCII)).put((byte) 0);
	}
}
