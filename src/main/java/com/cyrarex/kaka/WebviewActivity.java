/*
 * Hosts a WebView that loads the URL passed in the launching intent, after parseUrl may add ttid
 * and sid query parameters for the two matched domains. The WebViewClient records the last
 * ordinary link in mUrl. It sends the listed app schemes, non-web URLs and downloads to other apps
 * through ACTION_VIEW intents. File uploads and login both go through startActivityForResult: the
 * upload callback waits in mUploadMessage, and a login result makes genRedirectURL build a new
 * target from mUrl and reload it. Back presses go through goBack, which picks between web history
 * and closing the activity.
 */
package com.cyrarex.kaka;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.taobao.nativewebview.NativeWebView;
import android.taobao.util.StringUtils;
import android.taobao.util.TaoLog;
import android.text.TextUtils;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebHistoryItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.cyrarex.kaka.login.Login;
import com.cyrarex.kaka.login.LoginActivity;
import com.cyrarex.kaka.mtop.KakaApiProcesser;
import com.cyrarex.kaka.util.KakaLog;
import com.cyrarex.kaka.util.Utils;
import com.cyrarex.kaka.view.KakaTopNavView;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Locale;

public class WebviewActivity extends KakaLoadActivity {
    private KakaTopNavView mNav;
    private WebView mWebView;
    /**
     * Last URL set by onCreate or by shouldOverrideUrlLoading for an ordinary link; genRedirectURL
     * derives the post-login target from it and the login-failure log reports it.
     */
    private String mUrl;

    private static final String ACTION_LOGIN = "com.cyrarex.kaka.ACTION_LOGIN";
    private static final int FILECHOOSER_RESULTCODE = 1010;
    private static final int LOGIN_REQUESTCODE = 1011;
    /**
     * Upload callback waiting for the chooser result; null when no chooser is open, and reset to
     * null once answered so each callback gets one value.
     */
    private ValueCallback<Uri> mUploadMessage;

    private Handler mHandler;

    /**
     * Opens LoginActivity with ACTION_LOGIN; its outcome comes back to onActivityResult under
     * LOGIN_REQUESTCODE.
     */
    private void startLoginActivity() {
        Intent intent = new Intent(this, LoginActivity.class);
        intent.setAction(ACTION_LOGIN);
        startActivityForResult(intent, LOGIN_REQUESTCODE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == FILECHOOSER_RESULTCODE) {
            if (null == mUploadMessage)
                return;
            // A cancelled chooser, or one that returned no intent, still answers the page, with
            // null instead of a file Uri.
            Uri result = data == null || resultCode != RESULT_OK ? null : data.getData();
            mUploadMessage.onReceiveValue(result);
            mUploadMessage = null;
        }

        if (requestCode == LOGIN_REQUESTCODE) {
            String url;
            // Result codes 2 and 1 take the same path: rebuild the target, clear the WebView
            // cookies, then load it; only the log line differs.
            if (resultCode == 2) {
                url = genRedirectURL();
                if (url != null) {
                    KakaLog.logDebug("url:" + url);
                    NativeWebView.clearCookie(this);
                    mWebView.loadUrl(url);
                }
            } else if(resultCode == 1) {
                url = genRedirectURL();
                if (url != null) {
                    TaoLog.Logd("pp_web", "onActivityResult - login redirect url: " + url);
                    NativeWebView.clearCookie(this);
                    mWebView.loadUrl(url);
                }
            }
            else
            {
                // Any other result code counts as a failed login, so the user sees a toast and the
                // activity closes.
                TaoLog.Logd("pp_web", "login failed - load url: " + mUrl);
                Toast.makeText(this, getString(R.string.webview_login_failed), Toast.LENGTH_LONG).show();
                finish();
            }
        }
    }

