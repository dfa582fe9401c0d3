/*
 * Record of one audio command, the element type CoreLib.checkAudioPlayerOperations returns. The
 * type field takes one of the constants 0 to 10.
 */
package kr.co.welrirex.playercore;

class AudioPlayerOperation implements Cloneable {
	
	public static final int TypePlay = 0;
	public static final int TypeStopAll = 1;
	public static final int TypeResumeAll = 2;
	public static final int TypePauseAll = 3;
	public static final int TypePlayById = 4;
	public static final int TypeStopById = 5;
	public static final int TypePauseById = 6;
	public static final int TypeResumeById = 7;
	public static final int TypeStartRecord = 8;
	public static final int TypeEndRecord = 9;
	public static final int TypePlayRecorded = 10;
	
	public int type;
	public int id;
	public String path;
	public boolean repeat;
	public float volume;
	public float startTime;
	
	/**
	 * Builds a new instance from type, id, repeat, volume and startTime.
	 */
	public AudioPlayerOperation clone() {
		AudioPlayerOperation ret = new AudioPlayerOperation();
		
		ret.type = this.type;
		ret.id = this.id;
		ret.repeat = this.repeat;
		ret.volume = this.volume;
		ret.startTime = this.startTime;
		
		return ret;
	}
}
