package com.dorviria.pub.momoInterface.pusher;

/**
 * Adds pushSingle, and pausing and resuming a screen push, to the shared IPusherPipeline
 * contract.
 */
public interface  IMomoPusherPipeline extends IPusherPipeline {
	public void pushSingle();
	public void pauseScreenPusher();
	public void resumeScreenPusher();
}
