package com.elvevan.klutchengine.store.amazon;

import static com.amazon.inapp.purchasing.PurchaseResponse.PurchaseRequestStatus.SUCCESSFUL;
import static com.elvevan.klutchengine.GameRun.drain;
import static com.elvevan.klutchengine.store.amazon.KEAmazonStoreMgr.*;
import static java.util.List.of;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import com.amazon.ags.api.AmazonGamesClient;
import com.amazon.inapp.purchasing.Item;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.elvevan.klutchengine.GameRun;
import com.elvevan.klutchengine.KEActivity;
import com.tapjoy.TapjoyConnect;
import java.util.TreeSet;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class KEAmazonStoreMgrTest {
	public static class A extends KEActivity {
		@Override
		protected void onCreate(Bundle b) {
			mIsAmazon = true;
			mGameLibName = "MunchGameAmzn";
			mFacebookAppID = "F";
			mFlurryAppID = "Y";
			mChartboostAppID = "C";
			mChartboostAppSignature = "S";
			mTapjoyAppID = mTapjoySecretKey = "";
			super.onCreate(b);
		}
	}

	PausedExecutorService ex;

	@Before
	public void reset() {
		PurchasingManager.reset();
		AmazonGamesClient.signIn(null);
		ShadowPausedAsyncTask.overrideExecutor(ex = new PausedExecutorService());
	}

	void settle() {
		do GameRun.idle(); while (ex.runAll() > 0);
	}

	GameRun<A> go() {
		GameRun<A> g = GameRun.launch(A.class);
		settle();
		g.startRendering();
		settle();
		drain();
		return g;
	}

	/** 11a, 11d: a purchase fails unless paid, on the next frame; restore does nothing; no store user keeps DefaultUser. */
	@Test
	public void purchases() {
		GameRun<A> g = go();
		assertEquals("DefaultUser", g.activity.getCurrentUser());
		assertEquals(KEActivity.ENTITLED_UNCHECKED, g.activity.getEntitlementStatus());
		restorePurchases();
		purchase("sku.full");
		settle();
		assertEquals(of(), drain());
		g.frame();
		assertEquals(of("handlePurchaseFailure(sku.full, true)"), drain());
		PurchasingManager.setPurchaseStatus("sku.full", SUCCESSFUL);
		purchase("sku.full");
		settle();
		g.frame();
		assertEquals(of("handlePurchaseSuccess(sku.full)"), drain());
	}

	/** 11b: prices of the skus the store knows reach the game. */
	@Test
	public void prices() {
		go();
		PurchasingManager.addCatalogItem("a", "$1");
		PurchasingManager.addCatalogItem("b", "$2");
		requestRealProducts(new TreeSet<>(of("a", "b", "x")));
		settle();
		assertEquals(of("updateProductPrice(a, $1)", "updateProductPrice(b, $2)"), drain());
	}

	/** 11c: the store's user becomes current; entitlement follows the store's receipts. */
	@Test
	public void entitlement() {
		PurchasingManager.signIn("u1");
		GameRun<A> g = go();
		assertEquals("u1", g.activity.getCurrentUser());
		assertEquals(KEActivity.ENTITLED_UNCHECKED, g.activity.getEntitlementStatus());
		checkEntitlement();
		settle();
		g.frame();
		assertEquals(of("handleEntitlementResult(false)"), drain());
		PurchasingManager.addReceipt("sku.full", Item.ItemType.ENTITLED);
		checkEntitlement();
		settle();
		g.frame();
		assertEquals(of("handleEntitlementResult(true)"), drain());
	}

	/** 16: GameCircle starts once the engine started; its answer reaches the game. */
	@Test
	public void gameCircle() {
		GameRun<A> g = GameRun.launch(A.class);
		settle();
		assertEquals(of(), drain());
		g.startRendering();
		assertEquals(of("start()", "handleGameCircleAuthentication(false)"), drain().subList(2, 4));
		AmazonGamesClient.signIn("p");
		GameRun.launch(A.class).startRendering();
		assertTrue(drain().contains("handleGameCircleAuthentication(true)"));
	}

	/** Amazon: no Tapjoy, postActionComplete does nothing, the marketplace is Amazon's. */
	@Test
	public void amazonSides() {
		TapjoyConnect.requestTapjoyConnect(RuntimeEnvironment.getApplication(), "t", "k");
		TapjoyConnect t = TapjoyConnect.getTapjoyConnectInstance();
		GameRun<A> g = GameRun.launch(A.class);
		assertSame(t, TapjoyConnect.getTapjoyConnectInstance());
		KEActivity.postActionComplete("a");
		assertEquals(of(), t.getCompletedActions());
		KEActivity.openMarketplace();
		assertEquals("amzn://apps/android?p=" + g.activity.getPackageName(), shadowOf(g.activity).getNextStartedActivity().getDataString());
	}
}
