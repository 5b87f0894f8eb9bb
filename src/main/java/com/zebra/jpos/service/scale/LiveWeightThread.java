/*
 * Polls one scale on its own thread and turns changes in the reported weight status into queued
 * status-update events. run() reads the weight through scaleServiceImpl while holding
 * threadAccessLock. When the status differs from the last one, it stores the live weight and
 * enqueues a StatusUpdateEvent, then releases the lock and sleeps. terminateTheThread and
 * scheduleReadWeight set the stop flag and the delay under the same lock. The lock exists only
 * when the four-argument constructor was used.
 */
package com.zebra.jpos.service.scale;

import com.zebra.jpos.jniscale.ArgStruct;

import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;

import jpos.ScaleConst;
import jpos.events.StatusUpdateEvent;
import jpos.services.EventCallbacks;

public class LiveWeightThread implements Runnable
{	
	Lock threadAccessLock=null;
	Condition readWeighRequestCondition=null;
	
	private volatile boolean threadTerminationRequested = false;
	private final int DELAY_BETWEEN_TWO_READS=500;
	int delayBetweenTwoReads=DELAY_BETWEEN_TWO_READS;
	int scaleIndex=0;
	ScaleServiceImpl scaleServiceImpl=null;
	private int stableScaleWeight=0;
	private EventCallbacks eventCallbacks=null;	
	private ArgStruct argStruct=null;
	/**
	 * -1 matches no status, so the first read that returns a weight always posts an event.
	 */
	private int previous_scale_weigth_status = -1;
			
	public LiveWeightThread(){
		delayBetweenTwoReads=500;
		scaleIndex=0;
	}
	public LiveWeightThread(int delayBetweenTwoReads,int scaleIndex, ScaleServiceImpl scaleServiceImpl,EventCallbacks eventCallbacks)
	{
		this.delayBetweenTwoReads=delayBetweenTwoReads;
		this.scaleIndex=scaleIndex;
		this.scaleServiceImpl=scaleServiceImpl;
		this.eventCallbacks=eventCallbacks;
		threadAccessLock=new ReentrantLock();
		readWeighRequestCondition=threadAccessLock.newCondition();
	}
	
	public void terminateTheThread()
	{
		try
		{
			threadAccessLock.lock();
			threadTerminationRequested = true;	
		}
		finally {threadAccessLock.unlock();}
	}
	
	public boolean getThreadTerminationRequested()
	{
		return threadTerminationRequested;
	}
	
	public boolean scheduleReadWeight(int delayBetweenTwoReads)
	{
		// tryLock returns false at once while run() holds the lock for a read, and the new delay
		// is then not applied.
		if (threadAccessLock.tryLock())
		{
			try 
			{
				this.delayBetweenTwoReads=delayBetweenTwoReads;
				readWeighRequestCondition.signal();
			}
			finally { threadAccessLock.unlock();}
		}
		else
			return false;
		return true;		
	}
	
	public int getScaleWeight()
	{
		return stableScaleWeight;
	}
	public void run() {
		boolean bProcess=true;
		
		while (bProcess)
		{
			if (threadAccessLock.tryLock())
			{
				readWeighRequestCondition.signal();
				if (threadTerminationRequested)
				{
					  bProcess=false;
					  // Unlocked here because the loop ends and the unlock further down is not
					  // reached on this path.
					  threadAccessLock.unlock();
				  }
				else 
				{
					ScaleWeight scaleWeight = scaleServiceImpl.ReadWeight(scaleIndex);
					// Post a status update only when the reported status changes
					if(scaleWeight != null && previous_scale_weigth_status != scaleWeight.getStatus()) {
						if(scaleWeight.getStatus() == ScaleConst.SCAL_SUE_STABLE_WEIGHT)
						{
							scaleServiceImpl.setScaleLiveWeight(scaleWeight.getWeight());
						}
						else
							scaleServiceImpl.setScaleLiveWeight(0);
						previous_scale_weigth_status = scaleWeight.getStatus();
						StatusUpdateEvent suEvent = new StatusUpdateEvent(eventCallbacks, scaleWeight.getStatus());
						// Entry type 3 marks a status update; the async read thread queues data as
						// type 0 and errors as type 2.
						ScaleEventQueueEntry scaleEventQueueEntry = new ScaleEventQueueEntry(suEvent,3,0);
						scaleServiceImpl.scaleEventQueue.enqueue(scaleEventQueueEntry);								
					}
					// Unlocking before the sleep lets scheduleReadWeight and terminateTheThread
					// take the lock between reads.
					threadAccessLock.unlock();
					// An interruption is only logged and cuts the pause short; the loop stops only
					// through threadTerminationRequested.
					try {
						Thread.sleep(delayBetweenTwoReads);								
					} catch (InterruptedException ex) {Logger.getLogger(LiveWeightThread.class.getName()).log(Level.SEVERE, null, ex);}
				}//else
			}//tryLock()			
		}
	}//run	
}
