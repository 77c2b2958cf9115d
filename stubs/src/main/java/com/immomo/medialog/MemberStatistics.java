package com.immomo.medialog;

/**
 * Stand-in for the maker's per-member statistics record in its newer package
 * (com.immomo.medialog, not served): a com.immomo.baseutil.MemberStatistics, so either can be
 * handed where the older one is expected.
 */
public class MemberStatistics extends com.immomo.baseutil.MemberStatistics {
    public MemberStatistics(long uid) {
        super(uid);
    }
    public MemberStatistics(long uid, long arg2) {
        super(uid, arg2);
    }
}
