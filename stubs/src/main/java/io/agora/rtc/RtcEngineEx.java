package io.agora.rtc;

/**
 * Stand-in for the extended engine type of the RTC SDK of this package. The code only creates
 * engines through it and casts to it; the engine itself is
 * {@link io.agora.rtc.internal.RtcEngineImpl}.
 */
public abstract class RtcEngineEx extends RtcEngine {
}
