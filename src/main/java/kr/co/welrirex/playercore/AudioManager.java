/*
 * Plays, pauses and records sound through static MediaPlayer and MediaRecorder state, with every
 * method synchronized on the class. It keeps two registries. mPlayingAudio holds unnamed one-shot
 * sounds from playAudio(String, float). mAudioObjectList holds sounds keyed by caller-given ids,
 * and their changes are reported to the native core through CoreLib notify calls. saveAllAudio and
 * loadAllAudio work as a pair: the first pauses sounds, the second later restarts only those that
 * were playing. One recorder writes to a fixed file that playRecorded can play back.
 */
package kr.co.welrirex.playercore;

import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Environment;

import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

public class AudioManager {
	
	/**
	 * Exists only between startRecord and endRecord, and isRecording guards its use.
	 */
	static MediaRecorder recorder;
	static String RECORD_FILE = "record.3gp";

	/**
	 * One-shot sounds have no id field, so the completion callback matches them by the player id
	 * taken from its hashCode.
	 */
	static Vector<AudioObject> mPlayingAudio = new Vector<AudioObject>();
	/**
	 * Holds at most one sound per id, because playing an id again first stops the old one.
	 */
	static HashMap<Integer, AudioObject> mAudioObjectList = new HashMap<Integer, AudioObject>();
	
	static boolean isRecording = false;
	
	/**
	 * Receives the stop event when an id-keyed sound finishes, so it must be set before such a
	 * sound can complete.
	 */
	static MGLSurfaceView2 mGlView = null; 

	/**
	 * Starts a fire-and-forget sound. Prepare and start run before the optional seek, which turns
	 * startTime seconds into milliseconds: 2.5 becomes seekTo(2500). The object is tracked only
	 * after start succeeds, and exceptions are printed and swallowed.
	 */
	public static synchronized void playAudio(String strAudio, float startTime) {		
		try {
			MAudioMediaPlayer audioPlayer = new MAudioMediaPlayer();
			// hashCode gives each one-shot player an id, so its completion callback can find its
			// own entry.
			audioPlayer.setId(audioPlayer.hashCode());
			audioPlayer.setDataSource(strAudio);
			audioPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				public void onCompletion(MediaPlayer mp) {
					if (mp instanceof MAudioMediaPlayer) {
						MAudioMediaPlayer audioPlayer = (MAudioMediaPlayer)mp;
						// Completion runs on a media callback thread; the lock keeps the synchronized
						// methods' iterations safe from this removal.
						synchronized (AudioManager.class) {
							Iterator<AudioObject> it = mPlayingAudio.iterator();
							while (it.hasNext()) {
								AudioObject audioObject = it.next();
								if (audioObject.player.getId() == audioPlayer.getId()) {
									audioObject.player.release();
									mPlayingAudio.remove(audioObject);
									break;
								}
							}
						}
					}
				}
			});
			audioPlayer.prepare();
			audioPlayer.start();
			if (startTime != 0.0f) {
				audioPlayer.seekTo((int)(startTime * 1000.0f));
			}
			AudioObject audioObject = new AudioObject();
			audioObject.path = strAudio;
			audioObject.player = audioPlayer;
			mPlayingAudio.add(audioObject);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			deleteAudio(strAudio);
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Releases every player in both registries and empties them. Stop notifications go to the core
	 * only when isEnded is false.
	 */
	public static synchronized void stopAllAudio(boolean isEnded) {
		Iterator<AudioObject> it = mPlayingAudio.iterator();
		while (it.hasNext()) {
			AudioObject next = it.next();
			next.player.release();
		}
		mPlayingAudio.clear();
		
		Collection<AudioObject> audioList = mAudioObjectList.values(); 
		it = audioList.iterator();
		while (it.hasNext()) {
			AudioObject next = it.next();
			if (!isEnded) {
				CoreLib.notifyAudioStopped(next.id);
			}
			next.player.release();
		}
		mAudioObjectList.clear();
	}

	/**
	 * Pauses only the players currently playing. Id-keyed sounds also notify the core; one-shot
	 * sounds do not.
	 */
	public static synchronized void pauseAllAudio() {
		Iterator<AudioObject> it = mPlayingAudio.iterator();
		while (it.hasNext()) {
			AudioObject next = it.next();
			if (next.player.isPlaying()) {
				next.player.pause();
			}
		}
		
		Collection<AudioObject> audioList = mAudioObjectList.values(); 
		it = audioList.iterator();
		while (it.hasNext()) {
			AudioObject next = it.next();
			if (next.player.isPlaying()) {
				next.player.pause();
				CoreLib.notifyAudioPaused(next.id);
			}
		}
	}

