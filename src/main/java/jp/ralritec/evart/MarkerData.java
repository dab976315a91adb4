package jp.ralritec.evart;

/** One marker; the position is in mm. */
public class MarkerData {
	/** Name from the body definitions; not part of the frame. */
	public String name;
	/**
	 * Single-precision, unlike the double fields of SegmentData.
	 */
	public float X;
	public float Y;
	public float Z;
}
