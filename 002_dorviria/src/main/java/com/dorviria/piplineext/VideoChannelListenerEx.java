/*
 * Callback pair for remote video channels: an added channel comes with its texture input and size,
 * and a removed one comes with a reason code.
 */
package com.dorviria.piplineext;

import com.dorviria.piplineext.input.TextureInput;

/**
 * PIP布局信道监听，当有新的PIP布局视频信道启动或者停止时，回调onVideoChannelAdded或者onVideoChannelRemove。
 */
public interface VideoChannelListenerEx {

    void onVideoChannelAdded(long remoteUid, TextureInput oglInput, int width, int height);

    void onVideoChannelRemove(long remoteUid, int reason);
}
