/*
 * One poll answer with its id, text, vote count and rate.
 */
package vk.api;

public class VkPollAnswer
{
    public long id;
    public String text;
    public int votes;
    public int rate;
}
