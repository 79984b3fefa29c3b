package com.pelbelor.fep.aphone.event;

/** A student was praised (praised true) or the praise was taken back. */
public class PraiseChangedEvent {
    public final long uid;
    public final boolean praised;

    public PraiseChangedEvent(long uid, boolean praised) {
        this.uid = uid;
        this.praised = praised;
    }
}
