package com.fenvirel.laguminang;

/**
 * The type under which AudioCacheService controls the audio cache.
 */
public interface AudioCacheController {
}
