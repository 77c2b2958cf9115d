package com.dorviria.pipline.MomoInterface.input;

/**
 * A video source of the pipeline (camera, screen, image, player, remote texture, empty). Every
 * source is also a renderer that hands its frames on to its targets, so the pipeline's render for
 * the source receives them.
 */
public interface ISourceInput {
}
