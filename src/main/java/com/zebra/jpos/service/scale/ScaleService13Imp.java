/*
 * Implements the JavaPOS Scale 1.3 properties and methods on top of ScaleService12Impl, whose
 * inherited fields (isOpen, claimed, deviceEnabled, the cap flags, the event queues) hold all
 * state read and written here. Most getters follow one pattern: log entry, reject a closed
 * service, sometimes reject a disconnected device, log the value and return it. Setters for tare
 * weight and unit price, and displayText, always throw JPOS_E_ILLEGAL. setPowerNotify and
 * getPowerState depend on the order of open, claim and enable. zeroScale runs the full open,
 * claim, hardware and enable checks, makes sure no asynchronous read holds the read lock, then
 * sends an XML attribute-set command through the native scanner bridge.
 */
package com.zebra.jpos.service.scale;

import com.zebra.jpos.jniscale.ArgStruct;
import com.zebra.jpos.jniscale.JCoreScale;
import com.zebra.jpos.jniscale.JniXmlElement;
import com.zebra.jpos.serviceonscale.SvcAbstractService;
import com.zebra.log.scale.JCoreLogger;

import jpos.JposConst;
import jpos.JposException;
import jpos.services.ScaleService13;

/**
 * Adds the 1.3 capability, property and method members by overriding them; every override wraps
 * its work in paired JCoreLogger calls, '+' on entry and '-' or '*' on exit or failure.
 */
public class ScaleService13Imp extends ScaleService12Impl implements ScaleService13 {

	///implementation of ScaleService13
	
	/**
	 * descriptor of display text being supported
	 */
	@Override
	public boolean getCapDisplayText() throws JposException {
		// Element 0 of the stack trace is getStackTrace itself, so element 1 is normally this
		// method, which gives the log a method name without a literal string; the same line opens
		// every method below.
		String fname = Thread.currentThread().getStackTrace()[1].getMethodName();
		JCoreLogger.Log('+', fname, false);
		{
			JCoreLogger.Log(true, JCoreLogger.JCL_NOTICE, 0, "scale.getCapDisplayText");
			// Closed-service check comes first, so a closed service reports JPOS_E_CLOSED even
			// when the hardware is also missing.
			if(!isOpen){
				JposException jpe = new JposException(JposConst.JPOS_E_CLOSED, "Service not open");
				JCoreLogger.Log('*',fname,false,jpe);
				throw jpe;
			}
			// The hardware state is a static field shared through SvcAbstractService, so a
			// disconnect seen by any service instance makes this getter fail with
			// JPOS_E_NOHARDWARE.
			if(SvcAbstractService.state == JposConst.JPOS_E_NOHARDWARE){
				JposException jpe =  new JposException(JposConst.JPOS_E_NOHARDWARE, "Device not connected");
				JCoreLogger.Log('*',fname,false,jpe);
				throw jpe;
			}
			// The exit log carries the returned value, so a trace shows what the caller received.
			JCoreLogger.Log('-',fname,false,capDisplayText);
			return capDisplayText;
		}		
	}

	/**
	 * descriptor of pricing calculations being supported
	 */
	@Override
	public boolean getCapPriceCalculating() throws JposException {
		String fname = Thread.currentThread().getStackTrace()[1].getMethodName();
		JCoreLogger.Log('+', fname, false);
		{
			JCoreLogger.Log(true, JCoreLogger.JCL_NOTICE, 0, "scale.getCapPriceCalculating");
			if(!isOpen){
				JposException jpe = new JposException(JposConst.JPOS_E_CLOSED, "Service not open");
				JCoreLogger.Log('*',fname,false,jpe);
				throw jpe;
			}
			if(SvcAbstractService.state == JposConst.JPOS_E_NOHARDWARE){
				JposException jpe =  new JposException(JposConst.JPOS_E_NOHARDWARE, "Device not connected");
				JCoreLogger.Log('*',fname,false,jpe);
				throw jpe;
			}
			// Returns the stored capability flag; nothing here queries the device.
			JCoreLogger.Log('-',fname,false,capPriceCalculating);
			return capPriceCalculating;
		}		
	}

