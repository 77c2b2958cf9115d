package com.dorviria.piplineext.tencent;

import android.content.Context;

public class OneSecWrapper {
    private static OneSecWrapper ins;

    private OneSec oneSec;

    private boolean inited = false;

    /**
     * Creates the wrapper lazily. After destroy() clears ins, the next call builds a fresh,
     * uninitialised wrapper.
     */
    public static OneSecWrapper instance() {
        if (ins == null) {
            ins = new OneSecWrapper();
        }
        return ins;
    }

    private OneSecWrapper() {
    }

    /**
     * 初始化 OneSec 实例，只会初始化一次。
     *
     * @param ctx 安卓上下文用来访问系统功能
     * @param sdkappid 腾讯后台注册获得的
     * @param userid 腾讯后台注册获得的
     */
    public void init(Context ctx, long sdkappid, long userid) {
        // Later calls are ignored, even with other ids, until destroy() resets inited.
        if (!inited) {
            oneSec = new OneSec(ctx, sdkappid, userid);
            inited = true;
        }
    }

    /**
     * 销毁当前实例，如果以后要重新使用就需要再 init()
     */
    public void destroy() {
        if (inited) {
            ins = null;
            oneSec = null;
            inited = false;
        }
    }

    /**
     * 返回 OneSec 内部使用的实例
     *
     * @return OneSec 内部使用的实例
     */
    public OneSec getOneSec() {
        // Returns null before init() and after destroy().
        return oneSec;
    }
}
