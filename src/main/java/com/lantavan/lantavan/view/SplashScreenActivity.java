/*
 * Acts as a splash screen that, on every resume, shows the app version, queues a fetch of the
 * remote config and seeds first-run preferences. It then decides from the stored versioning type
 * whether to open MainActivity at once or to show a versioning dialog. StartupTask does both the
 * background work and that decision. The Volley callbacks write the fetched config to preferences,
 * or fall back to the bundled config through loadLocalConf. Entering the app from the dialog goes
 * through onCancel, gated by enter_app. onPause closes the dialog kept in mVersioningDialog, and
 * the next resume builds it again from preferences.
 */
package com.lantavan.lantavan.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.lantavan.gopili.R;
import com.lantavan.lantavan.AppController;
import com.lantavan.lantavan.LantavanApplication;
import com.lantavan.lantavan.util.ContextInit;
import com.lantavan.lantavan.util.Tracker;
import com.lantavan.utils.BufferReader;
import com.lantavan.utils.CacheData;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This activity fetches the config file stored on a remote server, assesses versioning conditions,
 * and decides whether to launch MainActivity or not.
 */
public class SplashScreenActivity extends AbstractActivity implements DialogInterface.OnCancelListener {

    /**
     * Indicate whether user is allowed to enter app or not depending on versioning profile
     */
    public boolean enter_app = false;

    /**
     * The versioning dialog on screen, closed on pause: the task of the next resume shows it anew.
     */
    public AlertDialog mVersioningDialog;

    /**
     * Records a Splash screen view once per creation; the startup work itself runs in onResume.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash_screen);
        Tracker.trackScreenWithName("Splash");
    }

    @Override
    public void onResume() {
        super.onResume();

        // A new task is needed on each resume because an AsyncTask instance can run only once;
        // each run also re-reads the config and shows again the dialog that onPause closed.
        StartupTask startupTask = new StartupTask();
        startupTask.execute();
    }

    /**
     * Called with no arguments, and its string result is empty; the real outputs are the shared
     * preferences it writes.
     */
    public class StartupTask extends AsyncTask<Context, Void, String> {

        /**
         * Runs on the UI thread before the background work, so it may set the version label; a
         * failed package lookup only leaves the label unset.
         */
        @Override
        public void onPreExecute() {
            super.onPreExecute();
            try {
                PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);

                // Display version number
                TextView v_number = (TextView) findViewById(R.id.version_number);
                v_number.setText(pInfo.versionName);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }

