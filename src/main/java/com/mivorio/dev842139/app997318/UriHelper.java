package com.mivorio.dev842139.app997318;

import android.net.Uri;

/** Sorts and shows the links that the web pages meet. */
public final class UriHelper {
    private UriHelper() {}

    /** A {@code mivorio:} link names a page of this app. */
    public static boolean isAppLink(Uri uri) {
        return "mivorio".equals(uri.getScheme());
    }

    /** Links that the web view shows itself rather than handing them to another app. */
    public static boolean loadsInWebView(Uri uri) {
        String scheme = uri.getScheme();
        return "file".equals(scheme) || "about".equals(scheme) || "javascript".equals(scheme) || "data".equals(scheme);
    }

    /** The tel link that the dialer takes: the number, also from a {@code tel://number} link. */
    public static String toTelUri(Uri uri) {
        String number = uri.getSchemeSpecificPart();
        return "tel:" + (number.startsWith("//") ? number.substring(2) : number);
    }

    /** The link as the page's messages show it. */
    public static String toDisplayString(Uri uri) {
        return uri.toString();
    }

    /** A shown link with its %-escapes decoded. */
    public static String decode(String text) {
        return Uri.decode(text);
    }
}
