/*
 * Marks an input pipeline with no operations beyond the shared IInputPipline rendering controls.
 */
package com.dorviria.pub.momoInterface.input;

public interface IEmptyInputPipline extends IInputPipline {
}
