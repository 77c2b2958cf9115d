/*
 * Declares a media-player input pipeline with playback control, volume, and audio track and format
 * settings. Player state changes reach an ijk OnPlayerStateCallback.
 */
package com.dorviria.pub.momoInterface.input;

import com.dorviria.piplinemomoext.input.audio.ISurroundMusicExt;

import tv.danmaku.ijk.media.player.OnPlayerStateCallback;

public interface IIjkInputPipline extends IInputPipline {

    void setPlayerStateCallback(OnPlayerStateCallback callback);

    void setAudioOwner(ISurroundMusicExt audioOwner);

    void pause();

    void resume();

    void seek(long pos);

    long getCurrentPosition();

    long getDuration();

    void setVolume(float volume);

    void setAudioParameters(int channels, int sampleRate, int maxInputSizePerChannel);

    void openAudioTracks(boolean toggle);

    void setAudioTrackIndex(int index);
}
