package jp.ralritec.evart;

/**
 * Marker coordinates are in the same units as the frame data, with the center offset already
 * added; getObjectRotationAngle puts Euler angles in degrees here instead.
 */
public class PointData {
	/**X座標*/
	public float X;
	/**Y座標*/
	public float Y;
	/**Z座標*/
	public float Z;
	
	public PointData (){
		X=0.0f; Y=0.0f;Z=0.0f;
	}
}
