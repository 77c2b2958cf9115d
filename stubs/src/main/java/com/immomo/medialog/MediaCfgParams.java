package com.immomo.medialog;

/**
 * Stand-in for the maker's media configuration parameters (com.immomo.medialog, not served). The
 * app builds one and hands it to the factory, the register and the ijk input; it carries no
 * settings.
 */
public class MediaCfgParams {
}
