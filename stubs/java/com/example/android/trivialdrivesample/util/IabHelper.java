/*
 * STAND-IN for the Google Play in-app billing helper. No store is reached: it always answers
 * unpaid. Setup succeeds, the inventory holds only the items that a test's own call to
 * setOwnedForTest made owned, and a purchase fails unless a test made that item owned.
 */
package com.example.android.trivialdrivesample.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.HashSet;
import java.util.Set;

public class IabHelper {
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_ERROR = 6;
	public static final String ACTION_PURCHASE = "com.android.vending.billing.PURCHASE";
	public static final String EXTRA_SKU = "sku";

	private static final Set<String> sOwnedForTest = new HashSet<String>();

	private Handler mHandler = new Handler(Looper.getMainLooper());
	private boolean mDisposed = false;
	private int mRequestCode = -1;
	private String mPurchasingSku;
	private OnIabPurchaseFinishedListener mPurchaseListener;

	public interface OnIabSetupFinishedListener {
		public void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		public void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnIabPurchaseFinishedListener {
		public void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public interface OnConsumeFinishedListener {
		public void onConsumeFinished(Purchase purchase, IabResult result);
	}

	/**
	 * Ignores the context and key, where the sample helper keeps them for checking purchase
	 * signatures.
	 */
	public IabHelper(Context ctx, String base64PublicKey) {
	}

	/** For tests only: makes (or unmakes) an item owned, as a completed purchase would. */
	public static void setOwnedForTest(String sku, boolean owned) {
		synchronized (sOwnedForTest) {
			if (owned) {
				sOwnedForTest.add(sku);
			} else {
				sOwnedForTest.remove(sku);
			}
		}
	}

	private static boolean isOwned(String sku) {
		synchronized (sOwnedForTest) {
			return sOwnedForTest.contains(sku);
		}
	}

	public void startSetup(final OnIabSetupFinishedListener listener) {
		// Answers OK at once on the calling thread, whereas the sample helper first binds to the
		// Play billing service and reports when that connects or fails.
		listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
	}

	public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
		final Inventory inv = new Inventory();
		synchronized (sOwnedForTest) {
			for (String sku : sOwnedForTest) {
				inv.addPurchase(new Purchase(sku));
			}
		}
		mHandler.post(new Runnable() {
			public void run() {
				if (!mDisposed) {
					listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), inv);
				}
			}
		});
	}

	public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
		mRequestCode = requestCode;
		mPurchasingSku = sku;
		mPurchaseListener = listener;
		Intent intent = new Intent(ACTION_PURCHASE);
		intent.putExtra(EXTRA_SKU, sku);
		// Starts a plain activity carrying the SKU, not Play's buy intent.
		act.startActivityForResult(intent, requestCode);
	}

	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode != mRequestCode || mPurchaseListener == null) {
			return false;
		}
		OnIabPurchaseFinishedListener listener = mPurchaseListener;
		mPurchaseListener = null;
		mRequestCode = -1;
		if (resultCode == Activity.RESULT_OK && isOwned(mPurchasingSku)) {
			listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), new Purchase(mPurchasingSku));
		} else {
			listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_ERROR, "Item not paid"), null);
		}
		return true;
	}

	public void dispose() {
		mDisposed = true;
		mPurchaseListener = null;
		mRequestCode = -1;
	}
}
