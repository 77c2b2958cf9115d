/*
 * Declares callbacks reporting push filter changes and conference start and stop events.
 */
package com.dorviria.piplineext.logger;

public interface IActiveLog {
    public void pushFilter(String filterType);
    public void conferenceStart(int conferenceType);
    public void conferenceStop(int conferenceType, int time);
}
