package io.agora.rtc;

public abstract class RtcEngineEx extends RtcEngine {
}
