package com.dorviria.pipline.logger;

/**
 * Log tags of the pipeline; the extension adds one per link-mic backend.
 */
public class PiplineDifinition {
    public static final String PIPELINE_TAG = "Pipeline_Normal_pip->PIPLINE";
}
