/*
 * Stand-in for the in-app billing helper, which needs the store's billing service (not here).
 * Billing sets up, but nothing is owned and a purchase flow ends unbought; only a test's own call
 * to setOwned marks a SKU owned. Results come on the main looper, as the real helper's do.
 */
package com.lanvodor.traintimes.billing;

import java.util.HashSet;
import java.util.Set;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

public class IabHelper {
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int IABHELPER_USER_CANCELLED = -1005;

	private static final Set<String> owned = new HashSet<String>();
	private final Handler handler = new Handler(Looper.getMainLooper());

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inventory);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase purchase);
	}

	public IabHelper(Context context, String base64PublicKey) {
	}

	/** For tests only: what the store holds as bought. */
	public static synchronized void setOwned(String sku, boolean isOwned) {
		if (isOwned) {
			owned.add(sku);
		} else {
			owned.remove(sku);
		}
	}

	private static synchronized boolean isOwned(String sku) {
		return owned.contains(sku);
	}

	public void enableDebugLogging(boolean enable) {
	}

	public void startSetup(final OnIabSetupFinishedListener listener) {
		handler.post(new Runnable() {
			public void run() {
				listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
			}
		});
	}

	/**
	 * No check that setup has finished, unlike the real helper, which throws IllegalStateException
	 * when called before setup.
	 */
	public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
		final Inventory inventory = new Inventory();
		synchronized (IabHelper.class) {
			for (String sku : owned) {
				inventory.addPurchase(new Purchase(sku));
			}
		}
		handler.post(new Runnable() {
			public void run() {
				listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), inventory);
			}
		});
	}

	public void launchPurchaseFlow(Activity act, final String sku, int requestCode, final OnIabPurchaseFinishedListener listener) {
		final boolean bought = isOwned(sku);
		handler.post(new Runnable() {
			public void run() {
				// An owned SKU reports a successful purchase here, whereas the store answers a
				// repeat purchase of an owned item with an already-owned error.
				if (bought) {
					listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), new Purchase(sku));
				} else {
					listener.onIabPurchaseFinished(new IabResult(IABHELPER_USER_CANCELLED, "User canceled."), null);
				}
			}
		});
	}

	/** No store activity is ever started, so no result is this helper's. */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}
}
