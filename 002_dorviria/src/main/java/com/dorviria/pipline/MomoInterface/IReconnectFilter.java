package com.dorviria.pipline.MomoInterface;

/**
 * A codec that reconnects on its own after its connection breaks.
 */
public interface IReconnectFilter {

    /**
     * Told about reconnect attempts.
     */
    interface OnReconnectStatusListener {
    }

    /**
     * Stops a reconnect that is running; a codec that does not reconnect has none to stop.
     */
    default void interrupt() {
    }
}
