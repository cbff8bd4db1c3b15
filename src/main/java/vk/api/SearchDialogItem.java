/*
 * One dialog search result, whose type marks it as a user, chat or email entry.
 */
package vk.api;

public class SearchDialogItem
{

    public SDIType type;
    public String email;
    public Message chat;
    public User user;
    public String str_type;

    public enum SDIType { USER, CHAT, EMAIL }
}
