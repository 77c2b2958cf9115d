package com.dorviria.pipline.input;

import com.dorviria.pipline.MomoInterface.input.ISourceInput;

import project.android.imageprocessing.input.GLTextureOutputRenderer;

/**
 * A placeholder source with no picture of its own: each frame pulled from it is an empty
 * texture, so a push on it runs (e.g. audio only) without a camera or a file.
 */
public class EmptyInput extends GLTextureOutputRenderer implements ISourceInput {
}
