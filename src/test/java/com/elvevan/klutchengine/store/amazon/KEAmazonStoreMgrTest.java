package com.elvevan.klutchengine.store.amazon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;

import com.amazon.ags.api.AmazonGamesClient;
import com.amazon.inapp.purchasing.Item;
import com.amazon.inapp.purchasing.PurchaseResponse.PurchaseRequestStatus;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.elvevan.klutchengine.GameRun;
import com.elvevan.klutchengine.KEActivity;
import com.tapjoy.TapjoyConnect;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.List;
import java.util.TreeSet;

@RunWith(RobolectricTestRunner.class)
public class KEAmazonStoreMgrTest {
	/** The Amazon build of the game: the same engine with mIsAmazon set before it is created. */
	public static class AmazonGame extends KEActivity {
		@Override
		protected void onCreate(Bundle savedInstanceState) {
			mIsAmazon = true;
			mGameLibName = "MunchGameAmzn";
			mFacebookAppID = "F";
			mFlurryAppID = "Y";
			mChartboostAppID = "C";
			mChartboostAppSignature = "S";
			mTapjoyAppID = mTapjoySecretKey = "";
			super.onCreate(savedInstanceState);
		}
	}

	private PausedExecutorService backgroundTasks;

	@Before
	public void reset() {
		PurchasingManager.reset();
		AmazonGamesClient.signIn(null);
		ShadowPausedAsyncTask.overrideExecutor(backgroundTasks = new PausedExecutorService());
	}

	/** Runs the store's background tasks and the main thread until neither has work left. */
	private void settle() {
		do GameRun.idle(); while (backgroundTasks.runAll() > 0);
	}

	/** The Amazon game launched, its store settled and its engine started. */
	private GameRun<AmazonGame> launchStarted() {
		GameRun<AmazonGame> game = GameRun.launch(AmazonGame.class);
		settle();
		game.startRendering();
		settle();
		GameRun.drain();
		return game;
	}

	/** A purchase fails unless paid, on the next frame; restore does nothing; no store user keeps DefaultUser. */
	@Test
	public void purchaseFailsUnlessPaid() {
		GameRun<AmazonGame> game = launchStarted();
		assertEquals("DefaultUser", game.activity.getCurrentUser());
		assertEquals(KEActivity.ENTITLED_UNCHECKED, game.activity.getEntitlementStatus());
		KEAmazonStoreMgr.restorePurchases();
		KEAmazonStoreMgr.purchase("sku.full");
		settle();
		assertEquals(List.of(), GameRun.drain());
		game.frame();
		assertEquals(List.of("handlePurchaseFailure(sku.full, true)"), GameRun.drain());
		PurchasingManager.setPurchaseStatus("sku.full", PurchaseRequestStatus.SUCCESSFUL);
		KEAmazonStoreMgr.purchase("sku.full");
		settle();
		game.frame();
		assertEquals(List.of("handlePurchaseSuccess(sku.full)"), GameRun.drain());
	}

	/** Prices of the skus the store knows reach the game. */
	@Test
	public void knownPricesReachTheGame() {
		launchStarted();
		PurchasingManager.addCatalogItem("a", "$1");
		PurchasingManager.addCatalogItem("b", "$2");
		KEAmazonStoreMgr.requestRealProducts(new TreeSet<>(List.of("a", "b", "x")));
		settle();
		assertEquals(List.of("updateProductPrice(a, $1)", "updateProductPrice(b, $2)"), GameRun.drain());
	}

	/** The store's user becomes current; entitlement follows the store's receipts. */
	@Test
	public void entitlementFollowsReceipts() {
		PurchasingManager.signIn("u1");
		GameRun<AmazonGame> game = launchStarted();
		assertEquals("u1", game.activity.getCurrentUser());
		assertEquals(KEActivity.ENTITLED_UNCHECKED, game.activity.getEntitlementStatus());
		KEAmazonStoreMgr.checkEntitlement();
		settle();
		game.frame();
		assertEquals(List.of("handleEntitlementResult(false)"), GameRun.drain());
		PurchasingManager.addReceipt("sku.full", Item.ItemType.ENTITLED);
		KEAmazonStoreMgr.checkEntitlement();
		settle();
		game.frame();
		assertEquals(List.of("handleEntitlementResult(true)"), GameRun.drain());
	}

	/** GameCircle starts once the engine started; its answer reaches the game. */
	@Test
	public void gameCircleStartsWithTheEngine() {
		GameRun<AmazonGame> game = GameRun.launch(AmazonGame.class);
		settle();
		assertEquals(List.of(), GameRun.drain());
		game.startRendering();
		assertEquals(List.of("start()", "handleGameCircleAuthentication(false)"), GameRun.drain().subList(2, 4));
		AmazonGamesClient.signIn("p");
		GameRun.launch(AmazonGame.class).startRendering();
		assertTrue(GameRun.drain().contains("handleGameCircleAuthentication(true)"));
	}

	/** Amazon: no Tapjoy, postActionComplete does nothing, the marketplace is Amazon's. */
	@Test
	public void amazonBuildSkipsTapjoyAndUsesAmazonMarket() {
		TapjoyConnect.requestTapjoyConnect(RuntimeEnvironment.getApplication(), "t", "k");
		TapjoyConnect tapjoy = TapjoyConnect.getTapjoyConnectInstance();
		GameRun<AmazonGame> game = GameRun.launch(AmazonGame.class);
		assertSame(tapjoy, TapjoyConnect.getTapjoyConnectInstance());
		KEActivity.postActionComplete("a");
		assertEquals(List.of(), tapjoy.getCompletedActions());
		KEActivity.openMarketplace();
		assertEquals("amzn://apps/android?p=" + game.activity.getPackageName(), shadowOf(game.activity).getNextStartedActivity().getDataString());
	}
}
