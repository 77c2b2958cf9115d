package com.wushuangtech.videocore;

public class RemoteSurfaceView extends android.view.SurfaceView {
    public RemoteSurfaceView(android.content.Context context) { super(context); }
}
