package com.wushuangtech.api;

/**
 * Stand-in for the room SDK's video sender type: what the SDK hands to
 * {@link ExternalVideoModuleCallback#addVideoSender} ({@link ExternalVideoModule} is the one).
 */
public interface VideoSender {
}
