/*
 * Runs asynchronous weight reads for one scale on a dedicated thread. run() waits on scheduleRead
 * until scheduleReadWeight or requestTerminateThread signals. It then polls the scanner layer
 * through ScaleService12Impl until it gets a usable weight, times out or is asked to stop. The
 * final status becomes a DataEvent or ErrorEvent queued on scaleServiceImpl, and the service state
 * is set to match. Each posted ErrorEvent's sequence number is stored with its timeout, so
 * receiveAsyncErrorResponse can rerun the read on JPOS_ER_RETRY. accessLock guards the request
 * fields and is held for the whole read.
 */
package com.zebra.jpos.service.scale;

import com.zebra.jpos.jniscale.ArgStruct;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import jpos.JposConst;
import jpos.ScaleConst;
import jpos.events.DataEvent;
import jpos.events.ErrorEvent;
import jpos.services.EventCallbacks;

class ReadWeightAsyncModeThread implements Runnable, ReceiveAsyncErrorResponse
{		
    Lock accessLock=null;
    Condition scheduleRead=null;
	/**
	 * Maps the sequence number of each ErrorEvent posted here to the timeout of the read that
	 * raised it; an entry is removed once its response arrives.
	 */
	Map<Long,Integer> postedErrorEventSequenceNumbers =null;
	int timeout;
	int scaleIndex;
    volatile boolean bIsTerminateRequested=false;
	// Set by scheduleReadWeight and cleared when the read starts, so a request made while this
	// thread is not yet waiting is not lost.
	boolean bIsReadRequested=false;
	private ArgStruct argStruct=null;
	private ScaleServiceImpl scaleServiceImpl=null;
	private EventCallbacks eventCallbacks=null;
	
	public void receiveAsyncErrorResponse(long sequenceNumber, int ClearInputResponse)
	{
		// Responses for sequence numbers not in the map are ignored.
		if (postedErrorEventSequenceNumbers.containsKey(sequenceNumber))
		{
			switch (ClearInputResponse)
			{
				case JposConst.JPOS_ER_RETRY:
					// retry the read with the timeout of the original request
					{
						// Any response other than retry only drops the entry below; the boolean
						// returned by scheduleReadWeight is not checked here.
						this.scheduleReadWeight(postedErrorEventSequenceNumbers.get(sequenceNumber));
					}				
					break;
			}
			postedErrorEventSequenceNumbers.remove(sequenceNumber);
		}
	}
	
	public boolean scheduleReadWeight(int timeout)
	{
		// tryLock succeeds only while run() is parked in await or between reads; during polling
		// run() holds the lock, so this returns false without scheduling anything.
		if (accessLock.tryLock())
			{
				try 
                            {
                                // Compared in run() against elapsed milliseconds; -1 means no
                                // limit.
                                this.timeout=timeout;
                                bIsReadRequested=true;
                                scheduleRead.signal();
                            }
				finally { accessLock.unlock();}
			}
		else
			return false;
                
		return true;		
	}
	
	public void requestTerminateThread() 
	{
		
		// The flag is set before locking because run() holds accessLock while polling. The polling
		// loop checks this volatile flag on every pass, so it breaks out and releases the lock the
		// next line waits for.
		bIsTerminateRequested = true;
		accessLock.lock(); //we don't know whether this thread needs to wake up or not.
		// Wakes run() if it is parked in await; its wait condition then sees the flag and the
		// thread exits.
		try { scheduleRead.signal(); } finally {accessLock.unlock();}		
	}
	public ReadWeightAsyncModeThread(ArgStruct argStruct, int scaleIndex, ScaleServiceImpl scaleServiceImpl, EventCallbacks eventCallbacks)
	{
		this.argStruct=argStruct;
		this.scaleIndex=scaleIndex;
		accessLock=new ReentrantLock();
		scheduleRead=accessLock.newCondition();
		this.scaleServiceImpl=scaleServiceImpl;
		this.eventCallbacks=eventCallbacks;
		postedErrorEventSequenceNumbers=new HashMap<Long, Integer>();
	}
	
