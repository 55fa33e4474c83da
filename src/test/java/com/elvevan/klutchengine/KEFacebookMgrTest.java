package com.elvevan.klutchengine;

import static com.elvevan.klutchengine.GameRun.*;
import static org.junit.Assert.*;

import android.os.Bundle;

import com.elvevan.littlechomp.KELittleChompActivity;
import com.facebook.Request;
import com.facebook.Session;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class KEFacebookMgrTest {
	static final List<String> DONE = List.of("handleFacebookActionComplete()");

	static GameRun<KELittleChompActivity> run(String account) {
		Session.signIn(account);
		Session.setActiveSession(null);
		Request.clearPostedPhotos();
		GameRun<KELittleChompActivity> g = launch(KELittleChompActivity.class);
		drain();
		return g;
	}

	static KEFacebookMgr login() {
		KEFacebookMgr m = KEFacebookMgr.getInstance();
		m.login();
		idle();
		return m;
	}

	static String image(GameRun<?> g) throws Exception {
		File f = new File(g.activity.getCacheDir(), "shot.png");
		f.createNewFile();
		return f.getPath();
	}

	/** Login opens with publish_stream, fetches the name and completes; with no account it completes invalid. */
	@Test
	public void login12a() {
		run("Ann");
		KEFacebookMgr m = login();
		assertEquals(DONE, drain());
		assertTrue(m.isSessionValid());
		assertEquals("Ann", m.getUserName());
		assertTrue(Session.getActiveSession().getPermissions().contains("publish_stream"));
		run(null);
		m = login();
		assertEquals(DONE, drain());
		assertFalse(m.isSessionValid());
	}

	/** cancelLogin mid-chain: no name fetched, no completion. */
	@Test
	public void cancel12b() {
		run("Ann");
		KEFacebookMgr m = KEFacebookMgr.getInstance();
		m.login();
		m.cancelLogin();
		idle();
		assertEquals(List.of(), drain());
		assertNull(m.getUserName());
	}

	/** postImage posts the file with its caption and completes; a missing file completes unsuccessful. */
	@Test
	public void post12c() throws Exception {
		GameRun<?> g = run("Ann");
		KEFacebookMgr m = login();
		drain();
		String p = image(g);
		m.postImage(p, "Yum");
		idle();
		assertEquals(DONE, drain());
		assertTrue(m.wasImagePostSuccessful());
		Bundle b = Request.getPostedPhotos().get(0);
		assertEquals(p + " Yum", b.getString("picture") + " " + b.getString("message"));
		m.postImage(p + "x", "Yum");
		idle();
		assertEquals(DONE, drain());
		assertFalse(m.wasImagePostSuccessful());
		assertEquals(1, Request.getPostedPhotos().size());
	}

	static GameRun<?> restored() {
		GameRun<?> g = run("Ann");
		login();
		Bundle b = new Bundle();
		g.controller.saveInstanceState(b);
		Session.setActiveSession(null);
		g = new GameRun<>(KELittleChompActivity.class, b);
		drain();
		return g;
	}

	/** A saved open session is restored by a recreated activity's manager and posts through it. */
	@Test
	public void restore12d() throws Exception {
		GameRun<?> g = restored();
		KEFacebookMgr.getInstance().postImage(image(g), "Hi");
		idle();
		assertEquals(DONE, drain());
		assertTrue(KEFacebookMgr.getInstance().wasImagePostSuccessful());
		assertEquals(1, Request.getPostedPhotos().size());
	}

	/** Login on a restored session re-asks publish and completes; a failed name fetch closes it, completing. */
	@Test
	public void restoredLogin() {
		restored();
		KEFacebookMgr m = login();
		assertEquals(DONE, drain());
		assertTrue(m.isSessionValid());
		restored();
		Session.signIn(null);
		m = login();
		assertEquals(DONE, drain());
		assertFalse(m.isSessionValid());
		assertNull(Session.getActiveSession());
	}
}
