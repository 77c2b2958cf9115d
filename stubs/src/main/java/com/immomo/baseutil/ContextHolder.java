package com.immomo.baseutil;

public class ContextHolder {
    public static android.content.Context sContext;
}
