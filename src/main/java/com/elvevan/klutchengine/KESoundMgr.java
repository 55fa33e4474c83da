/*
 * Plays short sound effects through a SoundPool. The constructor walks a directory tree for .wav
 * files and measures each one's length with a temporary MediaPlayer, keyed by absolute path.
 * play() loads a file into the pool on its first request and reuses the cached sample after that.
 * A sound requested before its sample finishes loading waits on that sample's KEResourceInfo until
 * onLoadComplete starts it. Callers refer to each playing instance by their own soundID, and
 * flushSounds() unloads samples that no soundID or waiting sound still uses.
 */
package com.elvevan.klutchengine;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.util.Log;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

class KESoundMgr implements SoundPool.OnLoadCompleteListener {
	
	/**
	 * Links a SoundPool sample ID to its file path and tracks whether loading has finished, along
	 * with the sounds waiting for it. It is an inner class, so setLoaded() can call the manager's
	 * playSound().
	 */
	private class KEResourceInfo
	{
		public int mResourceID;
		public String mFilePath;
		public KEResourceInfo(int resourceID, String filePath)
		{
			mFilePath = new String(filePath);
			mResourceID = resourceID;
			mLoaded = false;
			mLoadingSounds = new ArrayList<KESound>();
		}
		private volatile boolean mLoaded; 
		private ArrayList<KESound> mLoadingSounds;
		
		public boolean isLoaded()
		{
			return mLoaded;
		}
		/**
		 * Starts every waiting sound in the order it was queued, then empties the queue so that
		 * none of them starts twice.
		 */
		public void setLoaded()
		{
			mLoaded = true;
			for(KESound loadingSound : mLoadingSounds){
				playSound(loadingSound);
			}
			mLoadingSounds.clear();
		}
		
		public void addLoadingSound(KESound pendingSound)
		{
			mLoadingSounds.add(pendingSound);
		}
		
		public boolean hasLoadingSounds()
		{
			return !mLoadingSounds.isEmpty();
		}
	}
	
	static private String TAG = "KlutchEngine";
	
	private static final int kMaxSoundCount = 25;
	private static final int kInvalidID = -1;
	
	private SoundPool mSoundPool;
	private HashMap<String, KEResourceInfo> mResourceFileMap;
	private HashMap<Integer, KEResourceInfo> mResourceIndexMap;
	private HashMap<String, Integer> mDurationMap;
	private HashMap<Integer, KESound> mSoundMap;

	/**
	 * One playing or waiting instance of a sample. The stream ID stays kInvalidID until
	 * playSound() runs, and the volume is kept so that a change made before starting still
	 * applies.
	 */
	private class KESound
	{
		public KESound(KEResourceInfo resourceInfo, boolean loop){
			mResourceInfo = resourceInfo;
			mStreamID = kInvalidID;
			mLoop = loop;
			mVolume = 1.0f;
		}
		public KEResourceInfo mResourceInfo;
		public int mStreamID;
		public boolean mLoop;
		public float mVolume;
		public int getResourceID()
		{
			return mResourceInfo.mResourceID;
		}
	}


	/**
	 * SoundPool reports status 0 on success. On any other status the sample stays unloaded, and
	 * the sounds queued on it are never started.
	 */
	public void onLoadComplete(SoundPool soundPool, int resourceID, int status) {
		if(mResourceIndexMap.containsKey(resourceID)){
			KEResourceInfo readySoundRI = mResourceIndexMap.get(resourceID);
			if(status == 0){
				readySoundRI.setLoaded();
			}
		}
	}
	
	/**
	 * Collects .wav files from every level of subdirectory. listFiles() returns null when the path
	 * is not a readable directory, so a bad path gives an empty list.
	 */
	private List<File> getListFiles(File parentDir) {
		ArrayList<File> inFiles = new ArrayList<File>();
		File[] files = parentDir.listFiles();
		if (files == null) {
			return inFiles;
		}
		for (File file : files) {
			if (file.isDirectory()) {
				inFiles.addAll(getListFiles(file));
			} else {
				if (file.getName().endsWith(".wav")) {
					inFiles.add(file);
				}
			}
		}
		return inFiles;
	}

	public KESoundMgr(String soundPath) {

		mResourceFileMap = new HashMap<String, KEResourceInfo>();
		mResourceIndexMap = new HashMap<Integer, KEResourceInfo>();
		mDurationMap = new HashMap<String, Integer>();
		mSoundMap = new HashMap<Integer, KESound>();
		
		// Durations are stored under the absolute path, so play() finds one only when it is given
		// a path in that same form.
		File SfxDir = new File(soundPath);
		List<File> SfxFiles = getListFiles(SfxDir);

		// Measure each sound's duration up front
		for (File file : SfxFiles) {
			
			String filePath = file.getAbsolutePath();
			
			MediaPlayer mediaPlayer;
			FileInputStream fis = null;

			mediaPlayer = new MediaPlayer();
			try {
				fis = new FileInputStream(filePath);
				FileDescriptor fd = fis.getFD();
				mediaPlayer.setDataSource(fd);
				mediaPlayer.prepare();
				int duration = mediaPlayer.getDuration();
				mDurationMap.put(filePath, duration);
			} catch (IllegalArgumentException e) {
				Log.e(TAG, "Exception calculating duration:" + e);
			} catch (IllegalStateException e) {
				Log.e(TAG, "Exception calculating duration:" + e);
			} catch (IOException e) {
				Log.e(TAG, "Exception calculating duration:" + e);
			} finally {
				// Released and closed even when measuring fails, so a bad file keeps no player or
				// file descriptor open.
				mediaPlayer.release();
				try {
					if (fis != null) {
						fis.close();
					}
				} catch (IOException e) {
					Log.e(TAG, "Exception calculating duration:" + e);
				}
			}

		}

		// Up to 25 streams can play at once, and every stream goes to the music audio stream.
		mSoundPool = new SoundPool(kMaxSoundCount, AudioManager.STREAM_MUSIC, 0);
		mSoundPool.setOnLoadCompleteListener(this);
	}