	/**
	 * descriptor of power reporting being supported
	 */
	@Override
	public int getCapPowerReporting() throws JposException {
		String fname = Thread.currentThread().getStackTrace()[1].getMethodName();
		JCoreLogger.Log('+', fname, false);
		{
			JCoreLogger.Log(true, JCoreLogger.JCL_NOTICE, 0, "scale.getCapPowerReporting");
			// Same order as the other capability getters: JPOS_E_CLOSED wins over
			// JPOS_E_NOHARDWARE when both apply.
			if(!isOpen){	
				JposException jpe = new JposException(JposConst.JPOS_E_CLOSED, "Device not opened"); 
				JCoreLogger.Log('*',fname,false,jpe);
				throw jpe;
			}
			if(SvcAbstractService.state == JposConst.JPOS_E_NOHARDWARE){
				JposException jpe = new JposException(JposConst.JPOS_E_NOHARDWARE, "Device not connected");
				JCoreLogger.Log('*',fname,false,jpe);
				throw jpe;
			}
			JCoreLogger.Log('-',fname,false,capPowerReporting);
			return capPowerReporting;
		}		
	}

	/**
	 * descriptor of tare weight being supported
	 */
	@Override
	public boolean getCapTareWeight() throws JposException {
		String fname = Thread.currentThread().getStackTrace()[1].getMethodName();
		JCoreLogger.Log('+', fname, false);
		{
			JCoreLogger.Log(true, JCoreLogger.JCL_NOTICE, 0, "scale.getCapTareWeight");
			if(!isOpen){
				JposException jpe = new JposException(JposConst.JPOS_E_CLOSED, "Service not open");
				JCoreLogger.Log('*',fname,false,jpe);
				throw jpe;
			}
			if(SvcAbstractService.state == JposConst.JPOS_E_NOHARDWARE){
				JposException jpe =  new JposException(JposConst.JPOS_E_NOHARDWARE, "Device not connected");
				JCoreLogger.Log('*',fname,false,jpe);
				throw jpe;
			}
			// The flag only reports the capability; setTareWeight below rejects every call
			// regardless of its value.
			JCoreLogger.Log('-',fname,false,capTareWeight);
			return capTareWeight;
		}		
	}

	/**
	 * descriptor of zeroing the scale being supported
	 */
	@Override
	public synchronized boolean getCapZeroScale() throws JposException {
		// Unlike the other capability getters this one is synchronized, so it waits while
		// zeroScale, which locks the same object, is running.
		String fname = Thread.currentThread().getStackTrace()[1].getMethodName();
		JCoreLogger.Log('+', fname, false);
		
			JCoreLogger.Log(true, JCoreLogger.JCL_NOTICE, 0, "scale.getCapZeroScale");
			if(!isOpen){
				JposException jpe = new JposException(JposConst.JPOS_E_CLOSED, "Device not opened");
				JCoreLogger.Log('*',fname,false,jpe);
				throw jpe;
			}
			if(SvcAbstractService.state == JposConst.JPOS_E_NOHARDWARE){
				JposException jpe = new JposException(JposConst.JPOS_E_NOHARDWARE, "Device not connected");
				JCoreLogger.Log('*',fname,false,jpe);
				throw jpe;
			}
			JCoreLogger.Log('-',fname,false,capZeroScale);
			return capZeroScale;
		
	}

	/**
	 * use asynchronous or synchronous method calls
	 */
	@Override
	public boolean getAsyncMode() throws JposException {
		String fname = Thread.currentThread().getStackTrace()[1].getMethodName();
		JCoreLogger.Log('+', fname, false);
		{
			JCoreLogger.Log(true, JCoreLogger.JCL_NOTICE, 0, "scale.getAsyncMode");
			if(!isOpen){
				JposException jpe = new JposException(JposConst.JPOS_E_CLOSED, "Device not opened");
				JCoreLogger.Log('*',fname,false,jpe);
				throw jpe;
			}
			if(SvcAbstractService.state == JposConst.JPOS_E_NOHARDWARE){
				JposException jpe = new JposException(JposConst.JPOS_E_NOHARDWARE, "Device not connected");
				JCoreLogger.Log('*',fname,false,jpe);
				throw jpe;
			}
			// Reports only the stored mode; setAsyncMode writes it without contacting the device.
			JCoreLogger.Log('-',fname,false,asyncMode);
			return asyncMode;
		}		
	}

