/*
 * Checks the in-app billing inventory at launch and brings the stored pro flag and upgrade price
 * in line with it. app_launched reads the product id and licence key from the manifest metadata
 * and starts billing setup. On success it queries the inventory for that one product, and
 * everything after that runs in the query callback. The callback compares the purchase with the
 * previously stored flag to show a granted or revoked alert, and writes the new flag. Then, for
 * users who are not pro, it saves the store price and shows an alert when the price has dropped
 * below the saved one.
 */
package com.pelvera.ledclock;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

public class CheckUpgrade {
    /**
     * Product id from the UPGRADE_ID metadata. It is static, so it is set at the start of
     * app_launched and read later inside both asynchronous callbacks.
     */
    private static String SKU_PREMIUM;

    /**
     * Removes the symbol of the default locale's currency from a price string. For example,
     * "$1.99" gives "1.99" in a US locale. A price in another currency keeps its symbol, so
     * parsing it as a number later throws. Exceptions are rethrown unchanged.
     */
    public static String removeCurrency(String value) throws Exception {
        try {
            NumberFormat formatter = NumberFormat.getCurrencyInstance();
            String currencySymbol = formatter.getCurrency().getSymbol();
            return value.replace(currencySymbol, "");
        } catch (Exception ex) {
            throw ex;
        }
    }


