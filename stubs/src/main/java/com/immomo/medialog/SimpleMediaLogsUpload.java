package com.immomo.medialog;

public class SimpleMediaLogsUpload {
}
