/*
 * Checks the two web-view pages, Website754048 and Facebook68991, built with Robolectric and
 * driven through the WebViewClient and menu items they install. checkLoad, shared by the page
 * cases, follows one page through load, refresh, the loading indicator, Back and a lost renderer.
 * The link case walks both pages through app links, other URL schemes, the about:blank retry and
 * downloads. It then makes unresolved activity starts fail, so each link should show a toast
 * instead. The error case tells a failed sub-resource from a failed main page and checks the retry
 * dialog, including that a paused page shows no new one.
 */
package com.mivorio.dev842139.app997318;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The web pages (J3, J4): load, refresh, Back, link handling and the network-error dialog. */
@RunWith(RobolectricTestRunner.class)
public class WebPagesTest {
    /**
     * Extra naming a path inside the target page's asset folder.
     */
    private static final String NAVIGATION_PAGE = "com.mivorio.dev842139.app997318.NAVIGATION_PAGE";
    private static final String WEBSITE_CONTENT = "file:///android_asset/Website754048/index.html";

    @Test
    public void websitePageLoadsItsAssetPageRefreshesAndGoesBack() throws Exception {
        Website754048 page = Robolectric.buildActivity(Website754048.class).setup().get();
        // Opening and closing the asset fails the test early if the packaged page cannot be
        // opened.
        page.getAssets().open("Website754048/index.html").close();
        checkLoad(page, page.webView, page.refreshItem, WEBSITE_CONTENT);
    }

    @Test
    public void facebookPageLoadsItsContentOrTheNamedAssetPage() {
        Facebook68991 page = Robolectric.buildActivity(Facebook68991.class).setup().get();
        // Without the extra, the page loads the URL held in its string resource.
        checkLoad(page, page.webView, page.refreshItem, page.getString(R.string.Facebook68991_webview_content));

        Intent intent = new Intent(page, Facebook68991.class).putExtra(NAVIGATION_PAGE, "/index.html");
        page = Robolectric.buildActivity(Facebook68991.class, intent).setup().get();
        assertEquals("file:///android_asset/Facebook68991/index.html", shadowOf(page.webView).getLastLoadedUrl());
    }

