/*
 * Plain holder for an app's id, name and two source strings.
 */
package vk.api;

public class VkApp
{
    public String app_id;
    public String app_name;
    public String src;
    public String src_big;
}