	/**
	 * Starts the sound now if its sample is loaded, or else queues it so that
	 * KEResourceInfo.setLoaded() starts it later.
	 */
	private KESound addSound(KEResourceInfo resourceInfo, boolean loop){
		KESound newSound = new KESound(resourceInfo, loop);
		if(resourceInfo.mLoaded){
			playSound(newSound);
		}else{
			resourceInfo.addLoadingSound(newSound);
		}
		return newSound;
	}
	
	// Play a sound, loading it first if needed
	//
	// Return: Value representing length of sound in milliseconds
	public int play(String fileName, int soundID, boolean loop) {

		// Stays 0 for any file the constructor did not measure.
		int duration = 0;
		if (mDurationMap.containsKey(fileName)) {
			duration = mDurationMap.get(fileName);
		}

		// A soundID that is already in use is overwritten, so the earlier sound can no longer be
		// stopped or have its volume changed through that ID.
		if (mResourceFileMap.containsKey(fileName)) {
			KEResourceInfo loadedSound = mResourceFileMap.get(fileName);
			KESound playSound = addSound(loadedSound, loop);
			mSoundMap.put(soundID, playSound);
		} else {
			try {

				// Priority 1. The returned sample ID becomes the key that onLoadComplete uses to
				// find this KEResourceInfo. If load throws, nothing is recorded and a later call
				// tries again.
				int resourceID = mSoundPool.load(fileName, 1);
				KEResourceInfo newSound = new KEResourceInfo(resourceID, fileName); 
				mResourceFileMap.put(fileName, newSound); 
				mResourceIndexMap.put(resourceID, newSound);
				KESound playSound = addSound(newSound, loop);
				mSoundMap.put(soundID, playSound);
			}
			catch(Exception e){
				Log.e(TAG, "Exception playing sound:" +e);
			}
		}

		return duration;
	}
	
	public void stop(int soundID)
	{
		if(mSoundMap.containsKey(soundID)){
			KESound stopped = mSoundMap.get(soundID);
			mSoundPool.stop(stopped.mStreamID);
			// Also drops the sound from its sample's waiting list, so a sound stopped before
			// loading finished never starts.
			stopped.mResourceInfo.mLoadingSounds.remove(stopped);
			mSoundMap.remove(soundID);
		}
	}
	
	public void setSoundVolume(int soundID, float volume)
	{
		if(mSoundMap.containsKey(soundID)){
			KESound sound = mSoundMap.get(soundID);
			sound.mVolume = volume;
			// A sound that has not started yet only keeps the new volume, and playSound() applies
			// it when the stream starts.
			if(sound.mStreamID != kInvalidID){
				mSoundPool.setVolume(sound.mStreamID, volume, volume);
			}
		}	
	}
	
	private void playSound(KESound sound)
	{
		// A loop count of -1 repeats the sound until it is stopped, and 0 plays it once. SoundPool
		// returns 0 when it cannot start a stream.
		sound.mStreamID = mSoundPool.play(sound.getResourceID(), sound.mVolume, sound.mVolume, 0, sound.mLoop ? -1 : 0, 1.0f);
	}
	
	/**
	 * A sound that has finished playing stays in mSoundMap until stop() is called for it, so its
	 * sample still counts as in use here.
	 */
	private Set<Integer> getPlayingSoundSet()
	{
		Set<Integer> playingSoundSet = new HashSet<Integer>();
		Collection<KESound> sounds = mSoundMap.values(); 
		for(KESound sound : sounds){
			playingSoundSet.add(sound.getResourceID());
		}
		return playingSoundSet;
	}
	
	/**
	 * Unloads each sample that no soundID refers to and no sound is waiting on. The samples are
	 * collected first and removed afterwards, so the map is not changed while it is being
	 * iterated.
	 */
	public void flushSounds()
	{
		Set<Integer> activeSounds = getPlayingSoundSet();
		ArrayList<KEResourceInfo> deadSounds = new ArrayList<KEResourceInfo>(); 
		Collection<KEResourceInfo> loadedSounds = mResourceFileMap.values();
		for(KEResourceInfo sound : loadedSounds){
			if(!activeSounds.contains(sound.mResourceID) && !sound.hasLoadingSounds()){
				deadSounds.add(sound);
			}
		}
		for(KEResourceInfo deadSound : deadSounds){
			mResourceFileMap.remove(deadSound.mFilePath);
			mResourceIndexMap.remove(deadSound.mResourceID);
			mSoundPool.unload(deadSound.mResourceID);
		}
		deadSounds.clear();
	}
}
