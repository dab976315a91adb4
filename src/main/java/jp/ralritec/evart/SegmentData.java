package jp.ralritec.evart;

/** One segment (link) of a body: position (mm), angles and length. */
public class SegmentData {
	/**
	 * Doubles, unlike the float fields of MarkerData and ForceData.
	 */
	public double X;
	public double Y;
	public double Z;
	public double aX;
	public double aY;
	public double aZ;
	public double Length;
}
