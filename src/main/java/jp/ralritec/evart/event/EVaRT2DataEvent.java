/*
 * Carries one frame that the client's receiving thread has read to a data listener, with the
 * client as the event source.
 */
package jp.ralritec.evart.event;

import java.util.EventObject;

import jp.ralritec.evart.FrameOfData;

/** A frame received by the client. */
public class EVaRT2DataEvent extends EventObject {
	private final FrameOfData frame;

	public EVaRT2DataEvent(Object source, FrameOfData frame) {
		super(source);
		this.frame = frame;
	}

	public FrameOfData getFrameOfData() {
		return frame;
	}
}
