package com.lantavan.lantavan.connect;

import android.content.Context;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.lantavan.lantavan.AppController;
import com.lantavan.lantavan.LantavanApplication;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 *
 * - Classe permettant de gérer la session au sein de la market place
 *
 */
public class MarketplaceSession  {

    public static MarketplaceSession mInstance;
    public String mUrlLogin;
    public static Context mCtx;
    public String mUsername;
    public String mPassword;

    public OnCheckLogin mListener;


    public MarketplaceSession(Context context) {
        // mCtx is static, so every construction, singleton or not, replaces the context that all
        // instances use.
        mCtx = context;
    }

    /**
     * The first call creates the single shared instance; later calls return it and ignore their
     * context.
     */
    public static synchronized MarketplaceSession getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new MarketplaceSession(context);
        }
        return mInstance;
    }

    // Encodes a value for a form body or a query string; null is left as is
    private static String encodeFormValue(String value) {
        if (value == null) {
            return null;
        }
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return value;
        }
    }

    public void checkLogin(String username, String password) {
        mUsername = username;
        mPassword = password;
        mUrlLogin = LantavanApplication.getSharedPreferences().getString("login_endpoint", "https://service.example/v1.0") + "/" + LantavanApplication.getSharedPreferences().getString("login_service_name", "");
        // A WebView is created here, so checkLogin must run on the main thread, as WebView
        // requires.
        WebView wvRef = new WebView(mCtx);
        wvRef.setWebViewClient(new CheckLoginParserWebViewClient());
        // Values are form-encoded, e.g. "a b&c" becomes "a+b%26c"; a null value is concatenated as
        // the text "null".
        String postData = "login=" + encodeFormValue(mUsername) + "&password=" + encodeFormValue(mPassword) + "&ajax=1" + "&keep=1";
        byte[] postDataBytes = new byte[0];
        try {
            // UTF-8 matches the encoding used by encodeFormValue; the platform default charset is
            // only a fallback.
            postDataBytes = postData.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            postDataBytes = postData.getBytes();
        }
        // This first POST loads the login page; the Volley request that decides success is only
        // sent once the page finishes loading.
        wvRef.postUrl(mUrlLogin, postDataBytes);
    }


    /**
     * Volley sends the map returned by getParams as the form-encoded POST body, with the same four
     * fields as the WebView post.
     */
    public class LoginRequest extends StringRequest {

        public Map<String, String> mParams;

        public LoginRequest(String url, String login, String password, Response.Listener<String> listener, Response.ErrorListener errorListener) {
            super(Method.POST, url, listener, errorListener);
            mParams = new HashMap<>();

            mParams.put("login", login);
            mParams.put("password", password);
            mParams.put("ajax", "1");
            mParams.put("keep", "1");
        }

        @Override
        public Map<String, String> getParams() {
            return mParams;
        }
    }


    /**
     * Class parser du webView
     */
    public class CheckLoginParserWebViewClient extends WebViewClient {

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);


            // Reads mUsername and mPassword when the page finishes, so a newer checkLogin call's
            // values win. Each onPageFinished call sends one request.
            MarketplaceSession.LoginRequest httpRequest = new LoginRequest(mUrlLogin, mUsername, mPassword,
            new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    JSONParser parser = JSONParser.getInstance(mCtx);
                    boolean reponse = parser.parseCheckLogin(response);
                    // Stored credentials are removed only when the response parses as a refusal; a
                    // network error leaves them in place.
                    if (!reponse) {
                        removeCredentials();
                        if (mListener != null) {
                            mListener.onLoginFailure();
                        }
                    } else {
                        if (mListener != null) {
                            mListener.onLoginSuccess(mUsername, mPassword);
                        }
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    if (mListener != null) {
                        mListener.onLoginFailure();
                    }
                }
            });

            // Add the request to the RequestQueue.
            AppController instance = AppController.getInstance(mCtx);
            // The queue is created on first use and kept on AppController for later requests.
            if (instance.mRequestQueueWithoutTrustManager == null) {
                instance.mRequestQueueWithoutTrustManager = Volley.newRequestQueue(AppController.mCtx);
            }
            instance.mRequestQueueWithoutTrustManager.add(httpRequest);

        }
    }


    /**
     * Any error is reported as 0, so callers cannot tell a failure from an empty inbox.
     */
    public void getMessagesNumber() {
        String url = LantavanApplication.getSharedPreferences().getString("user_info_endpoint", "https://service.example/v1.0") + "/" + LantavanApplication.getSharedPreferences().getString("user_info_service_name", "");
        MessagesNumberRequest jsonReq = new MessagesNumberRequest(mCtx, url, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                if (mListener != null) {
                    JSONParser jsonParser = JSONParser.getInstance(mCtx);
                    mListener.onReceiveMessagesNumber(jsonParser.parseMessagesNumber(response));
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                if (mListener != null) {
                    mListener.onReceiveMessagesNumber(0);
                }
            }
        },
        LantavanApplication.getSharedPreferences().getInt("user_info_cache_ttl_in_seconds", 30) * 1000);
        // Initial timeout in milliseconds, e.g. 30 → 30000, with Volley's default retries and
        // backoff.
        jsonReq.setRetryPolicy(new DefaultRetryPolicy(LantavanApplication.getSharedPreferences().getInt("user_info_timeout_in_seconds", 30) *1000,
                        DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                        DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        ));
        // Adding request to request queue
        AppController.getInstance(mCtx).getRequestQueue().add(jsonReq);
    }


    public boolean hasCredentials() {

        String login =  LantavanApplication.getSecuredSharedPreferences().getString("login", "");
        String password =  LantavanApplication.getSecuredSharedPreferences().getString("password", "");
        // Both values must be non-empty; a stored login with no password counts as no credentials.
        if (!"".equals(login) && !"".equals(password)) {
            return true;
        } else {
            return false;
        }
    }

    public void setCredentials(String login, String password) {

        // Two separate synchronous commits; the login is written before the password.
        LantavanApplication.getSecuredSharedPreferences().edit().putString("login", login).commit();
        LantavanApplication.getSecuredSharedPreferences().edit().putString("password", password).commit();
    }

    public void removeCredentials() {
        // The login is removed before the password, in separate commits.
        LantavanApplication.getSecuredSharedPreferences().edit().remove("login").commit();
        LantavanApplication.getSecuredSharedPreferences().edit().remove("password").commit();


    }

    public void sendPassword(String email) {

        // Only the email is encoded; the configured endpoint and service name are used as stored.
        String url = LantavanApplication.getSharedPreferences().getString("send_password_endpoint", "https://service.example/v1.0") + "/" + LantavanApplication.getSharedPreferences().getString("send_password_service_name", "") + "?email=" + encodeFormValue(email);

        StringRequest httpRequest = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {

                        // Any successful response counts as sent; the body is not read.
                        if (mListener != null) {
                            mListener.onPasswordSendSuccess();
                        }

                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e("MarketplaceSession", error.toString());
                        if (mListener != null) {
                            mListener.onPasswordSendFailure();
                        }
                    }
                }
        );
        httpRequest.setRetryPolicy(new DefaultRetryPolicy(30 * 1000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        ));
        // Add the request to the RequestQueue.
        AppController.getInstance(mCtx).getRequestQueue().add(httpRequest);
    }

    public interface OnCheckLogin {

        void onLoginSuccess(String username, String password);

        void onLoginFailure();

        void onReceiveMessagesNumber(int messagesNumber);

        void onPasswordSendFailure();

        void onPasswordSendSuccess();

    }



}
