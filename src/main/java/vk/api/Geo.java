package vk.api;

import java.io.Serializable;

/**
 * Where a post was written; nothing reads its parts.
 */
public class Geo implements Serializable
{
    private static final long serialVersionUID = 1L;
}
