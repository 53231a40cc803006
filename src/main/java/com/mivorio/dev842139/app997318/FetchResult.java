package com.mivorio.dev842139.app997318;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A live stream's status as its server's status page (Shoutcast's 7.html) gives it:
 * current listeners, status, peak, max and unique listeners, bitrate, song title.
 */
public class FetchResult {
    private static final FetchResult EMPTY = new FetchResult(new int[6], "");
    private static final Pattern BODY = Pattern.compile("<body[^>]*>(.*)</body>",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    public final int currentListeners;
    public final int status;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    public final int bitrate;
    private final String songTitle;

    private FetchResult(int[] numbers, String songTitle) {
        currentListeners = numbers[0];
        status = numbers[1];
        peakListeners = numbers[2];
        maxListeners = numbers[3];
        uniqueListeners = numbers[4];
        bitrate = numbers[5];
        this.songTitle = songTitle;
    }

    /** No status: the pages show the track without one. */
    public static FetchResult empty() {
        return EMPTY;
    }

    public String getSongTitle() {
        return songTitle;
    }

    /**
     * @return The status in the page's body ("1,1,5,100,3,128,Artist - Title"; the title may hold
     * commas), or null when the page has no such body.
     */
    static FetchResult parse(String html) {
        Matcher body = BODY.matcher(html);
        if (!body.find())
            return null;
        String[] fields = body.group(1).split(",", 7);
        if (fields.length < 7)
            return null;
        int[] numbers = new int[6];
        try {
            for (int i = 0; i < 6; i++)
                numbers[i] = Integer.parseInt(fields[i].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        return new FetchResult(numbers, fields[6].trim());
    }
}
