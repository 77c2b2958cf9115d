package com.immomo.mediacore.coninf;

public interface MRtcClientRoleChangedHandler {
    void onClientRoleChanged(int oldRole, int newRole);
}
