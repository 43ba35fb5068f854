package com.telvator.bfglib.bfgutils;

import com.squareup.picasso.LruCache;

/**
 * Picasso memory cache for button images, sized at one eighth of the memory the VM may use.
 */
public class bfgImageCache extends LruCache {

    public bfgImageCache() {
        super((int) Math.min(Runtime.getRuntime().maxMemory() / 8, Integer.MAX_VALUE));
    }
}
