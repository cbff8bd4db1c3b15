/*
 * Status text together with an attached audio.
 */
package vk.api;

public class VkStatus
{
    public String text;
    public Audio audio;
}