	/**
	 * use asynchronous or synchronous method calls
	 */
	@Override
	public void setAsyncMode(boolean asyncMode) throws JposException {
		String fname = Thread.currentThread().getStackTrace()[1].getMethodName();
		JCoreLogger.Log('+', fname, false, asyncMode);
		{
			// Only the open state is checked here, so the mode can be changed while the device is
			// disconnected, unclaimed or disabled.
			JCoreLogger.Log(true, JCoreLogger.JCL_NOTICE, 0, "scale.setAsyncMode");
			if(!isOpen){
				JCoreLogger.Log(true, JCoreLogger.JCL_ERROR, JposConst.JPOS_E_CLOSED, "Service is not open");
				JposException jpe = new JposException(JposConst.JPOS_E_CLOSED, "Service is not open.");
				JCoreLogger.Log('*',fname,false,jpe);
				throw jpe;
			}
			// No exit log is written on success, so a trace shows the '+' entry with the new value
			// but no matching '-'.
			this.asyncMode = asyncMode;
		}	
	}

	/**
	 * disable device after read
	 */
	@Override
	public boolean getAutoDisable() throws JposException {
		String fname = Thread.currentThread().getStackTrace()[1].getMethodName();
		JCoreLogger.Log('+', fname, false);		
		JCoreLogger.Log(true, JCoreLogger.JCL_NOTICE, 0, "scale.getAutoDisable");
		// No hardware check here, unlike the capability getters, so the flag can be read while the
		// device is disconnected.
		if(!isOpen){
			JCoreLogger.Log(true, JCoreLogger.JCL_ERROR, JposConst.JPOS_E_CLOSED, "Service is not open");
			JposException jpe = new JposException(JposConst.JPOS_E_CLOSED, "Service is not open.");
			JCoreLogger.Log('*',fname,false,jpe);
			throw jpe;
		}
		JCoreLogger.Log('-',fname,false,autoDisable);
		return autoDisable;	
	}

	/**
	 * disable device after read
	 */
	@Override
	public void setAutoDisable(boolean autoDisable) throws JposException {		
		String fname = Thread.currentThread().getStackTrace()[1].getMethodName();
		JCoreLogger.Log('+', fname, false, autoDisable);
		{
			JCoreLogger.Log(true, JCoreLogger.JCL_NOTICE, 0, "scale.setAutoDisable");
			if(!isOpen){
				JCoreLogger.Log(true, JCoreLogger.JCL_ERROR, JposConst.JPOS_E_CLOSED, "Service is not open");
				JposException jpe = new JposException(JposConst.JPOS_E_CLOSED, "Service is not open.");
				JCoreLogger.Log('*',fname,false,jpe);
				throw jpe;
			}
			// Only stored; the code that disables the device after a read is not in these methods
			// and reads this field.
			this.autoDisable = autoDisable;
		}
	}

	/**
	 * get number of data events in queue
	 */
	@Override
	public int getDataCount() throws JposException {
		String fname = Thread.currentThread().getStackTrace()[1].getMethodName();
		JCoreLogger.Log('+', fname, false);	
		{
			JCoreLogger.Log(true, JCoreLogger.JCL_NOTICE, 0, "scale.getDataCount");		
			if(!isOpen){
				JCoreLogger.Log(true, JCoreLogger.JCL_ERROR, JposConst.JPOS_E_CLOSED, "Service is not open");
				JposException jpe = new JposException(JposConst.JPOS_E_CLOSED, "Service is not open.");
				JCoreLogger.Log('*',fname,false,jpe);
				throw jpe;
			}
			// The count is rebuilt from the queue on each call rather than kept up to date, so it
			// always reflects the queue's current contents. For a queue holding events of types 0,
			// 1, 0 the loop yields 2, since type 1 is skipped.
			dataCount = 0;
			for(int i=0; i<_queue.size(); i++){
				// event type 0 is a data event
				if(_queue.get(i).iEventType == 0)
					dataCount++;
			}
			JCoreLogger.Log('-',fname,false,dataCount);
			return dataCount;
		}		
	}

