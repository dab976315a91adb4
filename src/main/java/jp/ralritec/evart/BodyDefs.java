package jp.ralritec.evart;

/** The body definitions of the capture server. */
public class BodyDefs {
	/**
	 * Read as int32 from the reply, then used as BodyDefs.length.
	 */
	public int NumBodyDefs;
	public BodyDef[] BodyDefs;
}
