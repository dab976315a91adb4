package jp.ralritec.evart;

/**
 * Coordinates are in the same units as the frame data, with the center offset already added.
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
