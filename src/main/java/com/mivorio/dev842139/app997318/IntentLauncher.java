package com.mivorio.dev842139.app997318;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

/** Opens what the web pages' links name: a page of this app, a URL in another app, a message. */
public final class IntentLauncher {
    static final String NAVIGATION_PAGE = "com.mivorio.dev842139.app997318.NAVIGATION_PAGE";

    private IntentLauncher() {}

    /**
     * Opens the page that a {@code mivorio://Page/path} link names, handing it the path as its NAVIGATION_PAGE;
     * false when this app has no such page.
     */
    public static boolean launch(Context context, Uri uri) {
        String target = uri.getSchemeSpecificPart();
        if (target.startsWith("//"))
            target = target.substring(2);
        int slash = target.indexOf('/');
        String page = slash < 0 ? target : target.substring(0, slash);
        // The page is an activity class in this app's package. For example, "Page" resolves to the
        // package name plus ".Page".
        Intent intent = new Intent().setClassName(context, context.getPackageName() + "." + page);
        try {
            // Checking that the activity exists first avoids an ActivityNotFoundException from
            // startActivity.
            context.getPackageManager().getActivityInfo(intent.getComponent(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
        if (slash >= 0)
            intent.putExtra(NAVIGATION_PAGE, target.substring(slash));
        context.startActivity(intent);
        return true;
    }

    /** Opens a URL in the app that views it; throws ActivityNotFoundException when there is none. */
    public static void openUrl(Context context, String url) {
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    /** The intent that writes a message to an sms/smsto link's number, with the link's {@code body} as its text. */
    public static Intent createIntent(Uri uri, String scheme) {
        // For example, "123?body=hi" gives number "123" and body "hi". The body is taken from the
        // query alone.
        String target = uri.getEncodedSchemeSpecificPart();
        int query = target.indexOf('?');
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(scheme + ":" + (query < 0 ? target : target.substring(0, query))));
        String body = query < 0 ? null : Uri.parse(target.substring(query)).getQueryParameter("body");
        if (body != null)
            intent.putExtra("sms_body", body);
        return intent;
    }
}
