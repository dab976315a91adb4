package jp.ralritec.evart;

/** Name of a body and of its markers, in the order the frames give the markers. */
public class BodyDef {
	/**
	 * Read from the body-definitions reply as one zero-ended ASCII string.
	 */
	public String Name;
	/** Equals MarkerNames.length. */
	public int NumMarkers;
	public String[] MarkerNames;
}