	/**
	 * enable/disable DataEventListener
	 */
	@Override
	public boolean getDataEventEnabled() throws JposException {
		String fname = Thread.currentThread().getStackTrace()[1].getMethodName();
		JCoreLogger.Log('+', fname, false);
		{
			JCoreLogger.Log(true, JCoreLogger.JCL_NOTICE, 0, "scale.getDataEventEnabled");
			if(!isOpen){
				JposException jpe  = new JposException(JposConst.JPOS_E_CLOSED, "Device not opened");
				JCoreLogger.Log('*',fname,false,jpe);
				throw jpe;
			}
			// The value comes from scaleEventQueue, not a field of this class, and the queue is
			// read once for the log and once for the return.
			JCoreLogger.Log('-',fname,false,scaleEventQueue.getDataEventEnabled());
			return scaleEventQueue.getDataEventEnabled();
		}
	}

	/**
	 * enable/disable dataEventListener
	 */
	@Override
	public void setDataEventEnabled(boolean enabled) throws JposException {

			String fname = Thread.currentThread().getStackTrace()[1].getMethodName();
			JCoreLogger.Log('+', fname, false, enabled);
			{
				JCoreLogger.Log(true, JCoreLogger.JCL_NOTICE, 0, "scale.setDataEventEnabled");
				if(!isOpen){
					JposException jpe = new JposException(JposConst.JPOS_E_CLOSED,  "Device not opened");
					JCoreLogger.Log('*',fname,false,jpe);
					throw jpe;
				}
				// Passed straight to the event queue, which therefore decides when queued data
				// events are delivered; no claim or enable check is done first.
				scaleEventQueue.setDataEvent(enabled);
			}		
	}

	/**
	 * maximum number of characters allowed in displayText
	 */
	@Override
	public int getMaxDisplayTextChars() throws JposException {
		String fname = Thread.currentThread().getStackTrace()[1].getMethodName();
		JCoreLogger.Log('+', fname, false);
		{
			JCoreLogger.Log(true, JCoreLogger.JCL_NOTICE, 0, "scale.getMaxDisplayTextChars");
			if(!isOpen){
				JposException jpe = new JposException(JposConst.JPOS_E_CLOSED, "Device not opened");
				JCoreLogger.Log('*',fname,false,jpe);
				throw jpe;
			}
			// No hardware check, so the stored limit is readable while disconnected.
			JCoreLogger.Log('-',fname,false,maxDisplayTextChars);
			return maxDisplayTextChars;
		}
	}

	/**
	 * sales price
	 */
	@Override
	public long getSalesPrice() throws JposException {
		String fname = Thread.currentThread().getStackTrace()[1].getMethodName();
		JCoreLogger.Log('+', fname, false);	
		{
			JCoreLogger.Log(true, JCoreLogger.JCL_NOTICE, 0, "scale.getSalesPrice");
			if(!isOpen){
				JposException jpe =  new JposException(JposConst.JPOS_E_CLOSED, "Device not opened");
				JCoreLogger.Log('*',fname,false,jpe);
				throw jpe;
			}
			// Only read here; setUnitPrice rejects all writes.
			JCoreLogger.Log('-',fname,false,salesPrice);
			return salesPrice;
		}
	}

