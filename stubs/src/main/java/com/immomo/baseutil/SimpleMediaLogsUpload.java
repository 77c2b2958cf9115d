package com.immomo.baseutil;

public class SimpleMediaLogsUpload {
}
