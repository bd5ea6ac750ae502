/*
 * Shows a partner's booking page for a chosen offer in a WebView, behind a waiting screen that
 * names the partner. onCreate reads the offer, search result and search from the intent, sets up
 * the action bar, share button and WebView, and leaves the WebView invisible; onResume then loads
 * mUrl. CustomWebViewClient routes every navigation itself, keeps mUrl on the latest address, and
 * keeps the waiting screen up while addresses match a stored redirect host. The back key, the home
 * button and the share message all depend on the shared flags and on mUrl.
 */
package com.lantavan.lantavan.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.text.Html;
import android.text.Spannable;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ClientCertRequest;
import android.webkit.CookieManager;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.google.android.gms.analytics.HitBuilders;
import com.lantavan.gopili.R;
import com.lantavan.lantavan.LantavanApplication;
import com.lantavan.lantavan.connect.MarketplaceSession;
import com.lantavan.lantavan.model.Offer;
import com.lantavan.lantavan.model.Search;
import com.lantavan.lantavan.model.SearchResult;
import com.lantavan.lantavan.util.Tracker;

import java.text.SimpleDateFormat;
import java.util.Set;

public class WebviewPartnerActivity extends AbstractActionBarActivity implements View.OnTouchListener {
  /**
   * Last address this activity loaded: the offer's redirection link at first, then each URL loaded
   * in shouldOverrideUrlLoading; onResume reloads it and the share message sends it.
   */
  public String mUrl;
  public WebView mWebview;
  /**
   * Set by the first touch on the WebView, so navigations before any touch (automatic redirects)
   * do not count as the user's own.
   */
  public boolean mChangedUrl;
  /**
   * True once a navigation to a URL other than mUrl happens after a touch; back then steps through
   * WebView history and home asks for confirmation.
   */
  public boolean mUserHasChangedPage;
  public ActionBar mActionBar;
  public RelativeLayout waiter_layout;
  public ProgressBar mProgressBar;
  public SearchResult redirected_search_result;
  public Offer redirected_offer;
  public TextView loading_partner_tv;
  public ImageButton share_button;
  /**
   * Host fragments read from shared preferences, possibly null; URLs containing any of them are
   * treated as intermediate redirects and stay hidden.
   */
  public Set<String> mRedirectHosts;
  /**
   * Cleared by hideLoader so onPageFinished fades the waiting screen out only once.
   */
  public boolean waiterVisible = true;

  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_webview_partner);
    Tracker.trackScreenWithName("Partner");

    overridePendingTransition(R.anim.slide_in_translate, R.anim.slide_out_translate);

    mActionBar = getSupportActionBar();
    mActionBar.setDisplayShowHomeEnabled(true);
    mActionBar.setDisplayHomeAsUpEnabled(true);
    mActionBar.setDisplayShowTitleEnabled(false);
    mActionBar.setDisplayShowCustomEnabled(true);
    mActionBar.setElevation(0);

    ViewGroup view = (ViewGroup) this.getLayoutInflater().inflate(R.layout.action_bar_partner_webview, null);
    // The custom view's parent is the support Toolbar; zero content insets let the custom layout
    // span its full width.
    mActionBar.setCustomView(view);
    ((Toolbar) view.getParent()).setContentInsetsAbsolute(0, 0);

    mChangedUrl = false;
    mUserHasChangedPage = false;

    waiter_layout = findViewById(R.id.main_redirection_layout);
    loading_partner_tv = findViewById(R.id.loading_partner);
    mProgressBar = findViewById(R.id.progress_bar_partner);

    Intent intent = getIntent();
    if(intent.getSerializableExtra("search_result_extra") != null && intent.getSerializableExtra("offer_extra") != null) {
      redirected_search_result = (SearchResult) intent.getSerializableExtra("search_result_extra");
      redirected_offer = (Offer) intent.getSerializableExtra("offer_extra");
      // Starting address for the WebView; it is not loaded here but on the first onResume.
      mUrl = redirected_offer.redirection_link;
      TextView partner_name_tv = view.findViewById(R.id.navbar_partner_name);
      partner_name_tv.setText(redirected_offer.partner_name);
      String loading_prefix = getResources().getString(R.string.partner_loading_prefix) + " ";
      String partner_loading_str = loading_prefix + "<b>" + String.valueOf(redirected_offer.partner_name) + "</b>";
      loading_partner_tv.setText(Html.fromHtml(partner_loading_str), TextView.BufferType.SPANNABLE);
      Spannable s = (Spannable) loading_partner_tv.getText();
      // fromHtml strips the bold tags, so offsets match the visible text: a prefix "Loading" plus
      // a space gives start 8, and a partner name "Coach" gives end 13.
      int start = loading_prefix.length();
      int end = start + String.valueOf(redirected_offer.partner_name).length();
      s.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.white)), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

      String bottom_template = getResources().getString(R.string.partner_loading_bottom_template);
      TextView bottom_tv = findViewById(R.id.notice_redirection);
      bottom_tv.setText(String.format(bottom_template, redirected_offer.partner_name));
    }

    share_button = view.findViewById(R.id.share_offer_button);

    SharedPreferences prefs = LantavanApplication.getSharedPreferences();
    // May be null when the set was never stored; both page callbacks check for null before
    // looping.
    mRedirectHosts = prefs.getStringSet("redirect_hosts", null);

    // The share button works only when a search was passed; otherwise it is hidden.
    if(intent.getSerializableExtra("search_extra") != null) {
      final Search current_search = (Search) intent.getSerializableExtra("search_extra");
      share_button.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          com.google.android.gms.analytics.Tracker t = Tracker.getDefaultTracker();
          // The &ec, &ea and &el keys are Google Analytics event category, action and label.
          t.send(new HitBuilders.EventBuilder()
              .set("&ec", "PKI-USERS-ACTIONS")
              .set("&ea", "Partage")
              .set("&el", "Partage offre")
              .setCustomDimension(1, Tracker.getDimensionValue())
              .build());
          SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");

          String share_message_template = getResources().getString(R.string.partner_share_message_template);
          // Uses mUrl at click time, so the shared link is the page currently shown, with the
          // departure date written as day/month/year.
          String share_message = String.format(share_message_template, current_search.from_city.name, current_search.to_city.name, sdf.format(redirected_search_result.dep_date), mUrl);

          Intent sharingIntent = new Intent(Intent.ACTION_SEND);
          sharingIntent.setType("text/plain");
          sharingIntent.putExtra(Intent.EXTRA_TEXT, share_message);
          startActivity(Intent.createChooser(sharingIntent, getResources().getString(R.string.partner_share_label)));
        }
      });

    } else {
      share_button.setVisibility(View.GONE);
    }
    mWebview  = findViewById(R.id.webBrowser);
    // Stays invisible until onPageStarted sees a URL outside the redirect hosts.
    mWebview.setVisibility(View.INVISIBLE);
    CookieManager.getInstance().setAcceptCookie(true);
    mWebview.setWebViewClient(new CustomWebViewClient());
    mWebview.setWebChromeClient(new CustomWebChromeClient());

    // JavaScript and DOM storage are switched on so partner sites can run their scripts.
    mWebview.getSettings().setJavaScriptEnabled(true);
    mWebview.getSettings().setLoadsImagesAutomatically(true);
    mWebview.getSettings().setBuiltInZoomControls(true);
    mWebview.getSettings().setDisplayZoomControls(false);
    mWebview.getSettings().setLoadWithOverviewMode(true);
    mWebview.getSettings().setUseWideViewPort(true);
    mWebview.getSettings().setDomStorageEnabled(true);
    mWebview.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);

    // Touches only set mChangedUrl; onTouch returns false so the WebView still scrolls and follows
    // links.
    mWebview.setOnTouchListener(this);
  }

  @Override public void onBackPressed() {
    getOnBackPressedDispatcher().onBackPressed();
  }

  /**
   * Back first walks WebView history, but only after the user has moved between pages; otherwise,
   * or once history is empty, it closes the activity. Either way the key is consumed.
   */
  @Override public boolean onKeyDown(int keyCode, KeyEvent event) {
    if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_BACK)) {
      if (mUserHasChangedPage) {
        if (mWebview.canGoBack()) {
          mWebview.goBack();
        } else {
          finish();
        }
      } else {
        finish();
      }
      return (true);
    } else {
      return (super.onKeyDown(keyCode, event));
    }
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
  }

  public class CustomWebViewClient extends WebViewClient {
    /**
     * Always returns true, so the WebView never navigates on its own: every load goes through
     * loadUrl here, which keeps mUrl in step with the page. A different URL after a touch marks
     * the page as changed by the user.
     */
    @Override public boolean shouldOverrideUrlLoading(WebView view, String url) {
      if (mChangedUrl && !url.equals(mUrl)) {
        mUserHasChangedPage = true;
      }
      Uri uri = Uri.parse(url);
      // Login callbacks are URLs with scheme lantavan and host did_login.
      boolean isLogin = "lantavan".equals(uri.getScheme()) && "did_login".equals(uri.getHost());
      if (!url.startsWith("http")) {
        if(url.startsWith("tel:")) {
          // Phone links open the dialer; reloading keeps the WebView on the current page.
          Intent intent = new Intent(Intent.ACTION_DIAL, uri);
          startActivity(intent);
          view.reload();
          return true;
        } else {
          com.google.android.gms.analytics.Tracker t = Tracker.getDefaultTracker();
          t.send(new HitBuilders.EventBuilder()
              .set("&ec", "PKI-USERS-ACTIONS")
              .set("&ea", "Ouverture App partenaire")
              .set("&el", url)
              .setCustomDimension(1, Tracker.getDimensionValue())
              .build());
          // The partner's app opens the link; the webview only shows it when no app can.
          if (!isLogin) {
            try {
              // Any other non-http scheme is offered to other apps; if none can handle it, control
              // falls through and the WebView tries to load it.
              startActivity(new Intent(Intent.ACTION_VIEW, uri));
              return true;
            } catch (ActivityNotFoundException e) {
              // no such app
            }
          }
        }
      }

      if(isLogin) {
        // Only a page of the marketplace may hand the app its login.
        String marketplaceHost = Uri.parse(LantavanApplication.getSharedPreferences().getString("marketplace_landing_page_url", "")).getHost();
        if (marketplaceHost != null && view.getUrl() != null && marketplaceHost.equals(Uri.parse(view.getUrl()).getHost())) {
          // Credentials come from the user and password query parameters of the callback URL.
          String username = uri.getQueryParameter("user");
          String password = uri.getQueryParameter("password");
          MarketplaceSession session = MarketplaceSession.getInstance(WebviewPartnerActivity.this);
          session.setCredentials(username, password);
        }
      }
      else {
        view.loadUrl(url);
        mUrl = url;
      }
      return true;
    }

    @Override public void onPageStarted(WebView view, String url, Bitmap favicon) {
      super.onPageStarted(view, url, favicon);
      Log.i("WebviewPartnerActivity", "onPageStarted : " + url);
      mProgressBar.setVisibility(View.VISIBLE);
      mProgressBar.setProgress(0);
      boolean isRedirectOK = false;
      if(mRedirectHosts != null) {
        for(String redirectHost : mRedirectHosts) {
          if(url.contains(redirectHost)) {
            isRedirectOK = true;
          }
        }
      }
      if(!isRedirectOK) {
        mWebview.setVisibility(View.VISIBLE);
        mWebview.animate().alpha(1.0f).setDuration(300);
        // Once a real page starts, tapping the waiting screen dismisses it without waiting for the
        // load to finish.
        waiter_layout.setOnClickListener(new View.OnClickListener() {
          @Override public void onClick(View v) {
            hideLoader();
          }
        });
      }
    }

    @Override public void onPageFinished(WebView view, String url) {
      super.onPageFinished(view, url);
      mProgressBar.setVisibility(View.GONE);
      mProgressBar.setProgress(100);
      boolean isRedirectOK = false;
      if(mRedirectHosts != null) {
        for(String redirectHost : mRedirectHosts) {
          if(url.contains(redirectHost)) {
            isRedirectOK = true;
          }
        }
      }
      // Redirect pages that finish loading leave the waiting screen in place; the first other page
      // to finish hides it.
      if(!isRedirectOK) {
        if(waiterVisible) {
          hideLoader();
        }
      }
    }

    @Override public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
      String err_label = "Erreur redirection partenaire";
      String partner_name = redirected_offer.partner_name;
      com.google.android.gms.analytics.Tracker t = Tracker.getDefaultTracker();
      t.send(new HitBuilders.EventBuilder()
          .set("&ec", "PKI-WARNING")
          .set("&ea", err_label)
          .set("&el", partner_name)
          .setCustomDimension(1, Tracker.getDimensionValue())
          .build());
      super.onReceivedError(view, errorCode, description, failingUrl);
      // Replaces the failed page with a bundled error page; the dialog's only button closes the
      // activity.
      mWebview.loadUrl("file:///android_asset/www/error_webpage.html");
      AlertDialog.Builder builder = new AlertDialog.Builder(WebviewPartnerActivity.this);
      builder.setTitle(getResources().getString(R.string.error_redirection_title))
          .setMessage(getResources().getString(R.string.error_redirection_message))
          .setNeutralButton(getResources().getString(R.string.alert_delete_history_ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
              dialog.dismiss();
              finish();
            }
          });
      AlertDialog alert = builder.create();
      alert.show();
    }

    @Override public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
      String err_label = "HTTPSError";
      // Reports mUrl, the last address this activity loaded, which can differ from the resource
      // that failed.
      String currentPage = mUrl;
      com.google.android.gms.analytics.Tracker t = Tracker.getDefaultTracker();
      t.send(new HitBuilders.EventBuilder()
          .set("&ec", "PKI-WARNING")
          .set("&ea", err_label)
          .set("&el", currentPage)
          .setCustomDimension(1, Tracker.getDimensionValue())
          .build());
      // Cancelling stops the load, so a page with a certificate error is never shown.
      handler.cancel();
    }

    @Override public void onReceivedClientCertRequest(WebView view, ClientCertRequest request) {
      super.onReceivedClientCertRequest(view, request);
    }
  }

  public void hideLoader() {
    // The listener sets the layout invisible after the 300 ms fade, so it no longer covers the
    // WebView.
    waiter_layout.animate().alpha(0.0f).setDuration(300).setListener(new AnimatorListenerAdapter() {
      @Override public void onAnimationEnd(Animator animation) {
        super.onAnimationEnd(animation);
        waiter_layout.setVisibility(View.INVISIBLE);
      }
    });
    share_button.setVisibility(View.VISIBLE);
    YoYo.with(Techniques.FadeIn).duration(300).withListener(new com.nineoldandroids.animation.AnimatorListenerAdapter() {
      @Override public void onAnimationEnd(com.nineoldandroids.animation.Animator animation) {
        share_button.setVisibility(View.VISIBLE);
      }
    }).playOn(share_button);
    // Stops onPageFinished from running this fade again on later pages.
    waiterVisible = false;
  }

  public class CustomWebChromeClient extends WebChromeClient {
    private CustomWebChromeClient() {}

    @Override public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
      return super.onJsAlert(view, url, message, result);
    }

    @Override public void onProgressChanged(WebView view, int newProgress) {
      // Progress runs 0 to 100 between the reset in onPageStarted and the hide in onPageFinished.
      mProgressBar.setProgress(newProgress);
    }
  }

  @Override public void onPause() {
    super.onPause();
    // Loading stops while paused; onResume reloads mUrl from the start.
    mWebview.stopLoading();
    overridePendingTransition(R.anim.slide_from_left_translate, R.anim.slide_to_right_translate);
  }

  @Override public boolean onCreateOptionsMenu(Menu menu) {
    // Inflate the menu; this adds items to the action bar if it is present.
    getMenuInflater().inflate(R.menu.menu_webview_partner, menu);
    return true;
  }

  @Override public boolean onOptionsItemSelected(MenuItem item) {
    int id = item.getItemId();

    if (id == android.R.id.home) {
      // After the user has moved between pages, leaving needs confirmation; the negative button
      // just closes the dialog.
      if (mUserHasChangedPage) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.webview_alert_back_title)).setMessage(
            getResources().getString(R.string.webview_alert_back_message))
            .setPositiveButton(getResources().getString(R.string.webview_alert_back_yes),
                new DialogInterface.OnClickListener() {
                  public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                    finish();
                  }
                })
            .setNegativeButton(getResources().getString(R.string.webview_alert_back_no),
                new DialogInterface.OnClickListener() {
                  public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                  }
                });
        AlertDialog alert = builder.create();
        alert.show();
      } else {
        finish();
      }
      overridePendingTransition(R.anim.slide_from_left_translate, R.anim.slide_to_right_translate);
      return true;
    }

    return super.onOptionsItemSelected(item);
  }

  @Override public void onResume() {
    super.onResume();
    // Every resume, including the first after onCreate, loads mUrl afresh.
    if (!"".equals(mUrl)) {
      mWebview.loadUrl(mUrl);
    }
  }

  @Override public boolean onTouch(View v, MotionEvent event) {
    if (v.getId() == R.id.webBrowser) {
      if (event.getAction() == MotionEvent.ACTION_DOWN) {
        mChangedUrl = true;
      }
    }
    return false;
  }
}
