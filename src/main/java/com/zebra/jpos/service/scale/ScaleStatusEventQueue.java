/*
 * Keeps a FIFO of power status update entries and runs as its own thread to hand them to a sink.
 * AddTail turns attach and detach notices into StatusUpdateEvents only when power notification is
 * enabled, the device is claimed and enabled, and the shared power state in ScaleServiceImpl
 * actually changes. run polls every 100 ms and passes the head entry to the sink. The list links
 * and counters change only while holding this object's monitor, and stopThread starts true, so it
 * must be cleared before start or run ends at once.
 */
package com.zebra.jpos.service.scale;

import jpos.JposConst;
import jpos.events.StatusUpdateEvent;

/**
 * The <code>ScaleStatusEventQueue</code> class queues power status update events
 * and delivers them to the status event sink.
 */
public class ScaleStatusEventQueue extends Thread
{

    private ScaleStatusEventSink statusEventSink;

    /**
     * Gates both enqueuing in AddTail and delivery in run; entries queued earlier stay in the list
     * while it is false.
     */
    protected boolean powNotificationEnabled;

    protected boolean deviceEnabled;

    protected boolean deviceClaimed;

    /**
     * Head and tail are both null when the list is empty; entries link both ways through
     * entrySeqNext and entrySeqPrevious.
     */
    private ScaleStatusEventQueueEntry eventSeqHead;

    private ScaleStatusEventQueueEntry eventSeqTail;

    protected boolean stopThread = true;

    /**
     * number of current events queued.
     */
    protected int numEvents;

    /**
     * number of power StatusUpdate events queued.
     */
    protected int pnpStatusEvents;

    /**
     * Constructs a <code>ScaleStatusEventQueue</code> class.
     */
    protected ScaleStatusEventQueue(ScaleStatusEventSink sink)
    {
        statusEventSink = sink;
        powNotificationEnabled = false;
        deviceEnabled = false;
        eventSeqHead = null;
        eventSeqTail = null;
        numEvents = 0;
        pnpStatusEvents = 0;
    }


    public void run()
    {
        try
        {
            while (!stopThread)
            {

                synchronized (this)
                {
                    // wait needs this monitor held, and AddTail does not call notify, so each pass
                    // wakes on the 100 ms timeout and a new event can wait up to that long.
                    wait(100);
                }

                ScaleStatusEventQueueEntry entry = eventSeqHead;

                if (powNotificationEnabled && (entry != null))
                {
                    RemoveHead();
                    statusEventSink.PowerNotificationEventHandler(entry);
                }

            }
        }
        catch ( Exception e)
        {
            e.printStackTrace();
        }

     }


    /**
     * Example: with powerState already JPOS_PS_ONLINE, a STATUS_ATTACH queues nothing, while a
     * STATUS_DETACH sets powerState to JPOS_PS_OFF_OFFLINE and queues one event, moving numEvents
     * and pnpStatusEvents from 0 to 1. The shared state changes here, before the sink sees the
     * event, so repeated notices of one kind queue only the first, and any other power_state value
     * queues nothing.
     */
    protected void AddTail(Object jposservice,int power_state) {

        if (powNotificationEnabled && deviceClaimed)
        {
            StatusUpdateEvent e = null;
            ScaleStatusEventQueueEntry  entry = null;

            // 0: device went online, 1: device went off/offline
            if (power_state == ScaleWeight.STATUS_ATTACH)
            {
                if(deviceEnabled && (ScaleServiceImpl.powerState != JposConst.JPOS_PS_ONLINE))
                {
                    ScaleServiceImpl.powerState = JposConst.JPOS_PS_ONLINE;
                    e = new StatusUpdateEvent(jposservice, JposConst.JPOS_PS_ONLINE); 
                    entry = new ScaleStatusEventQueueEntry(e, ScaleStatusEventQueueEntry.EVENT_TYPE_STATUS, JposConst.JPOS_PS_ONLINE);
                }
            }
            else if (power_state == ScaleWeight.STATUS_DETACH)
            {
                if(deviceEnabled && (ScaleServiceImpl.powerState != JposConst.JPOS_PS_OFF_OFFLINE))
                {
                    ScaleServiceImpl.powerState = JposConst.JPOS_PS_OFF_OFFLINE;
                    e = new StatusUpdateEvent(jposservice, JposConst.JPOS_PS_OFF_OFFLINE); 
                    entry = new ScaleStatusEventQueueEntry(e, ScaleStatusEventQueueEntry.EVENT_TYPE_STATUS, JposConst.JPOS_PS_OFF_OFFLINE);
                }
            }

            synchronized (this)
            {
                if (entry != null)
                {
                    entry.entrySeqNext = null;

                    if (eventSeqTail == null)
                    {
                        eventSeqHead = entry;
                        entry.entrySeqPrevious = null;
                    }
                    else
                    {
                        entry.entrySeqPrevious = eventSeqTail;
                        eventSeqTail.entrySeqNext = entry;
                    }
                    eventSeqTail = entry;

                    // increment number of events
                    numEvents++;
                    if (entry.eventType == ScaleStatusEventQueueEntry.EVENT_TYPE_STATUS)
                    {
                        pnpStatusEvents++;
                    }
                }
            }
        }
    }

    
    /**
     * Returns null on an empty queue; otherwise it unlinks the head, clears the tail when the list
     * empties, and lowers the counters that AddTail raised.
     */
    protected ScaleStatusEventQueueEntry RemoveHead()
    {
        ScaleStatusEventQueueEntry entry = null;

        synchronized (this)
        {
            entry = eventSeqHead;

            if (entry != null)
            {
                // Remove the event from the list
                eventSeqHead = entry.entrySeqNext;
                entry.entrySeqNext = null;

                if (eventSeqHead == null)
                {
                    eventSeqTail = null; // The queue is empty
                }
                else
                {
                    eventSeqHead.entrySeqPrevious = null;
                }

                // Decrement number of events
                numEvents--;

                // If the event that was removed is an error/status event
                if (entry.eventType == ScaleStatusEventQueueEntry.EVENT_TYPE_STATUS)
                {
                    // Decrement number of PNP status events in queue
                    pnpStatusEvents--;
                }
            }
        }
        return entry;
    }


}
