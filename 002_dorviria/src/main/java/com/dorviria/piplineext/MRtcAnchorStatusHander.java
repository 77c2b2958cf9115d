/*
 * Callbacks for anchors entering or leaving a room, and for link or unlink responses between two
 * users.
 */
package com.dorviria.piplineext;

public interface MRtcAnchorStatusHander {
    void onAnchorEnter(long roomId, long uid, String nickName,
                       int role);
    void onAnchorUnlinkResponse(long uid, long peerUid);
    void onAnchorLinkResponse(long uid, long peerUid);
    void onAnchorExit(long roomId, long uid);
}
