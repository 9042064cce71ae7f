package com.Lannevio.top.music;

/**
 * A screen's link to the audio cache while the cache service is bound; dropped when the service
 * disconnects.
 */
public class AudioCacheHelper {
}