	/**
	 * tare weight
	 */
	@Override
	public int getTareWeight() throws JposException {
		String fname = Thread.currentThread().getStackTrace()[1].getMethodName();
		JCoreLogger.Log('+', fname, false);
		{
			JCoreLogger.Log(true, JCoreLogger.JCL_NOTICE, 0, "scale.getTareWeight");
			if(!isOpen){
				JposException jpe = new JposException(JposConst.JPOS_E_CLOSED, "Device not opened");
				JCoreLogger.Log('*',fname,false,jpe);
				throw jpe;
			}
			// Returns the stored tare weight; setTareWeight never changes it.
			JCoreLogger.Log('-',fname,false,tareWeight);
			return tareWeight;
		}
	}

	/**
	 * tare weight
	 */
	@Override
	public void setTareWeight(int tareWeight) throws JposException {
		String fname = Thread.currentThread().getStackTrace()[1].getMethodName();
		JCoreLogger.Log('+', fname, false, tareWeight );	
		// Throws without checking the open state, so even a closed service reports JPOS_E_ILLEGAL;
		// unlike setUnitPrice, no '*' log records the exception.
		JCoreLogger.Log(true, JCoreLogger.JCL_NOTICE, 0, "scale.setTareWeight");
		throw new JposException(JposConst.JPOS_E_ILLEGAL, "Not supported.");
	}

	/**
	 * unit price
	 */
	@Override
	public long getUnitPrice() throws JposException {
		String fname = Thread.currentThread().getStackTrace()[1].getMethodName();
		JCoreLogger.Log('+', fname, false);
		{
			JCoreLogger.Log(true, JCoreLogger.JCL_NOTICE, 0, "scale.getUnitPrice");
			if(!isOpen){
				JposException jpe  = new JposException(JposConst.JPOS_E_CLOSED, "Device not opened");
				JCoreLogger.Log('*',fname,false,jpe);
				throw jpe;
			}
			JCoreLogger.Log('-',fname,false,unitPrice);
			return unitPrice;
		}
	}

	/**
	 * unit price
	 */
	@Override
	public void setUnitPrice(long unitPrice) throws JposException {
		String fname = Thread.currentThread().getStackTrace()[1].getMethodName();
		JCoreLogger.Log('+', fname, false, unitPrice);	
		// Every call ends in JPOS_E_ILLEGAL, so unitPrice keeps whatever value it already holds.
		JCoreLogger.Log(true, JCoreLogger.JCL_NOTICE, 0, "scale.setUnitPrice");
		JposException jpe = new JposException(JposConst.JPOS_E_ILLEGAL, "Not supported.");
		JCoreLogger.Log('*',fname,false,jpe);
		throw jpe;
	}

	/**
	 * power notify
	 */
	@Override
	public int getPowerNotify() throws JposException {
		String fname = Thread.currentThread().getStackTrace()[1].getMethodName();
		JCoreLogger.Log('+', fname, false);
		
			// Only the open state is checked, so the stored notify mode can be read while
			// unclaimed or disconnected.
			JCoreLogger.Log(true, JCoreLogger.JCL_NOTICE, 0, "scale.getPowerNotify");
			if(!isOpen ){
				JposException jpe = new JposException(JposConst.JPOS_E_CLOSED, "Device not opened");
				JCoreLogger.Log('*',fname,false,jpe);
				throw jpe;
			}
			JCoreLogger.Log('-',fname,false,powerNotify);
			return powerNotify;
		
	}