	public void run()
	{
		boolean bProcess=true;
		int errorResponse=0;
		DataEvent eventData=null;
		long errorEventSeqNo=-1;
		// Filled by the parse call; only element 0, the weight, is read here.
		int[] weightInformation = new int[10];
		
		
		
		while (bProcess)
		{
			// A failed tryLock is printed and the loop tries again at once.
			if (accessLock.tryLock())
			{				
				try 
				{
					// The loop re-checks the flags after spurious wakeups; await releases
					// accessLock so scheduleReadWeight and requestTerminateThread can take it.
					while(!bIsReadRequested && !bIsTerminateRequested)
						scheduleRead.await();
					// Consumed here so each request yields one read.
					bIsReadRequested=false;
					
					if(!bIsTerminateRequested)
					{
						long startTime = -1;
						long endTime = -1;
						// isAsyncTimeoutExceeded is static on ScaleServiceImpl; it is reset for
						// every read and set below once the limit passes.
						ScaleServiceImpl.isAsyncTimeoutExceeded = false;
						startTime = System.currentTimeMillis();
						
						int scaleWeightReadStatus = -1;
						while(true) {
							
							ScaleService12Impl.invokeCorescannerReadWeight(scaleIndex, argStruct);
							scaleWeightReadStatus = ScaleService12Impl.parseCorescannerReadWeightOutXmlAndGetWeight(argStruct,weightInformation,scaleServiceImpl.zeroValid);					
							endTime = System.currentTimeMillis();
							
							// Example: with timeout 2000, a read ending 2100 ms after start sets
							// the flag. With timeout -1 it is never set. A stable zero while
							// zeroValid is false does not end polling, so it reaches the switch
							// only after a timeout or a termination request.
							if(timeout!= -1 && (endTime - startTime) > timeout) {
								ScaleServiceImpl.isAsyncTimeoutExceeded = true;
							}
							
							// keep reading until a usable weight, a timeout or a termination request
							if(bIsTerminateRequested || ScaleServiceImpl.isAsyncTimeoutExceeded == true ||
									scaleWeightReadStatus == ScaleService12Impl.READ_WEIGHT_STABLE_NON_ZERO_WEIGHT || 
									(scaleWeightReadStatus == ScaleService12Impl.READ_WEIGHT_STABLE_ZERO_WEIGHT && scaleServiceImpl.zeroValid == true)
									) {
											break;
							}
							
						}
						eventData = null;
						errorResponse =0;
						
						// The ErrorEvent locus: JPOS_EL_INPUT when no events are queued,
						// JPOS_EL_INPUT_DATA otherwise.
						int errorLocus = scaleServiceImpl.scaleEventQueue.isEventQueueEmpty() ? 
								JposConst.JPOS_EL_INPUT : JposConst.JPOS_EL_INPUT_DATA;
						
						// scaleWeightReadStatus is the status of the last read, whichever
						// condition ended polling; a termination request during polling still
						// posts an event here.
						switch(scaleWeightReadStatus) {
							// Each error case stores the event's sequence number with the read's
							// timeout for a later retry, queues it as entry type 2 and sets
							// JPOS_S_ERROR.
							case ScaleService12Impl.READ_WEIGHT_SCALE_NOT_ENABLE	:
								ErrorEvent dsErrorEvent = new ErrorEvent(eventCallbacks, JposConst.JPOS_E_DISABLED, 0, 
				                        errorLocus, 0);										
								errorEventSeqNo = dsErrorEvent.getSequenceNumber();
								this.postedErrorEventSequenceNumbers.put(errorEventSeqNo, timeout);
								ScaleEventQueueEntry scaleEventQueueEntry = new ScaleEventQueueEntry(dsErrorEvent,2,0);
		                        scaleServiceImpl.scaleEventQueue.enqueue(scaleEventQueueEntry);
		                        ScaleServiceImpl.state = JposConst.JPOS_S_ERROR;
								break;
							// A scale that is not ready and a weight that never settles both
							// report JPOS_E_TIMEOUT.
							case ScaleService12Impl.READ_WEIGHT_SCALE_NOT_READY :
								ErrorEvent timeoutErrorEvent = new ErrorEvent(eventCallbacks, JposConst.JPOS_E_TIMEOUT, 0, 
				                        errorLocus, 0);										
								errorEventSeqNo = timeoutErrorEvent.getSequenceNumber();
								this.postedErrorEventSequenceNumbers.put(errorEventSeqNo, timeout);
	                    		ScaleEventQueueEntry timeoutScaleEventQueueEntry = new ScaleEventQueueEntry(timeoutErrorEvent,2,0);
								scaleServiceImpl.scaleEventQueue.enqueue(timeoutScaleEventQueueEntry);
								ScaleServiceImpl.state = JposConst.JPOS_S_ERROR;
								break;
							// Overweight and under-zero go out as JPOS_E_EXTENDED with the
							// matching ScaleConst extended code.
							case ScaleService12Impl.READ_WEIGHT_STABLE_WEIGHT_OVER_LIMIT	:
								ErrorEvent eievent = new ErrorEvent(eventCallbacks, JposConst.JPOS_E_EXTENDED, ScaleConst.JPOS_ESCAL_OVERWEIGHT, 
										errorLocus, 0);										
								errorEventSeqNo = eievent.getSequenceNumber();
								this.postedErrorEventSequenceNumbers.put(errorEventSeqNo, timeout);
								ScaleEventQueueEntry scaleEntry = new ScaleEventQueueEntry(eievent,2,0);
								scaleServiceImpl.scaleEventQueue.enqueue(scaleEntry);								
								ScaleServiceImpl.state = JposConst.JPOS_S_ERROR;
								break;
							case ScaleService12Impl.READ_WEIGHT_STABLE_WEIGHT_UNDER_ZERO	:
								ErrorEvent uzeErrorEvent = new ErrorEvent(eventCallbacks, JposConst.JPOS_E_EXTENDED, ScaleConst.JPOS_ESCAL_UNDER_ZERO, 
										errorLocus, 0);										
								errorEventSeqNo = uzeErrorEvent.getSequenceNumber();
								this.postedErrorEventSequenceNumbers.put(errorEventSeqNo, timeout);
	                    		ScaleEventQueueEntry underZeroScaleEventQueueEntry = new ScaleEventQueueEntry(uzeErrorEvent,2,0);
								scaleServiceImpl.scaleEventQueue.enqueue(underZeroScaleEventQueueEntry);								
								ScaleServiceImpl.state = JposConst.JPOS_S_ERROR;
								break;
							case ScaleService12Impl.READ_WEIGHT_NON_STABLE_WEIGHT	:
								ErrorEvent errorEvent = new ErrorEvent(eventCallbacks, JposConst.JPOS_E_TIMEOUT, 0, 
				                        errorLocus, 0);										
								errorEventSeqNo = errorEvent.getSequenceNumber();
								this.postedErrorEventSequenceNumbers.put(errorEventSeqNo, timeout);
	                    		ScaleEventQueueEntry scaleQueueEntry = new ScaleEventQueueEntry(errorEvent,2,0);
								scaleServiceImpl.scaleEventQueue.enqueue(scaleQueueEntry);								
	                    		ScaleServiceImpl.state = JposConst.JPOS_S_ERROR;
								break;
							case ScaleService12Impl.READ_WEIGHT_STABLE_ZERO_WEIGHT	:
								// zero weight: reported as data only when zeroValid is set
								if(scaleServiceImpl.zeroValid == true) {
									eventData = new DataEvent(eventCallbacks, weightInformation[0]);
									ScaleEventQueueEntry scaleEventZeroQueueEntry = new ScaleEventQueueEntry(eventData,0,weightInformation[0]);
			                        scaleServiceImpl.scaleEventQueue.enqueue(scaleEventZeroQueueEntry);
			                        ScaleServiceImpl.state = JposConst.JPOS_S_IDLE;
								} else {
									
									// Scans _queue for type-0 entries, the type used here for data
									// events, to choose the error response.
									boolean eventAvalibaleInEventQueue = false;
									errorResponse = 0;
		                            internalEventTypeLoop:
									for(int element = 0; element < scaleServiceImpl._queue.size(); element++) {
										ScaleEventQueueEntry scaleEventQueueElement = scaleServiceImpl._queue.get(element);
										if(scaleEventQueueElement.iEventType == 0) {
											eventAvalibaleInEventQueue =true;
											break internalEventTypeLoop;
										}
									}
									
									// When data is still waiting the application is offered
									// JPOS_ER_CONTINUEINPUT, otherwise JPOS_ER_CLEAR.
									if(eventAvalibaleInEventQueue) {
										errorResponse = JposConst.JPOS_ER_CONTINUEINPUT;
									} else {
										errorResponse = JposConst.JPOS_ER_CLEAR;
									}

									
									ErrorEvent zeroErrorEvent = new ErrorEvent(eventCallbacks, JposConst.JPOS_E_TIMEOUT, 0, 
			                        errorLocus, errorResponse);										
									errorEventSeqNo = zeroErrorEvent.getSequenceNumber();
									postedErrorEventSequenceNumbers.put(errorEventSeqNo, timeout);
									ScaleEventQueueEntry entry = new ScaleEventQueueEntry(zeroErrorEvent,2,0);
									scaleServiceImpl.scaleEventQueue.enqueue(entry);								
									ScaleServiceImpl.state = JposConst.JPOS_S_ERROR;		
								}
								
								break;
							case ScaleService12Impl.READ_WEIGHT_STABLE_NON_ZERO_WEIGHT	:
								// Data entries carry type 0 and the weight from
								// weightInformation[0]; the state goes back to JPOS_S_IDLE.
								eventData = new DataEvent(eventCallbacks, weightInformation[0]);
								ScaleEventQueueEntry dataScaleEventQueueEntry = new ScaleEventQueueEntry(eventData,0,weightInformation[0]);
		                        scaleServiceImpl.scaleEventQueue.enqueue(dataScaleEventQueueEntry);
		                        ScaleServiceImpl.state = JposConst.JPOS_S_IDLE;
								break;
							// Any other status only sets JPOS_S_ERROR and queues no event.
							default:
								ScaleServiceImpl.state = JposConst.JPOS_S_ERROR;
						}
						
							
					}
					
					else {
						//bIsTerminateRequested is TRUE, so we need not post any event.  				
						bProcess=false;
					}
					
									
				}//try	
				
				catch(Exception exception)
				{
					// A read that fails still answers the pending request, with JPOS_E_FAILURE.
					ErrorEvent failureEvent = new ErrorEvent(eventCallbacks, JposConst.JPOS_E_FAILURE, 0, JposConst.JPOS_EL_INPUT, 0);
					// Exceptions from await or from the scanner calls land here. The failure event
					// is recorded like the others, so a JPOS_ER_RETRY answer reruns the read with
					// the same timeout.
					postedErrorEventSequenceNumbers.put(failureEvent.getSequenceNumber(), timeout);
					scaleServiceImpl.scaleEventQueue.enqueue(new ScaleEventQueueEntry(failureEvent,2,0));
					ScaleServiceImpl.state = JposConst.JPOS_S_ERROR;
				}
				finally {  accessLock.unlock();}
			}
			else
			{
				System.err.println("Async wait thread failed acquire the lock");
			}
		}//while
	}	
}