    public static void app_launched(final Context mContext) {
        SKU_PREMIUM = ApplicationBase.GetMetaDataString("UPGRADE_ID");
        String base64EncodedPublicKey = ApplicationBase.GetMetaDataString("GOOGLE_PLAY_LICENSE");

        // The setup callback captures this helper and uses it to run the inventory query.
        final IabHelper mHelper = new IabHelper(mContext, base64EncodedPublicKey);

        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                // If setup fails the check stops here, and the stored flag and price stay as they
                // were.
                if (!result.isSuccess()) {
                    ApplicationBase.LogThis("Problem setting up In-app Billing: " + result);
                    return;
                } else {
                    ApplicationBase.LogThis("In App Billing Successfully Set Up");
                    List<String> additionalSkuList = new ArrayList<String>();
                    additionalSkuList.add(SKU_PREMIUM);
                    // Only the premium product is listed. The listener below receives the result
                    // and the inventory once the query ends.
                    mHelper.queryInventoryAsync(true, additionalSkuList, new IabHelper.QueryInventoryFinishedListener() {
                        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
                            // A failed query also leaves all stored state untouched.
                            if (result.isFailure()) {
                                ApplicationBase.LogThis("Inventory Failure: Result:" + result);
                                return;
                            } else {
                                // isPremium is the current answer from the store. getIsPro still
                                // returns the old stored flag in the two checks below, because the
                                // new value is written only after them. That is what lets the
                                // checks detect a change. Test metadata that forces pro or free
                                // overrides the stored side of the comparison.
                                boolean isPremium = inventory.hasPurchase(SKU_PREMIUM);
                                ApplicationBase.LogThis("Inventory Complete. User Upgraded? " + isPremium);

                                //get the shared preferences
                                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);

                                //if premium feature ends suddenly, alert the user.
                                if (!isPremium && ApplicationBase.getIsPro()) {
                                    ApplicationBase.LogThis("User was once pro, now is not.");
                                    AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                                    builder.setTitle(R.string.upgrade_features_revoked_title);
                                    builder.setMessage(R.string.upgrade_features_revoked_message);
                                    builder.setPositiveButton(android.R.string.ok, null);
                                    builder.show();
                                }

                                // The opposite case: a purchase is present now but the stored flag
                                // said free.
                                if (isPremium && !ApplicationBase.getIsPro()) {
                                    ApplicationBase.LogThis("User was not pro, now is.");
                                    AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                                    builder.setTitle(R.string.upgrade_features_granted_title);
                                    builder.setMessage(R.string.upgrade_features_granted_message);
                                    builder.setPositiveButton(android.R.string.ok, null);
                                    builder.show();
                                }

                                //save the new shared preferences
                                SharedPreferences.Editor prefsEditor = prefs.edit();
                                // Written after both comparisons. If it were written earlier, each
                                // comparison would test the new value against itself and no alert
                                // would appear.
                                prefsEditor.putBoolean(mContext.getString(R.string.prefkey_isPro), isPremium);
                                prefsEditor.commit();

                                try {
                                    ApplicationBase.LogThis(inventory.GetPrice(SKU_PREMIUM));
                                } catch (Exception ex) {
                                    ApplicationBase.LogThis("Error getting price: " + ex);
                                }

                                try {
                                    // Logs the price without its symbol. A failure here only
                                    // prints the stack trace.
                                    ApplicationBase.LogThis(removeCurrency(inventory.GetPrice(SKU_PREMIUM)));
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }

                                //Lets check if upgrade price has changed. Get the price.
                                if (isPremium && ApplicationBase.getIsPro()) {
                                    //Ok to do nothing since prices are no longer relevant.
                                } else {
                                    //and if available
                                    if (!inventory.GetPrice(SKU_PREMIUM).matches("")) {
                                        // This point is reached only when getIsPro, which now
                                        // reads the flag just written unless test metadata forces
                                        // it, is false, and the store returned a non-empty price.
                                        // If no price was stored before, the new one is saved
                                        // without any alert.
                                        ApplicationBase.LogThis("Price available from IABHelper: " + inventory.GetPrice(SKU_PREMIUM));
                                        //already have a price stored?
                                        if (ApplicationBase.getUpgradePrice().matches("")) {
                                            //no? Save this one.
                                            ApplicationBase.setUpgradePrice(inventory.GetPrice(SKU_PREMIUM));
                                            ApplicationBase.LogThis("No price currently held. Saving.");
                                        } else {
                                            //ok. have prices. Lets compare
                                            //has the price changed?
                                            if (ApplicationBase.getUpgradePrice().equals(inventory.GetPrice(SKU_PREMIUM))) {
                                                //no? do nothing
                                                ApplicationBase.LogThis("Price has not changed, doing nothing.");
                                            } else {
                                                //yes this means there is a change. Notify the user then. But make sure the new price is lower, otherwise no need, we do this silently.
                                                try {
                                                    // Prices are compared as numbers after the symbol is
                                                    // removed. For example, a stored "$2.99" and a new
                                                    // "$1.99" give 1.99 < 2.99, so the alert appears,
                                                    // while a rise to "$3.99" is saved with no alert. A
                                                    // parse failure skips the alert, but the new price
                                                    // is still saved, because the save sits outside this
                                                    // try.
                                                    if (Double.parseDouble(removeCurrency(inventory.GetPrice(SKU_PREMIUM))) < Double.parseDouble(removeCurrency(ApplicationBase.getUpgradePrice()))) {
                                                        ApplicationBase.LogThis("Price has changed from " + ApplicationBase.getUpgradePrice() + " to " + inventory.GetPrice(SKU_PREMIUM) + ". Show alert.");
                                                        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                                                        builder.setTitle(R.string.upgrade_pricealert_title);
                                                        // The new price is the first format argument and the
                                                        // old one the second; the old price has not been
                                                        // overwritten yet at this point.
                                                        builder.setMessage(mContext.getString(R.string.upgrade_pricealert_message, inventory.GetPrice(SKU_PREMIUM), ApplicationBase.getUpgradePrice()));
                                                        builder.setPositiveButton(R.string.upgrade_pricealert_okbutton, new DialogInterface.OnClickListener() {
                                                            @Override
                                                            public void onClick(DialogInterface dialog, int which) {
                                                                // Accepting the alert opens the Upgrade screen.
                                                                Intent preferences = new Intent(ApplicationBase.getContext(), Upgrade.class);
                                                                mContext.startActivity(preferences);
                                                            }
                                                        });
                                                        builder.setNegativeButton(android.R.string.cancel, null);
                                                        builder.show();
                                                    }
                                                } catch (Exception ex) {
                                                    ApplicationBase.LogThis("Exception parsing price: " + ex);
                                                }

                                                //and finally save the new price over the old one
                                                ApplicationBase.setUpgradePrice(inventory.GetPrice(SKU_PREMIUM));
                                            }
                                        }

                                    } else {
                                        // With no price from the store, nothing stored changes.
                                        ApplicationBase.LogThis("No Upgrade Price Available");
                                    }

                                }
                            }
                        }
                    });
                }
            }
        });

    }
}