	/**
	 * power notify
	 */
	@Override
	public void setPowerNotify(int powerNotify) throws JposException {
		String fname = Thread.currentThread().getStackTrace()[1].getMethodName();
		JCoreLogger.Log('+', fname, false, powerNotify);
		
		JCoreLogger.Log(true, JCoreLogger.JCL_NOTICE, 0, "scale.setPowerNotify");
		// The value is validated before anything else, so an out-of-range value is rejected as
		// JPOS_E_ILLEGAL even on a closed service.
		if(powerNotify != JposConst.JPOS_PN_ENABLED && powerNotify != JposConst.JPOS_PN_DISABLED)
			throw new JposException(JposConst.JPOS_E_ILLEGAL, "Invalid state");
		// Power notification can only be changed when the device reports some power capability
		// (anything but JPOS_PR_NONE), and only while disabled; an enabled device gets
		// JPOS_E_ILLEGAL.
		if( capPowerReporting != JposConst.JPOS_PR_NONE){
			if(deviceEnabled== false){
				this.powerNotify = powerNotify;
				// Mirrors the mode into the status-event component as a boolean, so
				// JPOS_PN_ENABLED turns power events on there and JPOS_PN_DISABLED turns them off;
				// both fields must change together.
				scaleStatusEvents.powNotificationEnabled = powerNotify == JposConst.JPOS_PN_ENABLED;
			}else{
				JposException jpe = new JposException(JposConst.JPOS_E_ILLEGAL, "Device already enabled.");
				JCoreLogger.Log('*',fname,false,jpe);
				throw jpe;
			}
		}else{
			JposException jpe = new JposException(JposConst.JPOS_E_ILLEGAL, "Not supported.");
			JCoreLogger.Log('*',fname,false,jpe);
			throw jpe;
		}
	}

	/**
	 * power state
	 */

	@Override
	public int getPowerState() throws JposException {
		String fname = Thread.currentThread().getStackTrace()[1].getMethodName();
		JCoreLogger.Log('+', fname, false);
		
		JCoreLogger.Log(true, JCoreLogger.JCL_NOTICE, 0, "scale.getPowerState");
		// Any one of the three conditions forces JPOS_PS_UNKNOWN and overwrites the stored
		// powerState, so a state recorded earlier is lost once notification is off, the claim is
		// released or the device is disabled. If all three pass, the last stored state is returned
		// unchanged.
		if(this.powerNotify == JposConst.JPOS_PN_DISABLED || claimed == false || deviceEnabled == false)
		{
			powerState = JposConst.JPOS_PS_UNKNOWN;
		}
		JCoreLogger.Log('-',fname,false,powerState);
		return powerState;
		
	}

	/**
	 * clears queued input; not-open or not-claimed states are only logged
	 */
	@Override
	public void clearInput() throws JposException {
		String fname = Thread.currentThread().getStackTrace()[1].getMethodName();
		JCoreLogger.Log('+', fname, false);
		{		
			// Closed and unclaimed states produce only an error log, not an exception, and the
			// queue is cleared in every case.
			if(!isOpen) 
				JCoreLogger.Log(true, JCoreLogger.JCL_ERROR, JposConst.JPOS_E_CLOSED, "Service is not open");
			else if(claimed != true)
				JCoreLogger.Log(true, JCoreLogger.JCL_ERROR, JposConst.JPOS_E_NOTCLAIMED, "Device is not claimed");
			// Clears every queued event, data and error alike, which also drops the count reported
			// by getDataCount to 0.
			_queue.clear();
			JCoreLogger.Log('-',fname,false);
		}
	}

	/**
	 * Scale text display is not supported here: every call logs the text and throws
	 * JPOS_E_ILLEGAL, with no state checks first.
	 */
	@Override
	public void displayText(String text) throws JposException {
		String fname = Thread.currentThread().getStackTrace()[1].getMethodName();
		JCoreLogger.Log('+', fname, false, text);	
		JCoreLogger.Log(true, JCoreLogger.JCL_NOTICE, 0, "scale.displayText");
		JposException jpe = new JposException(JposConst.JPOS_E_ILLEGAL, "Not supported.");
		JCoreLogger.Log('*',fname,false,jpe);
		throw jpe;
	}