    private String genRedirectURL() {
        String redirectUrl = parseUrl(mUrl);
        String sid = Login.getInstance(this).getSid();
        String query = parseUrl(mUrl);
        try {
            query = URLDecoder.decode(query, "utf-8");
        } catch (UnsupportedEncodingException e2) {
            e2.printStackTrace();
            return redirectUrl;
        }
        // Without a '?', nothing is rewritten and the parsed mUrl is returned as it is.
        int pos = query.indexOf('?');
        if (pos >= 0) {
            query = query.substring(pos);
            TaoLog.Logd("pp_web", "original query: " + query);
            query = query.replaceAll("sid=[^&]*", "sid=" + sid);
            TaoLog.Logd("pp_web", "query url: " + query);
            // tpl_redirect_url= is looked for first, so it wins when both keys are present.
            int indexOfFirstTrparam = query.indexOf("tpl_redirect_url=");
            TaoLog.Logd("pp_web", "index: " + String.valueOf(indexOfFirstTrparam));
            if (indexOfFirstTrparam > -1) {
                String redirectTrUrl = query.substring(indexOfFirstTrparam + "tpl_redirect_url=".length());
                try {
                    redirectUrl = URLDecoder.decode(redirectTrUrl, "utf-8");
                } catch (UnsupportedEncodingException e1) {
                    redirectUrl = mUrl;
                }
            } else {
                int index_2 = query.indexOf("redirect_url=");
                TaoLog.Logd("pp_web", "index_2: " + index_2);
                if (index_2 > -1) {
                    redirectUrl = query.substring(index_2 + "redirect_url=".length());
                    TaoLog.Logd("pp_web", "index_2_redirect_url: " + redirectUrl);
                    try {
                        redirectUrl = URLDecoder.decode(redirectUrl, "utf-8");
                    } catch (UnsupportedEncodingException e) {
                        redirectUrl = mUrl;
                    }
                }
            }
            TaoLog.Logd("pp_web", "redirectUrl: " + redirectUrl);
        }
        return redirectUrl;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mHandler = new Handler();
        setContentView(R.layout.activity_webview);
        // The launching intent must carry extras with a non-null url string, because parseUrl
        // calls contains on it before the first load.
        String url = getIntent().getExtras().getString("url");
        TaoLog.Logd("pp","webview_url: " + url);
        mNav = (KakaTopNavView) findViewById(R.id.nav_webview);
        mWebView = (WebView) this.findViewById(R.id.webView);
        mWebView.getSettings().setAllowFileAccess(true);

        // Replaces each Chrome token in the default user agent with the package name, so Chrome/NN
        // becomes <package>/NN and the rest of the string is kept.
        String ua = mWebView.getSettings().getUserAgentString();
        if (!TextUtils.isEmpty(ua)) {
            ua = ua.replace("Chrome", this.getPackageName());
            mWebView.getSettings().setUserAgentString(ua);
        }

        mWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        mWebView.getSettings().setJavaScriptEnabled(true);
        WebViewClient mWebClient = new WebViewClient() {
            // Returning true stops the WebView from loading url itself. The three app schemes go
            // to an installed app when one resolves; otherwise false lets the WebView try them.
            // Any other URL is recorded in mUrl. A valid web URL is loaded here directly, and
            // anything else goes to the system as ACTION_VIEW, still returning true when no app
            // can open it.
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                TaoLog.Logd("pp", "OverrideUrlLoding_pp:" + url);
                boolean ret = false;
                if (url.startsWith("alipayqr://")) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));

