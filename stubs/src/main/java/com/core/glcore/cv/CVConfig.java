package com.core.glcore.cv;

public class CVConfig {
}