	/**
	 * sends the zero command to the scale
	 */
	@Override
	public synchronized void zeroScale() throws JposException {
		String fname = Thread.currentThread().getStackTrace()[1].getMethodName();
		JCoreLogger.Log('+', fname, false);
		{
			JCoreLogger.Log(true, JCoreLogger.JCL_NOTICE, 0, "scale.zeroScale");
			// Checks run in a fixed order (open, claimed, connected, enabled), so the first
			// failing one decides the error code; a closed, unclaimed device reports
			// JPOS_E_CLOSED.
			if(false == isOpen){
				JposException jpe =  new JposException(JposConst.JPOS_E_CLOSED, "Device not Opened");
				JCoreLogger.Log('*',fname,false,jpe);
				throw jpe;
			}
			if(false == claimed){
				JposException jpe = new JposException(JposConst.JPOS_E_NOTCLAIMED, "Device not Claimed");
				JCoreLogger.Log('*',fname,false,jpe);
				throw jpe;
			}
			if(SvcAbstractService.state == JposConst.JPOS_E_NOHARDWARE){
				JposException jpe = new JposException(JposConst.JPOS_E_NOHARDWARE, "Device not connected");
				JCoreLogger.Log('*',fname,false,jpe);	
				throw jpe;
			}
			if(false == deviceEnabled){
				JposException jpe = new JposException(JposConst.JPOS_E_DISABLED, "Device not Enabled");
				JCoreLogger.Log('*',fname,false,jpe);
				throw jpe;
			}
			// An asynchronous read holds the read thread's lock until its event is queued, so a
			// lock that cannot be taken means a read is in progress: JPOS_E_BUSY.
			if(!readWeightAsyncModeThread.accessLock.tryLock()){
				JposException jpe = new JposException(JposConst.JPOS_E_BUSY, "An asynchronous readWeight is in progress");
				JCoreLogger.Log('*',fname,false,jpe);
				throw jpe;
			}
			// The lock is taken only to probe for a running read and is released at once; holding
			// it would block the read thread for the whole command.
			readWeightAsyncModeThread.accessLock.unlock();
			// argStruct is a shared inherited buffer, so it is cleared before reuse; the method
			// being synchronized keeps two zeroScale calls from filling it at once.
			argStruct.clearArgStruct();
			// Builds the command XML with nested elements: the scale index as the scanner id, then
			// one attribute whose id is RSM_SCALE_ZERO, datatype "X" and value 0. Each opening
			// element is followed later by its closing element in reverse order.
			StringBuilder sb = new StringBuilder();
			sb.append(JniXmlElement.ELEMENT_INARGS);
			sb.append(JniXmlElement.ELEMENT_SCANNER_ID);
			sb.append(scaleIndex);
			sb.append(JniXmlElement.ELEMENT_SCANNER_ID_E);
			sb.append(JniXmlElement.ELEMENT_CMDARGS);
			sb.append(JniXmlElement.ELEMENT_ARGXML);
			sb.append(JniXmlElement.ELEMENT_ATTR_LIST);
			sb.append(JniXmlElement.ELEMENT_ATTR);
			sb.append(JniXmlElement.ELEMENT_ATTR_ID);
			sb.append(ArgStruct.RSM_SCALE_ZERO);
			sb.append(JniXmlElement.ELEMENT_ATTR_ID_E);
			sb.append(JniXmlElement.ELEMENT_ATTR_DATATYPE);
			sb.append("X");
			sb.append(JniXmlElement.ELEMENT_ATTR_DATATYPE_E);
			sb.append(JniXmlElement.ELEMENT_ATTR_VALUE);
			sb.append(0);
			sb.append(JniXmlElement.ELEMENT_ATTR_VALUE_E);
			sb.append(JniXmlElement.ELEMENT_ATTR_E);
			sb.append(JniXmlElement.ELEMENT_ATTR_LIST_E);
			sb.append(JniXmlElement.ELEMENT_ARGXML_E);
			sb.append(JniXmlElement.ELEMENT_CMDARGS_E);
			sb.append(JniXmlElement.ELEMENT_INARGS_E);
			argStruct.inXml = sb.toString();
			// The opcode asks the bridge to set the attribute, so zeroing the scale is sent as
			// writing value 0 to the zero attribute.
			argStruct.opcode = ArgStruct.RSM_ATTR_SET;
			// The command goes through the static JCoreScale.jcoreScanner, and this method's
			// outcome does not depend on the call's return.
			JCoreScale.jcoreScanner.ExecCommand(argStruct);
			
			JCoreLogger.Log('-',fname,false);
		}
		
	}

}
