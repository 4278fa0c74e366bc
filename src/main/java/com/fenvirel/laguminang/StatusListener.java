/*
 * One-method callback taking a from string and a CacheStatus.
 */
package com.fenvirel.laguminang;

import com.fenvirel.laguminang.CacheItem.CacheStatus;

public interface StatusListener {
    void onStatusChanged(String from, CacheStatus status);
}
