/*
 * Holds a single last-seen time as a public long.
 */
package vk.api;

public class LastActivity
{
    public long last_seen;
}
