package jp.ralritec.evart.event;

import java.util.EventListener;

/** Told of each dropped frame packet, on the client's receiving thread. */
public interface EVaRT2MessageListener extends EventListener {
	/**
	 * Not called for datagrams skipped because their code is not FRAME.
	 */
	void messageReceived(EVaRT2MessageEvent e);
}
