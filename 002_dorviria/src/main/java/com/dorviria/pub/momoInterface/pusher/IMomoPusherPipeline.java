package com.dorviria.pub.momoInterface.pusher;

/**
 * Adds only pushSingle to the shared IPusherPipeline contract.
 */
public interface  IMomoPusherPipeline extends IPusherPipeline {
	public void pushSingle();
}