    /** The content URL is loaded; the refresh progress shows while a page loads; refresh reloads it; Back steps back. */
    private static void checkLoad(MivorioActivity page, WebView view, MenuItem refreshItem, String content) {
        ShadowWebView web = shadowOf(view);
        assertEquals(content, web.getLastLoadedUrl());

        // The refresh menu item reloads the view, counted once by the shadow.
        shadowOf(page).clickMenuItem(R.id.refresh);
        assertEquals(1, web.getReloadInvocations());

        WebViewClient client = web.getWebViewClient();
        // The refresh item's action view is expanded while a page loads and collapsed once it
        // finishes.
        client.onPageStarted(view, content, null);
        assertTrue(refreshItem.isActionViewExpanded());
        client.onPageFinished(view, content);
        assertFalse(refreshItem.isActionViewExpanded());

        // Two history entries give Back a step to take.
        web.pushEntryToHistory(content);
        web.pushEntryToHistory(content + "#next");
        // Back returns true when the view had history and moves to the previous entry.
        assertTrue(page.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(content, view.getOriginalUrl());
        shadowOf(page).clickMenuItem(R.id.refresh);
        assertEquals(content, web.getLastLoadedUrl());

        // The renderer died: Back still works, and the dead view leaves the screen
        assertTrue(client.onRenderProcessGone(view, null));
        // Back after the renderer is gone detaches the view from its parent.
        page.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertNull(view.getParent());
    }

    @Test
    public void linksOpenWhatTheyNameOrToastWhenNoAppTakesThem() {
        for (Class<? extends MivorioActivity> cls : pages()) {
            MivorioActivity page = Robolectric.buildActivity(cls).setup().get();
            WebView view = page.findViewById(R.id.webView1);
            WebViewClient client = shadowOf(view).getWebViewClient();
            ShadowActivity activity = shadowOf(page);

            assertTrue(client.shouldOverrideUrlLoading(view, "mivorio://Website754048/index.html"));
            Intent started = activity.getNextStartedActivity();
            assertEquals(Website754048.class.getName(), started.getComponent().getClassName());
            assertEquals("/index.html", started.getStringExtra(NAVIGATION_PAGE));
            assertTrue(client.shouldOverrideUrlLoading(view, "mivorio:Facebook68991"));
            assertNull(activity.getNextStartedActivity().getStringExtra(NAVIGATION_PAGE));

            String[][] opened = {
                    { "tel://+1555", Intent.ACTION_DIAL, "tel:+1555" },
                    { "mailto:a@example.com", Intent.ACTION_VIEW, "mailto:a@example.com" },
                    { "geo:0,0?q=Mivorio", Intent.ACTION_VIEW, "geo:0,0?q=Mivorio" },
                    { "market://details?id=x", Intent.ACTION_VIEW, "market://details?id=x" },
                    { "vnd.youtube:abc", Intent.ACTION_VIEW, "vnd.youtube:abc" },
                    { "sms:+1555?body=Hi%20there", Intent.ACTION_SENDTO, "sms:+1555" } };
            for (String[] link : opened) {
                assertTrue(link[0], client.shouldOverrideUrlLoading(view, link[0]));
                started = activity.getNextStartedActivity();
                assertEquals(link[0], link[1], started.getAction());
                assertEquals(link[0], link[2], started.getDataString());
            }
            // started still holds the sms row's intent, the last in the loop.
            assertEquals("Hi there", started.getStringExtra("sms_body"));

            // about:blank (an error page's) retries the last link: an app link is handed on again, a web link reloaded
            assertTrue(client.shouldOverrideUrlLoading(view, "about:blank"));
            assertEquals("sms:+1555", activity.getNextStartedActivity().getDataString());
            // A web link is not overridden, so the view loads it itself and no activity starts; it
            // becomes the last link that about:blank retries by reloading.
            assertFalse(client.shouldOverrideUrlLoading(view, "http://example.com/a"));
            assertNull(activity.getNextStartedActivity());
            assertTrue(client.shouldOverrideUrlLoading(view, "about:blank"));
            assertEquals("http://example.com/a", shadowOf(view).getLastLoadedUrl());

            // A download opens a VIEW intent carrying the URL and MIME type.
            shadowOf(view).getDownloadListener().onDownloadStart("http://example.com/a.mp3", "", "", "audio/mpeg", 1);
            started = activity.getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, started.getAction());
            assertEquals("http://example.com/a.mp3", started.getDataString());
            assertEquals("audio/mpeg", started.getType());

            // From here a start with no resolving activity throws as on a device, so each link
            // must fall back to the listed toast.
            shadowOf(page.getApplication()).checkActivities(true);
            String[][] toasts = {
                    { "mivorio://Nowhere", page.getString(R.string.failed_to_open_url, "mivorio://Nowhere") },
                    { "tel:1555", page.getString(R.string.dialer_not_available) },
                    { "mailto:a@example.com", page.getString(R.string.no_email_clients_configured) },
                    { "geo:0,0", page.getString(R.string.no_app_found_to_open_map_location) },
                    { "market://details?id=x", page.getString(R.string.no_app_found_to_open_market_link) },
                    { "vnd.youtube:abc", page.getString(R.string.no_app_found_to_open_url) },
                    { "smsto:1555", page.getString(R.string.no_app_found_to_open_url) } };
            for (String[] link : toasts) {
                assertTrue(link[0], client.shouldOverrideUrlLoading(view, link[0]));
                assertEquals(link[0], link[1], ShadowToast.getTextOfLatestToast());
            }
            // Turned off again so the next page in the loop can start activities normally.
            shadowOf(page.getApplication()).checkActivities(false);
        }
    }

    @Test
    public void networkErrorOfTheCurrentPageOffersRetry() {
        for (Class<? extends MivorioActivity> cls : pages()) {
            ActivityController<? extends MivorioActivity> controller = Robolectric.buildActivity(cls).setup();
            WebView view = controller.get().findViewById(R.id.webView1);
            WebViewClient client = shadowOf(view).getWebViewClient();
            String url = shadowOf(view).getLastLoadedUrl();
            client.onPageStarted(view, url, null);
            // Cleared so getLatestDialog only sees dialogs raised by this page.
            ShadowDialog.reset();

            // An error for another URL, here a stylesheet, leaves the page loaded and raises no
            // dialog.
            client.onReceivedError(view, -2, "net::ERR_NAME_NOT_RESOLVED", url + "style.css");
            assertEquals(url, shadowOf(view).getLastLoadedUrl());
            assertNull(ShadowDialog.getLatestDialog());

            // An error for the current page swaps in about:blank and shows the retry dialog.
            client.onReceivedError(view, -2, "net::ERR_NAME_NOT_RESOLVED", url);
            assertEquals("about:blank", shadowOf(view).getLastLoadedUrl());
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            assertTrue(dialog.isShowing());
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // The positive button's reload is posted, so the looper runs before the URL is
            // checked.
            ShadowLooper.idleMainLooper();
            assertEquals(url, shadowOf(view).getLastLoadedUrl());

            // A paused page still blanks the view on error but must not show a new dialog.
            controller.pause();
            client.onReceivedError(view, -2, "net::ERR_NAME_NOT_RESOLVED", url);
            assertEquals("about:blank", shadowOf(view).getLastLoadedUrl());
            assertSame(dialog, ShadowDialog.getLatestDialog());
        }
    }

    private static java.util.List<Class<? extends MivorioActivity>> pages() {
        // Both web pages share the link and error checks above.
        return java.util.Arrays.asList(Website754048.class, Facebook68991.class);
    }
}
