package com.immomo.medialog;

public class MediaCfgParams {
}
