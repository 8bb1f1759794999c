/*
 * Shows a web page inside a centred dialog fragment and links the page's scripts to native
 * screens. webViewInit inflates the layout, sets up the WebView, starts loading the url, and adds
 * two script bridges and a page client; it must run before onCreateView, which returns the view it
 * built. The listener is asked to show the dialog when the first page finishes loading. It takes
 * over whenever a load fails or the page navigates away from the target url. Dismissing the dialog
 * destroys the WebView.
 */
package com.cyrarex.kaka.view;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.http.SslError;
import android.os.Bundle;
import android.taobao.util.TaoLog;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.cyrarex.kaka.CaptureFragment;
import com.cyrarex.kaka.FlyActivity;
import com.cyrarex.kaka.R;
import com.cyrarex.kaka.WebviewActivity;
import com.cyrarex.kaka.login.Login;
import com.cyrarex.kaka.util.KakaLog;
import com.taobao.statistic.TBS;

public class WebViewDialogFragment extends KaDialogFragment {
 

    /**
     * Used to inflate the layout and, cast to Activity, to start activities, so it must be an
     * Activity.
     */
    private Context mContext;
    private WebViewDialogFragmentListener callback;
    WebView webView;
    /**
     * Root of the inflated layout; stays null until webViewInit runs.
     */
    private View cokeView;
    /**
     * Navigations whose url contains this string stay in the dialog's WebView.
     */
    private String targetUrl;
    private CaptureFragment captureFragment;

    /**
     * processNotCokeUrl handles load errors and off-target links; showWebViewDialog is called once
     * per webViewInit.
     */
    public interface WebViewDialogFragmentListener {
        void processNotCokeUrl();
        void showWebViewDialog(KaDialogFragment dialog);
    }


    /** For the system, which makes the fragment anew when its screen is recreated. */
    public WebViewDialogFragment() {
    }

    /**
     * The field is typed as the listener, so CaptureFragment implements
     * WebViewDialogFragmentListener.
     */
    public WebViewDialogFragment(Context context, CaptureFragment callback) {
        mContext = context;
        this.callback = callback;
    }

    public void webViewInit(String url) {

        LayoutInflater mLayoutInflater = (LayoutInflater)mContext.getSystemService
                (Context.LAYOUT_INFLATER_SERVICE);
        cokeView = mLayoutInflater.inflate(R.layout.coke_activity, null);

        webView = (WebView) cokeView.findViewById(R.id.webview);
        webView.setFadingEdgeLength(0);
        webView.setVerticalFadingEdgeEnabled(false);
        webView.setHorizontalFadingEdgeEnabled(false);
        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);
        // Returning true consumes move events, so the page cannot be dragged; taps still reach the
        // page.
        webView.setOnTouchListener(new android.view.View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return (event.getAction() == MotionEvent.ACTION_MOVE);
            }
        });

        WebSettings ws = webView.getSettings();
        ws.setJavaScriptEnabled(true);


        cokeView.setVisibility(View.VISIBLE);
        // Colour 0 is fully transparent ARGB, so the layout behind shows through.
        webView.setBackgroundColor(0);


        // true also drops cached disk files, so the page is fetched anew.
        webView.clearCache(true);

        targetUrl  = url;

        // With a null or empty url nothing loads, no page finishes, and the dialog is never shown.
        if(!TextUtils.isEmpty(targetUrl)){
            webView.loadUrl(targetUrl);
        }

        webView.setVisibility(View.VISIBLE);

        // Page script reaches this as butterfly.clickOnAndroid(aid); aid is parsed as a decimal
        // long, for example "42" opens FlyActivity for activity 42.
        webView.addJavascriptInterface(new Object() {
            @SuppressWarnings("unused")
            @JavascriptInterface
            public void clickOnAndroid(String aid) {
                TaoLog.Logd("kaka_js", aid);
                TBS.Page.buttonClicked("page_scanlogo_chenggong_hudie");

                long activityId = 0;
                if (Long.valueOf(aid) != null) {
                    activityId = Long.valueOf(aid);
                }

                Intent intent = new Intent(getActivity(), FlyActivity.class);
                intent.putExtra("FlyActivityIsActivityBasedIntentExtraName", true);
                intent.putExtra("FlyActivitySpecialEventActivityIdIntentExtraName",
                        activityId);
                ((Activity)mContext).startActivity(intent);

            }


        }, "butterfly");


        // Page script reaches this as webview.clickOnAndroid(url); with sid "abc", url "P" becomes
        // "P?sid=abc", and with no sid it becomes "P?sid=".
        webView.addJavascriptInterface(new Object() {
            @SuppressWarnings("unused")
            @JavascriptInterface
            public void clickOnAndroid(String url) {

                TBS.Page.buttonClicked("page_scanlogo_chenggong_choujiang");

                String sid = Login.getInstance(mContext).getSid() == null ? "" : Login.getInstance(mContext).getSid();

                String authUrl = url + String.format("?sid=%s", sid);

                TaoLog.Logd("pp_web_frag", "authUrl: " + authUrl);

                Intent intent = new Intent(mContext, WebviewActivity.class);
                intent.putExtra("url", authUrl);
                ((Activity)mContext).startActivity(intent);


            }
        }, "webview");


        
        // A new client is made on each call, so the first-load counter starts again from 0.
        webView.setWebViewClient(new WebViewClient() {

            private int index = 0;
            @Override
            public void onPageFinished(WebView view, String url) {

                super.onPageFinished(view, url);
                // index: show the dialog only on the first finished page load
                KakaLog.logDebug("onPageFinished index:" + index);
                if (index == 0) {
                    index++;
                    callback.showWebViewDialog(WebViewDialogFragment.this);
                }

            }

            @Override
            public void onReceivedError(WebView view, int errorCode,
                    String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);

                 // The WebView is destroyed before control passes to the listener.
                 webView.destroy();
                callback.processNotCokeUrl();
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {      
                // Cancelling stops the load of a page with a certificate error.
                handler.cancel() ;      
                } 

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, final String url) {
                // Any link the page follows closes the dialog first; returning true keeps the
                // WebView from navigating by itself.
                dismiss();
                if (targetUrl != null && url.contains(targetUrl)) {
                    webView.loadUrl(url);
                } else {
                    callback.processNotCokeUrl();
                }
                return true;
            }

        });


    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
            final Bundle savedInstanceState) {
        init();

        // Fresh LayoutParams replace the window's attributes, with the dialog centred on screen.
        final WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.gravity = Gravity.CENTER;
        getDialog().getWindow().setAttributes(params);
        // This is the view built in webViewInit.
        return cokeView;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (webView != null) {
            KakaLog.logDebug("webview destroy");
            webView.destroy();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {        
        // Shares its prefix with the button-click event names logged by the bridges.
        Page_Name = "page_scanlogo_chenggong";
        super.onCreate(savedInstanceState);
    }
    
    
    
    
   
}
