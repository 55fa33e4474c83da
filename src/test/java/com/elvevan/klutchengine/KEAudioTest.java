package com.elvevan.klutchengine;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowMediaPlayer.State.*;

import android.media.MediaPlayer;
import android.media.SoundPool;
import com.elvevan.littlechomp.KELittleChompActivity;
import java.util.*;
import org.junit.*;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.*;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.*;
import org.robolectric.shadows.ShadowMediaPlayer.*;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = KEAudioTest.Pool.class)
public class KEAudioTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	Pool pool;
	String a, b, c;
	KEMusicMgr m;
	ShadowMediaPlayer p;
	MediaPlayer mp;

	@Implements(SoundPool.class)
	public static class Pool extends ShadowSoundPool {
		List<String> log = new ArrayList<>();
		int n;
		@Override
		protected int _play(int s, float l, float r, int p, int lp, float rt) {
			super._play(s, l, r, p, lp, rt);
			log.add("play " + s + " " + l + " " + lp);
			return ++n * 10;
		}
		@Implementation
		protected void stop(int s) {
			log.add("stop " + s);
		}
		@Implementation
		protected void _setVolume(int s, float l, float r) {
			log.add("vol " + s + " " + l);
		}
		@Implementation
		protected boolean unload(int s) {
			return log.add("unload " + s);
		}
	}

	KESoundMgr sounds() throws Exception {
		ShadowMediaPlayer.setMediaInfoProvider(d -> new MediaInfo(1234, 0));
		a = tmp.newFile("a.wav").getPath();
		tmp.newFolder("s");
		b = tmp.newFile("s/b.wav").getPath();
		c = tmp.newFile("c.ogg").getPath();
		KESoundMgr s = new KESoundMgr(tmp.getRoot().getPath());
		pool = Shadow.extract(get(s, "mSoundPool"));
		return s;
	}

	static Object get(Object o, String f) throws Exception {
		java.lang.reflect.Field x = o.getClass().getDeclaredField(f);
		x.setAccessible(true);
		return x.get(o);
	}

	/** Durations of the .wav files under dir, subfolders too; a play starts once loaded, a looping one loops. */
	@Test
	public void play() throws Exception {
		KESoundMgr s = sounds();
		assertEquals(1234, s.play(b, 1, false));
		assertEquals(1234, s.play(a, 2, true));
		assertEquals(0, s.play(c, 3, false));
		assertEquals(List.of(), pool.log);
		pool.notifyPathLoaded(b, true);
		pool.notifyPathLoaded(a, true);
		assertEquals(List.of("play 1 1.0 0", "play 2 1.0 -1"), pool.log);
	}

	/** Plays asked while loading all start on load, later ones at once; a failed load plays nothing; flush keeps waiting samples. */
	@Test
	public void loading() throws Exception {
		KESoundMgr s = sounds();
		s.play(a, 1, false);
		s.play(a, 2, false);
		s.play(c, 3, false);
		pool.notifyPathLoaded(c, false);
		s.flushSounds();
		assertEquals(List.of(), pool.log);
		pool.notifyPathLoaded(a, true);
		s.play(a, 4, false);
		assertEquals(List.of("play 1 1.0 0", "play 1 1.0 0", "play 1 1.0 0"), pool.log);
	}

	/** Volume of a playing sound and of a loading one; stop, also while loading; flush unloads only unused samples. */
	@Test
	public void stop() throws Exception {
		KESoundMgr s = sounds();
		s.play(a, 1, true);
		pool.notifyPathLoaded(a, true);
		s.play(b, 2, false);
		s.setSoundVolume(2, .5f);
		s.setSoundVolume(1, .3f);
		pool.notifyPathLoaded(b, true);
		s.stop(1);
		s.flushSounds();
		assertEquals(List.of("play 1 1.0 -1", "vol 10 0.3", "play 2 0.5 0", "stop 10", "unload 1"), pool.log);
		s.play(c, 3, false);
		s.stop(3);
		pool.notifyPathLoaded(c, true);
		assertFalse(pool.wasPathPlayed(c));
	}

	void music() throws Exception {
		GameRun.launch(KELittleChompActivity.class);
		assertEquals(RuntimeEnvironment.getApplication().getApplicationInfo().sourceDir, KEView.getAPKLoc());
		ShadowMediaPlayer.setMediaInfoProvider(d -> new MediaInfo(1234, 0));
		m = new KEMusicMgr();
		m.setVolume(.5f);
		m.load(10, 100);
		p = shadowOf(mp = (MediaPlayer) get(m, "mPlayer"));
		p.setInvalidStateBehavior(InvalidStateBehavior.EMULATE);
	}

	/** Music from a byte range of the APK starts looping at the set volume once prepared; stop pauses, play resumes at once. */
	@Test
	public void music1() throws Exception {
		music();
		assertEquals(DataSource.toDataSource(m.mAPKFD, 10, 100), p.getDataSource());
		m.play();
		assertEquals(PREPARING, p.getState());
		GameRun.idle();
		assertEquals(STARTED, p.getState());
		assertTrue(mp.isLooping());
		assertEquals(.5f, p.getLeftVolume(), 0);
		m.stop();
		assertEquals(PAUSED, p.getState());
		m.play();
		assertEquals(STARTED, p.getState());
		m.setVolume(.2f);
		assertEquals(.2f, p.getRightVolume(), 0);
	}

	/** Stopped before it was prepared, music starts on the next play. */
	@Test
	public void music2() throws Exception {
		music();
		m.play();
		m.stop();
		GameRun.idle();
		m.play();
		GameRun.idle();
		assertEquals(STARTED, p.getState());
	}
}
