package com.wushuangtech.api;

public interface VideoSender {
}
