package com.dorviria.pipline.meidautil;

import java.util.concurrent.ConcurrentHashMap;

/**
 * The concurrent map the pipeline and the codecs keep members and statistics in.
 */
public class PipelineConcurrentHashMap<K, V> extends ConcurrentHashMap<K, V> {
}
