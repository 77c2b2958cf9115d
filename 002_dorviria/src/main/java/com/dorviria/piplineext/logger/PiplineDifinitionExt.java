/*
 * Extends the inherited pipeline definitions with three log tag constants that share one prefix
 * and differ only in their last segment.
 */
package com.dorviria.piplineext.logger;

import com.dorviria.pipline.logger.PiplineDifinition;

public class PiplineDifinitionExt extends PiplineDifinition {
    public static final String WEILA_TAG        = "Pipeline_Normal_pip->PIPLINE->WEILA";
    public static final String AGORA_TAG        = "Pipeline_Normal_pip->PIPLINE->AGORA";
    public static final String TX_TAG           = "Pipeline_Normal_pip->PIPLINE->TX";
}
