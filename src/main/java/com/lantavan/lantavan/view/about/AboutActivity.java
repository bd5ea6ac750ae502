/*
 * Builds the about screen: a custom action-bar title, a list of tappable rows and the installed
 * version name. Rows send an analytics event and call openStorePage, open the privacy policy,
 * terms or licenses screens, or show a market picker dialog. The picker reports back through
 * onSelectMarket, which shares setItemMarketCountryText with onCreate to turn an ISO country code
 * into its display label. Both the toolbar home arrow and back go through the back-pressed
 * dispatcher.
 */
package com.lantavan.lantavan.view.about;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.analytics.HitBuilders;
import com.lantavan.gopili.R;
import com.lantavan.lantavan.LantavanApplication;
import com.lantavan.lantavan.util.Tracker;
import com.lantavan.lantavan.view.AbstractActionBarActivity;
import com.lantavan.lantavan.view.MarketSelectionFragment;

/**
 * {@link Activity} displaying the about.
 *
 */
public class AboutActivity extends AbstractActionBarActivity implements MarketSelectionFragment.OnMarketSelectionFragmentInteractionListener {

    //region - Properties

    public ActionBar mActionBar;

    public RelativeLayout mItemStore;

    public RelativeLayout mItemPrivacyPolicy;

    public RelativeLayout mItemCGU;

    public RelativeLayout mItemLicenses;

    /**
     * Row that opens the market picker; it is hidden when only one market is configured.
     */
    public RelativeLayout mItemMarket;

    /**
     * Label inside the market row that shows the display name of the current market.
     */
    public TextView mItemMarketCountry;

    //endregion

    //region - Lifecycle

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        Tracker.trackScreenWithName("About");

        //region - Configure Action Bar

        mActionBar = getSupportActionBar();
        // Enables the up arrow, whose clicks arrive in onOptionsItemSelected as android.R.id.home.
        mActionBar.setDisplayShowHomeEnabled(true);
        mActionBar.setDisplayHomeAsUpEnabled(true);
        mActionBar.setDisplayShowTitleEnabled(false);
        mActionBar.setDisplayShowCustomEnabled(true);

        //endregion

        ViewGroup v = (ViewGroup) getLayoutInflater().inflate(R.layout.action_bar_about, null);
        mActionBar.setCustomView(v);
        // The custom view only gets its Toolbar parent once setCustomView has run, so this lookup
        // must come after it. Zeroing the insets lets the custom title span the full bar width.
        Toolbar parent=(Toolbar) v.getParent();
        parent.setContentInsetsAbsolute(0,0);
        ((TextView)v.findViewById(R.id.navbar_about_title)).setText(getResources().getString(R.string.about));

        //region - Find views by id

        mItemStore = findViewById(R.id.item_store);
        mItemPrivacyPolicy = findViewById(R.id.item_privacy_policy);
        mItemCGU = findViewById(R.id.item_cgu);
        mItemLicenses = findViewById(R.id.item_licenses);
        mItemMarket = findViewById(R.id.item_market);
        mItemMarketCountry = findViewById(R.id.item_market_country);

        // Display the 'market-selection' item only if several markets are available
        String[] availableMarkets = LantavanApplication.applicationContext.getResources().getStringArray(R.array.available_markets);
        // The row appears only when the resource array lists more than one market, for example two
        // entries; with exactly one entry the row is set to GONE.
        if (availableMarkets.length > 1) {
            // Uses the stored market code, or "FR" when none has been saved yet.
            setItemMarketCountryText(LantavanApplication.getSharedPreferences().getString("market_country", "FR"));
        } else {
            mItemMarket.setVisibility(View.GONE);
        }

        TextView itemVersionNumberTextView = findViewById(R.id.item_version_number);

        try {
            PackageManager packageManager = getPackageManager();
            // Reads this app's own package info; flag 0 asks for no extra data, only the basic
            // fields such as versionName.
            PackageInfo info = packageManager.getPackageInfo(getPackageName(), 0);
            itemVersionNumberTextView.setText(info.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            // If the lookup fails, the version TextView keeps whatever text the layout gave it.
            e.printStackTrace();
        }

        //endregion

        //region - Listeners

        mItemStore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends an analytics event before leaving the screen, with custom dimension 1 set
                // from Tracker.getDimensionValue().
                Tracker.getDefaultTracker().send(
                        new HitBuilders.EventBuilder()
                                .setCategory("PKI-USERS-ACTIONS")
                                .setAction("Notation")
                                .setLabel("Depuis \u00e0 propos")
                                .setCustomDimension(1, Tracker.getDimensionValue())
                                .build()
                );

                openStorePage();
            }
        });

        mItemPrivacyPolicy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(AboutActivity.this, PrivacyPolicyActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                v.getContext().startActivity(intent);
            }
        });

        mItemCGU.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(AboutActivity.this, CGUActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                v.getContext().startActivity(intent);
            }
        });

        mItemLicenses.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(AboutActivity.this, LicensesActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                v.getContext().startActivity(intent);
            }
        });

        mItemMarket.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MarketSelectionFragment fragment = new MarketSelectionFragment();
                // Shown through the platform fragment manager under the tag "marketSelector"; the
                // chosen code returns through onSelectMarket.
                fragment.show(getFragmentManager(), "marketSelector");
            }
        });

        //endregion
    }

    @Override
    public void onBackPressed() {
        // Routes back through the dispatcher, so any registered back callbacks run before the
        // activity finishes.
        getOnBackPressedDispatcher().onBackPressed();
    }

    //endregion

    //region - Overrides

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The up arrow is treated like back; other items fall through to the superclass.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onSelectMarket(String marketCountry) {
        // Called by MarketSelectionFragment with the chosen code. It only updates the label; it
        // does not write to shared preferences here.
        setItemMarketCountryText(marketCountry);
    }

    //endregion

    //region - Private methods

    /**
     * Sets the market item label for the given country.
     *
     * @param marketCountryIsoCode : The selected country ISO code (FR, BE...).
     */
    public final void setItemMarketCountryText(String marketCountryIsoCode) {
        // The options must be static constants
        switch (marketCountryIsoCode) {
            // Each known code maps to its own string resource, for example "BE" to
            // market_display_name_BE.
            case "FR":
                mItemMarketCountry.setText(getResources().getString(R.string.market_display_name_FR));
                break;

            case "BE":
                mItemMarketCountry.setText(getResources().getString(R.string.market_display_name_BE));
                break;

            case "ES":
                mItemMarketCountry.setText(getResources().getString(R.string.market_display_name_ES));
                break;

            case "IT":
                mItemMarketCountry.setText(getResources().getString(R.string.market_display_name_IT));
                break;

            case "DE":
                mItemMarketCountry.setText(getResources().getString(R.string.market_display_name_DE));
                break;

            case "GB":
                mItemMarketCountry.setText(getResources().getString(R.string.market_display_name_GB));
                break;

            case "OT":
                mItemMarketCountry.setText(getResources().getString(R.string.market_display_name_OT));
                break;

            // An unknown code, or a lowercase one such as "fr", leaves the label unchanged. A null
            // code would throw here, because switching on a String calls hashCode.
            default:
                break;
        }
    }

    //endregion
}
