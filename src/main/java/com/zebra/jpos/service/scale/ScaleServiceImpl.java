/*
 * Implements a UnifiedPOS scale service over the JCoreScale native controller, which takes XML
 * requests in ArgStruct objects. open picks the first listed device that reports itself present
 * and enabled, registers for events, reads asset attributes and starts the async read-weight,
 * event queue and status event threads; close stops them and closes the controller. Data, error
 * and status entries go into the static _queue, and the ScaleEventQueue thread hands them to
 * scaleEventHandler under the freeze, data-event and status-event flags. Calls run open, claim,
 * then setDeviceEnabled(true). Most commands share one argStruct, so each reply must be read
 * before the next command.
 */
package com.zebra.jpos.service.scale;

import com.zebra.jpos.jniscale.ArgStruct;
import com.zebra.jpos.jniscale.GetScannerArgStruct;
import com.zebra.jpos.jniscale.JCoreScale;
import com.zebra.jpos.jniscale.JniXmlElement;
import com.zebra.jpos.jniscale.OpenArgStruct;
import com.zebra.jpos.serviceonscale.SvcAbstractService;
import com.zebra.jpos.serviceonscale.SvcDirectIO;
import com.zebra.jpos.serviceonscale.SvcPnpEventHandle;
import com.zebra.jpos.serviceonscale.directio.DirectIOData;
import com.zebra.log.scale.JCoreLogger;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import jpos.JposException;
import jpos.config.JposEntry;
import jpos.events.DataEvent;
import jpos.events.ErrorEvent;
import jpos.events.StatusUpdateEvent;
import jpos.loader.JposServiceLoader;
import jpos.services.EventCallbacks;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class ScaleServiceImpl extends SvcAbstractService implements ScaleEventSink, ReceiveAsyncErrorResponse, ScaleStatusEventSink{

	/**
	 * Read from the optional SyncReadWeightOnZeroTimeout property during open;
	 * Boolean.parseBoolean turns any text other than "true", in any case, into false, and the
	 * field keeps its last value when the property is absent.
	 */
	boolean bSyncReadWeightOnZeroTimeout=false;
	/**
	 * Starting value of scaleIndex until setScaleDetails records a real device id;
	 * retrieveScaleAssetInfo logs and returns without sending a request while scaleIndex still
	 * equals it.
	 */
	private static final int INVALID_SCALE_ID = -1;
	/**
	 * Opening and closing tags that invokeRSMGetAttr and retrieveScaleAssetInfo concatenate,
	 * outermost first, into an inArgs request holding scannerID and cmdArgs > arg-xml >
	 * attrib_list; each opening tag needs its closing constant appended in reverse order.
	 */
	private static final String XML_OPEN_INARGS = "<inArgs>";
	private static final String XML_OPEN_SCANNER_ID = "<scannerID>";
	private static final String XML_CLOSE_SCANNER_ID = "</scannerID>";
	private static final String XML_OPEN_CMDARGS = "<cmdArgs>";
	private static final String XML_OPEN_ARG_XML = "<arg-xml>";
	private static final String XML_OPEN_ATTRIBUTE_LIST = "<attrib_list>";
	private static final String XML_CLOSE_ATTRIBUTE_LIST = "</attrib_list>";

	private static final String XML_CLOSE_ARG_XML = "</arg-xml>";
	private static final String XML_CLOSE_CMDARGS = "</cmdArgs>";
	private static final String XML_CLOSE_INARGS = "</inArgs>";


	/**
	 * Joins attribute ids inside attrib_list: ids 535 and 536 become "535,536", with no separator
	 * after the last id.
	 */
	private static final String XML_ATTRIBUTE_SEPERATOR = ",";
	/**
	 * Count sent ahead of the subscription list in open's REGISTER_FOR_EVENTS request; it matches
	 * the two types listed there, SUBSCRIBE_CMD_RESPONSE and SUBSCRIBE_PNP, while close's request
	 * sends "1" with only the command-response type.
	 */
	private static final String NO_OF_SUBSCRIPTIONS = "2";
	/**
	 * Handed to each new LiveWeightThread in setDeviceEnabled; open replaces it with the
	 * LiveWeightFrequency property, falling back to 500 when the property is missing or not an
	 * integer.
	 */
	protected int iLiveWeightFrequency = 500 ;
	//Direct IO timeouts
	private int NcrScaleReadWeightTimeout = 150;
	/**
	 * Timeouts passed down by directIO: this one for opcode 601's status read, the next one for
	 * opcode 605 and for every opcode routed straight to SvcDirectIO, and the field above for
	 * opcode 604. A value below -1 makes the matching branch throw JPOS_E_ILLEGAL. open overwrites
	 * each from its property but keeps the current value when the property is missing or not an
	 * integer.
	 */
	private int NcrScaleStatusTimeout = 150;
	private int NcrScaleDIODirectTimeout = 150 ;

	//Live weight thread
	protected LiveWeightThread readLiveWeight=null;
	/**
	 * Live weight worker and the Thread running it; setDeviceEnabled builds them on demand and
	 * nulls both after joining, since a java.lang.Thread can be started only once and the next
	 * enable needs a fresh one.
	 */
	protected Thread threadReadLiveWeight = null;
	/**
	 * Plug-and-play handler created and started in open; close calls StopThread on it.
	 */
	protected SvcPnpEventHandle svcPnpEvenHandleThread= null;//Device Arrival handler thread

	/**
	 * Pattern value written to every listed device by executeBeepCommnad during an external
	 * checkHealth.
	 */
	private final int healthCheckBeepPattern = 12;

	/**
	 * Static, so every instance and other classes see the values the latest open read. open sets
	 * each from its matching jpos.xml property and falls back to JPOS_E_EXTENDED,
	 * JPOS_ESCAL_OVERWEIGHT, JPOS_ESCAL_UNDER_ZERO and JPOS_ESCAL_SAME_WEIGHT, or 112 for the
	 * non-stable and stable-zero codes, when a property is missing or not an integer.
	 */
	public static int errorCode = 0;
	public static int extErrorOverWeight = 0;
	public static int extErrorUnderZero = 0;
	public static int extErrorSameWeight = 0;
	public static int extErrorNonStableWeight = 0;
	public static int extErrorStableZeroWeight = 0;

	/**
	 * Masks that directIO opcode 601 ORs into its four status bytes: the kilogram flag into byte
	 * 2, and the over-limit, under-zero, zero-weight and zeroing flags into byte 3. Masks with
	 * equal values, such as 0x04, do not clash because they go into different bytes.
	 */
	private final byte weightUnitKgFlag = 0x01;
	private final byte weightUnitPoundFlag = 0x04;
	private final byte stableWeightUnderZeroFlag = 0x02;
	private final byte stableWeightOverLimitFlag = 0x04;
	private final byte stableZeroWeightFlag = 0x08;
	private final byte scaleReqZeroingFlag = 0x10;
	/**
	 * Size and starting contents of the status reply: bytes 0 to 2 start at 0x04 and byte 3 at
	 * 0x00 before any flag is added.
	 */
	private final byte scaleStatusLength = 0x04;
	private final byte scaleStatusBitTwoDefault = 0x04;
	private final byte scaleStatusBitFourDefault = 0x00;
	/**
	 * Values placed in pData[0] by directIO and checked by the health-check helpers; 0 means
	 * success.
	 */
	private static final int DIO_STATUS_SUCCESS = 0;
	private static final int DIO_STATUS_FAIL = 1;
	/**
	 * Built once in the constructor; open clears stopThread and runs it on a new thread each time,
	 * and close sets stopThread and notifies it while holding its monitor, as Object.notify
	 * requires.
	 */
	public ScaleStatusEventQueue scaleStatusEvents = null;
	/**
	 * One list shared by every ScaleEventQueue and replaced with an empty list whenever one is
	 * constructed; after construction, ScaleEventQueue reads and changes it only while holding its
	 * own monitor.
	 */
	public static LinkedList <ScaleEventQueueEntry> _queue ;

	// Asynchronous scale weight read timeout
	public static boolean isAsyncTimeoutExceeded = false;

	/**
	 * ScaleStatusEventSink callback: the entry's jposEvent is cast to StatusUpdateEvent and fired
	 * to the application. Any exception, such as a ClassCastException or the NullPointerException
	 * once close has cleared eventCallBacks, is printed and swallowed so it never reaches the
	 * caller.
	 */
	@Override
	public void PowerNotificationEventHandler(ScaleStatusEventQueueEntry entry)
	{
		try
		{
			eventCallBacks.fireStatusUpdateEvent((StatusUpdateEvent)entry.jposEvent);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Request and result for one device attribute: the caller sets iAttrId, and
	 * searchForScaleAttributes fills rawValue, chType and the single typed field chType selects;
	 * the other typed fields keep whatever they held.
	 */
	public class ScaleRSMValue
	{
		int iAttrId;
		char chType;
		String rawValue;
		String strValue;
		byte byteValue;
		char charValue;
		boolean booleanValue;
		int intValue;
		short shortValue;
		byte[] byteArrayValue;

		/**
		 * Prepares an entry for reuse; chType 0xFFFF matches no case in searchForScaleAttributes,
		 * so if the id is then missing from a reply nothing is parsed with a stale type. strValue
		 * and the scalar fields are not reset.
		 */
		public void clean()
		{
			iAttrId = 0;
			chType = 0xFFFF;
			rawValue = null;
			byteArrayValue = null;
		}
	}
	/**
	 * Runs on the event queue thread for each entry it delivers. Type 0 carries a raw weight that
	 * becomes a new DataEvent with the queued event's source, type 2 is fired as an ErrorEvent and
	 * type 3 as a StatusUpdateEvent; any other type is dropped without notice.
	 */
	@Override
	public void scaleEventHandler(ScaleEventQueueEntry entry)
	{
		switch(entry.iEventType)
		{
		case 0:{
			int iWeight= entry.iWeight;
			eventCallBacks.fireDataEvent(new DataEvent(entry.jpe.getSource(),iWeight));
			break;
		}
		case 2:
		{
			ErrorEvent jpe= (ErrorEvent) entry.jpe;
			eventCallBacks.fireErrorEvent(jpe);
			break;
		}
		case 3:
        {		StatusUpdateEvent jpe=(StatusUpdateEvent)entry.jpe;
		    eventCallBacks.fireStatusUpdateEvent(jpe);
		    break;
        }
		} //end switch
	}//end scaleEventHandler()

	/**
	 * Called from the queue thread after it delivers an error event: hands the response the
	 * application chose and the event's sequence number to the read-weight thread that open
	 * created.
	 */
	@Override
	public void receiveAsyncErrorResponse(long sequenceNumber, int errorResponse)
	{
		readWeightAsyncModeThread.receiveAsyncErrorResponse(sequenceNumber, errorResponse);
	}

	//
	//Async thread Event Q
	//
	public class ScaleEventQueue extends Thread
	{
		/**
		 * Delivery target and error-response listener, both the enclosing service. The setters
		 * below change the flags under this object's monitor and increment iNotificationCount; run
		 * picks up each change on its next 5 ms poll.
		 */
		ScaleEventSink _eventSink;
		ReceiveAsyncErrorResponse _receiveAsyncErrorResponse;
		/**
		 * While true, run skips delivery but leaves entries queued, so they come out once the
		 * queue is unfrozen.
		 */
		boolean bFreezeEvents = false;	 //Means events will be freezed
		/**
		 * volatile as well as guarded, because startEventQueue clears it without taking the
		 * monitor.
		 */
		volatile boolean bTerminateEventQueue = false;
		/**
		 * The thread actually executing run; close joins it, and startEventQueue replaces it only
		 * when it is null or has ended.
		 */
		Thread threadObject = null;
		/**
		 * One-shot gate for data and error entries: run clears it after delivering either, so the
		 * application must enable it again for the next one.
		 */
		boolean bDataEventEnabled = false;
		boolean bStatusEventEnabled = false;
		boolean bDeviceEnabled = false;
		int iNotificationCount = 0;
		public void setbDeviceEnabled( boolean bEnabled ) {
			synchronized( this ) {
				bDeviceEnabled =bEnabled;
			}
		}
		public boolean isbStatusEventEnabled() {
			synchronized(this)
			{
				return bStatusEventEnabled;
			}
		}
		/**
		 * Gate for type-3 status entries; unlike the data gate, run leaves it set after a
		 * delivery.
		 */
		public void setbStatusEventEnabled(boolean bEnable) {
			synchronized(this)
			{
				bStatusEventEnabled = bEnable;
				iNotificationCount++;
				try{
			     notify();
				}catch ( IllegalMonitorStateException ex ) {
					System.out.println("Exception in notifying status event enable for scale queue");
			   }
			}
			}


		/**
		 * Used by setFreezeEvents(true) and by release; the freeze lasts until requestUnFreeze,
		 * which claim and setFreezeEvents(false) call.
		 */
		void requestFreeze( ) throws JposException
	    {
	        synchronized( this ) {
	        	bFreezeEvents = true;
				iNotificationCount++;

	            try {
					notify();
	            }
	            catch ( IllegalMonitorStateException ex ) {
	            	JCoreLogger.Log(true,JCoreLogger.JCL_NOTICE,JPOS_E_FAILURE,"scale.setFreezeEvents failed");
	            }

	        }
	    }
	    public boolean getDataEventEnabled( ) {
	    	synchronized( this ) {
	    		return bDataEventEnabled;
	    	}
	    }
	    public void setDataEvent(boolean bEnable) {
	    	synchronized( this ) {
	    		bDataEventEnabled =bEnable;
	    		iNotificationCount++;
				try{
					notify();
				}catch ( IllegalMonitorStateException ex ) {
	          
				}
			}
	
	    }
	   void requestUnFreeze( ) throws JposException
	    {
	        synchronized( this ) {
	        	bFreezeEvents = false;
				iNotificationCount++;

	            try {
					notify();
	            }
	            catch ( IllegalMonitorStateException ex ) {
	                    JCoreLogger.Log(true,JCoreLogger.JCL_NOTICE,JPOS_E_FAILURE,"scale.setFreezeEvents failed");
	            }
	        }
	    }

	void startEventQueue() {
		// A new queue thread is started on each open, once the last one has ended. The
		// ScaleEventQueue object itself is passed as the Runnable, not started directly.
		if ( threadObject == null || !threadObject.isAlive() ) {
			// Cleared before the new thread starts, because requestTerminate in the last close
			// left it true and run would otherwise exit on its first pass.
			bTerminateEventQueue = false;
			threadObject = new Thread( this );
			threadObject.start();
		}
	}

	/**
	 * run breaks out on its next pass. Entries still queued stay in _queue, so the thread started
	 * by the next open delivers them.
	 */
	void requestTerminate( ) {
		synchronized( this ) {
			bTerminateEventQueue = true;
			iNotificationCount++;

			try {
				notify();
			}
			catch ( IllegalMonitorStateException ex ) {
			}
		}
	}

	/**
	 * Private and inner, so only the enclosing service creates it, once in its constructor.
	 */
	private ScaleEventQueue( ScaleEventSink eventSink, ReceiveAsyncErrorResponse receiveAsyncErrorResponse ) {
		ScaleServiceImpl._queue = new LinkedList<>();
		_eventSink = eventSink;
		_receiveAsyncErrorResponse = receiveAsyncErrorResponse;
	}

	public boolean isEventQueueEmpty( ) {
		synchronized( this ) {
			return _queue.isEmpty();
		}
	}

	/**
	 * Example: with [data D] queued, enqueuing error E gives [E, D], then status S gives [S, E,
	 * D]; the newest error or status is delivered first while data entries keep their arrival
	 * order.
	 */
	public void enqueue( ScaleEventQueueEntry entry ) {
		synchronized( this ) {
			//Error and status update events go to the front of the queue,
			//all other events to the end
			if( entry.iEventType == 2 || entry.iEventType == 3 )
				_queue.addFirst( entry );
			else
				_queue.addLast( entry );

			iNotificationCount++;
			try {
				notify();
			}
			catch ( IllegalMonitorStateException ex ) {
			}
		}
		// When autoDisable is set, every enqueued data or error event disables the device. That
		// call runs after this queue's monitor is let go, as setDeviceEnabled takes the service's
		// monitor and then this one; a status update, queued by the live weight thread that
		// disabling joins, leaves the device enabled.
		if ( autoDisable == true && entry.iEventType != 3 ) {
			try {
				setDeviceEnabled( false );
			}catch( JposException e ) {
				System.out.println("Failed to enable the device");
			}
		}
	}

	/**
	 * Polls instead of waiting: each pass sleeps 5 ms, copies the flags, stops on terminate, idles
	 * while frozen and then looks only at the head entry. A head that may not be delivered holds
	 * back everything behind it; for example a status entry at the head while status events are
	 * disabled keeps queued data entries waiting even with data events enabled.
	 */
	@Override
	public void run() {
		while( true ) {
			try {
				// An interrupt is logged and ignored; only bTerminateEventQueue ends the loop.
				Thread.sleep(5);
			} catch (InterruptedException ex) {
				Logger.getLogger(ScaleServiceImpl.class.getName()).log(Level.SEVERE, null, ex);
			}
			boolean bFreezeEvents;
			boolean bTerminateEventQueue;
			boolean bDataEventEnabled;
			boolean bStatusEventEnabled;
			boolean bDeviceEnabled;
			ScaleEventQueueEntry entry = null;
			boolean bEntryExists = true;

			// Copies taken in one locked block so a pass acts on one consistent set of flags.
			synchronized( this ) {

				bFreezeEvents = this.bFreezeEvents;
				bTerminateEventQueue = this.bTerminateEventQueue;
				bDataEventEnabled = this.bDataEventEnabled;
				bStatusEventEnabled = this.bStatusEventEnabled;
				bDeviceEnabled = this.bDeviceEnabled;

			}

			if ( bTerminateEventQueue )
				break;

			if ( bFreezeEvents ) {
				continue;
			}
			// Peeked, not removed, so the entry stays queued while its handler runs outside the
			// monitor and producers can keep enqueuing meanwhile.
			synchronized( this ) {
				if (_queue.isEmpty() )
					bEntryExists = false;
				else
					entry = _queue.getFirst();
			}

			if ( bEntryExists && bStatusEventEnabled && entry.iEventType == 3 ) {
				_eventSink.scaleEventHandler( entry );
				// Removed by identity rather than with removeFirst, because an error or status
				// entry enqueued during the handler would now be at the head.
				synchronized( this ) { _queue.remove( entry ); }
				entry = null;
			}
			else if( bEntryExists && bDataEventEnabled && entry.iEventType == 0 )
			{
				_eventSink.scaleEventHandler( entry );
				synchronized( this ) { _queue.remove( entry ); }
				this.bDataEventEnabled = false;
			}
			else if( bEntryExists && bDataEventEnabled && entry.iEventType == 2 )
			{
				_eventSink.scaleEventHandler( entry );
				synchronized( this ) { _queue.remove( entry ); }
				this.bDataEventEnabled = false;
				ErrorEvent pErrorEvent =(ErrorEvent) entry.jpe; 
				int iErrorCode = pErrorEvent.getErrorResponse();
				long sequenceNumber=pErrorEvent.getSequenceNumber();
				// The response the error handler chose decides the cleanup: JPOS_ER_RETRY returns
				// state to idle, JPOS_ER_CLEAR also drops every queued data entry, and any other
				// response leaves state alone; in each case the response and sequence number then
				// go to _receiveAsyncErrorResponse.
				switch(iErrorCode){
				case JPOS_ER_RETRY:
					state = JPOS_S_IDLE;
					break;
				case JPOS_ER_CLEAR:
					// Drop all pending data events
					int index=0;
					synchronized( this ) {
					// index-- cancels the loop's increment so the element that slid into the
					// removed slot is checked too. Example: [data, data, status] removes at 0,
					// checks 0 again and removes, then keeps the status entry at 0.
					for(index=0;index<_queue.size();index++)
					{
						if(_queue.get(index).iEventType == 0)
						{
							_queue.remove(index);
							index--;
						}		
					}
					}
					
					state = JPOS_S_IDLE;
					break;
				}
				_receiveAsyncErrorResponse.receiveAsyncErrorResponse(sequenceNumber, iErrorCode);
			}
		}
	}
	}//end class ScaleEventQueue extends Thread

	protected static ScaleServiceImpl scale=null;
	protected boolean capDisplayText=false;
	protected boolean capPriceCalculating=false;
	protected boolean capStatusUpdate=true;
	protected boolean capTareWeight=false;
	protected boolean capZeroScale=true;
	protected boolean asyncMode=false;
	/**
	 * Static, shared by every instance; setDeviceEnabled(false) sets it to JPOS_PS_OFF_OFFLINE.
	 */
	protected static int powerState=JPOS_PS_UNKNOWN;
	protected int maxDisplayTextChars  = 0;
	protected int maximumWeight;
	protected long salesPrice = 0l;
	protected int scaleLiveWeight = 0;
	protected int statusNotify;
	protected int tareWeight = 0;
	protected long unitPrice = 0l;
	/**
	 * -1 until setScaleDetails parses the unit from the device reply; getWeightUnit yields 0 when
	 * that reply cannot be split.
	 */
	protected int weightUnit = -1;
	/**
	 * Passed to ScaleWeight.readWeight by directIO opcode 604; open sets it false.
	 */
	protected boolean zeroValid = false;
	/**
	 * Static device id sent as scannerID in most requests; setScaleDetails sets it for the device
	 * findScale chose, and -1 means none chosen yet.
	 */
	protected static int scaleIndex = -1;
	private JposEntry.Prop  jpeProp;
	protected String serialNumber = "";
	protected String modelNumber = "" ;
	protected String dateOfManufacture = "";
	protected String systemUpTime = "";
	protected String lastServiceDate = "";
	protected String firmwareVersion = "";
	/**
	 * Async read-weight worker and its Thread, created and started by open, terminated and joined
	 * by close before the controller closes.
	 */
	protected ReadWeightAsyncModeThread readWeightAsyncModeThread = null;
	protected Thread threadReadWeightAsyncMode = null;
	protected ScaleEventQueue scaleEventQueue=null;

	protected static final  String uposDeviceCategory   = "Scale";
	protected static final  String uposVersion          = "1.14";
	protected static final  String uposManifactureName  = "Example Devices";
	protected static final  String uposInterface        = "USB";

	/**
	 * Builds the event queue and status queue once per service, with this service as their sink;
	 * their threads start only in open.
	 */
	public ScaleServiceImpl()
	{
		deviceServiceDescription = "UnifiedPOS Compatible Scale Driver, \u00a9 2022 Example Devices and/or its affiliates. All rights reserved. ";
		physicalDeviceDescription="";
		scaleEventQueue=new ScaleEventQueue( this, this ) ;

		scaleStatusEvents = new ScaleStatusEventQueue(this);
	}

	@Override
	public void finalize() throws Throwable
	{
		super.finalize();
		scaleEventQueue.requestTerminate();
		svcPnpEvenHandleThread.StopThread();

	}
	/**
	 * Fills the caller's entries in place: every iAttrId is sent in one get request, then each
	 * entry is looked up by id in the reply. SAX, IO or JposException failures are only logged,
	 * which can leave entries partly filled.
	 */
	protected void getRSMAttributes(List<ScaleRSMValue> inAttributes)
	{
		invokeRSMGetAttr(inAttributes);
		try
		{
			parseRSMGetAttrOutXML(this.argStruct,inAttributes);
		}
		catch(SAXException e)
		{
			Logger.getLogger(ScaleServiceImpl.class.getName()).log(Level.SEVERE, null, e);
		}
		catch(IOException e)
		{
			Logger.getLogger(ScaleServiceImpl.class.getName()).log(Level.SEVERE, null, e);
		} catch (JposException e) {
			Logger.getLogger(ScaleServiceImpl.class.getName()).log(Level.SEVERE, null, e);
		}
	}

	/**
	 * Sends one set command for attribute 5006, typed W, with the given value for the current
	 * scaleIndex. argStruct is not cleared first, and the reply and status stay in it.
	 */
	protected void resetStat( int index)
	{
		StringBuffer outXml = new StringBuffer();
		outXml.append(XML_OPEN_INARGS);
		outXml.append("    <scannerID>" + scaleIndex + XML_CLOSE_SCANNER_ID);
		outXml.append("    <cmdArgs>");
		outXml.append("        <arg-xml>");
		outXml.append("            <attrib_list>");
		outXml.append("                <attribute>");
		outXml.append("                    <id>5006</id>");
		outXml.append("                    <datatype>W</datatype>");
		outXml.append("                    <value>" + index + "</value>");
		outXml.append("                </attribute>");
		outXml.append("            </attrib_list>");
		outXml.append("        </arg-xml>");
		outXml.append("    </cmdArgs>");
		outXml.append(XML_CLOSE_INARGS);

		argStruct.inXml = outXml.toString();
		argStruct.opcode = ArgStruct.RSM_ATTR_SET;
		JCoreScale.jcoreScanner.ExecCommand(this.argStruct);
	}
	/**
	 * Sends a get for all listed ids in one request. Example: ids 535 and 536 give
	 * <attrib_list>535,536</attrib_list>; an empty list sends an empty attrib_list. The reply
	 * stays in argStruct.outXml for parseRSMGetAttrOutXML.
	 */
	private void invokeRSMGetAttr(List<ScaleRSMValue> inAttributes)
	{
		argStruct.clearArgStruct();
		StringBuilder inXml = new StringBuilder();
		inXml.append(XML_OPEN_INARGS +
				XML_OPEN_SCANNER_ID +
				scaleIndex+
				XML_CLOSE_SCANNER_ID +
				XML_OPEN_CMDARGS +
				XML_OPEN_ARG_XML+
				XML_OPEN_ATTRIBUTE_LIST);
		for(int i=0;i<inAttributes.size();i++)
		{
			inXml.append(inAttributes.get(i).iAttrId);
			if(i != inAttributes.size()-1)
			{
				inXml.append(XML_ATTRIBUTE_SEPERATOR);
			}
		}
		inXml.append(XML_CLOSE_ATTRIBUTE_LIST +
				XML_CLOSE_ARG_XML+
				XML_CLOSE_CMDARGS+
				XML_CLOSE_INARGS);
		argStruct.inXml = inXml.toString();
		argStruct.opcode = ArgStruct.RSM_ATTR_GET;
		JCoreScale.jcoreScanner.ExecCommand(this.argStruct);
	}

	/**
	 * Reparses the whole reply once per attribute and matches by id, so the order of attributes in
	 * the reply does not matter. A null or empty outXml leaves every entry unchanged; set writes
	 * each same object back into its slot.
	 */
	private void parseRSMGetAttrOutXML(ArgStruct outArgStruct,List<ScaleRSMValue>attributes) throws SAXException, IOException, JposException
	{
		if(outArgStruct == null)
		{
			return;
		}
		else if(null!=argStruct.outXml && !argStruct.outXml.equals(""))
		{
			StringBuffer outXml = new StringBuffer(argStruct.outXml);
			int dpElementCnt=attributes.size();
			//Scale attribute processing
			for(int i=0;i<dpElementCnt;i++)
			{
				ScaleRSMValue currentAttr = attributes.get(i);
				searchForScaleAttributes(outXml,currentAttr,currentAttr.iAttrId);
				attributes.set(i, currentAttr);
			}
		}
	}
	/**
	 * Called once by open after event registration. One get request asks for six ids, and each
	 * reply value is then picked out by id into the manufacture date, last service date, model,
	 * serial number, uptime and firmware fields. A JposException from a lookup is logged and the
	 * fields after it keep their earlier values.
	 */
	private void retrieveScaleAssetInfo()
	{
		try
		{
			if(scaleIndex == INVALID_SCALE_ID)
			{
				JCoreLogger.Log(true,JCoreLogger.JCL_NOTICE,0,"retrieveScaleAssetInfo failed: "+"Invalid Scale ID "+scaleIndex);
				return;
			}
			argStruct.clearArgStruct();
			StringBuilder inXml = new StringBuilder();
			inXml.append(XML_OPEN_INARGS);
			inXml.append(XML_OPEN_SCANNER_ID);
			inXml.append(scaleIndex);
			inXml.append(XML_CLOSE_SCANNER_ID);
			inXml.append(XML_OPEN_CMDARGS);
			inXml.append(XML_OPEN_ARG_XML);
			inXml.append(XML_OPEN_ATTRIBUTE_LIST);
			inXml.append(535);
			inXml.append(XML_ATTRIBUTE_SEPERATOR);
			inXml.append(536);
			inXml.append(XML_ATTRIBUTE_SEPERATOR);
			inXml.append(533);
			inXml.append(XML_ATTRIBUTE_SEPERATOR);
			inXml.append(534);
			inXml.append(XML_ATTRIBUTE_SEPERATOR);
			inXml.append(10012);
			inXml.append(XML_ATTRIBUTE_SEPERATOR);
			inXml.append(20004);
			inXml.append(XML_CLOSE_ATTRIBUTE_LIST);
			inXml.append(XML_CLOSE_ARG_XML);
			inXml.append(XML_CLOSE_CMDARGS);
			inXml.append(XML_CLOSE_INARGS);
			argStruct.inXml = inXml.toString();
			argStruct.opcode = ArgStruct.RSM_ATTR_GET;
			JCoreLogger.Log(true,JCoreLogger.JCL_NOTICE,0,"Input XML for retrieveScaleAssetInfo: "+argStruct.inXml);
			JCoreScale.jcoreScanner.ExecCommand(this.argStruct);
			JCoreLogger.Log(true,JCoreLogger.JCL_NOTICE,0,"Output XML for retrieveScaleAssetInfo: "+argStruct.outXml);
			this.dateOfManufacture = XmlProcessor.getAttributeValue(argStruct.outXml,535);
			this.lastServiceDate = XmlProcessor.getAttributeValue(argStruct.outXml,536);
			this.modelNumber = XmlProcessor.getAttributeValue(argStruct.outXml,533);
			this.serialNumber = XmlProcessor.getAttributeValue(argStruct.outXml,534);
			this.systemUpTime = XmlProcessor.getAttributeValue(argStruct.outXml,10012);
			this.firmwareVersion = XmlProcessor.getAttributeValue(argStruct.outXml,20004);
		}
		catch(JposException e)
		{
			Logger.getLogger(ScaleServiceImpl.class.getName()).log(Level.SEVERE, null, e);
		}
	}

	/**
	 * Needs a registry entry for logicalName and a closed service. The controller is opened and
	 * enumerated, findScale must choose a device before events are registered and asset attributes
	 * read, and only then are isOpen and state set and the worker threads started. The failures it
	 * detects after the controller opens (no devices, no scale, registration refused) close the
	 * controller before throwing.
	 */
	public synchronized void open(String logicalName, EventCallbacks pEventsRsrc) throws JposException
	{
		//Open scale
		JCoreLogger.Log(true,JCoreLogger.JCL_NOTICE,0,"[debug][open]"+"start to open the scale..."+"logicalName: "+logicalName);
		JposEntry jposEntry= JposServiceLoader.getManager().getEntryRegistry().getJposEntry(logicalName);
		if (jposEntry==null)
			throw new JposException(JPOS_E_NOEXIST,"Logical device could not be found");
		JCoreLogger.SetLogEntries(jposEntry);

		JCoreLogger.Log(true,JCoreLogger.JCL_NOTICE,0,"[debug][open]"+"JposEntry was taken ");
		if (isOpen == true)
		{
			JCoreLogger.Log(true,JCoreLogger.JCL_NOTICE,0,"[debug][open] " + "Scale is already OPEN ");
			throw new JposException(JPOS_E_ILLEGAL,"Service is already open");
		}

		JCoreLogger.Log(true,JCoreLogger.JCL_NOTICE, 0,"scale.open openArgStruct.status = " + this.openArgStruct.status);
		// A non-zero status left in openArgStruct by an earlier open makes the controller close
		// before it is opened again.
		if(0l != openArgStruct.status)
		{
			JCoreLogger.Log(true,JCoreLogger.JCL_NOTICE,0,"scale.open. Closing before call open.");
			JCoreScale.jcoreScanner.Close(argStruct);
		}

		this.jposEntry = JposServiceLoader.getManager().getEntryRegistry().getJposEntry(logicalName);
		if (this.jposEntry == null)
			throw new JposException(JPOS_E_NOEXIST,"Logical device could not be found");

		// Only the first of the eight slots is used, as lengthOfArray says, and it asks for all
		// device types.
		openArgStruct.ScannerTypes = new short[8];
		openArgStruct.lengthOfArray = 1;
		openArgStruct.ScannerTypes[0] = OpenArgStruct.SCANNER_TYPES_ALL;

		JCoreLogger.Log(true,JCoreLogger.JCL_NOTICE,0,"[debug][open] before open the controller...");
		JCoreLogger.Log(true,JCoreLogger.JCL_NOTICE,0,"[debug][open] OpenArgStruct.SCANNER_TYPES_ALL: " + OpenArgStruct.SCANNER_TYPES_ALL);
		JCoreLogger.Log(true,JCoreLogger.JCL_NOTICE,0,"[debug][open] this.openArgStruct.ScannerTypes[0]: " + openArgStruct.ScannerTypes[0]);

		// Set before the native open because ScaleWeight and the worker threads created later in
		// this method take it.
		this.eventCallBacks = pEventsRsrc;
		JCoreScale.jcoreScanner.Open(openArgStruct);

		JCoreLogger.Log(true,JCoreLogger.JCL_NOTICE,0,"[debug][open] after open the controller...");
		JCoreLogger.Log(true,JCoreLogger.JCL_NOTICE,0,"scale.open openArgStruct.status after Open = " + this.openArgStruct.status);
		if (0l != this.openArgStruct.status)
		{
			JCoreLogger.Log(true,JCoreLogger.JCL_NOTICE,0,"[debug][open] openArgStruct.status != 0" + this.openArgStruct.status);
			throw new JposException(4,"Error opening Scale");
		}

		// Fills getScannerArgStruct with the device count and ids; findScale walks this list, and
		// claim reuses it without enumerating again.
		JCoreScale.jcoreScanner.GetScanners(getScannerArgStruct);
		JCoreLogger.Log(true,JCoreLogger.JCL_NOTICE,0,"after GetScanners-scannercount: "  + this.getScannerArgStruct.scannerCount);
		JCoreLogger.Log(true,JCoreLogger.JCL_NOTICE,0,"after GetScanners-outxml: "  + this.getScannerArgStruct.outXml);

		if(0 >= getScannerArgStruct.scannerCount )
		{
			JCoreScale.jcoreScanner.Close(argStruct);
			throw new JposException(JPOS_E_NOHARDWARE, "No Device Detected");
		}
		//Detecting the Scale usb device

		JCoreLogger.Log(true,JCoreLogger.JCL_NOTICE,0,"calling to findScale");
		if(true == this.findScale())
		{
			JCoreLogger.Log(true,JCoreLogger.JCL_NOTICE,0,"findScale: success");
			// Status notification starts disabled, so setDeviceEnabled does not start the live
			// weight thread until statusNotify becomes SCAL_SN_ENABLED.
			this.statusNotify = SCAL_SN_DISABLED;
			argStruct.clearArgStruct();
			StringBuilder inXml = new StringBuilder();
			// Request body: the subscription count, then the command-response and plug-and-play
			// subscription types separated by a comma.
			inXml.append(JniXmlElement.ELEMENT_INARGS);
			inXml.append(JniXmlElement.ELEMENT_CMDARGS);
			inXml.append(JniXmlElement.ELEMENT_ARGINT);
			inXml.append(NO_OF_SUBSCRIPTIONS);
			inXml.append(JniXmlElement.ELEMENT_ARGINT_E);
			inXml.append(JniXmlElement.ELEMENT_ARGINT);
			inXml.append(JCoreScale.SUBSCRIBE_CMD_RESPONSE);
			inXml.append(",");
			inXml.append(JCoreScale.SUBSCRIBE_PNP);
			inXml.append(JniXmlElement.ELEMENT_ARGINT_E);
			inXml.append( JniXmlElement.ELEMENT_CMDARGS_E);
			inXml.append(JniXmlElement.ELEMENT_INARGS_E);
			argStruct.inXml = inXml.toString();
			argStruct.opcode = ArgStruct.REGISTER_FOR_EVENTS;
			JCoreLogger.Log(true,JCoreLogger.JCL_NOTICE,0,"[debug][open] calling to REGISTER_FOR_EVENTS");

			//Register for power events....
			ScaleWeight scale = new ScaleWeight(this.scaleStatusEvents,eventCallBacks.getEventSource());
			scale.initScaleEvents();

			JCoreScale.jcoreScanner.ExecCommand(this.argStruct);
			// No worker thread has started yet, so closing the controller is the only cleanup
			// needed before throwing.
			if (0l != this.argStruct.status)
			{
				System.out.println("error registering events");
				JCoreScale.jcoreScanner.Close(argStruct);
				throw new JposException(4,"Error Registering for Events");
			}

			jpeProp = this.jposEntry.getProp("productDescription");
			if( jpeProp != null ) {
				this.physicalDeviceDescription = jpeProp.getValueAsString();
			}
			jpeProp = this.jposEntry.getProp("productName");
			if(jpeProp!=null){
				this.physicalDeviceName=jpeProp.getValueAsString();
			}
			//Retrieve device asset info
			JCoreLogger.Log(true,JCoreLogger.JCL_NOTICE,0,"[debug][open] calling to retrieveScaleAssertInfo()...");
			// Relies on scaleIndex set by findScale; its failures are logged and do not fail open.
			this.retrieveScaleAssetInfo();

			JCoreLogger.Log(true,JCoreLogger.JCL_NOTICE,0,"[debug][open] creating SvcPnpEventHandle()..");
			svcPnpEvenHandleThread  = new SvcPnpEventHandle();
			svcPnpEvenHandleThread.StartThread();
			this.capPowerReporting = JPOS_PR_STANDARD;
			this.state = JPOS_S_IDLE;
			ScaleWeight.deviceAttached = true;
			// Set only after discovery and event registration succeeded, so any exception above
			// leaves isOpen false and open can be called again.
			this.isOpen = true;
			argStruct.clearArgStruct();

			JCoreLogger.Log(true,JCoreLogger.JCL_NOTICE,0,"[debug][open] end calling to findScale()...");
			this.asyncMode = false;
			this.zeroValid = false;
			JCoreLogger.Log(true,JCoreLogger.JCL_NOTICE,0,"[debug][open] create threads : ReadWeightAsyncModeThread and start");
			this.readWeightAsyncModeThread=new ReadWeightAsyncModeThread(this.argStruct,this.scaleIndex,this,eventCallBacks);
			this.threadReadWeightAsyncMode = new Thread(this.readWeightAsyncModeThread);
			this.threadReadWeightAsyncMode.start();

			JCoreLogger.Log(true,JCoreLogger.JCL_NOTICE,0,"[debug][open] start startEventQueue ");
			// Delivery starts off: the queue thread runs but holds data and status entries until
			// the application enables them, and the status thread restarts with stopThread
			// cleared.
			scaleEventQueue.startEventQueue();
			scaleEventQueue.setDataEvent(false);
			scaleEventQueue.setbStatusEventEnabled(false);
			scaleStatusEvents.stopThread = false;
			new Thread(scaleStatusEvents).start();

			// Optional property SyncReadWeightOnZeroTimeout
			JposEntry.Prop prop = jposEntry.getProp("SyncReadWeightOnZeroTimeout");
			if( prop != null ) {
				this.bSyncReadWeightOnZeroTimeout = Boolean.parseBoolean(prop.getValueAsString());
				JCoreLogger.Log(true,JCoreLogger.JCL_NOTICE,0,"Property bSyncReadWeightOnZeroTimeout = "+this.bSyncReadWeightOnZeroTimeout);
			}

			// Live weight polling frequency
			JposEntry.Prop prop1 = jposEntry.getProp( "LiveWeightFrequency" );
			if ( prop1 != null ) {
				// A non-numeric LiveWeightFrequency keeps the default, like the error codes below.
				try {
					// Example: "250" gives 250, while "fast" throws and leaves 500.
					this.iLiveWeightFrequency =  Integer.parseInt( prop1.getValueAsString() );
				}catch(NumberFormatException e) {
					this.iLiveWeightFrequency = 500;
				}
				JCoreLogger.Log(true,JCoreLogger.JCL_NOTICE,0,"Property LiveWeightFrequency =  "+ this.iLiveWeightFrequency);
			}
			else {
				this.iLiveWeightFrequency = 500;
				JCoreLogger.Log(true,JCoreLogger.JCL_NOTICE,0,"Property LiveWeightFrequency is not found in jpos.xml, default value" +this.iLiveWeightFrequency);
			}

			// Configure the error code from the jpos.xml
			try {
				// Read the error code.
				errorCode = Integer.parseInt(this.jposEntry.getProp("ErrorCode").getValueAsString());
			}catch(NullPointerException e) {
				// Reached when the ErrorCode property is missing: getProp then returns null and
				// the chained getValueAsString call throws. The blocks below use the same two
				// catches so each extended code gets its default for a missing or non-integer
				// property.
				errorCode = JPOS_E_EXTENDED;
				JCoreLogger.Log(true,JCoreLogger.JCL_NOTICE,0,"ErrorCode is not defined. Proceeding with the default error code");
			}catch(NumberFormatException e) {
				errorCode =JPOS_E_EXTENDED;
				JCoreLogger.Log(true,JCoreLogger.JCL_NOTICE,0,"ErrorCode is not valid. Proceeding with the default error code");
			}

			//Configure the extended Error codes.
			try {
				// Read the extended error code for over weight
				extErrorOverWeight = Integer.parseInt(this.jposEntry.getProp("ExtErrorOverWeight").getValueAsString());
			}catch(NullPointerException e) {
				extErrorOverWeight = JPOS_ESCAL_OVERWEIGHT;
				JCoreLogger.Log(true,JCoreLogger.JCL_NOTICE,0,"ExtErrorOverWeight is not defined. Proceeding with the default error code");
			}catch(NumberFormatException e) {
				extErrorOverWeight = JPOS_ESCAL_OVERWEIGHT;
				JCoreLogger.Log(true,JCoreLogger.JCL_NOTICE,0,"ExtErrorOverWeight is not valid. Proceeding with the default error code");
			}
			try {
				// Read the extended error code for under zero
				extErrorUnderZero = Integer.parseInt(this.jposEntry.getProp("ExtErrorUnderZero").getValueAsString());
			}catch(NullPointerException e) {
				extErrorUnderZero = JPOS_ESCAL_UNDER_ZERO;
				JCoreLogger.Log(true,JCoreLogger.JCL_NOTICE,0,"ExtErrorUnderZero is not defined. Proceeding with the default error code");
			}catch(NumberFormatException e) {
				extErrorUnderZero = JPOS_ESCAL_UNDER_ZERO;
				JCoreLogger.Log(true,JCoreLogger.JCL_NOTICE,0,"ExtErrorUnderZero is not valid. Proceeding with the default error code");
			}

			try {
				// Read the extended error code for same weight twice
				extErrorSameWeight = Integer.parseInt(this.jposEntry.getProp("ExtErrorSameWeight").getValueAsString());
			}catch(NullPointerException e) {
				extErrorSameWeight = JPOS_ESCAL_SAME_WEIGHT;
				JCoreLogger.Log(true,JCoreLogger.JCL_NOTICE,0,"ExtErrorSameWeight is not defined. Proceeding with the default error code");
			}catch(NumberFormatException e) {
				extErrorSameWeight = JPOS_ESCAL_SAME_WEIGHT;
				JCoreLogger.Log(true,JCoreLogger.JCL_NOTICE,0,"ExtErrorSameWeight is not valid. Proceeding with the default error code");
			}
			try {
				// Read the extended error code for a non stable weight
				extErrorNonStableWeight = Integer.parseInt(this.jposEntry.getProp("ExtErrorNonStableWeight").getValueAsString());
			}catch(NullPointerException e) {
				// 112 is the default for both the non-stable and the stable-zero-weight codes, so
				// with no properties set these two cases carry the same extended code.
				extErrorNonStableWeight = 112;
				JCoreLogger.Log(true,JCoreLogger.JCL_NOTICE,0,"ExtErrorNonStableWeight is not defined. Proceeding with the default error code");
			}catch(NumberFormatException e) {
				extErrorNonStableWeight = 112;
				JCoreLogger.Log(true,JCoreLogger.JCL_NOTICE,0,"ExtErrorNonStableWeight is not valid. Proceeding with the default error code");
			}
			try {
				// Read the extended error code for Stable zero weight
				extErrorStableZeroWeight = Integer.parseInt(this.jposEntry.getProp("ExtErrorStableZeroWeight").getValueAsString());
			}catch(NullPointerException e) {
				extErrorStableZeroWeight = 112;
				JCoreLogger.Log(true,JCoreLogger.JCL_NOTICE,0,"ExtErrorStableZeroWeight is not defined. Proceeding with the default error code");
			}catch(NumberFormatException e) {
				extErrorStableZeroWeight = 112;
				JCoreLogger.Log(true,JCoreLogger.JCL_NOTICE,0,"ExtErrorStableZeroWeight is not valid. Proceeding with the default error code");
			}
			//Check for the parameter NcrScaleReadWeightTimeout
			try
			{
				// Unlike the error codes, these catch blocks assign nothing, so a missing or bad
				// value keeps 150 on the first open and the previously read value on a later one.
				NcrScaleReadWeightTimeout = Integer.parseInt(this.jposEntry.getProp("NcrScaleReadWeightTimeout").getValueAsString());
			}
			catch(NumberFormatException e)
			{
				JCoreLogger.Log(true,JCoreLogger.JCL_NOTICE,0,"Invalid Read Weight Time Out value. Proceeding with the default value");
			}
			catch(NullPointerException e)
			{
				JCoreLogger.Log(true,JCoreLogger.JCL_NOTICE,0,"NcrScaleReadWeightTimeout is not defined. Proceeding with the default value");
			}

			//Check for the parameter NcrScaleStatusTimeout
			try
			{
				NcrScaleStatusTimeout = Integer.parseInt(this.jposEntry.getProp("NcrScaleStatusTimeout").getValueAsString());
			}
			catch(NumberFormatException e)
			{
				JCoreLogger.Log(true,JCoreLogger.JCL_NOTICE,0,"Invalid Status Time Out value. Proceeding with the default value");
			}
			catch(NullPointerException e)
			{
				JCoreLogger.Log(true,JCoreLogger.JCL_NOTICE,0,"NcrScaleStatusTimeout is not defined. Proceeding with the default value");
			}
			//Check for the parameter NcrScaleDIODirectTimeout
			try
			{
				this.NcrScaleDIODirectTimeout = Integer.parseInt(this.jposEntry.getProp("NcrScaleDIODirectTimeout").getValueAsString());
			}
			catch(NumberFormatException e)
			{
				JCoreLogger.Log(true,JCoreLogger.JCL_NOTICE,0,"Invalid DIO Direct Time Out value. Proceeding with the default value");
			}
			catch(NullPointerException e)
			{
				JCoreLogger.Log(true,JCoreLogger.JCL_NOTICE,0,"NcrScaleDIODirectTimeout is not defined. Proceeding with the default value");
			}
		}
		else //No scale found
		{
			// No listed device answered as both present and enabled.
			JCoreScale.jcoreScanner.Close(argStruct);
			throw new JposException(JPOS_E_NOHARDWARE,"No Scale Detected");
		}
	}//end open()

	/**
	 * Releases first when claimed, then requires open. Properties are reset, and teardown runs in
	 * this order: async read thread, live weight thread, native Close, status thread,
	 * plug-and-play handler, event queue thread.
	 */
	public synchronized void close() throws JposException
	{
		JCoreLogger.Log(true,JCoreLogger.JCL_NOTICE,0,"scale.close");
		if (true == claimed)
		{
			release();
		}

		if(false == isOpen)
		{
			throw new JposException(JPOS_E_CLOSED,"Device not opened");
		}

		super.checkHealthText="";
		super.claimed=false;
		super.deviceEnabled=false;
		super.isOpen=false;
		super.deviceServiceDescription = "UnifiedPOS Compatible Scale Service Driver, \u00a9 2022 Example Devices and/or its affiliates. All rights reserved. ";
		super.freezeEvents=false;
		super.physicalDeviceDescription="";
		super.physicalDeviceName="";
		this.state = JPOS_S_CLOSED;
		super.eventCallBacks = null;


		// The request listing only SUBSCRIBE_CMD_RESPONSE is left in argStruct.inXml, and this
		// argStruct is what Close receives below.
		argStruct.clearArgStruct();
		StringBuilder inXml = new StringBuilder();
		inXml.append(JniXmlElement.ELEMENT_INARGS);
		inXml.append(JniXmlElement.ELEMENT_CMDARGS);
		inXml.append(JniXmlElement.ELEMENT_ARGINT);
		inXml.append("1");
		inXml.append(JniXmlElement.ELEMENT_ARGINT_E);

		inXml.append(JniXmlElement.ELEMENT_ARGINT);
		inXml.append(JCoreScale.SUBSCRIBE_CMD_RESPONSE);
		inXml.append(JniXmlElement.ELEMENT_ARGINT_E);

		inXml.append( JniXmlElement.ELEMENT_CMDARGS_E);
		inXml.append(JniXmlElement.ELEMENT_INARGS_E);
		argStruct.inXml = inXml.toString();
		// Stopped and joined before the native Close so no asynchronous read is still running
		// against the controller when it shuts.
		this.readWeightAsyncModeThread.requestTerminateThread();
		try
		{
			this.threadReadWeightAsyncMode.join();
		}
		catch(InterruptedException e)
		{
			Logger.getLogger(ScaleServiceImpl.class.getName()).log(Level.SEVERE, null, e);
		}
		// Only a live weight thread not already asked to stop is terminated and joined; both
		// references are then cleared for the next enable.
		if(this.readLiveWeight!=null && !this.readLiveWeight.getThreadTerminationRequested())//If thread is not dead, terminate the thread
		{
			try
			{
				this.readLiveWeight.terminateTheThread();
				this. threadReadLiveWeight.join();
			}
			catch(InterruptedException e)
			{
				Logger.getLogger(ScaleServiceImpl.class.getName()).log(Level.SEVERE, null, e);
			}
			this.readLiveWeight = null;
			this.threadReadLiveWeight = null;
		}

		JCoreScale.jcoreScanner.Close(this.argStruct);//Close the controller

		synchronized(this.scaleStatusEvents)
		{
			this.scaleStatusEvents.stopThread = true;
			this.scaleStatusEvents.notify();
		}

		this.svcPnpEvenHandleThread.StopThread();
		this.scaleEventQueue.requestTerminate();
		try
		{
			// Waits for the thread that startEventQueue created to run the queue, unless close is
			// called from an event handler on that thread.
			if( Thread.currentThread() != this.scaleEventQueue.threadObject )
				this.scaleEventQueue.threadObject.join();
		}
		catch(InterruptedException e)
		{
			Logger.getLogger(ScaleServiceImpl.class.getName()).log(Level.SEVERE, null, e);
		}
		// Both gates end closed, the state open also puts them in before delivery can resume.
		scaleEventQueue.setDataEvent(false);
		scaleEventQueue.setbStatusEventEnabled(false);
	}//close()

	/**
	 * Needs open and unclaimed, with iTimeout -1 for no limit or 0 and up. It retries findScale
	 * every 500 ms against the device list read at open. Example: iTimeout 0 makes one attempt
	 * and, if it fails, throws JPOS_E_NOHARDWARE after one 500 ms sleep; iTimeout 1200 allows
	 * attempts at about 0, 500 and 1000 ms.
	 */
	public synchronized void claim(int iTimeout) throws JposException {
		JCoreLogger.Log(true,JCoreLogger.JCL_NOTICE,0,"scale.claim");
		if(false == isOpen)
		{
			throw new JposException(JPOS_E_CLOSED,"Device not Opened");
		}
		if(JPOS_E_NOHARDWARE == state )
		{
			throw new JposException(JPOS_E_NOHARDWARE,"Device not connected");
		}
		if(true == claimed)
		{
			throw new JposException(JPOS_E_CLAIMED,"Device Already Claimed");
		}
		if(iTimeout < -1)
		{
			throw new JposException(JPOS_E_ILLEGAL,"Invalid timeout");
		}

		long TimeStart=System.currentTimeMillis();
		boolean bScaleClaimed =false;
		while(iTimeout==-1 || (System.currentTimeMillis() - TimeStart<=iTimeout))
		{
			if(this.findScale())
			{
				if(this.getScannerArgStruct.scannerCount > 0)
				{
					bScaleClaimed =true;
					break;
				}
			}
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {

			}

		}
		if(!bScaleClaimed)
		{
			throw new JposException(JPOS_E_NOHARDWARE,"Device not connected");
		}
		else
		{
			this.claimed =true ;
			scaleStatusEvents.deviceClaimed = true;
			// release froze the queue; it thaws unless the application froze it itself
			if(!freezeEvents)
				this.scaleEventQueue.requestUnFreeze();
		}
	}

	/**
	 * The queue is frozen before the device is disabled, so entries raised while disabling stay
	 * queued rather than being delivered; claimed is cleared last.
	 */
	public synchronized void release() throws JposException {
		JCoreLogger.Log(true,JCoreLogger.JCL_NOTICE,0,"scale.release");
		if(false == isOpen)
		{
			throw new JposException(JPOS_E_CLOSED,"Device not Opened");
		}
		if(false == claimed)
		{
			throw new JposException(JPOS_E_NOTCLAIMED,"Device Not Claimed");
		}
		if(JPOS_E_NOHARDWARE == state)
		{
			throw new JposException(JPOS_E_NOHARDWARE,"Device not connected");
		}
		this.scaleEventQueue.requestFreeze();
		this.setDeviceEnabled(false);
		
		claimed = false;
	}

	/**
	 * Enabling needs open, a connected state, ScaleWeight.deviceAttached and a claim; disabling
	 * skips the attachment and claim checks. Enabling starts the live weight thread only when
	 * statusNotify is SCAL_SN_ENABLED and queues a STATUS_ATTACH status entry; disabling stops
	 * that thread only in the same case and records JPOS_PS_OFF_OFFLINE as the power state.
	 */
	public synchronized void setDeviceEnabled(boolean bEnable) throws JposException {
		JCoreLogger.Log(true,JCoreLogger.JCL_NOTICE,0,"scale.setDeviceEnabled");
		if(false == isOpen)
		{
			throw new JposException(JPOS_E_CLOSED,"Device not opened");
		}
		if(JPOS_E_NOHARDWARE == state)
		{
			throw new JposException(JPOS_E_NOHARDWARE,"Device not connected");
		}
		if ( (false == ScaleWeight.deviceAttached) && (bEnable == true) ) {
			throw new JposException( JPOS_E_NOHARDWARE, "Device not connected" );
		}
		argStruct.clearArgStruct();
		if(true == bEnable)
		{
			if( false == claimed )
			{
				throw new JposException( JPOS_E_NOTCLAIMED, "Device not claimed" );
			}
		}
		deviceEnabled = bEnable;
		if(deviceEnabled)
		{
			// Reuses worker objects kept from an earlier enable that did not stop them; otherwise
			// builds new ones from the current frequency and scaleIndex.
			if(readLiveWeight == null)
			{
				readLiveWeight = new LiveWeightThread(iLiveWeightFrequency,scaleIndex,this,eventCallBacks);
			}
			if(threadReadLiveWeight == null)
			{
				threadReadLiveWeight = new Thread(readLiveWeight);
			}
			if(statusNotify == SCAL_SN_ENABLED) //If the program has subscribed for status update events
			{
				JCoreLogger.Log(true,JCoreLogger.JCL_NOTICE,0,"Starting live weight thread");
				threadReadLiveWeight.start();
			}
			scaleEventQueue.setbDeviceEnabled( bEnable ) ;
			this.scaleStatusEvents.deviceEnabled = deviceEnabled;
			this.scaleStatusEvents.AddTail(this.eventCallBacks.getEventSource(),ScaleWeight.STATUS_ATTACH);
		}
		else
		{
			// With status notification off the worker objects are kept as they are and reused by
			// the next enable.
			if(statusNotify == SCAL_SN_ENABLED && readLiveWeight != null && !readLiveWeight.getThreadTerminationRequested())//If thread is not dead, terminate the thread
			{
				JCoreLogger.Log(true,JCoreLogger.JCL_NOTICE,0,"Terminating live weight thread");
				readLiveWeight.terminateTheThread();
				try
				{
					threadReadLiveWeight.join();
				}
				catch(InterruptedException e)
				{
					Logger.getLogger(ScaleServiceImpl.class.getName()).log(Level.SEVERE, null, e);
				}
				readLiveWeight = null;
				threadReadLiveWeight = null;
			}
			this.scaleStatusEvents.deviceEnabled = deviceEnabled;
			scaleEventQueue.setbDeviceEnabled( bEnable ) ;
			this.powerState = JPOS_PS_OFF_OFFLINE;
		}
	}

	/**
	 * Logs when the service is closed but still returns the text instead of throwing; close resets
	 * it to an empty string.
	 */
	public String getCheckHealthText() throws JposException {
		if(!isOpen)
			JCoreLogger.Log(true,JCoreLogger.JCL_ERROR,JPOS_E_CLOSED,"Service is not open");

		return checkHealthText;
	}

	/**
	 * Needs open, claimed and enabled. The internal level only sets the text and sends nothing to
	 * the device; the external level beeps every listed device and then queries each, succeeding
	 * only if both steps pass. A failed check shows only in checkHealthText; an exception is
	 * thrown only for an unsupported level.
	 */
	public synchronized void checkHealth(int level) throws JposException {
		JCoreLogger.Log(true,JCoreLogger.JCL_NOTICE,0,"scale.checkHealth");
		if(!isOpen)
		{
			JCoreLogger.Log(true,JCoreLogger.JCL_ERROR,JPOS_E_CLOSED,"Service is not open");
			throw new JposException(JPOS_E_CLOSED, "Device is closed");
		}
		if (!claimed)
		{
			JCoreLogger.Log(true,JCoreLogger.JCL_ERROR,JPOS_E_CLAIMED,"Device is not claimed");
			throw new JposException(JPOS_E_NOTCLAIMED, "Device is not claimed");
		}
		if(!deviceEnabled)
		{
			JCoreLogger.Log(true,JCoreLogger.JCL_ERROR,JPOS_E_DISABLED,"Device is not enabled");
			throw new JposException(JPOS_E_DISABLED, "Device is disabled.");
		}

		if(level == JPOS_CH_INTERNAL)//Check if it is an internal check
		{
			checkHealthText = "Internal HCheck: Successful";
		}
		else if(level == JPOS_CH_EXTERNAL)//If it is an external check
		{
			int[] iReturnCode = new int[1];
			executeBeepCommnad(healthCheckBeepPattern,iReturnCode);
			if(iReturnCode[0] == DIO_STATUS_SUCCESS && isExternalHealthCheckSuccess())
			{
				checkHealthText = "External HCheck: Successful";
			}
			else
			{
				checkHealthText = "External HCheck: Failed";
			}
		}
		else
		{
			JCoreLogger.Log(true,JCoreLogger.JCL_ERROR,JPOS_E_ILLEGAL,"Health check level not supported");
			throw new JposException(JPOS_E_ILLEGAL, "Health check level not supported");
		}
	}

	/**
	 * Enumerates devices afresh and sends the pattern as attribute 6000 to each one.
	 * iReturnCode[0] receives the enumeration status; the status of each per-device set command is
	 * not examined.
	 */
	private void executeBeepCommnad(int iBeepPattern,int[] iReturnCode)
	{
		GetScannerArgStruct pGetScannerArgStruct = new GetScannerArgStruct();
		JCoreScale.jcoreScanner.GetScanners(pGetScannerArgStruct);
		iReturnCode[0] = (int) pGetScannerArgStruct.status;
		for(int i =0; i<pGetScannerArgStruct.scannerCount; i++)
		{
			String sReq = "<inArgs>" +
					"<scannerID>" + pGetScannerArgStruct.scannerIDs[i] + "</scannerID>" +
					"<cmdArgs>" +
					"<arg-xml>" +
					"<attrib_list>" +
					"<attribute>" +
					"<id>6000</id>" +
					"<datatype>X</datatype>" +
					"<value>" + iBeepPattern  + "</value>" +
					"</attribute>" +
					"</attrib_list>" +
					"</arg-xml>" +
					"</cmdArgs>" +
					"</inArgs>";
			ArgStruct sArgStruct = new ArgStruct();
			sArgStruct.status=0l;
			sArgStruct.inXml = sReq;
			sArgStruct.opcode = ArgStruct.RSM_ATTR_SET;
			JCoreScale.jcoreScanner.ExecCommand(sArgStruct);
		}
	}

	/**
	 * Sends a get for attribute 8 to every listed device through this service's directIO and stops
	 * at the first exception or non-success code. pReturnCode starts at -1, so with no devices the
	 * loop never runs and the result is false.
	 */
	private boolean isExternalHealthCheckSuccess()
	{
		GetScannerArgStruct pGetScannerArgStruct = new GetScannerArgStruct();
		JCoreScale.jcoreScanner.GetScanners(pGetScannerArgStruct);
		int OpCode = ArgStruct.RSM_ATTR_GET;
		int[] pReturnCode = new int[1];
		pReturnCode[0]=-1;
		for(int i =0; i<pGetScannerArgStruct.scannerCount; i++)
		{
			StringBuffer inXml = new StringBuffer();
			inXml.append("<inArgs> ");
			inXml.append("<scannerID>" + pGetScannerArgStruct.scannerIDs[i] + "</scannerID> ");
			inXml.append("<cmdArgs>  ");
			inXml.append("<arg-xml>   ");
			inXml.append("<attrib_list>"+8+"</attrib_list>  ");
			inXml.append("</arg-xml> ");
			inXml.append("</cmdArgs>");
			inXml.append("</inArgs>");

			try
			{
				directIO(OpCode,pReturnCode,inXml);
			}
			catch(JposException e)
			{
				return false;
			}
			if(pReturnCode[0] != DIO_STATUS_SUCCESS)
				return false;
		}
		if(pReturnCode[0] == DIO_STATUS_SUCCESS)
		{
			return true;
		}
		else
			return false;
	}

	/**
	 * Needs open, then dispatches on opCode: 604 reads a weight into pData[0], 601 builds a
	 * four-byte status string, 605 takes the real opcode from the XML payload, and every other
	 * opcode goes straight to SvcDirectIO with the timeout also used for 605.
	 */
	public synchronized void directIO(int opCode, int[] pData, Object pString) throws JposException {
		JCoreLogger.Log(true,JCoreLogger.JCL_NOTICE,0,"scale.directIO");
		if(false == isOpen)
		{
			throw new JposException(JPOS_E_CLOSED,"Device not Opened");
		}

		//readWeight
		if(opCode ==604)
		{
			int[] pweightRc = new int[1];
			if(pData.length <= 0)
				throw new JposException(JPOS_E_FAILURE,"Invalid arguments");
			if(NcrScaleReadWeightTimeout < -1)
			{
				JCoreLogger.Log(true,JCoreLogger.JCL_NOTICE,JPOS_E_ILLEGAL,"scale.readWeight Invalid timeout");
				throw new JposException(JPOS_E_ILLEGAL,"Invalid timeout");
			}
			else
			{
				try
				{
					// On failure the exception's error code is stored in pData[0] before the
					// exception is rethrown, so callers get it either way.
					ScaleWeight.readWeight(this.scaleIndex,pweightRc,this.NcrScaleReadWeightTimeout, zeroValid,ScaleWeight.NCR_LIVE_READ_WEIGHT_TYPE);
					pData[0] = pweightRc[0];
				}
				catch(JposException e)
				{
					pData[0] = e.getErrorCode();
					throw e;
				}
			}
		}
		else if(opCode ==601)
		{
			if(NcrScaleStatusTimeout < -1)
			{
				JCoreLogger.Log(true,JCoreLogger.JCL_NOTICE,JPOS_E_ILLEGAL,"scale.readWeight Invalid timeout");
				throw new JposException(JPOS_E_ILLEGAL,"Invalid timeout");
			}
			else
			{
				//Populate Scale Status
				ScaleWeight.readWeightForNCRStatus(this.scaleIndex,this.NcrScaleStatusTimeout);//Read the weight
				// Worked example: unit kilograms and status STABLE_ZERO_WEIGHT give bytes 04 04 05
				// 08, because byte 2 is 0x04|0x01 and byte 3 is 0x00|0x08.
				byte aryScaleStatus[] = new byte[scaleStatusLength];
				aryScaleStatus[0] = scaleStatusBitTwoDefault;
				aryScaleStatus[1] = scaleStatusBitTwoDefault;
				aryScaleStatus[2] = scaleStatusBitTwoDefault;
				aryScaleStatus[3] = scaleStatusBitFourDefault;
				if(ScaleWeight.getUnit() == SCAL_WU_KILOGRAM)
				{
					aryScaleStatus[2]|=weightUnitKgFlag;
				}

				if(ScaleWeight.readWeightStatus == ScaleWeight.STABLE_WEIGHT_OVER_LIMIT)
				{
					aryScaleStatus[3]|=stableWeightOverLimitFlag;
				}
				if(ScaleWeight.readWeightStatus == ScaleWeight.STABLE_WEIGHT_UNDER_ZERO)
				{
					aryScaleStatus[3]|=stableWeightUnderZeroFlag;
				}
				if(ScaleWeight.readWeightStatus == ScaleWeight.STABLE_ZERO_WEIGHT)
				{
					aryScaleStatus[3]|=stableZeroWeightFlag;
				}
				if(ScaleWeight.readWeightStatus == ScaleWeight.NON_STABLE_WEIGHT
						|| ScaleWeight.readWeightStatus == ScaleWeight.STABLE_NON_ZERO_WEIGHT
						|| ScaleWeight.readWeightStatus == ScaleWeight.SCALE_NOT_READY
						|| ScaleWeight.readWeightStatus == ScaleWeight.SCALE_NOT_ENABLE)
				{
					// Statuses 0, 1, 4 and 6 set bit 0x10, apart from the over-limit and
					// under-zero flags.
					aryScaleStatus[3]|=scaleReqZeroingFlag;
				}
				// Each byte becomes two upper-case hex digits plus a space, e.g. "04 04 05 08 ",
				// appended to the caller's StringBuffer; a pString of another type receives
				// nothing, while pData[0] still reports success.
				StringBuilder dioData = new StringBuilder();
				for(byte byte1:aryScaleStatus)
				{
					dioData.append(String.format("%02X ", byte1));
				}
				if(pString instanceof StringBuffer)
				{
					StringBuffer strBuff = (StringBuffer) pString;
					strBuff.append(dioData);
				}
				else
				{
					dioData.toString();
				}
				pData[0] = DIO_STATUS_SUCCESS;
			}
		}
		else if(opCode ==605)
		{
			if(NcrScaleDIODirectTimeout < -1)
			{
				JCoreLogger.Log(true,JCoreLogger.JCL_NOTICE,JPOS_E_ILLEGAL,"scale.readWeight Invalid timeout");
				throw new JposException(JPOS_E_ILLEGAL,"Invalid timeout");
			}
			else
			{
				// The payload carries the real command as an /inArgs/opcode element, which is
				// read, removed, and then used to forward the remaining XML. Example:
				// <inArgs><opcode>5004</opcode>...</inArgs> is forwarded as opcode 5004 without
				// the opcode element.
				int iOpcode=0;
				if(pString instanceof StringBuffer)
				{
					iOpcode = getElementValueFromXml(pString.toString(), "/inArgs");
					StringBuffer removeOpcode = new StringBuffer();
					removeOpcode.append(removeElementFromXml(pString.toString(), "/inArgs/opcode"));
					StringBuffer str = (StringBuffer) pString;
					// Rewritten in place so the caller's own buffer holds the forwarded XML, which
					// is the identity Transformer's output and by default starts with an XML
					// declaration.
					str.delete(0, str.length()).append(removeOpcode);
					SvcDirectIO.directIO(iOpcode, pData,NcrScaleDIODirectTimeout, pString);

					// After the call pData[0] is overridden for these inner opcodes: 5000 to 5002
					// report failure and 5004 and 5005 report success, whatever SvcDirectIO
					// returned; other inner opcodes keep its result.
					if(iOpcode == 5000 ||
							iOpcode == 5001 ||
							iOpcode == 5002 )
					{
						pData[0] = DIO_STATUS_FAIL;
					}
					else if(iOpcode == 5004 || iOpcode ==5005)
					{
						pData[0] = DIO_STATUS_SUCCESS;
					}
				}
				else
				{
					// Any pString that is not a StringBuffer is cast to DirectIOData, so another
					// type fails with ClassCastException; its inXML is rewritten the same way.
					DirectIOData dioData = (DirectIOData) pString;
					iOpcode = getElementValueFromXml(dioData.inXML, "/inArgs");
					dioData.inXML = removeElementFromXml(dioData.inXML, "/inArgs/opcode");
					SvcDirectIO.directIO(iOpcode, pData,NcrScaleDIODirectTimeout, pString);

					if(iOpcode == 5000 ||
							iOpcode == 5001 ||
							iOpcode == 5002 )
					{
						pData[0] = DIO_STATUS_FAIL;
					}
					else if(iOpcode == 5004 || iOpcode ==5005)
					{
						pData[0] = DIO_STATUS_SUCCESS;
					}
				}
				return;
			}
		}
		else
		{
			SvcDirectIO.directIO(opCode, pData,NcrScaleDIODirectTimeout, pString);
		}
	}
	/**
	 * tagName is an XPath expression; the integer text of the first opcode descendant of the first
	 * matched element is returned. The parser rejects documents that contain a DOCTYPE. Any
	 * failure, including no match, no opcode or a non-integer value, ends as a JPOS_E_ILLEGAL
	 * JposException, because the catch also wraps the one thrown inside the try.
	 */
	private int getElementValueFromXml(String xmlString,String tagName  ) throws JposException
	{
		try {
			DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
			documentBuilderFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			DocumentBuilder posParser = documentBuilderFactory.newDocumentBuilder();
			InputSource posInputFile = new InputSource();
			posInputFile.setCharacterStream(new StringReader(xmlString));
			Document posDoc = posParser.parse(posInputFile);
			posDoc.getDocumentElement().normalize();
			XPathFactory xpathFactory = XPathFactory.newInstance();
			XPath xpath = xpathFactory.newXPath();
			XPathExpression expr = xpath.compile(tagName);
			NodeList posNodes = (NodeList) expr.evaluate(posDoc, XPathConstants.NODESET);
			for (int posNodeIndex = 0; posNodeIndex < posNodes.getLength(); posNodeIndex++) {
				Node posNode = posNodes.item(posNodeIndex);
				if (posNode.getNodeType() == Node.ELEMENT_NODE) {
					Element elNode = (Element) posNode;
					return Integer.parseInt(elNode.getElementsByTagName("opcode").item(0).getTextContent().trim());
				}
			}
			throw new JposException(JPOS_E_ILLEGAL,"Opcode not found in inXml");
		} catch (Exception le) {
			JCoreLogger.Log(true,JCoreLogger.JCL_ERROR, JPOS_E_FAILURE,"Failed to pass the XML");
			throw new JposException(JPOS_E_ILLEGAL,"Failed to pass the XML");
		}
	}
	/**
	 * Parses the XML, removes the first node matched by the XPath whose name is opcode, and
	 * serialises the document with an identity Transformer. Any failure is logged and an empty
	 * string is returned in place of the XML.
	 */
	private String removeElementFromXml(String xmlString,String tagName)  throws JposException
	{
		try {
	        DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
	        documentBuilderFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
	        DocumentBuilder posParser = documentBuilderFactory.newDocumentBuilder();
	        InputSource posInputFile = new InputSource();
	        posInputFile.setCharacterStream(new StringReader(xmlString));
	        Document posDoc = posParser.parse(posInputFile);
	        posDoc.getDocumentElement().normalize();
	        XPathFactory xpathFactory = XPathFactory.newInstance();
	        XPath xpath = xpathFactory.newXPath();
	        XPathExpression expr = xpath.compile(tagName);
	        NodeList posNodes = (NodeList) expr.evaluate(posDoc, XPathConstants.NODESET);
	        for (int posNodeIndex = 0; posNodeIndex < posNodes.getLength(); posNodeIndex++) {
	            Node posNode = posNodes.item(posNodeIndex);
	            if (posNode.getNodeName().equals("opcode")) {
	            	posNode.getParentNode().removeChild(posNode);
	            	break;
	            }
	        }
			Transformer tf = TransformerFactory.newInstance().newTransformer();
			StringWriter writer = new StringWriter();
			tf.transform(new DOMSource(posDoc), new StreamResult(writer));
			return writer.getBuffer().toString();
		} catch (Exception le) {
			JCoreLogger.Log(true,JCoreLogger.JCL_ERROR, JPOS_E_FAILURE,"Failed to pass the XML");
		}
		return "";
	}

	/**
	 * freezeEvents keeps the application's own request apart from the queue flag, because release
	 * also freezes the queue and claim has to tell the two apart.
	 */
	public synchronized void setFreezeEvents(boolean bFreeze) throws JposException {
		JCoreLogger.Log(true,JCoreLogger.JCL_NOTICE,0,"scale.setFreezeEvents");
		if(!isOpen)
		{
			JCoreLogger.Log(true,JCoreLogger.JCL_ERROR,JPOS_E_CLOSED,"Service is not open");
			throw new JposException(JPOS_E_CLOSED,"Device not open");
		}
		freezeEvents = bFreeze;
		if(bFreeze==true)
			scaleEventQueue.requestFreeze();
		else
			scaleEventQueue.requestUnFreeze();
	}

	/**
	 * Reports the queue's flag, not freezeEvents, so after release froze the queue it returns true
	 * even if the application never froze events. Logs but does not throw when closed.
	 */
	public boolean getFreezeEvents() throws JposException {
		JCoreLogger.Log(true,JCoreLogger.JCL_NOTICE,0,"scale.getFreezeEvents");
		if(!isOpen)
			JCoreLogger.Log(true,JCoreLogger.JCL_ERROR,JPOS_E_CLOSED,"Service is not open");

		return scaleEventQueue.bFreezeEvents;
	}

	/**
	 * Walks the device list from the last GetScanners into getScannerArgStruct and picks the first
	 * device for which isScalePresent and then isScaleEnabled return true; setScaleDetails records
	 * its id and unit. Each query overwrites argStruct. Returns false when the list is empty or no
	 * device qualifies.
	 */
	private boolean findScale() throws JposException
	{
		boolean isConnectedScalePresent;
		JCoreLogger.Log(true,JCoreLogger.JCL_NOTICE,0,"[debug][findScale] calling to this.getScannerArgStruct.scannerCount :"+this.getScannerArgStruct.scannerCount);

		if(this.getScannerArgStruct.scannerCount > 0)
		{
			for(int i =0; i<this.getScannerArgStruct.scannerCount; i++)
			{
				short currentSCannerID = this.getScannerArgStruct.scannerIDs[i];
				isConnectedScalePresent = isScalePresent(currentSCannerID);
				if(isConnectedScalePresent == true)
				{
					isConnectedScalePresent = isScaleEnabled(currentSCannerID);
					if(isConnectedScalePresent == true)
					{
						setScaleDetails(currentSCannerID);
						JCoreLogger.Log(true,JCoreLogger.JCL_NOTICE,0,"[debug][findScale] scale is present and enabled. returning true");
						return true;
					}
				}
			}
		}
		JCoreLogger.Log(true,JCoreLogger.JCL_NOTICE,0,"[debug][findScale] returning false");
		return false;
	}

	/**
	 * Gets attribute 965 for the device; true only if the reply value parses to exactly 1. A reply
	 * that cannot be parsed counts as not present rather than as an error.
	 */
	private boolean isScalePresent(int scannerId) throws JposException
	{
		final String methodName = Thread.currentThread().getStackTrace()[1].getMethodName();
		JCoreLogger.Log('+',methodName,true,scannerId);
		this.argStruct.clearArgStruct();
		StringBuilder inXml = new StringBuilder();
		inXml.append("<inArgs>");
		inXml.append( "<scannerID>" + scannerId + "</scannerID>");
		inXml.append( "<cmdArgs>");
		inXml.append( "<arg-xml>");
		inXml.append( "<attrib_list>" + 965 + "</attrib_list>");
		inXml.append( "</arg-xml>");
		inXml.append( "</cmdArgs>");
		inXml.append( "</inArgs>");

		this.argStruct.inXml = inXml.toString();
		this.argStruct.opcode = ArgStruct.RSM_ATTR_GET;
		JCoreScale.jcoreScanner.ExecCommand(this.argStruct);

		JCoreLogger.Log(true,JCoreLogger.JCL_NOTICE,0,"[debug][isScalePresent] RSM_ATTR_GET executed. Response = " + this.argStruct.outXml);

		try
		{
			XmlProcessor xmlProcessor =new XmlProcessor();
			JCoreLogger.Log('-',methodName,false,Integer.parseInt(xmlProcessor.getAttributeValue(argStruct.outXml)));

			if(Integer.parseInt(xmlProcessor.getAttributeValue(argStruct.outXml)) == 1)
			{
				JCoreLogger.Log(true,JCoreLogger.JCL_NOTICE,0,"[debug][isScalePresent] Scale is present. Response = true");
				return true;
			}
			else
			{
				JCoreLogger.Log(true,JCoreLogger.JCL_NOTICE,0,"[debug][isScalePresent] Scale is not present. Response = false" );
				return false;
			}
		}
		catch(Exception e)
		{
			JposException jpe =  new JposException(JPOS_E_ILLEGAL, "[debug][isScalePresent] XML parsing error. Response = false");
			JCoreLogger.Log('*',methodName,false,jpe);
			return false;
		}

	}

	/**
	 * Same shape as isScalePresent with attribute 1197: a value of exactly 1 gives true, anything
	 * else or a parse failure false.
	 */
	private boolean isScaleEnabled(int scannerId) throws JposException
	{
		final String methodName = Thread.currentThread().getStackTrace()[1].getMethodName();
		JCoreLogger.Log('+',methodName,true,scannerId);
		this.argStruct.clearArgStruct();
		StringBuilder inXml = new StringBuilder();
		inXml.append("<inArgs>");
		inXml.append( "<scannerID>" + scannerId + "</scannerID>");
		inXml.append( "<cmdArgs>");
		inXml.append( "<arg-xml>");
		inXml.append( "<attrib_list>" + 1197 + "</attrib_list>");
		inXml.append( "</arg-xml>");
		inXml.append( "</cmdArgs>");
		inXml.append( "</inArgs>");

		this.argStruct.inXml = inXml.toString();
		this.argStruct.opcode = ArgStruct.RSM_ATTR_GET;
		JCoreScale.jcoreScanner.ExecCommand(this.argStruct);

		JCoreLogger.Log(true,JCoreLogger.JCL_NOTICE,0,"[debug][isScaleEnabled] RSM_ATTR_GET executed. Response = " + this.argStruct.outXml);

		try
		{
			XmlProcessor xmlProcessor =new XmlProcessor();
			JCoreLogger.Log('-',methodName,false,Integer.parseInt(xmlProcessor.getAttributeValue(argStruct.outXml)));
			if(Integer.parseInt(xmlProcessor.getAttributeValue(argStruct.outXml)) == 1)
			{
				JCoreLogger.Log(true,JCoreLogger.JCL_NOTICE,0,"[debug][isScaleEnabled] Scale is enabled. Response = true");
				return true;
			}
			else
			{
				JCoreLogger.Log(true,JCoreLogger.JCL_NOTICE,0,"[debug][isScaleEnabled] Scale is not enabled. Response = false" );
				return false;
			}
		}
		catch(Exception e)
		{
			JposException jpe = new JposException(JPOS_E_ILLEGAL, "[debug][isScaleEnabled] XML parsing error. Response = false");
			JCoreLogger.Log('*',methodName,false,jpe);
			return false;
		}
	}

	/**
	 * Gets attribute 6017 for the chosen device. A non-empty reply sets scaleIndex to this id and
	 * weightUnit from the reply; a null or empty reply leaves both unchanged. An exception while
	 * doing so becomes JPOS_E_ILLEGAL, which propagates out of findScale.
	 */
	private void setScaleDetails(int scannerId) throws JposException
	{
		final String methodName = Thread.currentThread().getStackTrace()[1].getMethodName();
		JCoreLogger.Log('+',methodName,true,scannerId);
		this.argStruct.clearArgStruct();
		StringBuilder inXml = new StringBuilder();
		inXml.append("<inArgs>");
		inXml.append( "<scannerID>" + scannerId + "</scannerID>");
		inXml.append( "<cmdArgs>");
		inXml.append( "<arg-xml>");
		inXml.append( "<attrib_list>" + 6017 + "</attrib_list>");
		inXml.append( "</arg-xml>");
		inXml.append( "</cmdArgs>");
		inXml.append( "</inArgs>");

		this.argStruct.inXml = inXml.toString();
		this.argStruct.opcode = ArgStruct.RSM_ATTR_GET;
		JCoreScale.jcoreScanner.ExecCommand(this.argStruct);

		JCoreLogger.Log(true,JCoreLogger.JCL_NOTICE,0,"[debug][setScaleInfo] RSM_ATTR_GET executed. Response = " + this.argStruct.outXml);

		try
		{
			if(null != this.argStruct.outXml && !("").equals(this.argStruct.outXml))
			{
				this.scaleIndex = scannerId;
				this.weightUnit = this.getWeightUnit(this.argStruct.outXml);
				JCoreLogger.Log(true,JCoreLogger.JCL_NOTICE,0,"[debug][setScaleInfo] returning true. Weight Unit = " + weightUnit + " Scale ID: " + scaleIndex);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
			JCoreLogger.Log(true,JCoreLogger.JCL_NOTICE,0,"[debug][setScaleInfo] Exception while parsing xml");
			throw new JposException(JPOS_E_ILLEGAL, "XML parsing error");
		}
	}

	private boolean isScaleAvailable(String scaleOutXML)
	{
		try
		{
			String firstSplit = this.argStruct.outXml.substring(this.argStruct.outXml.indexOf("value")+6);
			String secondSplit = firstSplit.substring(0,firstSplit.indexOf("value")-2);
			String thirdSplit [] = secondSplit.split(" ");
			if(thirdSplit.length > 1)
				return true;
			else
				return false;
		}
		catch(Exception e)
		{
			return false;
		}
	}
	/**
	 * Works on argStruct.outXml, the reply setScaleDetails just received. It takes the text from
	 * six characters past the first "value" to two characters before the next "value", splits it
	 * on spaces and parses the second token after removing "0x". Example: <value>03 0x02</value>
	 * gives "03 0x02", tokens "03" and "0x02", result 2. Fewer than two tokens or any exception
	 * gives 0.
	 */
	private int getWeightUnit(String scaleOutXML)
	{
		try
		{
			String [] splitArry ;
			String firstSplit = this.argStruct.outXml.substring(this.argStruct.outXml.indexOf("value")+6);
			String secondSplit = firstSplit.substring(0,firstSplit.indexOf("value")-2);
			splitArry = secondSplit.split(" ");
			if(splitArry.length <= 1)//Error condition
				return 0;
			return Integer.parseInt((splitArry[1]).replace("0x", ""));
		}
		catch(Exception e)
		{
			return 0;
		}
	}

	private void searchForScaleAttributes(StringBuffer sXml,ScaleRSMValue searchValue,int id) throws JposException
	{
		HashMap <Integer,ScaleRSMValue> XMLElements = new HashMap<Integer,ScaleRSMValue>();
		try
		{
			DocumentBuilderFactory factory=DocumentBuilderFactory.newInstance();
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			DocumentBuilder builder  = factory.newDocumentBuilder();

			InputSource oInputSource = new InputSource();
			oInputSource.setCharacterStream(new StringReader(sXml.toString()));
			Document xmlOut = builder.parse(oInputSource);
			xmlOut.getDocumentElement().normalize();
			XPath xPath = XPathFactory.newInstance().newXPath();

			String expression = "/outArgs/arg-xml/response/attrib_list/attribute";
			NodeList elements = (NodeList) xPath.compile(expression).evaluate(xmlOut, XPathConstants.NODESET);
			//Iterate through the List of child nodes
			for(int i=0;i<elements.getLength();i++)
			{
				Node elementObject = elements.item(i);
				if (elementObject.getNodeType() == Node.ELEMENT_NODE)
				{
					Element eElement = (Element) elementObject;
					if(eElement.getElementsByTagName("id").item(0).getTextContent().trim().equals(String.valueOf(id)))//Fetch the current requested value
					{
						searchValue.rawValue = eElement.getElementsByTagName("value").item(0).getTextContent().trim();
						searchValue.chType = eElement.getElementsByTagName("datatype").item(0).getTextContent().trim().charAt(0);
						break;
					}
				}
			}
		switch(searchValue.chType)
		{
		case 'S':
			searchValue.strValue = searchValue.rawValue;
			break;
		case 'B':
			searchValue.byteValue = Byte.parseByte(searchValue.rawValue);
			break;
		case 'C':
			searchValue.charValue = searchValue.rawValue.charAt(0);
			break;
		case 'D':
			searchValue.intValue = Integer.parseInt(searchValue.rawValue);
			break;
		case 'F':
			searchValue.booleanValue = searchValue.rawValue.equals("True");
			break;
		case 'I':
			searchValue.shortValue = Short.parseShort(searchValue.rawValue);
			break;
		case 'L':
			searchValue.intValue = Integer.parseInt(searchValue.rawValue);
			break;
		default:
			break;
		}
		}
		catch (Exception ex)
		{
			 JCoreLogger.Log(true,JCoreLogger.JCL_ERROR, JPOS_E_FAILURE,"Failed to pass the XML");
		}
	}
	/**
	 * Uses its own ArgStruct instead of the shared argStruct, so it does not overwrite a reply
	 * another command is reading. It gets the RSM_SCALE_READ_WEIGHT attribute of the given device
	 * and builds a ScaleWeight from the value; an empty reply or a missing value returns null.
	 */
	public ScaleWeight ReadWeight(int scannerID)
	{
		final String methodName = Thread.currentThread().getStackTrace()[1].getMethodName();
		JCoreLogger.Log('+',methodName,false,scannerID);
		ArgStruct argStruct = new ArgStruct();
		argStruct.clearArgStruct();
		StringBuilder inXml = new StringBuilder();
		inXml.append(JniXmlElement.ELEMENT_INARGS);
		inXml.append(JniXmlElement.ELEMENT_SCANNER_ID);
		inXml.append(scannerID);
		inXml.append(JniXmlElement.ELEMENT_SCANNER_ID_E);
		inXml.append(JniXmlElement.ELEMENT_CMDARGS);
		inXml.append(JniXmlElement.ELEMENT_ARGXML);
		inXml.append(JniXmlElement.ELEMENT_ATTR_LIST);
		inXml.append(ArgStruct.RSM_SCALE_READ_WEIGHT);
		inXml.append(JniXmlElement.ELEMENT_ATTR_LIST_E);
		inXml.append(JniXmlElement.ELEMENT_ARGXML_E);
		inXml.append( JniXmlElement.ELEMENT_CMDARGS_E);
		inXml.append(JniXmlElement.ELEMENT_INARGS_E);
		argStruct.inXml = inXml.toString();
		argStruct.opcode =ArgStruct. RSM_ATTR_GET;
		JCoreScale.jcoreScanner.ExecCommand(argStruct);

		if ( argStruct != null && !argStruct.outXml.isEmpty() ){
			XmlProcessor xmlProcessor = new XmlProcessor();
			String attrValue = xmlProcessor.getAttributeValue( argStruct.outXml);
			if( attrValue == null) {
				JCoreLogger.Log('-',methodName,false,"No weight read");
				return null;
			}
			ScaleWeight pWeight =  ScaleWeight.createFromAttributeValue(attrValue);
			JCoreLogger.Log('-',methodName,false,pWeight);
			return pWeight;
		}
		JCoreLogger.Log('-',methodName,false,"No weight read");
		return null;
	}
	public void setScaleLiveWeight(int weight)
	{
		this.scaleLiveWeight = weight;
	}
}// end of the class ScaleServiceImpl
