package jp.ralritec.evart;

/** One frame from the capture server, as unpackFrameOfData reads it. */
public class FrameOfData {
	/** Frame number. */
	public int Frame;

	/**
	 * Each count is the length of the array declared beside it.
	 */
	public int NumBodies;
	public BodyData[] BodyDataArray;

	/** Markers that belong to no body. */
	public int NumUnidentifiedMarkers;
	public MarkerData[] UnidentifiedMarkers;

	public AnalogDataPack AnalogData;
}
