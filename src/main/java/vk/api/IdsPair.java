package vk.api;

import java.io.Serializable;

/**
 * An owner and the id of one of its items.
 */
public class IdsPair implements Serializable
{
    private static final long serialVersionUID = 1L;
    public long owner_id;
}
