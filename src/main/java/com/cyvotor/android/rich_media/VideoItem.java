/*
 * Holds a video's title, description and URL in public fields.
 */
package com.cyvotor.android.rich_media;

public class VideoItem {

    public String videoTitle;
    public String videoDesc;
    public String videoURL;
}
