/*
 * String values that a news item's type can hold, such as post, photo, photo_tag, note and friend.
 */
package vk.api;

public class NewsTypes {
    public static final String VIDEO = "video";
    public static final String POST = "post";
    public static final String PHOTO = "photo";
    public static final String PHOTO_TAG = "photo_tag";
    public static final String NOTE = "note";
    public static final String AUDIO = "audio";
    public static final String FRIEND = "friend";

}
