package com.elvevan.klutchengine.store.gplay;

import static com.android.vending.billing.MarketBillingService.install;
import static org.junit.Assert.*;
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
	Application app = RuntimeEnvironment.getApplication();
	GameRun<KELittleChompActivity> g;
	void run() {
		g = GameRun.launch(KELittleChompActivity.class).startRendering();
		GameRun.drain();
	}
	String str(String n) {
		return app.getString(app.getResources().getIdentifier(n, "string", app.getPackageName()));
	}
	List<String> next() {
		g.frame();
		return GameRun.drain();
	}
	/** Job 8: purchase sends the lower-cased id; unpaid reaches the game cancelled; paid data is refused. */
	@Test
	public void purchase() throws Exception {
		MarketBillingService s = install(app);
		run();
		KEStoreMgr.purchase("Chomp.Full");
		assertEquals("chomp.full", s.getRequests().get(1).getString("ITEM_ID"));
		assertEquals(List.of("handlePurchaseFailure(Chomp.Full, true)"), next());
		s.markPaid("chomp.full");
		KEStoreMgr.purchase("Chomp.Full");
		assertEquals(List.of(), next());
		List<String> m = s.getRequests().stream().map(b -> b.getString("BILLING_REQUEST")).toList();
		assertTrue(m.contains("GET_PURCHASE_INFORMATION"));
		assertFalse(m.contains("CONFIRM_NOTIFICATIONS"));
	}
	/** Job 9: restore succeeds; a refused request fails it. */
	@Test
	public void restore() throws Exception {
		MarketBillingService s = install(app);
		run();
		KEStoreMgr.restorePurchases();
		assertEquals(List.of("handlePurchaseSuccess(Restore)"), next());
		s.refuseRequests(2);
		KEStoreMgr.restorePurchases();
		assertEquals(List.of("handlePurchaseFailure(Restore, true)"), next());
	}
	/** Jobs 10 and 8: no service, or unbindable: cannot-connect dialog with help link; requests fail with a dialog. */
	@Test
	public void noService() throws Exception {
		Locale l = Locale.getDefault();
		Locale.setDefault(new Locale("fr", "CA"));
		try {
			for (int i = 0; i < 2; i++) {
				if (i == 1) {
					install(app);
					shadowOf(app).declareActionUnbindable(MarketBillingService.BIND_ACTION);
				}
				run();
				AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
				assertEquals(str("cannot_connect_title"), shadowOf(d).getTitle());
				assertEquals(str("cannot_connect_message"), shadowOf(d).getMessage());
				d.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
				GameRun.idle();
				assertTrue(shadowOf(g.activity).getNextStartedActivity().getDataString().endsWith("hl=fr-ca"));
				if (i == 0) KEStoreMgr.purchase("Chomp.Full"); else KEStoreMgr.restorePurchases();
				GameRun.idle();
				d = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
				assertEquals(str("billing_not_supported_title"), shadowOf(d).getTitle());
				assertEquals(List.of("handlePurchaseFailure(" + (i == 0 ? "Chomp.Full" : "Restore") + ", true)"), next());
			}
		} finally {
			Locale.setDefault(l);
		}
	}
	/** Unsigned, wrongly signed, or signed data under the placeholder key is refused; unknown codes are errors. */
	@Test
	public void rules() throws Exception {
		GameRun.launch(KELittleChompActivity.class);
		String data = "{\"nonce\":" + Security.generateNonce() + ",\"orders\":[]}";
		Signature sig = Signature.getInstance("SHA1withRSA");
		sig.initSign(KeyPairGenerator.getInstance("RSA").generateKeyPair().getPrivate());
		sig.update(data.getBytes());
		for (String s : new String[] { null, "", "AAAA", Base64.encodeToString(sig.sign(), 0) })
			assertNull(Security.verifyPurchase(data, s));
		assertEquals(ResponseCode.RESULT_ERROR, ResponseCode.valueOf(7));
		assertEquals(ResponseCode.RESULT_ERROR, ResponseCode.valueOf(-1));
	}
}
