/*
 * Tests the Google Play billing path against a MarketBillingService bound into the Robolectric
 * application. A purchase or restore request goes through the service, whose broadcasts reach the
 * game as handlePurchase calls on the next frame. Without the service, or when it cannot be bound,
 * the game shows dialogs. The last test checks signature verification and response-code mapping
 * directly.
 */
package com.elvevan.klutchengine.store.gplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.util.Base64;

import com.android.vending.billing.MarketBillingService;
import com.elvevan.klutchengine.GameRun;
import com.elvevan.klutchengine.store.gplay.Consts.ResponseCode;
import com.elvevan.littlechomp.KELittleChompActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class KEStoreMgrTest {
	private final Application application = RuntimeEnvironment.getApplication();
	private GameRun<KELittleChompActivity> game;

	private void launchGame() {
		game = GameRun.launch(KELittleChompActivity.class).startRendering();
		GameRun.drain();
	}

	private String appString(String name) {
		// Looks up the string resource by name at run time, so the dialog texts are compared in
		// whatever locale is set.
		return application.getString(application.getResources().getIdentifier(name, "string", application.getPackageName()));
	}

	/** The engine calls that reach the game on the next frame. */
	private List<String> nextFrameCalls() {
		game.frame();
		return GameRun.drain();
	}

	/** Purchase sends the lower-cased id; unpaid reaches the game cancelled; paid data is refused. */
	@Test
	public void purchaseFailsUnlessPaid() throws Exception {
		MarketBillingService billingService = MarketBillingService.install(application);
		launchGame();
		KEStoreMgr.purchase("Chomp.Full");
		// Index 1 because request 0 is the CHECK_BILLING_SUPPORTED sent at launch, as StartTest
		// asserts.
		assertEquals("chomp.full", billingService.getRequests().get(1).getString("ITEM_ID"));
		// The service cancels unpaid purchases, and the game gets the id in its original case with
		// true.
		assertEquals(List.of("handlePurchaseFailure(Chomp.Full, true)"), nextFrameCalls());
		billingService.markPaid("chomp.full");
		KEStoreMgr.purchase("Chomp.Full");
		// The paid order is signed with a key the service generated in its constructor. As
		// asserted, its data is fetched with GET_PURCHASE_INFORMATION but never confirmed, and no
		// call reaches the game.
		assertEquals(List.of(), nextFrameCalls());
		List<String> requests = billingService.getRequests().stream().map(request -> request.getString("BILLING_REQUEST")).toList();
		assertTrue(requests.contains("GET_PURCHASE_INFORMATION"));
		assertFalse(requests.contains("CONFIRM_NOTIFICATIONS"));
	}

	/** Restore succeeds; a refused request fails it. */
	@Test
	public void restoreSucceedsUnlessRefused() throws Exception {
		MarketBillingService billingService = MarketBillingService.install(application);
		launchGame();
		KEStoreMgr.restorePurchases();
		assertEquals(List.of("handlePurchaseSuccess(Restore)"), nextFrameCalls());
		// From now on every request, including the support check, is answered with code 2 at once,
		// with no request id and no broadcast.
		billingService.refuseRequests(2);
		KEStoreMgr.restorePurchases();
		assertEquals(List.of("handlePurchaseFailure(Restore, true)"), nextFrameCalls());
	}

	/** No service, or an unbindable one: the cannot-connect dialog with its help link; purchase and restore fail with a dialog. */
	@Test
	public void noServiceShowsDialogsAndFails() throws Exception {
		Locale defaultLocale = Locale.getDefault();
		// With the default locale set to fr-CA, the help link is expected to end with hl=fr-ca.
		Locale.setDefault(new Locale("fr", "CA"));
		try {
			// Attempt 0 has no service installed. Attempt 1 installs one but declares its bind
			// action unbindable.
			for (int attempt = 0; attempt < 2; attempt++) {
				if (attempt == 1) {
					MarketBillingService.install(application);
					shadowOf(application).declareActionUnbindable(MarketBillingService.BIND_ACTION);
				}
				launchGame();
				AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
				assertEquals(appString("cannot_connect_title"), shadowOf(dialog).getTitle());
				assertEquals(appString("cannot_connect_message"), shadowOf(dialog).getMessage());
				// The negative button opens the help link checked below.
				dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
				GameRun.idle();
				assertTrue(shadowOf(game.activity).getNextStartedActivity().getDataString().endsWith("hl=fr-ca"));
				if (attempt == 0) KEStoreMgr.purchase("Chomp.Full"); else KEStoreMgr.restorePurchases();
				GameRun.idle();
				dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
				assertEquals(appString("billing_not_supported_title"), shadowOf(dialog).getTitle());
				// Both failures still reach the game, as the original id or Restore with true.
				assertEquals(List.of("handlePurchaseFailure(" + (attempt == 0 ? "Chomp.Full" : "Restore") + ", true)"), nextFrameCalls());
			}
		} finally {
			// Restores the process-wide locale so later tests are unaffected.
			Locale.setDefault(defaultLocale);
		}
	}

	/** Unsigned, wrongly signed, or signed data under the placeholder key is refused; unknown codes are errors. */
	@Test
	public void unverifiedDataIsRefused() throws Exception {
		GameRun.launch(KELittleChompActivity.class);
		String data = "{\"nonce\":" + Security.generateNonce() + ",\"orders\":[]}";
		Signature signer = Signature.getInstance("SHA1withRSA");
		signer.initSign(KeyPairGenerator.getInstance("RSA").generateKeyPair().getPrivate());
		signer.update(data.getBytes());
		// A null signature, an empty one, a value that is not a signature, and a real signature by
		// a freshly generated key are all expected to be refused.
		for (String signature : new String[] { null, "", "AAAA", Base64.encodeToString(signer.sign(), 0) })
			assertNull(Security.verifyPurchase(data, signature));
		// Codes outside the known range, here 7 and -1, are expected to map to RESULT_ERROR
		// instead of throwing.
		assertEquals(ResponseCode.RESULT_ERROR, ResponseCode.valueOf(7));
		assertEquals(ResponseCode.RESULT_ERROR, ResponseCode.valueOf(-1));
	}
}
