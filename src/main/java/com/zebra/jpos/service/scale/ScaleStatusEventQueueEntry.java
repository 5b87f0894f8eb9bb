package com.zebra.jpos.service.scale;

import jpos.events.JposEvent;

/**
 * The <code>ScaleStatusEventQueueEntry</code> is an entry in the list of status update events to be processed.
 */
class ScaleStatusEventQueueEntry {

    /**
     * The only event type defined here. Both queue counters rise and fall together for these
     * entries.
     */
    public static final int EVENT_TYPE_STATUS  = 3;

    protected JposEvent		jposEvent;
    protected ScaleStatusEventQueueEntry	entrySeqNext;
    protected ScaleStatusEventQueueEntry	entrySeqPrevious;
    protected int		    eventType;
    /**
     * Holds the JposConst power state carried by the event, for example JPOS_PS_ONLINE.
     */
    public int powState;

    protected ScaleStatusEventQueueEntry(JposEvent jposEvent,int eventType, int powerState)
    {
        this.jposEvent = jposEvent;
        this.eventType = eventType;
        this.entrySeqNext = null;
        this.entrySeqPrevious = null;
        powState = powerState;
    }
}
