package com.elvevan.klutchengine;

import android.media.MediaPlayer;
import android.util.Log;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Plays one looping music track from a byte range of the APK file. Playback starts only after
 * asynchronous preparation finishes.
 */
class KEMusicMgr implements MediaPlayer.OnPreparedListener{
	static private String TAG = "KlutchEngine";
	
	FileDescriptor mAPKFD = null;
	FileInputStream mAPKFileInputStream = null;

	private float mVolume;

	private MediaPlayer mPlayer;
	private volatile boolean mPrepared;
	private volatile boolean mPlaying;
	
	int mOffset;
	int mSize;

	public KEMusicMgr()
	{
		mVolume = 1.0f;
		mPlayer = null;
		mPrepared = false;
		mPlaying = false;
		
		try {
			mAPKFileInputStream = new FileInputStream(KEView.getAPKLoc());
			// A File-Descriptor is how the Java Media Player accesses files
			// within
			// the APK Zip File
			mAPKFD = mAPKFileInputStream.getFD();
		} catch (Exception e) {
			Log.e(TAG, "Exception:" + e);
		}
		
	}
	
	protected void finalize() throws Throwable
	{
		if (mPlayer != null) {
			// stop() is valid only on a prepared player; release() alone frees any other.
			if (mPrepared) {
				mPlayer.stop();
			}
			mPlayer.release();
			mPlayer = null;
		}
		if (mAPKFileInputStream != null) {
			mAPKFileInputStream.close();
			mAPKFileInputStream = null;
		}
	}
	
	/**
	 * Marks the player prepared, and starts it if play() is pending. If stop() ran before
	 * preparation finished, the next play() starts it without preparing again.
	 */
	public void onPrepared(MediaPlayer player) {
		mPrepared = true;
		if (mPlaying) {
			play();
		}
	}

	/**
	 * Replaces any existing player and leaves the new one unprepared. Offset and size are kept so
	 * play() can rebuild the player from them.
	 */
	public void load(int offset, int size) {
		if (mPlayer != null) {
			// stop() is valid only on a prepared player; release() alone frees any other.
			if (mPrepared) {
				mPlayer.stop();
			}
			mPlayer.release();
			mPlayer = null;
		}
		mPlayer = new MediaPlayer();
		mPlayer.setLooping(true);
		mPlayer.setOnPreparedListener(this);
		
		mPrepared = false;
		
		mOffset = offset;
		mSize = size;

		try {
			mPlayer.setDataSource(mAPKFD, offset, size);
		} catch (IllegalArgumentException e) {
			Log.e(TAG, "Exception:" + e);
		} catch (IllegalStateException e) {
			Log.e(TAG, "Exception:" + e);
		} catch (IOException e) {
			Log.e(TAG, "Exception:" + e);
		}
	}

	public void play() {
		try {
			// Set before preparing so onPrepared, called later, knows to start playback.
			mPlaying = true;
			if (mPrepared) {
				mPlayer.setVolume(mVolume, mVolume);
				mPlayer.start();
			} else {
				if(mPlayer == null)
					load(mOffset, mSize);
				mPlayer.prepareAsync();
			}
		} catch (Throwable e) {
			Log.e(TAG, "play exception:" + e);
		}
	}

	public void stop() {
		try {
			// Pausing keeps the player prepared, so a later play() resumes with start() and no new
			// preparation.
			mPlaying = false;
			if (mPlayer != null && mPlayer.isPlaying()) {
				mPlayer.pause();
			}
		} catch (Throwable e) {
			Log.e(TAG, "stop exception:" + e);
		}
	}

	public void pause() {
		if (mPlayer != null) {
			mPlayer.pause();
		}
	}

	public void setVolume(float volume) {
		mVolume = volume;
		if (mPlayer != null) {
			mPlayer.setVolume(mVolume, mVolume);
		}
	}
	
}
