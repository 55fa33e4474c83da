/*
 * Robolectric tests of the sound and music managers. KESoundMgr runs against a shadowed SoundPool
 * that records play, stop, volume and unload calls, with loads completed by hand through
 * notifyPathLoaded, so plays asked before and after a load can be told apart. KEMusicMgr is
 * checked against ShadowMediaPlayer's states through preparing, pausing, resuming and reloading.
 */
package com.elvevan.klutchengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.media.SoundPool;

import com.elvevan.littlechomp.KELittleChompActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.InvalidStateBehavior;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * Every test in this class gets the recording SoundPool shadow in place of Robolectric's own.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = KEAudioTest.RecordingSoundPool.class)
public class KEAudioTest {
	/**
	 * A fresh folder per test; the sound manager is pointed at its root.
	 */
	@Rule
	public TemporaryFolder soundFolder = new TemporaryFolder();

	private RecordingSoundPool soundPool;
	private String rootSound;
	private String nestedSound;
	private String oggSound;
	private KEMusicMgr musicManager;
	private ShadowMediaPlayer shadowPlayer;
	private MediaPlayer player;

	/** The audio device's SoundPool, recording what the sound manager asks of it. */
	@Implements(SoundPool.class)
	public static class RecordingSoundPool extends ShadowSoundPool {
		/**
		 * Entries read like "play 1 1.0 0": the sample id, left volume and loop count.
		 */
		private final List<String> calls = new ArrayList<>();
		private int streamsPlayed;

		@Override
		protected int _play(int soundId, float leftVolume, float rightVolume, int priority, int loop, float rate) {
			// The super call keeps ShadowSoundPool's record of played paths, which wasPathPlayed
			// reads.
			super._play(soundId, leftVolume, rightVolume, priority, loop, rate);
			calls.add("play " + soundId + " " + leftVolume + " " + loop);
			// Stream ids go 10, 20, 30 in order of play, so a test can tell which play a stop or
			// volume change hit; the first play answers 10.
			return ++streamsPlayed * 10;
		}

		@Implementation
		protected void stop(int streamId) {
			calls.add("stop " + streamId);
		}

		@Implementation
		protected void _setVolume(int streamId, float leftVolume, float rightVolume) {
			calls.add("vol " + streamId + " " + leftVolume);
		}

		@Implementation
		protected boolean unload(int soundId) {
			// ArrayList.add answers true, so every unload reports success.
			return calls.add("unload " + soundId);
		}
	}

