/*
 * Holds one reading of the status page. parse strips the page's tags, splits the text into seven
 * comma-separated fields and fills the public counters from them. empty() supplies a single shared
 * instance, with zero counters and title "", for when there is no reading.
 */
package com.gallabex;

/**
 * The statistics a Shoutcast-style stream server reports on its status page (/7.html): one
 * line "currentlisteners,status,peak,max,unique,bitrate,songtitle" inside an HTML body.
 */
public class ShoutcastInfo {

    private static final ShoutcastInfo EMPTY = new ShoutcastInfo();

    /** Non-zero when the server has a source connected (online). */
    public int serverStatus;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    /** In kbit/s. */
    public int bitrate;
    private String songTitle = "";

    /** The shared "no data" instance; callers recognise it by reference. */
    public static ShoutcastInfo empty() {
        return EMPTY;
    }

    /** The song the server is playing, "" when it names none. */
    public String getSongTitle() {
        return songTitle;
    }

    /**
     * Reads a status page. The song title is the last field and may itself hold commas.
     *
     * @return the statistics, or null when the page does not hold the seven fields
     */
    static ShoutcastInfo parse(String html) {
        // (?s) lets a tag span lines. For example, "<html><body>3,1,10,100,5,128,Song,
        // Live</body></html>" becomes "3,1,10,100,5,128,Song, Live".
        String text = html.replaceAll("(?s)<[^>]*>", "").trim();
        // The limit of 7 leaves any further commas in the last field, so the title in that example
        // stays "Song, Live".
        String[] fields = text.split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        ShoutcastInfo info = new ShoutcastInfo();
        // A single non-numeric counter makes the whole page count as unreadable.
        try {
            info.currentListeners = Integer.parseInt(fields[0].trim());
            info.serverStatus = Integer.parseInt(fields[1].trim());
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.maxListeners = Integer.parseInt(fields[3].trim());
            info.uniqueListeners = Integer.parseInt(fields[4].trim());
            info.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        info.songTitle = fields[6].trim();
        return info;
    }
}
