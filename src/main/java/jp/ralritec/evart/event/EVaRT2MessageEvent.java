package jp.ralritec.evart.event;

import java.util.EventObject;

/** Sent by the client when it drops a frame packet that it cannot read. */
public class EVaRT2MessageEvent extends EventObject {
	/**
	 * Carries only the source; the cause of the drop is not kept.
	 */
	public EVaRT2MessageEvent(Object source) {
		super(source);
	}
}