	/**
	 * Calls start on every tracked player, paused or not, and reports a resume for each id-keyed
	 * sound.
	 */
	public static synchronized void resumeAllAudio() {
		Iterator<AudioObject> it = mPlayingAudio.iterator();		
		while (it.hasNext()) {
			AudioObject next = it.next();
			next.player.start();
		}
		
		Collection<AudioObject> audioList = mAudioObjectList.values(); 
		it = audioList.iterator();
		while (it.hasNext()) {
			AudioObject next = it.next();
			next.player.start();
			CoreLib.notifyAudioResumed(next.id);
		}
	}
	
	/**
	 * Replaces any sound already under this id, then prepares, starts and seeks the new one,
	 * converting startTime seconds to milliseconds. It applies the core's volume for the id,
	 * registers the sound and reports the play. When isRecordFile is true, the recording file is
	 * played and strAudio is only stored as the path.
	 */
	public static synchronized void playAudio(final int id, String strAudio, boolean repeat, float startTime, boolean isRecordFile) {

		try {
			if (mAudioObjectList.containsKey(id)) {
				stopAudio(id);				
				mAudioObjectList.remove(id);
			}
			MAudioMediaPlayer audioPlayer = new MAudioMediaPlayer();
			audioPlayer.setId(id);
			if (isRecordFile) {
				audioPlayer.setDataSource(getRecordPath());
			}
			else {
				audioPlayer.setDataSource(strAudio);
			}
			audioPlayer.setLooping(repeat);
			// On completion, the stop is queued through mGlView rather than reported directly, and
			// the entry is dropped. A looping player never reaches completion.
			audioPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				public void onCompletion(MediaPlayer mp) {
					if (mp instanceof MAudioMediaPlayer) {
						MAudioMediaPlayer audioPlayer = (MAudioMediaPlayer)mp;
						mGlView.queueAudioStopped(audioPlayer.getId());
						audioPlayer.release();
						deleteAudio(audioPlayer.getId());
					}
				}
			});
			audioPlayer.prepare();
			
			AudioObject audioObject = new AudioObject();
			audioObject.path = strAudio;
			audioObject.id = id;
			audioObject.player = audioPlayer;
			audioObject.repeat = repeat;
			audioPlayer.start();
			if (startTime != 0.0f) {
				audioPlayer.seekTo((int)(startTime * 1000.0f));
			}
			// Both channels get the volume the core holds for this id.
			float volume = CoreLib.getAudioVolume(id);
			audioPlayer.setVolume(volume, volume);
			mAudioObjectList.put(id, audioObject);
			
			CoreLib.notifyAudioPlayed(id);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			deleteAudio(id);
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Releases the player, reports the stop and removes the entry. An unknown id does nothing.
	 */
	public static synchronized void stopAudio(int id) {
		Collection<AudioObject> audioList = mAudioObjectList.values(); 
		Iterator<AudioObject> it = audioList.iterator();
		while (it.hasNext()) {
			AudioObject next = it.next();
			if (next.id == id) {
				next.player.release();
				CoreLib.notifyAudioStopped(id);
				deleteAudio(id);
				break;
			}
		}
	}

	/**
	 * Acts only when the id exists and is playing, so a paused or unknown id sends no
	 * notification.
	 */
	public static synchronized void pauseAudio(int id) {
		Collection<AudioObject> audioList = mAudioObjectList.values(); 
		Iterator<AudioObject> it = audioList.iterator();
		while (it.hasNext()) {
			AudioObject next = it.next();
			if (next.id == id && next.player.isPlaying()) {
				next.player.pause();
				CoreLib.notifyAudioPaused(id);
				break;
			}
		}
	}

	/**
	 * Starts the id's player without checking its state and reports a resume.
	 */
	public static synchronized void resumeAudio(int id) {
		Collection<AudioObject> audioList = mAudioObjectList.values(); 
		Iterator<AudioObject> it = audioList.iterator();
		while (it.hasNext()) {
			AudioObject next = it.next();
			if (next.id == id) {
				next.player.start();
				CoreLib.notifyAudioResumed(id);
				break;
			}
		}
	}

