package jp.ralritec.evart.event;

import java.util.EventListener;

/** Told of every frame the client receives, on the client's receiving thread. */
public interface EVaRT2DataListener extends EventListener {
	/**
	 * Runs on the receiving thread, so a slow listener delays reading the next datagram.
	 */
	void received(EVaRT2DataEvent e);
}
