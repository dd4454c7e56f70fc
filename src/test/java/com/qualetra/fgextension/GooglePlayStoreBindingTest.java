/*
 * Tests fgextension.googleplaystore against a Play Store billing service that PlayStoreInstall
 * installs for each test. init reports through its second callback and decides canMakePurchases,
 * and loadProducts returns only known SKUs. purchase opens a buy screen, and its outcome comes
 * back as a transaction in the first callback. PaidStore signs purchase data with a chosen RSA key
 * pair, so the check against the public key passed to init decides between purchased and failed.
 * Each test resets a static flag before starting a fresh GameRun.
 */
package com.qualetra.fgextension;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.android.vending.billing.IInAppBillingService;
import com.android.vending.billing.PlayStoreBillingService;
import com.qualetra.warcards.GameRun;
import com.qualetra.warcards.PlayStoreInstall;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class GooglePlayStoreBindingTest {
	/**
	 * These are two independent pairs: KEYS matches the key given to init, and OTHER_KEYS does
	 * not.
	 */
	static final KeyPair KEYS = keyPair();
	static final KeyPair OTHER_KEYS = keyPair();
	GameRun game;

	/** The store paid for by the test: it sells, signing the purchase data with its key pair. */
	static class PaidStore extends PlayStoreBillingService {
		final KeyPair keys;

		PaidStore(KeyPair keys) {
			this.keys = keys;
		}

		@Override
		protected String signPurchase(String purchaseData) {
			try {
				// Signs the UTF-8 purchase JSON with SHA1withRSA and Base64-encodes the result;
				// the test verifies the receipt with the same algorithm.
				Signature s = Signature.getInstance("SHA1withRSA");
				s.initSign(keys.getPrivate());
				s.update(purchaseData.getBytes(StandardCharsets.UTF_8));
				return Base64.getEncoder().encodeToString(s.sign());
			} catch (GeneralSecurityException e) {
				throw new IllegalStateException(e);
			}
		}

		/** Bought outside the game (another device) and not consumed. */
		void own(String sku) {
			// Sold under the game's package name, so the SKU stays owned until something consumes
			// it.
			sell("com.qualetra.warcards", sku, "");
		}

		List<String> owned() throws Exception {
			// Queries the service's own binder, at API version 3, for inapp purchases and returns
			// the list of SKUs still owned.
			return IInAppBillingService.Stub.asInterface(onBind(null))
					.getPurchases(3, "com.qualetra.warcards", "inapp", null).getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
		}
	}

	static KeyPair keyPair() {
		try {
			KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
			g.initialize(1024);
			return g.generateKeyPair();
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	static String key(KeyPair keys) {
		// Base64 of the X.509-encoded public key, the form init takes as its key string.
		return Base64.getEncoder().encodeToString(keys.getPublic().getEncoded());
	}

	@Before
	public void freshProcess() {
		// a new process starts able to purchase; statics outlive the test methods here
		ReflectionHelpers.setStaticField(GooglePlayStoreBinding.class, "m_canMakePurchases", true);
		game = GameRun.start();
		game.eval("gps = fgextension.googleplaystore; tx = {}; inits = 0");
	}

	@After
	public void exit() {
		game.destroy();
	}

	void init(String key) {
		// Collects each transaction in tx and counts init completions in inits.
		game.eval("gps.init('" + key + "', function(e) tx[#tx + 1] = e.transaction end, function() inits = inits + 1 end)");
	}

	/** Loads the products (which purchase relies on), then purchases sku and plays the store's buy screen. */
	Map<?, ?> buy(String sku, boolean buyScreen) {
		game.eval("gps.loadProducts({'" + sku + "'}, function() end)");
		game.eval("gps.purchase({'" + sku + "'})");
		// answerBuyIntent is true when a buy screen was started and answered, and false when the
		// purchase finished without one.
		assertEquals(buyScreen, PlayStoreInstall.answerBuyIntent(game.activity()));
		game.idle();
		// Returns the last transaction reported, or nil if none came.
		return (Map<?, ?>) game.eval("return tx[#tx]");
	}

	@Test
	public void initWithStoreCanPurchaseAndSecondInitCallsItsCallbackOnly() {
		init("no key needed to set up");
		assertEquals(1.0, game.eval("return inits"));
		assertEquals(true, game.eval("return gps.canMakePurchases()"));
		// A second init does not fire the first init's callback again; only the new callback runs.
		game.eval("gps.init('other', function() end, function() second = true end)");
		assertEquals(1.0, game.eval("return inits"));
		assertEquals(true, game.eval("return second"));
	}

	@Test
	public void initWithoutStoreCannotPurchase() {
		PlayStoreInstall.uninstall(game.app());
		init(key(KEYS));
		assertEquals(1.0, game.eval("return inits"));
		assertEquals(false, game.eval("return gps.canMakePurchases()"));
		game.eval("gps.loadProducts({'gems_small'}, function() loaded = true end)");
		// With no store installed, loadProducts never calls back.
		assertNull(game.eval("return loaded"));
	}

	@Test
	public void loadProductsGivesSoldSkusOnly() {
		init(key(KEYS));
		game.eval("gps.loadProducts({'gems_large', 'no_such_sku', 'gems_small'}, function(e) products = e.products end)");
		Map<?, ?> products = (Map<?, ?>) game.eval("return products");
		assertEquals(2, products.size());
		// Products come back as a Lua list indexed from 1.0, in the requested order with unknown
		// SKUs left out.
		Map<?, ?> large = (Map<?, ?>) products.get(1.0);
		assertEquals("gems_large", large.get("productIdentifier"));
		assertEquals("1200 Gems", large.get("title"));
		assertEquals("A chest of 1200 gems.", large.get("description"));
		assertEquals("€9.99", large.get("localizedPrice"));
		assertEquals(9.99, (Double) large.get("price"), 0);
		assertEquals("EUR", large.get("isoCode"));
		assertEquals("gems_small", ((Map<?, ?>) products.get(2.0)).get("productIdentifier"));
	}

	@Test
	public void unpaidPurchaseIsCancelled() {
		init(key(KEYS));
		// Without a PaidStore installed, the answered buy screen reports the purchase as
		// cancelled.
		Map<?, ?> tx = buy("gems_small", true);
		assertEquals("cancelled", tx.get("state"));
		assertEquals("gems_small", tx.get("productIdentifier"));
	}

	@Test
	public void paidPurchaseIsVerifiedConsumedAndReported() throws Exception {
		PaidStore store = PlayStoreInstall.install(game.app(), new PaidStore(KEYS));
		init(key(KEYS));
		Map<?, ?> tx = buy("starter_pack", true);
		assertEquals("purchased", tx.get("state"));
		assertEquals("starter_pack", tx.get("productIdentifier"));
		String receipt = (String) tx.get("receipt");
		assertTrue(receipt.startsWith("{\"orders\":[{") && receipt.endsWith("}]}"));
		// Strips the {"orders":[ prefix and the ]} suffix, leaving the signed purchase JSON.
		String data = receipt.substring("{\"orders\":[".length(), receipt.length() - 2);
		Signature s = Signature.getInstance("SHA1withRSA");
		s.initVerify(KEYS.getPublic());
		s.update(data.getBytes(StandardCharsets.UTF_8));
		assertTrue(s.verify(Base64.getDecoder().decode((String) tx.get("signature"))));
		JSONObject purchase = new JSONObject(data);
		assertEquals("starter_pack", purchase.getString("productId"));
		assertEquals(purchase.getString("orderId"), tx.get("identifier"));
		assertEquals(new Date(purchase.getLong("purchaseTime")).toString(), tx.get("date"));
		// The verified purchase was consumed, so the store no longer lists it.
		assertTrue(store.owned().isEmpty());
	}

	@Test
	public void purchaseSignedWithAnotherKeyFails() throws Exception {
		PaidStore store = PlayStoreInstall.install(game.app(), new PaidStore(OTHER_KEYS));
		init(key(KEYS));
		Map<?, ?> tx = buy("gems_small", true);
		assertEquals("failed", tx.get("state"));
		// The signature check fails with error type -1003, while the store still holds the item.
		assertEquals(-1003.0, tx.get("errorType"));
		// the store keeps it as owned (7), but the inventory never takes it: still failed
		assertEquals(List.of("gems_small"), store.owned());
		// With the item still owned, the store answers 7 without a buy screen, and the transaction
		// fails again.
		tx = buy("gems_small", false);
		assertEquals("failed", tx.get("state"));
		assertEquals(7.0, tx.get("errorType"));
		assertEquals(2.0, game.eval("return #tx"));
	}

	@Test
	public void ownedItemIsConsumedFromInventory() throws Exception {
		PaidStore store = PlayStoreInstall.install(game.app(), new PaidStore(KEYS));
		init(key(KEYS));
		store.own("gems_small");
		// owned when the products load: the inventory has it
		Map<?, ?> tx = buy("gems_small", false);
		assertEquals("purchased", tx.get("state"));
		// The identifier is the order id of the owned purchase, numbered 1 here and 2 below.
		assertEquals("GPA.STANDIN-1", tx.get("identifier"));
		// owned after the products load: the store answers 7 and the inventory takes it
		game.eval("gps.loadProducts({'gems_small'}, function() end)");
		store.own("gems_small");
		game.eval("gps.purchase({'gems_small'})");
		// No buy screen appears, because the store reports the item as owned straight away.
		assertFalse(PlayStoreInstall.answerBuyIntent(game.activity()));
		assertEquals("GPA.STANDIN-2", game.eval("return tx[2].identifier"));
		assertEquals("purchased", game.eval("return tx[2].state"));
		assertTrue(store.owned().isEmpty());
	}

	@Test
	public void callsBeforeInitOrWithWrongArgumentsDoNothing() {
		game.eval("gps.loadProducts({'gems_small'}, function() loaded = true end); gps.purchase({'gems_small'})");
		// A first callback that is not a function, or a missing second callback, makes init do
		// nothing.
		game.eval("gps.init('k', 'not a function', function() inits = 1 end); gps.init('k', function() end)");
		game.eval("gps.loadProducts({'gems_small'}, function() loaded = true end)");
		assertEquals(0.0, game.eval("return inits"));
		init(key(KEYS));
		// A string in place of the SKU table, or a missing callback, is ignored, and so is
		// purchase with a string.
		game.eval("gps.loadProducts('gems_small', function() loaded = true end); gps.loadProducts({'gems_small'})");
		game.eval("gps.purchase('gems_small')");
		assertNull(game.eval("return loaded"));
		assertFalse(PlayStoreInstall.answerBuyIntent(game.activity()));
		assertEquals(1.0, game.eval("return inits"));
		// No transaction was ever reported.
		assertEquals(0.0, game.eval("return #tx"));
	}
}
