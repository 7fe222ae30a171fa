package com.lanvodor.traintimes.fragments;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import com.lanvodor.traintimes.R;
import com.lanvodor.traintimes.billing.IabHelper;
import com.lanvodor.traintimes.billing.IabResult;
import com.lanvodor.traintimes.billing.Inventory;
import com.lanvodor.traintimes.billing.Purchase;
import com.lanvodor.traintimes.data.AppData;

/**
 * Offers premium through in-app billing: restores a premium already bought, and buys it.
 */
public class PremiumFragment extends Fragment implements View.OnClickListener {
	public static final String TAG = PremiumFragment.class.getSimpleName();
	static final String SKU_PREMIUM = "premium";
	static final int RC_REQUEST = 10001;

	IabHelper mHelper;
	boolean billingReady = false;

	public static PremiumFragment getInstance() {
		return new PremiumFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View layout = inflater.inflate(R.layout.fragment_premium, container, false);
		Button premiumButton = (Button) layout.findViewById(R.id.premium_button);
		premiumButton.setOnClickListener(this);

		String base64EncodedPublicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";
		mHelper = new IabHelper(getActivity(), base64EncodedPublicKey);
		mHelper.enableDebugLogging(false);
		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(IabResult result) {
				if (getActivity() == null) {
					return;
				}
				if (result == null || !result.isSuccess()) {
					new AlertDialog.Builder(getActivity())
						.setTitle(R.string.billing_not_supported_title)
						.setMessage(R.string.billing_not_supported_message)
						.setPositiveButton(R.string.OK, null)
						.show();
				} else {
					billingReady = true;
					Toast.makeText(getActivity(), R.string.toast_restoring_transactions, Toast.LENGTH_SHORT).show();
					mHelper.queryInventoryAsync(mGotInventoryListener);
				}
			}
		});

		return layout;
	}

	IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
			if (result.isSuccess() && inventory.getPurchase(SKU_PREMIUM) != null) {
				enablePremium();
			}
		}
	};

	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			if (result.isSuccess() && purchase != null && SKU_PREMIUM.equals(purchase.getSku())) {
				enablePremium();
			}
		}
	};

	private void enablePremium() {
		if (getActivity() != null) {
			AppData.setPremium(getActivity(), true);
			Toast.makeText(getActivity(), R.string.toast_premium_thanks, Toast.LENGTH_LONG).show();
			MenuFragment menu = (MenuFragment) getFragmentManager().findFragmentByTag(MenuFragment.TAG);
			if (menu != null) {
				menu.checkPremium();
			}
		}
	}

	@Override
	public void onClick(View v) {
		if (billingReady) {
			mHelper.launchPurchaseFlow(getActivity(), SKU_PREMIUM, RC_REQUEST, mPurchaseFinishedListener);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (mHelper == null || !mHelper.handleActivityResult(requestCode, resultCode, data)) {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
}
