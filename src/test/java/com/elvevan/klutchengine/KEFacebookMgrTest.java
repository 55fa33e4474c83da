package com.elvevan.klutchengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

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
	private static final List<String> ACTION_COMPLETE = List.of("handleFacebookActionComplete()");

	/** The game launched with this account signed in on the device (none if null), no session and no posts. */
	private static GameRun<KELittleChompActivity> launchWithAccount(String account) {
		Session.signIn(account);
		Session.setActiveSession(null);
		Request.clearPostedPhotos();
		GameRun<KELittleChompActivity> game = GameRun.launch(KELittleChompActivity.class);
		GameRun.drain();
		return game;
	}

	private static KEFacebookMgr login() {
		KEFacebookMgr facebook = KEFacebookMgr.getInstance();
		facebook.login();
		GameRun.idle();
		return facebook;
	}

	private static String screenshot(GameRun<?> game) throws Exception {
		File image = new File(game.activity.getCacheDir(), "shot.png");
		image.createNewFile();
		return image.getPath();
	}

	/** Login opens with publish_stream, fetches the name and completes; with no account it completes invalid. */
	@Test
	public void loginFetchesTheNameAndCompletes() {
		launchWithAccount("Ann");
		KEFacebookMgr facebook = login();
		assertEquals(ACTION_COMPLETE, GameRun.drain());
		assertTrue(facebook.isSessionValid());
		assertEquals("Ann", facebook.getUserName());
		assertTrue(Session.getActiveSession().getPermissions().contains("publish_stream"));
		launchWithAccount(null);
		facebook = login();
		assertEquals(ACTION_COMPLETE, GameRun.drain());
		assertFalse(facebook.isSessionValid());
	}

	/** cancelLogin mid-chain: no name fetched, no completion. */
	@Test
	public void cancelledLoginNeverCompletes() {
		launchWithAccount("Ann");
		KEFacebookMgr facebook = KEFacebookMgr.getInstance();
		facebook.login();
		facebook.cancelLogin();
		GameRun.idle();
		assertEquals(List.of(), GameRun.drain());
		assertNull(facebook.getUserName());
	}

	/** postImage posts the file with its caption and completes; a missing file completes unsuccessful. */
	@Test
	public void postImageCompletes() throws Exception {
		GameRun<?> game = launchWithAccount("Ann");
		KEFacebookMgr facebook = login();
		GameRun.drain();
		String image = screenshot(game);
		facebook.postImage(image, "Yum");
		GameRun.idle();
		assertEquals(ACTION_COMPLETE, GameRun.drain());
		assertTrue(facebook.wasImagePostSuccessful());
		Bundle photo = Request.getPostedPhotos().get(0);
		assertEquals(image + " Yum", photo.getString("picture") + " " + photo.getString("message"));
		facebook.postImage(image + "x", "Yum");
		GameRun.idle();
		assertEquals(ACTION_COMPLETE, GameRun.drain());
		assertFalse(facebook.wasImagePostSuccessful());
		assertEquals(1, Request.getPostedPhotos().size());
	}

	/** The game logged in, its state saved, then recreated from that state with no active session. */
	private static GameRun<?> recreateLoggedIn() {
		GameRun<?> game = launchWithAccount("Ann");
		login();
		Bundle savedState = new Bundle();
		game.controller.saveInstanceState(savedState);
		Session.setActiveSession(null);
		game = new GameRun<>(KELittleChompActivity.class, savedState);
		GameRun.drain();
		return game;
	}

	/** A saved open session is restored by a recreated activity's manager and posts through it. */
	@Test
	public void restoredSessionPosts() throws Exception {
		GameRun<?> game = recreateLoggedIn();
		KEFacebookMgr.getInstance().postImage(screenshot(game), "Hi");
		GameRun.idle();
		assertEquals(ACTION_COMPLETE, GameRun.drain());
		assertTrue(KEFacebookMgr.getInstance().wasImagePostSuccessful());
		assertEquals(1, Request.getPostedPhotos().size());
	}

	/** Login on a restored session re-asks publish and completes; a failed name fetch closes it, completing. */
	@Test
	public void restoredLogin() {
		recreateLoggedIn();
		KEFacebookMgr facebook = login();
		assertEquals(ACTION_COMPLETE, GameRun.drain());
		assertTrue(facebook.isSessionValid());
		recreateLoggedIn();
		Session.signIn(null);
		facebook = login();
		assertEquals(ACTION_COMPLETE, GameRun.drain());
		assertFalse(facebook.isSessionValid());
		assertNull(Session.getActiveSession());
	}
}
