package jp.ralritec.evart;

/** One force-plate sample: point of application, force and moment about Z. */
public class ForceData {
	public float X;
	public float Y;
	public float Z;
	public float fX;
	public float fY;
	public float fZ;
	/**
	 * Only the moment about Z is kept; there is none about X or Y.
	 */
	public float mZ;
}
