package com.dorviria;

import android.content.Context;

import com.tencent.adapter.OneSecAdapter;
import com.tencent.adapter.OneSecAdapterParams;
import com.tencent.adapter.TXILiveRoomDelegateAdapter;
import com.tencent.iliveroom.TXILiveRoomDefine;

/**
 * A second member of a Tencent room: a client of the room stand-in, made the way a remote member
 * would be.
 */
public final class TxMember {
    private TxMember() {
    }

    /** A client that joins room as uid in role (1 anchor, 2 audience); delegate hears the room. */
    public static OneSecAdapter join(Context context, String room, long uid, int role, TXILiveRoomDelegateAdapter delegate) {
        OneSecAdapter client = OneSecAdapter.create(context, new TXILiveRoomDefine.TXILiveConfig(0, uid), delegate);
        OneSecAdapterParams p = new OneSecAdapterParams();
        p.roomName = room;
        p.userId = uid;
        p.roomRole = role;
        client.joinRoom(p, new TXILiveRoomDefine.TXILiveRoomConfig());
        return client;
    }
}
