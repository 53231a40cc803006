/*
 * Hosts a WebView page that loads either a bundled asset page or a default URL string resource,
 * and keeps the WebView, cookie syncing and the refresh menu item in step with the activity
 * lifecycle. An inner WebViewClient sends every navigation through handleUrl, which hands special
 * schemes to other apps via intents and records the intended address in lastUrl, so that a later
 * about:blank load can be redirected back to it. Page start and finish callbacks toggle the
 * loading flag and the refresh action view. Load errors on the current page blank the view and
 * offer a retry dialog while the activity is resumed. An inner WebChromeClient answers geolocation
 * prompts, parking the callback and origin in fields until onRequestPermissionsResult, with
 * request code 1, resolves them.
 */
package com.mivorio.dev842139.app997318;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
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

public class Facebook68991 extends MivorioActivity {
  /**
   * Static, so one checker is shared by every instance of this activity; isParentReachable passes
   * it this activity and the key "material".
   */
  private static MivorioActivity.ReachabilityChecker reachabilityChecker = new MivorioActivity.ReachabilityChecker();
  /**
   * -1 marks the id as not yet resolved; onCreate asks AppNameResolver for it only while it still
   * holds -1.
   */
  int appNameResId = -1;
  /**
   * Last non-blank URL whose load started, set in onPageStarted; refresh reloads it, and
   * reloadOnFailure reacts only to failures of this exact URL.
   */
  private String currentUrl;
  /**
   * True between onPageStarted and onPageFinished; onCreateOptionsMenu reads it so the refresh
   * animation still starts if the menu is built mid-load.
   */
  private boolean loading;
  MenuItem refreshItem;
  /**
   * True between onResume and onPause; the retry dialog is shown only while it holds.
   */
  private boolean resumed;
  WebView webView;
  /**
   * When true, handleUrl sends sms links and any unrecognised scheme out of the WebView instead of
   * loading them; it starts false and nothing in this class changes it.
   */
  private boolean openExternally = false;
  /**
   * Gates both the WebView geolocation setting in onCreate and the answer given to geolocation
   * prompts; while false, every prompt is denied.
   */
  private boolean geolocationEnabled = false;
  private boolean zoomEnabled = true;
  /**
   * Holds a pending geolocation prompt while runtime permission is requested; set together with
   * geoOrigin and cleared together with it once the result arrives.
   */
  private GeolocationPermissions.Callback geoCallback = null;
  private String geoOrigin = null;

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(com.mivorio.dev842139.app997318.R.string.Facebook68991_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Website";
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  public String[] getParentClassNamesArray() {
    return this.getResources().getStringArray(com.mivorio.dev842139.app997318.R.array.activity_000_classes);
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  protected boolean isParentReachable() {
    return  reachabilityChecker.isReachable(this,"material");
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  /**
   * The clients and settings are applied before any load, so the first navigation already goes
   * through LinkHandlingWebViewClient and runs with JavaScript and DOM storage enabled.
   */
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    if (this.appNameResId == -1) {
      this.appNameResId = AppNameResolver.getAppNameResId(this);
    }
    setToolbarTitle(com.mivorio.dev842139.app997318.R.string.Facebook68991_activity_title);
    // The instance must exist before onResume, onPause and onPageFinished call getInstance on it.
    CookieSyncManager.createInstance(this);
    this.webView = findViewById(com.mivorio.dev842139.app997318.R.id.webView1);
    this.webView.setWebChromeClient(new WebChromeHandler());
    if(this .geolocationEnabled){
     this.webView.getSettings().setGeolocationEnabled(true);
    }
    this.webView.setWebViewClient(new LinkHandlingWebViewClient  ());
    this.webView.getSettings().setJavaScriptEnabled(true);
    this.webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
    this.webView.getSettings().setLightTouchEnabled(true);
    this.webView.getSettings().setDatabaseEnabled(true);
    // Database files go under the app's private data directory built from the package name, for
    // example /data/data/<package>/databases/.
    this.webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
    this.webView.getSettings().setDomStorageEnabled(true);
    // Mixed content mode and third-party cookie acceptance exist only from API 21, hence the
    // guard.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      this.webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
      CookieManager.getInstance().setAcceptThirdPartyCookies(this.webView, true);
    }
    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
      this.webView.getSettings().setPluginState(WebSettings.PluginState.ON);
    }

    // override default WebView zoom settings
    this.webView.getSettings().setBuiltInZoomControls(this.zoomEnabled);
    // Pinch zoom follows zoomEnabled, but the on-screen zoom buttons are always hidden.
    this.webView.getSettings().setDisplayZoomControls(false);
    this.webView.getSettings().setSupportZoom(this.zoomEnabled);
    this.webView.getSettings().setLoadWithOverviewMode(this.zoomEnabled);
    this.webView.getSettings().setUseWideViewPort(this.zoomEnabled);

    // A download is handed to another app as ACTION_VIEW with the server's MIME type; if no app
    // handles that type, IntentLauncher opens the bare URL instead.
    this.webView.setDownloadListener(new DownloadListener() {

      @Override
      public void onDownloadStart(String url, String agent, String disposition, String mime, long size) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.parse(url), mime);
        try {
          startActivity(intent);
        } catch (ActivityNotFoundException e) {
          IntentLauncher.openUrl(webView.getContext(), url);
        }
      }
    });

    // The extra is appended to the asset prefix with no separator added, so it must carry its own
    // leading slash; for example "/a.html" loads the prefix followed by "/a.html".
    String pageName = "";
    Intent intent = this.getIntent();
    if (intent != null) {
      pageName = intent.getStringExtra("com.mivorio.dev842139.app997318.NAVIGATION_PAGE");
    }
    // getStringExtra gives null when the extra is absent, so both null and empty fall through to
    // restoring saved state on recreation, or to the default URL on a first start.
    if ((pageName == null) || (pageName.equals(""))) {
      // no nav page provided so restore the saved state or load the default url
      if (savedInstanceState != null) {
        // Brings back the back/forward history stored by onSaveInstanceState instead of reloading
        // the default page.
        this.webView.restoreState(savedInstanceState);
      } else {
        this.webView.loadUrl(getString(com.mivorio.dev842139.app997318.R.string.Facebook68991_webview_content));
      }
    } else {
      this.webView.loadUrl("file:///android_asset/Facebook68991" + pageName);
    }

    findViewById(R.id.contentAdLayout);
    // onDelayedAdLoad repeats these same ad steps later.
    int adType = AdSettings.Placement.type;
    AdManager.loadAds(false);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater menuInflater = this.getMenuInflater();
    menuInflater.inflate(com.mivorio.dev842139.app997318.R.menu.webview_options_menu, menu);
    // Kept so startRefreshAnimation and onPageFinished can expand and collapse its action view; it
    // stays null until the menu exists.
    refreshItem = menu.findItem(R.id.refresh);
    if (this.loading) {
      startRefreshAnimation();
    }
    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    findViewById(R.id.contentAdLayout);
    int adType = AdSettings.Placement.type;
    AdManager.loadAds(false);
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
  }

  public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
    // Back steps through WebView history first; with no history, or after the view was destroyed
    // by a render crash, it falls to the superclass handling.
    if ((keyCode == KeyEvent.KEYCODE_BACK) && this.webView != null && (this.webView.canGoBack())) {
      this.webView.goBack();
      return true;
    }
    return super.onKeyDown(keyCode, keyEvent);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Only the refresh item is handled here; every other item goes to the superclass.
    if (item.getItemId() != R.id.refresh) {
      return super.onOptionsItemSelected(item);
    }
    if (this.webView != null) {
      // Reloading currentUrl rather than calling reload() means that after an error has replaced
      // the page with about:blank, refresh reloads the page that failed, not the blank one.
      if (this.currentUrl != null) {
        this.webView.loadUrl(this.currentUrl);
      } else {
        this.webView.reload();
      }
    }
    return true;
  }

  @Override
  public void onPause() {
    super.onPause();
    // Pauses the WebView's own processing through reflection, then stops cookie syncing while the
    // activity is in the background.
    invokeWebViewMethod("onPause");
    CookieSyncManager.getInstance().stopSync();
    this.resumed = false;
  }

  /**
   * Both are requested together with request code 1, which onRequestPermissionsResult matches.
   */
  private static String[] locationPermissions = {
          Manifest.permission.ACCESS_FINE_LOCATION,
          Manifest.permission.ACCESS_COARSE_LOCATION
  };

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    // Only code 1 with a parked prompt is handled here; anything else goes to the superclass.
    if (requestCode == 1 && geoCallback != null && geoOrigin != null) {
      boolean allowed = false;
      // Allowed only if at least one result came back and every entry is PERMISSION_GRANTED; for
      // example {GRANTED, DENIED} gives false, and an empty array from an interrupted request
      // counts as denied.
      if (grantResults.length > 0) {
        allowed = true;
        for (int grantResult : grantResults) {
          if (grantResult != PackageManager.PERMISSION_GRANTED) {
            allowed = false;
            break;
          }
        }
      }

      // The final false asks the WebView not to retain the decision; clearing both fields
      // afterwards stops a later result from answering the same callback twice.
      geoCallback.invoke(geoOrigin, allowed, false);
      geoCallback = null;
      geoOrigin = null;
    } else {
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
  }

  @Override
  public void onResume() {
    super.onResume();
    // Mirrors onPause: it resumes the WebView by reflection and restarts cookie syncing before
    // marking the activity resumed.
    invokeWebViewMethod("onResume");
    CookieSyncManager.getInstance().startSync();
    this.resumed = true;
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    if (this.webView != null) { // may be null after onRenderProcessGone
      // Stores the back/forward history that onCreate hands back to restoreState.
      this.webView.saveState(outState);
    }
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
  protected void setContentView() {
    setContentView(com.mivorio.dev842139.app997318.R.layout.webview_main);
  }

  /**
   * The expanded action view serves as the loading indicator until onPageFinished collapses it;
   * before the menu exists this does nothing.
   */
  protected final void startRefreshAnimation() {
    if (refreshItem != null) {
      android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
    }
  }

  /**
   * Looks up a public no-argument WebView method by name and calls it on the current view; lookup
   * or invocation failures are swallowed so lifecycle callbacks carry on, and nothing happens once
   * the view has been destroyed.
   */
  private void invokeWebViewMethod(String methodName) {
    if(this.webView != null) {
      try {
        final Method method = WebView.class.getMethod(methodName);
        method.invoke(this.webView);
      } catch (NoSuchMethodException e) {
        // do nothing
      } catch (IllegalAccessException e) {
        // do nothing
      } catch (InvocationTargetException e) {
        // do nothing
      }
    }
  }

  /**
   * Decides for each navigation whether the WebView loads it or another app receives it, and
   * tracks the intended destination in lastUrl.
   */
  final class LinkHandlingWebViewClient extends WebViewClient {
    /**
     * Most recent intended destination, including ones handed to other apps; when the WebView then
     * lands on about:blank, handleUrl replays it. It starts empty.
     */
    String lastUrl = "";

    private LinkHandlingWebViewClient() {
    }

    /**
     * If the user couldn't reach our content, attempt to reload after getting approval.
     *
     */
    private void reloadOnFailure(final WebView v, String url) {
      // Only react to failures of the current page.
      if (currentUrl != null && currentUrl.equals(url)) {
        // Clear out the errored page.
        v.loadUrl("about:blank");

        // If the activity is in a valid state, display a reload prompt.
        if (resumed && !isFinishing()) {
          // Because onPageStarted ignores about:blank, currentUrl still names the failed page
          // after the blanking above, so Retry reloads it as it stands when the button is clicked.
          android.support.v7.app.AlertDialog.Builder promptBuilder =
            new android.support.v7.app.AlertDialog.Builder(Facebook68991.this);
          promptBuilder.setTitle("No Internet connection");
          promptBuilder.setMessage("Please check your connection and try again.");
          promptBuilder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
              @Override public void onClick(DialogInterface dialog, int which) {
                if (currentUrl != null) {
                  v.loadUrl(currentUrl);
                }
              }
            });
          promptBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
              @Override public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
              }
            });

          promptBuilder.create().show();
        }
      }
    }

    /**
     * Records the uri before trying, so an about:blank that follows can be mapped back;
     * IntentLauncher builds the intent for the scheme, and any exception shows a toast and returns
     * false.
     */
    private boolean launchUri(Uri uri, String scheme) {
      // store the intended url to assist the about:blank resolver
      lastUrl = uri.toString();

      Intent intent;

      try {
        intent = IntentLauncher.createIntent(uri, scheme);
        startActivity(intent);
        return true;
      } catch (Exception e) {
        Toast.makeText(getApplicationContext(), com.mivorio.dev842139.app997318.R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
      }

      return false;
    }

    /**
     * Returns true when the URL was handled here and the WebView must not load it, false to let
     * the WebView load it. Checks run in a fixed order: app links, tel, sms/smsto only while
     * openExternally is false, mailto, geo, market, then "vnd.youtube"; anything else depends on
     * openExternally.
     */
    private boolean handleUrl(WebView view, Uri uri) {
      String uriScheme = uri.getScheme();
      String url = uri.toString();

      // The link counts as handled even when it fails to open; the toast then shows its display
      // form.
      if (UriHelper.isAppLink(uri)) {
        if (!IntentLauncher.launch(Facebook68991.this, uri)) {
          Toast.makeText(getApplicationContext(), getString(com.mivorio.dev842139.app997318.R.string.failed_to_open_url, UriHelper.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
        }
        lastUrl = uri.toString();
        return true;
      } else if ("tel".equals(uriScheme)) {
        // ACTION_DIAL fills in the dialer without placing the call; for example "tel:123" is
        // converted by UriHelper.toTelUri and then passed through UriBuilder.build.
        launchAction(Intent.ACTION_DIAL, UriBuilder.build(UriHelper.toTelUri(uri), 5432), com.mivorio.dev842139.app997318.R.string.dialer_not_available);
        return true;
      }else if(!openExternally && ("sms".equals(uriScheme) || "smsto".equals(uriScheme))) {
          launchUri(UriBuilder.build(uri, 5432), uriScheme);
          return true;
      } else if ("mailto".equals(uriScheme)) {
        launchAction(Intent.ACTION_VIEW, UriBuilder.build(uri, 5418), com.mivorio.dev842139.app997318.R.string.no_email_clients_configured);
        return true;
      } else if ("geo".equals(uriScheme)) {
        launchAction(Intent.ACTION_VIEW, UriBuilder.build(uri, 5418), com.mivorio.dev842139.app997318.R.string.no_app_found_to_open_map_location);
        return true;
      } else if ("market".equals(uriScheme)) {
        launchAction(Intent.ACTION_VIEW, UriBuilder.build(uri, 5432), com.mivorio.dev842139.app997318.R.string.no_app_found_to_open_market_link);
        return true;
      } else if ("vnd.youtube".equals(uriScheme)) {
        launchAction(Intent.ACTION_VIEW, UriBuilder.build(uri, 5383), com.mivorio.dev842139.app997318.R.string.no_app_found_to_open_url);
        return true;
      } else {
        // Not an mivorio, tel, market, mailto, geo or youtube URL
        if (openExternally) {
          // Addresses the WebView can show are left to it; any other address is resolved to a
          // fallback URI and opened by another app. parsed turns false if checking or resolving
          // throws.
          boolean parsed = true;
          Uri fallbackUri = null;
          String fallbackUrl = null;
          try {
            if (UriHelper.loadsInWebView(uri)) {
              // leave this case to the default behaviour
              lastUrl = url;
              return false;
            } else {
              fallbackUri = UriBuilder.resolve(uri);
              fallbackUrl = fallbackUri.toString();
            }
          } catch (Exception e) {
            parsed = false;
          }

          if (parsed) {
            try {
              // ActivityNotFoundException still shows a toast but counts as handled; other
              // exceptions drop through to the failure toasts below.
              try {
                IntentLauncher.openUrl(view.getContext(), fallbackUrl);
              } catch (ActivityNotFoundException e) {
                Toast.makeText(getApplicationContext(), com.mivorio.dev842139.app997318.R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
              }
              lastUrl = fallbackUrl;
              return true;
            } catch (Exception e) {
              // fall through to the failure message below
            }
          }

          // The failure message names the most specific address available: the original if the
          // WebView could load it, else the resolved fallback, else the raw uri. The URL is
          // consumed in every case.
          if (UriHelper.loadsInWebView(uri)) {
            Toast.makeText(getApplicationContext(), getString(com.mivorio.dev842139.app997318.R.string.failed_to_open_url, UriHelper.decode(UriHelper.toDisplayString(uri))), Toast.LENGTH_SHORT).show();
            lastUrl = url;
          } else if (fallbackUri != null) {
            Toast.makeText(
                    getApplicationContext(),
                    getString(com.mivorio.dev842139.app997318.R.string.failed_to_open_url, UriHelper.toDisplayString(fallbackUri)), Toast.LENGTH_SHORT).show();
            lastUrl = fallbackUrl;
          } else {
            Toast.makeText(
                    getApplicationContext(),
                    getString(com.mivorio.dev842139.app997318.R.string.failed_to_open_url, UriHelper.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
            lastUrl = url;
          }
          return true;
        } else { // openExternally is false
          // The internal asset address loads normally without updating lastUrl.
          if ("file:///android_asset/webkit/".equals(url)) {
            return false;
          } else if ("about:blank".equalsIgnoreCase(url)) {
            // retry the last intended url
            Uri lastUri = Uri.parse(lastUrl);
            // Replays lastUrl: if its scheme is one handled externally, handleUrl runs again;
            // otherwise the WebView loads it. For example, a blank load after "tel:123" opens the
            // dialer again.
            boolean handled = false;
            if (lastUri != null) {
              String lastUrlScheme = lastUri.getScheme();
              handled = "mivorio".equals(lastUrlScheme) ||
                      "tel".equals(lastUrlScheme) ||
                      "mailto".equals(lastUrlScheme) ||
                      "geo".equals(lastUrlScheme) ||
                      "market".equals(lastUrlScheme) ||
                      "vnd.youtube".equals(lastUrlScheme) ||
                      "sms".equals(lastUrlScheme) ||
                      "smsto".equals(lastUrlScheme);
            }
            if (handled) {
              handleUrl(view, lastUri);
            } else {
              view.loadUrl(lastUrl);
            }
            return true;
          }

          // Any other address is remembered and left for the WebView to load.
          lastUrl = url;
        }
      }
      return false;
    }

    /**
     * Like launchUri, but with an explicit action; an errorMessage of 0 suppresses the toast on
     * failure.
     */
    private boolean launchAction(String action, Uri uri, int errorMessage) {
      // store the intended url to assist the about:blank resolver
      lastUrl = uri.toString();
      Intent newIntent;

      try {
        newIntent = new Intent(action, uri);
        startActivity(newIntent);
        return true;
      } catch (Exception e) {
        if (errorMessage != 0) {
          Toast.makeText(getApplicationContext(), errorMessage, Toast.LENGTH_SHORT).show();
        }
      }

      return false;
    }

    @Override
    public void onLoadResource(WebView view, String url) {
    }

    @Override
    public void onPageFinished(WebView v, String url) {
      // Clearing loading and collapsing the refresh view ends the indicator started in
      // onPageStarted; sync then flushes cookies gathered during the load.
      loading = false;
      if (refreshItem != null) {
        android.support.v4.view.MenuItemCompat.collapseActionView(Facebook68991.this.refreshItem);
      }

      CookieSyncManager.getInstance().sync();

      // if about:blank is loaded reset the web viewer to clear about:blank from the history
      if (url.equals("about:blank")) {
        // clearHistory wipes the whole back list, so Back can reach neither the blank page nor any
        // page before it.
        v.clearHistory();
      }
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
      // about:blank never replaces currentUrl, so refresh and the retry dialog target the last
      // real page.
      if (!url.equals("about:blank")) currentUrl = url;
      loading = true;
      startRefreshAnimation();
    }

    @Override
    @SuppressWarnings("deprecation")
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
      // Older overload; both overloads pass the failing URL to reloadOnFailure.
      reloadOnFailure(view, failingUrl);
    }

    @Override
    @TargetApi(Build.VERSION_CODES.N)
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
      error.getErrorCode();
      // This overload also fires for subresources, but reloadOnFailure ignores any URL other than
      // currentUrl.
      reloadOnFailure(view, request.getUrl().toString());
    }

    @Override
    public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
        // not much that we can do. make sure we dont try to use the webview any more
        if(Facebook68991.this.webView != null) {
            ((ViewGroup) Facebook68991.this.webView.getParent()).removeView(Facebook68991.this.webView);
            // onKeyDown, refresh, invokeWebViewMethod and onSaveInstanceState all check this field
            // for null afterwards.
            Facebook68991.this.webView.destroy();
            Facebook68991.this.webView = null;
        }
        // return true to prevent the app from crashing when the render process crashes
        return true;
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
      return super.shouldInterceptRequest(view, url);
    }

    @Override
    @TargetApi(Build.VERSION_CODES.N)
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
      // The newer overload passes the request's Uri straight to handleUrl.
      return handleUrl(view, request.getUrl());
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
      // A null or empty URL is consumed without loading and stored as lastUrl.
      if (url != null && !url.equals("")) {
        return handleUrl(view, Uri.parse(url));
      } else {
        lastUrl = url;
      }

      return true;
    }
  }

  /**
   * Answers WebView requests for more database storage and for geolocation access.
   */
  final class WebChromeHandler extends WebChromeClient {
    private WebChromeHandler() {
    }

    /**
     * For example, an estimate of 1,048,576 bytes yields a quota of 2,097,152.
     */
    @Override
    public void onExceededDatabaseQuota(String url, String databaseIdentifier,
                                        long currentQuota, long estimatedSize,
                                        long totalUsedQuota,
                                        WebStorage.QuotaUpdater quotaUpdater) {
      // Request twice the estimated database size.
      quotaUpdater.updateQuota(estimatedSize * 2);
    }

    /**
     * Disabled geolocation denies at once; with both permissions already held the origin is
     * allowed without retention; otherwise the prompt is parked and permission is requested, first
     * showing a rationale dialog when the system asks for one. OK starts the request whose result
     * reaches onRequestPermissionsResult, while No or cancelling denies at once.
     */
    public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
      if (geolocationEnabled == true) {
        if (android.support.v4.content.ContextCompat.checkSelfPermission(Facebook68991.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                android.support.v4.content.ContextCompat.checkSelfPermission( Facebook68991.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
          callback.invoke(origin, true, false);
        } else {
          geoCallback = callback;
          geoOrigin = origin;

          if (ActivityCompat.shouldShowRequestPermissionRationale(Facebook68991.this, Manifest.permission.ACCESS_FINE_LOCATION) ||
                  ActivityCompat.shouldShowRequestPermissionRationale(Facebook68991.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {

            String message = getString(com.mivorio.dev842139.app997318.R.string.location_permission_request);
            DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                  case DialogInterface.BUTTON_NEGATIVE:
                    geoCallback.invoke(geoOrigin, false, false);
                    break;
                  case DialogInterface.BUTTON_POSITIVE:
                    ActivityCompat.requestPermissions(Facebook68991.this, locationPermissions, 1);
                    break;
                }
              }
            };
            DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialog) {
                geoCallback.invoke(geoOrigin, false, false);
              }
            };
            new android.support.v7.app.AlertDialog.Builder(Facebook68991.this)
                    .setMessage(message)
                    .setPositiveButton(android.R.string.ok, clickListener)
                    .setNegativeButton(android.R.string.no, clickListener)
                    .setOnCancelListener(cancelListener)
                    .create()
                    .show();
          } else {
            ActivityCompat.requestPermissions(Facebook68991.this, locationPermissions, 1);
          }
        }
      } else {
        callback.invoke(origin, false, false);
      }
    }
  }
}
