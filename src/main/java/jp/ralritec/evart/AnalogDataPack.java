package jp.ralritec.evart;

/** Analog channels and force plates of a frame. */
public class AnalogDataPack {
	/**
	 * Counts sized to AnalogSamples and Forces, whose first index is the sample.
	 */
	public int NumAnalogChannels;
	public int NumAnalogSamples;
	/** [sample][channel] */
	public short[][] AnalogSamples;

	public int NumForcePlates;
	public int NumForceSamples;
	/** [sample][plate] */
	public ForceData[][] Forces;
}