	/**
	 * Stores each player's isPlaying flag before pausing it, without notifying the core, so
	 * loadAllAudio can restart exactly those players. An IllegalStateException ends the whole pass
	 * and skips the remaining entries.
	 */
	public static synchronized void saveAllAudio() {
		try {
			Iterator<AudioObject> it = mPlayingAudio.iterator();
			while (it.hasNext()) {
				AudioObject next = it.next();
				next.isPlaying = next.player.isPlaying();
				if (next.player.isPlaying()) {
					next.player.pause();
				}
			}
			Collection<AudioObject> audioList = mAudioObjectList.values(); 
			it = audioList.iterator();
			while (it.hasNext()) {
				AudioObject next = it.next();
				next.isPlaying = next.player.isPlaying();
				if (next.player.isPlaying()) {
					next.player.pause();
				}
			}
		} catch (IllegalStateException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Captures the microphone as AMR-NB in a 3GP file at getRecordPath. A call made while already
	 * recording is ignored.
	 */
	public static synchronized void startRecord() {
		
		try {
			if (!isRecording) {
				isRecording = true;
				recorder = new MediaRecorder();
				recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
				recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
				recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
				recorder.setOutputFile(getRecordPath());
				recorder.prepare();
				recorder.start();
			}
		} catch (RuntimeException | IOException e) {
			// A failed prepare or start releases the recorder, so a later startRecord can try again.
			recorder.release();
			isRecording = false;
			e.printStackTrace();
		}
	}
	
	private synchronized static String getRecordPath() {
		// Uses one fixed file at the root of external storage, shared by startRecord and
		// playRecorded.
		return Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + RECORD_FILE;
	}

	/**
	 * Does nothing unless recording, and clears isRecording so startRecord can begin again.
	 */
	public static synchronized void endRecord() {
		if (isRecording) {
			// MediaRecorder.stop throws if no audio was captured; the recorder is released anyway.
			try {
				recorder.stop();
			} catch (RuntimeException e) {
				e.printStackTrace();
			}
			recorder.reset();
			recorder.release();
			isRecording = false;
		}
	}
	
	/**
	 * Plays the recorded file under this id from the start, leaving the stored path null.
	 */
	public static synchronized void playRecorded(int id, boolean repeat) {
		playAudio(id, null, repeat, 0.0f, true);
	}
	
	/**
	 * Restarts only the players flagged by the last saveAllAudio, without notifying the core. An
	 * IllegalStateException ends the pass.
	 */
	public static synchronized void loadAllAudio() {
		try {
			Iterator<AudioObject> it = mPlayingAudio.iterator();		
			while (it.hasNext()) {
				AudioObject next = it.next();
				if (next.isPlaying) {
					next.player.start();
				}
			}
			Collection<AudioObject> audioList = mAudioObjectList.values(); 
			it = audioList.iterator();
			while (it.hasNext()) {
				AudioObject next = it.next();
				if (next.isPlaying) {
					next.player.start();
				}
			}
		} catch (IllegalStateException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Drops the first one-shot entry whose path matches, without releasing its player. A null
	 * strAudio makes contentEquals throw.
	 */
	public static synchronized void deleteAudio(String strAudio) {
		Iterator<AudioObject> it = mPlayingAudio.iterator();
		while (it.hasNext()) {
			AudioObject next = it.next();
			if (next.path.contentEquals(strAudio)) {
				mPlayingAudio.remove(next);
				break;
			}
		}
	}
	
	/**
	 * Removes only the map entry and does not release the player.
	 */
	public static synchronized void deleteAudio(int id) {
		if (mAudioObjectList.containsKey(id)) {
			mAudioObjectList.remove(id);
		}
	}
	
	/**
	 * Searches the values linearly, although the map is keyed by the same id. Returns the player
	 * position in milliseconds, or 0 for an unknown id.
	 */
	public static synchronized int currentTime(int id) {
		Collection<AudioObject> audioList = mAudioObjectList.values(); 
		Iterator<AudioObject> it = audioList.iterator();
		while (it.hasNext()) {
			AudioObject next = it.next();
			if (next.id == id) {
				return next.player.getCurrentPosition();
			}
		}
		return 0;
	}

	/**
	 * Sets both channels to val for one id-keyed sound and ignores unknown ids.
	 */
	public static synchronized void setVolume(int id, float val) {
		Collection<AudioObject> audioList = mAudioObjectList.values(); 
		Iterator<AudioObject> it = audioList.iterator();
		while (it.hasNext()) {
			AudioObject next = it.next();
			if (next.id == id) {
				next.player.setVolume(val, val);
				break;
			}
		}
	}
	
	/**
	 * Applies only to id-keyed sounds; one-shot sounds keep their volume.
	 */
	public static synchronized void setAllVolume(float val) {
		Collection<AudioObject> audioList = mAudioObjectList.values(); 
		Iterator<AudioObject> it = audioList.iterator();
		while (it.hasNext()) {
			AudioObject next = it.next();
			next.player.setVolume(val, val);
		}
	}
	
	/**
	 * Scales the peak amplitude since the previous call into 0 to 1 by dividing by 32767, the
	 * largest 16-bit sample: 16384 gives about 0.5. Returns 0 when not recording.
	 */
	public static synchronized float curRecordVolume() {
		float ret = 0.0f;
		if (isRecording && recorder != null) {
			int value = recorder.getMaxAmplitude();
			ret = (float)value / 32767.0f;
		}
		return ret; 
	}
}