        /**
         * Runs on a worker thread, while Volley delivers its response and error callbacks on the
         * main thread by default.
         */
        @Override
        public String doInBackground(Context... params) {
            // fetch data from conf file
            // The request is queued asynchronously, so onPostExecute reads whatever config is
            // already stored in preferences. A freshly fetched config only takes effect on a later
            // resume or launch.
            JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET,
                    getResources().getString(R.string.conf_file_url),
                    null, new Response.Listener<JSONObject>() {

                @Override
                public void onResponse(JSONObject response) {
                    try {
                        // Stores the fetched config; if parsing it throws, the bundled config is
                        // loaded instead.
                        ContextInit.putConfInSharedPreferences(response);
                    } catch (JSONException e) {
                        loadLocalConf();
                    }
                }
            },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // Without an answer, the bundled config stands in for the remote one.
                            loadLocalConf();
                        }
                    });
            AppController.getInstance(getApplicationContext()).getRequestQueue().add(request);

            // Init appropriate prefs if not initialized yet
            if (!LantavanApplication.getSharedPreferences().contains("last_review_daytime"))
                LantavanApplication.getSharedPreferences().edit().putLong("last_review_daytime", System.currentTimeMillis()).commit();

            // should_show_review starts out true, so the review prompt stays possible until a user
            // choice turns it off. last_review_daytime, set just above, starts at the first
            // launch, so the one-week wait counts from then.
            if (!LantavanApplication.getSharedPreferences().contains("should_show_review"))
                LantavanApplication.getSharedPreferences().edit().putBoolean("should_show_review", true).commit();

            // The market block is skipped whenever market_country is already stored, so market,
            // publisher code, currency and local cities are seeded only on the first run.
            if (!LantavanApplication.getSharedPreferences().contains("market_country")) {
                // Init market country
                String country_code = getResources().getString(R.string.app_locale_code_country);

                // Each value is derived from the country code in resources, and each put is
                // committed on its own.
                LantavanApplication.getSharedPreferences().edit().putString("market_country", ContextInit.getMarketCodeForMarket(country_code)).commit();
                LantavanApplication.getSharedPreferences().edit().putString("publisher_code", ContextInit.getPublisherCodeForCountry(country_code)).commit();

                // init default currency prefs value
                LantavanApplication.getSharedPreferences().edit().putString("default_currency", ContextInit.getCurrencyForMarket(country_code)).commit();
                ContextInit.putLocalAutocompleteCitiesInDb(country_code);
            }

            // Init user properties
            FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(LantavanApplication.getContext());
            // Uses gb only when market_country is missing.
            mFirebaseAnalytics.setUserProperty("market", LantavanApplication.getSharedPreferences().getString("market_country", "gb"));

            // The result is ignored; onPostExecute reads preferences instead.
            return "";
        }

        // once done, brings over the main browse activity
        @Override
        public void onPostExecute(String result) {
            super.onPostExecute(result);

            // Type 0, which is also the default when no config has set it, goes straight to
            // MainActivity.
            int versioning_type = LantavanApplication.getSharedPreferences().getInt("type", 0);

            if (versioning_type != 0) {
                String alertdialog_title = "";
                String alertdialog_message = "";
                String alertdialog_action_button = "";
                String alertdialog_action_url = "";
                String alertdialog_dismiss_button = "";
                boolean can_enter_app = false;

                // Type 1 blocks with a dismiss-only dialog, 2 forces an update with an action-only
                // dialog, 3 offers an optional update with both buttons, and 4 informs with a
                // dismiss button; only 3 and 4 allow entry. Each label comes from preferences,
                // falling back to a resource string when the key is absent.
                switch (versioning_type) {
                    case 1:
                        alertdialog_title = LantavanApplication.getSharedPreferences().getString("title", getResources().getString(R.string.versioning_default_blocked_title));
                        alertdialog_message = LantavanApplication.getSharedPreferences().getString("message", getResources().getString(R.string.versioning_default_blocked_message));
                        alertdialog_dismiss_button = LantavanApplication.getSharedPreferences().getString("dismiss_button_label", getResources().getString(R.string.versioning_default_blocked_dismiss_button_label));
                        can_enter_app = false;
                        break;
                    case 2:
                        alertdialog_title = LantavanApplication.getSharedPreferences().getString("title", getResources().getString(R.string.versioning_default_mandatory_title));
                        alertdialog_message = LantavanApplication.getSharedPreferences().getString("message", getResources().getString(R.string.versioning_default_mandatory_message));
                        alertdialog_action_button = LantavanApplication.getSharedPreferences().getString("action_button_label", getResources().getString(R.string.versioning_default_mandatory_action_button_label));
                        alertdialog_action_url = LantavanApplication.getSharedPreferences().getString("action_url", getResources().getString(R.string.versioning_default_mandatory_action_url));
                        can_enter_app = false;
                        break;
                    case 3:
                        alertdialog_title = LantavanApplication.getSharedPreferences().getString("title", getResources().getString(R.string.versioning_default_optional_title));
                        alertdialog_message = LantavanApplication.getSharedPreferences().getString("message", getResources().getString(R.string.versioning_default_optional_message));
                        alertdialog_dismiss_button = LantavanApplication.getSharedPreferences().getString("dismiss_button_label", getResources().getString(R.string.versioning_default_optional_dismiss_button_label));
                        alertdialog_action_button = LantavanApplication.getSharedPreferences().getString("action_button_label", getResources().getString(R.string.versioning_default_optional_action_button_label));
                        alertdialog_action_url = LantavanApplication.getSharedPreferences().getString("action_url", getResources().getString(R.string.versioning_default_optional_action_url));
                        can_enter_app = true;
                        break;
                    case 4:
                        alertdialog_title = LantavanApplication.getSharedPreferences().getString("title", getResources().getString(R.string.versioning_default_info_title));
                        alertdialog_message = LantavanApplication.getSharedPreferences().getString("message", getResources().getString(R.string.versioning_default_info_message));
                        alertdialog_dismiss_button = LantavanApplication.getSharedPreferences().getString("dismiss_button_label", getResources().getString(R.string.versioning_default_info_dismiss_button_label));
                        can_enter_app = true;
                        break;
                    // Any other non-zero type leaves every label empty and can_enter_app false, so
                    // the dialog below gets no buttons and cannot be cancelled.
                    default:
                        break;
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(SplashScreenActivity.this);
                builder.setTitle(alertdialog_title);
                builder.setMessage(alertdialog_message);

                // enter_app is set only when there is a dismiss button: false for type 1, true for
                // 3 and 4; type 2 keeps its current value.
                if (!"".equals(alertdialog_dismiss_button)) {
                    enter_app = can_enter_app;
                    builder.setNegativeButton(alertdialog_dismiss_button, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Uses cancel rather than dismiss, so onCancel runs and decides
                            // whether to enter.
                            dialog.cancel();
                        }
                    });
                }

                final String finalAlertdialog_action_url = alertdialog_action_url;
                // Needs both a label and a URL; a stored empty string suppresses the button,
                // because getString returns it instead of the resource default.
                if (!"".equals(alertdialog_action_button) && !"".equals(alertdialog_action_url)) {
                    builder.setPositiveButton(alertdialog_action_button, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            try {
                                Intent browse = new Intent(
                                        Intent.ACTION_VIEW,
                                        Uri.parse(finalAlertdialog_action_url)
                                );

                                // Opens the URL in whatever app handles it; if that throws, for
                                // example when no app can handle it, a toast is shown instead.
                                startActivity(browse);
                            } catch (Exception ex) {
                                Toast.makeText(getApplicationContext(), "Unable to Connect Try Again...", Toast.LENGTH_LONG).show();
                                ex.printStackTrace();
                            }
                            // dismiss does not fire onCancel, so following the link never enters
                            // the app, even for type 3.
                            dialog.dismiss();
                        }
                    });
                }

                AlertDialog dialog = builder.create();
                // Sends cancellation, from the dismiss button or from back on cancelable types, to
                // onCancel.
                dialog.setOnCancelListener(SplashScreenActivity.this);
                // Blocking types cannot be dismissed by touch or back. Back finishes the activity
                // instead, whose pause closes the dialog, and returning true consumes every key.
                if (!can_enter_app) {
                    dialog.setCanceledOnTouchOutside(false);
                    dialog.setCancelable(false);
                    dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                        @Override
                        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                            // Disable default back button behaviour and force user exiting process by finish()
                            if (keyCode == KeyEvent.KEYCODE_BACK) {
                                finish();
                            }
                            return true;
                        }
                    });
                }
                dialog.show();
                // Kept so onPause can close it.
                mVersioningDialog = dialog;
            } else {
                Intent intent = new Intent(SplashScreenActivity.this, MainActivity.class);
                startActivity(intent);
                // finish removes the splash, so going back from MainActivity does not return to
                // it.
                finish();
            }
        }
    }

    /**
     * Loads the bundled config file when the remote one can't be used.
     */
    public void loadLocalConf() {
        // Called when the remote config cannot be used; if no version has ever been stored, the
        // whole bundled config is written.
        if (!LantavanApplication.getSharedPreferences().contains("version")) {
            // Load the app the first time with local conf file
            BufferReader bufferReader = BufferReader.getInstance(ContextInit.mCtx);
            String json = bufferReader.readFromRawJson(R.raw.config, "UTF-8");

            try {
                JSONObject params = new JSONObject(json);
                ContextInit.putConfInSharedPreferences(params);
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        } else {
            // Just load market elements from the local conf file
            BufferReader bufferReader = BufferReader.getInstance(ContextInit.mCtx);
            String json = bufferReader.readFromRawJson(R.raw.config, "UTF-8");

            try {
                // One editor gathers all the URL keys and commits once at the end. A JSONException
                // aborts before that commit, so no URL key is written, while whitelists already
                // saved for earlier markets remain.
                SharedPreferences.Editor sedit = LantavanApplication.getSharedPreferences().edit();
                JSONObject params = new JSONObject(json);

                // parse entire markets obj
                JSONObject markets = params.getJSONObject("markets");
                // Each key of markets is a market name and is used as a key suffix; for example,
                // blog_url for market gb is stored as blog_urlgb.
                Iterator<String> iter = markets.keys();

                // Cache partners whitelist data for each market
                while (iter.hasNext()) {
                    String market_data = iter.next();
                    JSONObject market_conf = markets.getJSONObject(market_data);

                    JSONArray partners_whitelist = market_conf.getJSONArray("partners_loading_white_list");
                    int[] whitelist = new int[partners_whitelist.length()];
                    for (int i = 0; i < partners_whitelist.length(); i++) {
                        // optInt gives 0 for an entry that is not a number.
                        whitelist[i] = partners_whitelist.optInt(i);
                    }

                    // Whitelists are saved per market through CacheData, outside this editor.
                    CacheData.getInstance(ContextInit.mCtx).savePartnersWhitelist(whitelist, market_data);
                    // A key missing from a market leaves any value stored earlier in place.
                    if (market_conf.has("blog_url"))
                        sedit.putString("blog_url" + market_data, market_conf.getString("blog_url"));
                    if (market_conf.has("deals_url"))
                        sedit.putString("deals_url" + market_data, market_conf.getString("deals_url"));
                    if (market_conf.has("cgu_url"))
                        sedit.putString("cgu_url" + market_data, market_conf.getString("cgu_url"));
                }
                sedit.commit();
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Closes the versioning dialog so it does not outlive the paused activity's window; the
        // next onResume builds a new one.
        if (mVersioningDialog != null) {
            mVersioningDialog.dismiss();
        }
    }

    @Override
    public void attachBaseContext(Context newBase) {
        // Wraps the base context with ViewPump, so views inflated in this activity pass through
        // its inflation interceptors.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Fires when the dialog is cancelled: by its dismiss button, which cancels it, or by back.
        // Entry happens only for types 3 and 4.
        if (enter_app) {
            startActivity(new Intent(this, MainActivity.class));
            finish();
        }
    }
}
