/*
 * Pairs a comment with the photo it belongs to.
 */
package vk.api;

public class PhotoComment
{
    public Photo photo;
    public Comment comment;
}