	private KESoundMgr createSoundManager() throws Exception {
		// Every data source reports a duration of 1234; play is expected to answer it for .wav
		// files and 0 for the .ogg one.
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new MediaInfo(1234, 0));
		rootSound = soundFolder.newFile("a.wav").getPath();
		// The s subfolder checks that samples in nested folders are found too.
		soundFolder.newFolder("s");
		nestedSound = soundFolder.newFile("s/b.wav").getPath();
		oggSound = soundFolder.newFile("c.ogg").getPath();
		KESoundMgr soundManager = new KESoundMgr(soundFolder.getRoot().getPath());
		// The private pool is read by reflection and its shadow kept to see the recorded calls.
		soundPool = Shadow.extract(readField(soundManager, "mSoundPool"));
		return soundManager;
	}

	private static Object readField(Object owner, String fieldName) throws Exception {
		// getDeclaredField looks only at the runtime class itself, not its superclasses.
		Field field = owner.getClass().getDeclaredField(fieldName);
		field.setAccessible(true);
		return field.get(owner);
	}

	/** Durations of the .wav files under dir, subfolders too; a play starts once loaded, a looping one loops. */
	@Test
	public void play() throws Exception {
		KESoundMgr soundManager = createSoundManager();
		assertEquals(1234, soundManager.play(nestedSound, 1, false));
		// The loop flag shows as the loop count: 0 for once, -1 for forever.
		assertEquals(1234, soundManager.play(rootSound, 2, true));
		assertEquals(0, soundManager.play(oggSound, 3, false));
		// Nothing plays before its load completes.
		assertEquals(List.of(), soundPool.calls);
		soundPool.notifyPathLoaded(nestedSound, true);
		soundPool.notifyPathLoaded(rootSound, true);
		assertEquals(List.of("play 1 1.0 0", "play 2 1.0 -1"), soundPool.calls);
	}

	/** Plays asked while loading all start on load, later ones at once; a failed load plays nothing; flush keeps waiting samples. */
	@Test
	public void loading() throws Exception {
		KESoundMgr soundManager = createSoundManager();
		soundManager.play(rootSound, 1, false);
		soundManager.play(rootSound, 2, false);
		soundManager.play(oggSound, 3, false);
		// The ogg load fails, so its queued play is dropped.
		soundPool.notifyPathLoaded(oggSound, false);
		// Flushing while the root sample still loads must keep its two waiting plays.
		soundManager.flushSounds();
		assertEquals(List.of(), soundPool.calls);
		soundPool.notifyPathLoaded(rootSound, true);
		soundManager.play(rootSound, 4, false);
		// Three plays of sample 1: two waiting ones on load, then the one asked afterwards at
		// once.
		assertEquals(List.of("play 1 1.0 0", "play 1 1.0 0", "play 1 1.0 0"), soundPool.calls);
	}

	/** Volume of a playing sound and of a loading one; stop, also while loading; flush unloads only unused samples. */
	@Test
	public void stop() throws Exception {
		KESoundMgr soundManager = createSoundManager();
		soundManager.play(rootSound, 1, true);
		soundPool.notifyPathLoaded(rootSound, true);
		soundManager.play(nestedSound, 2, false);
		// Volume on a loading sound applies at its play, giving "play 2 0.5 0"; on a playing one
		// it goes to stream 10.
		soundManager.setSoundVolume(2, .5f);
		soundManager.setSoundVolume(1, .3f);
		soundPool.notifyPathLoaded(nestedSound, true);
		// After stream 10 stops, flush unloads sample 1 but not sample 2, as the expected list
		// shows.
		soundManager.stop(1);
		soundManager.flushSounds();
		assertEquals(List.of("play 1 1.0 -1", "vol 10 0.3", "play 2 0.5 0", "stop 10", "unload 1"), soundPool.calls);
		soundManager.play(oggSound, 3, true);
		// Stopped while loading, the sound must not start when its load completes.
		soundManager.stop(3);
		soundPool.notifyPathLoaded(oggSound, true);
		assertFalse(soundPool.wasPathPlayed(oggSound));
	}

	private void loadMusic() throws Exception {
		GameRun.launch(KELittleChompActivity.class);
		// Music is read from the APK, whose path is the application's sourceDir.
		assertEquals(RuntimeEnvironment.getApplication().getApplicationInfo().sourceDir, KEView.getAPKLoc());
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new MediaInfo(1234, 0));
		musicManager = new KEMusicMgr();
		musicManager.setVolume(.5f);
		// An offset and length within the APK, here 10 and 100.
		musicManager.load(10, 100);
		player = (MediaPlayer) readField(musicManager, "mPlayer");
		shadowPlayer = shadowOf(player);
		// EMULATE handles calls in a wrong state as a device would rather than throwing.
		shadowPlayer.setInvalidStateBehavior(InvalidStateBehavior.EMULATE);
	}

	/** Music from a byte range of the APK starts looping at the set volume once prepared; stop pauses, play resumes at once. */
	@Test
	public void musicLoopsAndResumes() throws Exception {
		loadMusic();
		assertEquals(DataSource.toDataSource(musicManager.mAPKFD, 10, 100), shadowPlayer.getDataSource());
		musicManager.play();
		// Preparing is asynchronous; idling the main looper completes it and the player starts.
		assertEquals(State.PREPARING, shadowPlayer.getState());
		GameRun.idle();
		assertEquals(State.STARTED, shadowPlayer.getState());
		assertTrue(player.isLooping());
		assertEquals(.5f, shadowPlayer.getLeftVolume(), 0);
		musicManager.stop();
		// Stop pauses, so the next play starts at once without preparing again.
		assertEquals(State.PAUSED, shadowPlayer.getState());
		musicManager.play();
		assertEquals(State.STARTED, shadowPlayer.getState());
		musicManager.setVolume(.2f);
		assertEquals(.2f, shadowPlayer.getRightVolume(), 0);
	}

	/** Stopped before it was prepared, music starts on the next play. */
	@Test
	public void musicStoppedWhilePreparingStartsOnNextPlay() throws Exception {
		loadMusic();
		musicManager.play();
		// Stopped before preparation completed; the next play must still reach STARTED.
		musicManager.stop();
		GameRun.idle();
		musicManager.play();
		GameRun.idle();
		assertEquals(State.STARTED, shadowPlayer.getState());
	}

	/** Loaded again before it was prepared, music plays the new byte range. */
	@Test
	public void musicLoadedAgainBeforePlayingPlaysTheNewTrack() throws Exception {
		loadMusic();
		// ASSERT fails the test on any call in a wrong state, so reloading mid-preparation must
		// not misuse the old player.
		shadowPlayer.setInvalidStateBehavior(InvalidStateBehavior.ASSERT);
		musicManager.load(20, 100);
		musicManager.play();
		GameRun.idle();
		// Reloading replaces mPlayer, so the field is read again.
		ShadowMediaPlayer newShadowPlayer = shadowOf((MediaPlayer) readField(musicManager, "mPlayer"));
		assertEquals(DataSource.toDataSource(musicManager.mAPKFD, 20, 100), newShadowPlayer.getDataSource());
		assertEquals(State.STARTED, newShadowPlayer.getState());
	}
}
