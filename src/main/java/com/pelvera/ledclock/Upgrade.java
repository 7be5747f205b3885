/*
 * The screen shows the upgrade text with the stored price, if any, and a Buy button. Each Buy
 * click builds a new IabHelper from two manifest meta-data values and starts its setup
 * asynchronously. Only when setup succeeds does it launch the purchase flow for the upgrade SKU.
 * The purchase callback either writes the pro flag, shows a toast and finishes, or shows the
 * not-completed toast and leaves the screen open.
 */
package com.pelvera.ledclock;

import android.app.Activity;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Offers the upgrade and buys it through IabHelper. Only a completed purchase of the upgrade SKU
 * stores the pro flag.
 */
public class Upgrade extends Activity {

	/**
	 * The request code given to launchPurchaseFlow to tag this purchase's result.
	 */
	private static final int PURCHASE_REQUEST = 10001;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.upgrade);

		// The stored price is shown once CheckUpgrade has saved one, as in the settings.
		TextView upgradeText = (TextView) findViewById(R.id.upgradeText);
		if (ApplicationBase.getUpgradePrice().matches(""))
			upgradeText.setText(getString(R.string.settings_upgrade_description));
		else
			upgradeText.setText(getString(R.string.settings_upgrade_descriptionwithcost) + " " + ApplicationBase.getUpgradePrice());

		Button buyButton = (Button) findViewById(R.id.upgradeBuy);
		buyButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Buy();
			}
		});
	}

	private void Buy() {
		// The SKU is read once, so the purchase check compares against the same value that was
		// requested.
		final String sku = ApplicationBase.GetMetaDataString("UPGRADE_ID");
		final IabHelper helper = new IabHelper(this, ApplicationBase.GetMetaDataString("GOOGLE_PLAY_LICENSE"));
		helper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(IabResult result) {
				if (result.isFailure()) {
					NotCompleted();
					return;
				}
				helper.launchPurchaseFlow(Upgrade.this, sku, PURCHASE_REQUEST, new IabHelper.OnIabPurchaseFinishedListener() {
					public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
						// Both the result and the returned SKU are checked, so a purchase of
						// another item does not set the flag.
						if (result.isFailure() || !purchase.getSku().equals(sku)) {
							NotCompleted();
							return;
						}
						// commit writes synchronously, so the flag is stored before the activity
						// finishes.
						PreferenceManager.getDefaultSharedPreferences(Upgrade.this).edit()
								.putBoolean(getString(R.string.prefkey_isPro), true).commit();
						Toast.makeText(Upgrade.this, R.string.upgrade_completed, Toast.LENGTH_LONG).show();
						finish();
					}
				});
			}
		});
	}

	private void NotCompleted() {
		Toast.makeText(this, R.string.upgrade_notcompleted, Toast.LENGTH_LONG).show();
	}
}
