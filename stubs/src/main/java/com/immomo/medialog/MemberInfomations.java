package com.immomo.medialog;

/**
 * Stand-in for the maker's per-member record in its newer package (com.immomo.medialog, not
 * served): a com.immomo.baseutil.MemberInfomations, so either can be handed where the older one
 * is expected.
 */
public class MemberInfomations extends com.immomo.baseutil.MemberInfomations {
    public MemberInfomations(long uid, int userRole) {
        super(uid, userRole);
    }
}