                    if (getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null) {
                        startActivity(intent);
                        ret = true;
                    }
                } else if (url.startsWith("taobao://")) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));

                    if (getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null) {
                        startActivity(intent);
                        ret = true;
                    }
                } else if (url.startsWith("tmall://")) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));

                    if (getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null) {
                        startActivity(intent);
                        ret = true;
                    }
                } else {

                    mUrl = url;
                    if (!URLUtil.isValidUrl(url)) {
                        try
                        {
                            ret = true;
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse(url));
                            startActivity(intent);
                            ret = true;
                        } catch (ActivityNotFoundException e) {

                        }
                    } else {
                        view.loadUrl(url);
                        ret = true;
                    }
                }
                return ret;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                TaoLog.Logd("pp", "onPageFinish: " + url);

                // A finished page and onReceivedError below both dismiss the progress dialog, so a
                // failed load does not leave it showing.
                dismissProgressDialog();
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                TaoLog.Logd("pp", "onPageStarted: " + url);

            }

            @Override
            public void onReceivedError(WebView view, int errorCode,
                    String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                TaoLog.Logd("pp", "onReceivedError: " + failingUrl +", errCode: " + errorCode + ", desc: " + description);
                Utils.makeToast(R.string.net_error);
                dismissProgressDialog();
            }

            // Cancelling refuses any page whose certificate check fails, so that page is not
            // shown.
            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                handler.cancel();
            }
        };

        mWebView.setWebViewClient(mWebClient);
        mWebView.setWebChromeClient(new WebChromeClient() {

            // These three overloads carry no @Override. All of them lead to the two-argument form,
            // which ignores acceptType and capture and offers any file type.
            public void openFileChooser(ValueCallback<Uri> uploadMsg) {
                openFileChooser(uploadMsg, "");
            }

            public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType) {
                TaoLog.Logd("pp_web", "open file");
                // A second chooser opened before the first returns replaces the earlier callback
                // here.
                mUploadMessage = uploadMsg;
                Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                i.addCategory(Intent.CATEGORY_OPENABLE);
                i.setType("*/*");
                startActivityForResult(Intent.createChooser(i, getString(R.string.str_webview_app_selector)),
                        FILECHOOSER_RESULTCODE);
            }

            public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
                openFileChooser(uploadMsg, acceptType);
            }

            // Shows JavaScript alerts as a native dialog and returns true so the WebView shows
            // none of its own. The dialog can only be closed with OK, and OK is what calls confirm
            // so the page can continue.
            @Override
            public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
                new AlertDialog.Builder(WebviewActivity.this)
                        .setTitle("JavaScript Alert !")
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                result.confirm();
                            }
                        })
                        .setCancelable(false)
                        .create()
                        .show();

                return true;
            }
        });

        mNav.setLeftOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goBack();
            }
        });

        // Returns to MainActivity with goto_capture set to 50; FLAG_ACTIVITY_CLEAR_TOP closes the
        // activities above an existing MainActivity in the task, this one included.
        mNav.setRightOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(WebviewActivity.this, MainActivity.class);
                intent.putExtra("goto_capture", 50);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        });

        // The WebView does not fetch downloads itself: the URL goes to whatever app handles
        // ACTION_VIEW, with a toast if none starts.
        mWebView.setDownloadListener(new DownloadListener() {

            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition,
                    String mimetype, long contentLength) {
                Uri uri = Uri.parse(url);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                try
                {
                    startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                    Utils.makeToast(R.string.downloadFileFailed);
                }
                // Drop the download page from the history so going back does not retrigger it
                WebBackForwardList webBackList = mWebView.copyBackForwardList();
                if (webBackList != null) {
                    int i = webBackList.getCurrentIndex();
                    WebHistoryItem webHistoryList = webBackList.getItemAtIndex(i);
                    if (webHistoryList != null) {
                        // With the current entry at index 0 or 1 the whole history is cleared;
                        // from a deeper entry it steps back two, for example from index 4 to index
                        // 2.
                        if (i <= 1) {
                            mWebView.clearHistory();
                        } else {
                            mWebView.goBackOrForward(-2);
                        }
                    }
                }
            }
        });

        // The first load goes through parseUrl too, so the ttid and sid parameters are there from
        // the start.
        mUrl = parseUrl(url);
        TaoLog.Logd("pp", "newUrl: " + mUrl);
        mWebView.loadUrl(mUrl);
    }

    /**
     * Adds ttid and, for a logged-in user, sid parameters to URLs whose text contains either
     * domain; other URLs come back unchanged. A leading NOT_HANDLE marker opts out: it is stripped
     * and nothing is added. Example: a matched URL with no query gains ?ttid=T and then &sid=S,
     * since the sid step looks for the '?' in newUrl, which the first step added.
     */
    private String parseUrl(String url) {
        String newUrl = url;
        if (url.contains("taobao.com") || url.contains("tmall.com")) {
            if (url.startsWith("NOT_HANDLE")) {
                newUrl = url;
                newUrl = newUrl.replaceFirst("NOT_HANDLE", "");
            } else {
                if (!(url.contains("ttid"))) {
                    if (url.indexOf("ttid=") < 0) {
                        if (url.indexOf("?") > 0) {
                            newUrl += String.format("&ttid=%s", KakaApiProcesser.MTOP_TTID);
                        } else {
                            newUrl += String.format("?ttid=%s", KakaApiProcesser.MTOP_TTID);
                        }
                    }
                }
                // Unlike ttid, sid needs the parsed host to really be one of the domains. Any
                // "sid" text anywhere in the URL, even inside another word, skips this step.
                if (!(url.contains("sid")) && isTaobaoHost(url)) {
                    String sid = Login.getInstance(this).getSid();
                    if (!(StringUtils.isEmpty(sid))) {
                        if (url.indexOf("sid=") < 0) {
                            if (newUrl.indexOf("?") > 0) {
                                newUrl += String.format("&sid=%s", sid);
                            } else {
                                newUrl += String.format("?sid=%s", sid);
                            }
                        }
                    }
                }
                TaoLog.Logd("pp", "newUrl: " + newUrl);
            }
            url = newUrl;
        }
        return url;
    }

    /**
     * Matches the host, ignoring case, against the two domains exactly or as any subdomain. A host
     * that only ends in the domain name without a dot before it fails, and a URL with no host
     * returns false.
     */
    private static boolean isTaobaoHost(String url) {
        String host = Uri.parse(url).getHost();
        if (host == null) {
            return false;
        }
        host = host.toLowerCase(Locale.US);
        return host.equals("taobao.com") || host.endsWith(".taobao.com")
                || host.equals("tmall.com") || host.endsWith(".tmall.com");
    }

    /**
     * Closes the activity when no page is loaded. If the page URL contains either domain text, it
     * uses the inherited back handling instead of web history. Otherwise it steps back in history,
     * and closes only when there is nothing to go back to.
     */
    private void goBack() {
        String url = mWebView.getUrl();
        if (StringUtils.isEmpty(url)) {
            finish();
            return;
        }

        if (url.contains("taobao.com") || url.contains("tmall.com")) {
            super.onBackPressed();
        } else {
            if (mWebView.canGoBack()) {
                mWebView.goBack();
            } else {
                finish();
            }
        }

    }

    /**
     * The back key and the nav bar's left button both go through goBack.
     */
    @Override
    public void onBackPressed() {
        goBack();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mWebView != null)
            mWebView.destroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        Login.getInstance(this).deleteLoadedListener(17);
    }

}
