package com.mivorio.dev842139.app997318;

import android.net.Uri;

/** Builds the Uris that the web pages hand to other apps. */
public final class UriBuilder {
    private UriBuilder() {}

    /**
     * The Uri of the intent for a link: {@code kind} is the page's code for the link's kind (5432 tel, sms and
     * market, 5418 mailto and geo, 5383 youtube); every kind takes the link as it is written.
     */
    public static Uri build(Uri uri, int kind) {
        return uri;
    }

    public static Uri build(String link, int kind) {
        return build(Uri.parse(link), kind);
    }

    /** The Uri that another app opens for a link that the web view does not show: its scheme lower case, as intent filters match it. */
    public static Uri resolve(Uri uri) {
        return uri.normalizeScheme();
    }
}
