/*
 * Hosts a WebView that opens a bundled asset page named by the launching intent, a restored
 * session, or a start URL from resources, and sends every navigation through a custom page client.
 * PageClient tracks the current page URL and the last URL it acted on, hands tel, sms, mailto,
 * geo, market and vnd.youtube links to other apps through intents, and swaps a failed page load
 * for a blank page plus a retry dialog. ChromeClient answers geolocation prompts and parks the
 * pending callback and origin in activity fields until onRequestPermissionsResult settles them.
 * Lifecycle methods pause and resume the WebView and cookie syncing, and save and restore its
 * history when the activity is recreated. The refresh menu item's action view is expanded while a
 * page loads and collapsed when it finishes.
 */
package com.mivorio.dev842139.app997318;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Website754048 extends MivorioActivity {
    WebView webView;
    /**
     * Static, so every instance of this activity shares one checker; isParentReachable passes it
     * this activity and the "material" key.
     */
    private static MivorioActivity.ReachabilityChecker reachabilityChecker = new MivorioActivity.ReachabilityChecker();
    /**
     * Together with geoOrigin, holds one geolocation request while the rationale dialog or the
     * system permission prompt is open; onRequestPermissionsResult sets both back to null once it
     * has answered.
     */
    private GeolocationPermissions.Callback geoCallback = null;
    private String geoOrigin = null;
    /**
     * Fine and coarse location are requested together under request code 1, the same code
     * onRequestPermissionsResult matches.
     */
    private static String[] LOCATION_PERMISSIONS = { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Website754048_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Website";
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return reachabilityChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return Website754048.this.getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * -1 marks the id as not resolved yet, so onCreate resolves it at most once per instance.
     */
    int appNameResId = -1;

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    MenuItem refreshItem;

    /**
     * Last URL the page client saw start loading, leaving out about:blank, so refresh and Retry
     * reload the real page and not the blank placeholder shown after an error.
     */
    private String pageUrl;

    /**
     * True between onResume and onPause; the network error dialog is only shown while this holds.
     */
    private boolean resumed;

    private int lastError = -1;

    /**
     * While false, sms and smsto links go through openExternalUri and the handleExternally branch
     * of handleUrl is skipped, so ordinary web links load in the WebView.
     */
    private boolean handleExternally = false;
    /**
     * Set by onPageStarted and cleared by onPageFinished; onCreateOptionsMenu reads it because the
     * menu can be built after a load has already begun.
     */
    private boolean loading = false;
    private boolean geolocationEnabled = false;
    private boolean zoomEnabled = true;

    @Override
    protected void setContentView() {
        setContentView(R.layout.webview_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (appNameResId == -1)
            appNameResId = AppNameResolver.getAppNameResId(this);

        setToolbarTitle(R.string.Website754048_activity_title);

        // The sync manager must exist before onResume, onPause and onPageFinished call
        // CookieSyncManager.getInstance.
        CookieSyncManager.createInstance(this);

        webView = findViewById(R.id.webView1);
        // The clients are attached before the first loadUrl below, so the very first navigation
        // already passes through them.
        webView.setWebChromeClient(new ChromeClient());
        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }
        webView.setWebViewClient(new PageClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);
        // Mixed content mode and the third-party cookie setting exist only from Lollipop on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1)
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        // zoomEnabled drives built-in zoom, zoom support, overview mode and wide viewport
        // together; the on-screen zoom buttons stay hidden, so pinch zoom works without them.
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);
        // A download is handed to another app with its URL and MIME type; if no app handles that
        // pair, the bare URL is opened through IntentLauncher.openUrl.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String agent, String disposition, String mime, long size) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), mime);
                try {
                    startActivity(intent);
                }
                catch (ActivityNotFoundException e) {
                    IntentLauncher.openUrl(webView.getContext(), url);
                }
            }
        });

        // Start page order: a non-empty NAVIGATION_PAGE extra comes first, then saved WebView
        // state, then the URL string resource. An extra therefore beats saved history even when
        // the activity is recreated.
        String pageName = "";
        Intent intent = getIntent();
        if (intent != null)
            pageName = intent.getStringExtra("com.mivorio.dev842139.app997318.NAVIGATION_PAGE");
        if (pageName != null && !pageName.equals("")) {
            String  url = "file:///android_asset/Website754048" + pageName;
            webView.loadUrl(url);
        }   else if (savedInstanceState != null)
            webView.restoreState(savedInstanceState);
        else
            webView.loadUrl(getString(R.string.Website754048_webview_content));

        View adView = findViewById(R.id.contentAdLayout);

        int adState = AdSettings.AdState.current;
        AdManager.loadAds(true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.webview_options_menu, menu);
        // Kept so the page client can expand and collapse it; if a load began before the menu
        // existed, the animation starts here.
        refreshItem = menu.findItem(R.id.refresh);
        if (loading)
            startRefreshAnimation();
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        View adView = findViewById(R.id.contentAdLayout);

        int adState = AdSettings.AdState.current;
        AdManager.loadAds(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Goes through reflection, so a WebView lacking the method is skipped quietly.
        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
        resumed = true;
    }

    protected final void startRefreshAnimation() {
        // refreshItem is still null if a page starts loading before the options menu has been
        // created.
        if (refreshItem != null)
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
    }

    /**
     * Looks up a public no-argument WebView method by name and calls it; a missing method, an
     * access failure or an exception thrown inside the call are all swallowed, leaving the call a
     * no-op.
     */
    private void invokeWebViewMethod(String name) {
        if (webView != null)
            try {
                Method method = WebView.class.getMethod(name);
                method.invoke(webView);
            }
            catch (NoSuchMethodException e) {
            }
            catch (IllegalAccessException e) {
            }
            catch (InvocationTargetException e) {
            }
    }

    @Override
    public void onPause() {
        super.onPause();
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
        resumed = false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Writes the WebView history into the same bundle that onCreate later passes to
        // restoreState.
        super.onSaveInstanceState(outState);
        if (webView != null)
            webView.saveState(outState);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Check if the key event was the Back button and if there's history
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView != null && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        // If it wasn't the Back key or there's no web page history, bubble up to the default
        // system behavior (probably exit the activity)
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            // After an error the WebView is showing about:blank, so reload() would only reload the
            // blank page; loading pageUrl brings back the page that failed. reload() is used only
            // when no page has started yet.
            case R.id.refresh:
                if (webView != null)
                    if (pageUrl != null)
                        webView.loadUrl(pageUrl);
                    else
                        webView.reload();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    final class ChromeClient extends WebChromeClient {
        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            if (geolocationEnabled) {
                if (ContextCompat.checkSelfPermission(Website754048.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                        ContextCompat.checkSelfPermission(Website754048.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
                    callback.invoke(origin, true, false);
                else {
                    geoCallback = callback;
                    geoOrigin = origin;

                    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                // No refuses at once; OK only starts the system request, and
                                // onRequestPermissionsResult delivers its outcome.
                                case DialogInterface.BUTTON_NEGATIVE:
                                    geoCallback.invoke(geoOrigin, false, false);
                                    break;

                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Website754048.this,
                                            LOCATION_PERMISSIONS,
                                            1);
                                    break;
                            }
                        }
                    };
                    // The rationale dialog appears only when the system says an explanation should
                    // be shown for either permission; otherwise the system prompt opens directly.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(Website754048.this, Manifest.permission.ACCESS_FINE_LOCATION) ||
                            ActivityCompat.shouldShowRequestPermissionRationale(Website754048.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        String msg = getString(R.string.location_permission_request);
                        // Dismissing the dialog counts as a refusal, so the page is not left
                        // waiting on the callback.
                        OnCancelListener cancelListener = new OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                geoCallback.invoke(geoOrigin, false, false);
                            }
                        };
                        new AlertDialog.Builder(Website754048.this)
                                .setMessage(msg)
                                .setPositiveButton(android.R.string.ok, listener)
                                .setNegativeButton(android.R.string.no, listener)
                                .setOnCancelListener(cancelListener)
                                .create().show();
                    } else
                        ActivityCompat.requestPermissions(Website754048.this,
                                LOCATION_PERMISSIONS,
                                1);
                }
            } else
                callback.invoke(origin, false, false);
        }

        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long quota, long estimatedDatabaseSize, long totalQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the estimated size, e.g. an estimate of 5 MB yields a 10 MB quota.
            quotaUpdater.updateQuota(estimatedDatabaseSize * 2);
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only request code 1 with a stored callback and origin is handled here; anything else
        // goes to the superclass.
        if (requestCode == 1 && geoCallback != null && geoOrigin != null)
            if (grantResults.length > 0) {
                // Every result must be granted: fine granted with coarse denied gives false. An
                // empty results array, which comes back when the request is interrupted, counts as
                // a denial.
                boolean granted = true;
                for (int result : grantResults)
                    if (result != PackageManager.PERMISSION_GRANTED) {
                        granted = false;
                        break;
                    }
                geoCallback.invoke(geoOrigin, granted, false);
                // Cleared so a later permission result cannot call a callback that has already
                // been answered.
                geoCallback = null;
                geoOrigin = null;
            } else {
                geoCallback.invoke(geoOrigin, false, false);
                geoCallback = null;
                geoOrigin = null;
            }
        else
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    final class PageClient extends WebViewClient {
        /**
         * Last URL this client acted on, whether handed to another app or left to load; handleUrl
         * replays it when an about:blank navigation arrives.
         */
        String lastUrl = "";

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        @Override
        public void onLoadResource(WebView view, String url) {
        }

        @Override
        public void onPageStarted(WebView view, String uri, Bitmap favicon) {
            // about:blank is the error placeholder, so it must not overwrite the URL that refresh
            // and Retry reload.
            if (!uri.equals("about:blank"))
                pageUrl = uri;
            loading = true;
            startRefreshAnimation();
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            loading = false;
            if (refreshItem != null)
                android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
            CookieSyncManager.getInstance().sync();
            // Clearing history once the blank page has finished leaves canGoBack false, so Back in
            // onKeyDown leaves the activity and does not return to the placeholder.
            if (url.equals("about:blank"))
                view.clearHistory();
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            error.getErrorCode();
            // The request URL is passed on; only a failure whose URL equals pageUrl shows the
            // error.
            showNetworkError(view, request.getUrl().toString());
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            showNetworkError(view, failingUrl);
        }

        private void showNetworkError(final WebView view, String failingUrl) {
            // A failed subresource has a URL that differs from pageUrl and is ignored. Loading
            // about:blank hides the error page, and pageUrl survives because onPageStarted skips
            // about:blank, so Retry reloads the original page.
            if (pageUrl != null && pageUrl.equals(failingUrl)) {
                view.loadUrl("about:blank");
                // No dialog is built for an activity that is paused or finishing.
                if (resumed && ! isFinishing()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(Website754048.this);
                    builder.setTitle("No Internet connection");
                    builder.setMessage("Please check your connection and try again.");
                    builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (pageUrl != null)
                                view.loadUrl(pageUrl);
                        }
                    });
                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });
                    builder.create().show();
                }
            }
        }

        @Override
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            // The renderer is gone, so the WebView is taken out of its parent, destroyed and set
            // to null; the null checks in onKeyDown, onOptionsItemSelected, onSaveInstanceState
            // and invokeWebViewMethod cover the missing view afterwards.
            if (webView != null) {
                ((ViewGroup) webView.getParent()).removeView(webView);
                webView.destroy();
                webView = null;
            } // Returning true tells the system the renderer loss was handled, so the app keeps running.
            return true;
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // The newer callback passes a parsed Uri, so it goes straight to handleUrl.
            return handleUrl(view, request.getUrl());
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A null or empty URL is recorded in lastUrl and reported as handled, so nothing
            // loads.
            if (url == null || url.equals(""))
                lastUrl = url;
            else
                return handleUrl(view, Uri.parse(url));
            return true;
        }

        /**
         * Returns true when it has taken over the navigation and false to let the WebView load it.
         * App links are checked first, then the special schemes, then the handleExternally branch,
         * then the webkit asset page and about:blank; anything left is recorded and loaded.
         * Example: "tel:555" opens the dialer and returns true, while an https link with
         * handleExternally false sets lastUrl and returns false.
         */
        private boolean handleUrl(WebView view, Uri uri) {
            String scheme = uri.getScheme();
            String url = uri.toString();

            if (UriHelper.isAppLink(uri)) {
                if (!IntentLauncher.launch(Website754048.this, uri))
                    Toast.makeText(
                            getApplicationContext(),
                            getString(
                                    R.string.failed_to_open_url,
                                    UriHelper.toDisplayString(uri)),
                            Toast.LENGTH_SHORT).show();
                // lastUrl is set even when the launch failed, so an about:blank replay points at
                // this link.
                lastUrl = uri.toString();
                return true;
            } else if ("tel".equals(scheme)) {
                String phone = UriHelper.toTelUri(uri);
                // UriHelper.toTelUri returns a String, which UriBuilder.build turns into the Uri
                // the dial intent needs.
                startIntent(Intent.ACTION_DIAL, UriBuilder.build(phone, 5432), R.string.dialer_not_available);
                return true;
            } else if (!handleExternally && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                // openExternalUri records lastUrl and shows its own toast if no app accepts the
                // intent.
                Uri smsUri = UriBuilder.build(uri, 5432);
                openExternalUri(smsUri, scheme);
                return true;
            } else if ("mailto".equals(scheme)) {
                startIntent(Intent.ACTION_VIEW, UriBuilder.build(uri, 5418), R.string.no_email_clients_configured);
                return true;
            } else if ("geo".equals(scheme)) {
                startIntent(Intent.ACTION_VIEW, UriBuilder.build(uri, 5418), R.string.no_app_found_to_open_map_location);
                return true;
            } else if ("market".equals(scheme)) {
                startIntent(Intent.ACTION_VIEW, UriBuilder.build(uri, 5432), R.string.no_app_found_to_open_market_link);
                return true;
            } else if ("vnd.youtube".equals(scheme)) {
                startIntent(Intent.ACTION_VIEW, UriBuilder.build(uri, 5383), R.string.no_app_found_to_open_url);
                return true;
            } else if (handleExternally) {
                // URIs that UriHelper says load in the WebView stay there; others are resolved to
                // a fallback and opened outside. If anything throws, a toast names whichever URI
                // was in play and the navigation is consumed.
                String fallbackUrl = null;
                Uri fallbackUri = null;
                try {
                    if (UriHelper.loadsInWebView(uri)) {
                        lastUrl = url;
                        return false;
                    }
                    fallbackUri = UriBuilder.resolve(uri);
                    fallbackUrl = fallbackUri.toString();
                    try {
                        IntentLauncher.openUrl(view.getContext(), fallbackUrl);
                    }
                    catch (android.content.ActivityNotFoundException anfe) {
                        Toast.makeText(getApplicationContext(),
                                R.string.no_app_found_to_open_url,
                                Toast.LENGTH_SHORT).show();
                    }
                    lastUrl = fallbackUrl;
                    return true;
                }   catch (Exception e) {
                    if (UriHelper.loadsInWebView(uri)) {
                        Toast.makeText(getApplicationContext(),
                                getString(
                                        R.string.failed_to_open_url,
                                        UriHelper.decode(UriHelper.toDisplayString(uri))),
                                Toast.LENGTH_SHORT).show();
                    }   else if (fallbackUri != null) {
                        Toast.makeText(getApplicationContext(),
                                getString(
                                        R.string.failed_to_open_url,
                                        UriHelper.toDisplayString(fallbackUri)),
                                Toast.LENGTH_SHORT).show();
                        lastUrl = fallbackUrl;
                        return true;
                    }   else
                        Toast.makeText(getApplicationContext(),
                                getString(
                                        R.string.failed_to_open_url,
                                        UriHelper.toDisplayString(uri)),
                                Toast.LENGTH_SHORT).show();
                    lastUrl = url;
                    return true;
                }
            }if ("file:///android_asset/webkit/".equals(uri.toString()))
                return false;
            else if ("about:blank".equalsIgnoreCase(url)) {
                // A blank navigation replays lastUrl: if its scheme is one handled above, it runs
                // through handleUrl again and the intent fires once more, e.g. lastUrl "geo:0,0"
                // reopens the map app; any other lastUrl is loaded in the WebView.
                Uri lastUri = Uri.parse(lastUrl);
                boolean handled = false;
                if (lastUri != null) {
                    String lastUriScheme = lastUri.getScheme();
                    handled = "mivorio".equals(lastUriScheme) || "tel".equals(lastUriScheme) ||
                            "mailto".equals(lastUriScheme) || "geo".equals(lastUriScheme) ||
                            "market".equals(lastUriScheme) || "vnd.youtube".equals(lastUriScheme) ||
                            "sms".equals(lastUriScheme) || "smsto".equals(lastUriScheme);
                }
                if (handled)
                    handleUrl(view, lastUri);
                else
                    view.loadUrl(lastUrl);
                return true;
            }
            // Any other link is recorded and left for the WebView to load itself.
            lastUrl = url;
            return false;
        }

        /**
         * Records the URI as lastUrl before launching; any exception while building or starting
         * the intent becomes a toast and a false return.
         */
        private boolean openExternalUri(Uri uri, String scheme) {
            lastUrl = uri.toString();
            try {
                Intent intent = IntentLauncher.createIntent(uri, scheme);
                startActivity(intent);
                return true;
            }
            catch (Exception ane) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        /**
         * Records the URI as lastUrl, then starts a plain intent with the given action; on any
         * failure it shows errorMessage, while 0 makes the failure silent.
         */
        private boolean startIntent(String action, Uri uri, int errorMessage) {
            lastUrl = uri.toString();
            try {
                Intent intent = new Intent(action, uri);
                startActivity(intent);
                return true;
            }
            catch (Exception ane) {
                if (errorMessage != 0)
                    Toast.makeText(getApplicationContext(), errorMessage, Toast.LENGTH_SHORT).show();
                return false;
            }
        }
    }
}
