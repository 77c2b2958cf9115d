package com.immomo.medialog;

/**
 * Stand-in for the maker's media-log upload callback in its newer package (com.immomo.medialog,
 * not served): the com.immomo.baseutil one, so an app's implementation of this one can be handed
 * where the older one is expected. Records arrive through upload(String, String).
 */
public interface SimpleMediaLogsUpload extends com.immomo.baseutil.SimpleMediaLogsUpload {
}
