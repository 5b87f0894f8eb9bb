// Stand-in for a POS application and for the JavaPOS Scale device control, which no registry
// serves here: it gets the service through the JavaPOS config loader, as a control does, and
// receives the service's events. The stand-in scanner core plays the scale.
package com.zebra.jpos.example;

import com.zebra.jpos.jniscale.JCoreScale;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import jpos.BaseControl;
import jpos.JposConst;
import jpos.JposException;
import jpos.events.DataEvent;
import jpos.events.DirectIOEvent;
import jpos.events.ErrorEvent;
import jpos.events.JposEvent;
import jpos.events.OutputCompleteEvent;
import jpos.events.StatusUpdateEvent;
import jpos.loader.JposServiceConnection;
import jpos.loader.JposServiceLoader;
import jpos.services.EventCallbacks;
import jpos.services.ScaleService114;

public class ScaleExample implements EventCallbacks {
	/** The service that the loader created for the logical name. */
	public final ScaleService114 scale;
	/** Every event received, in order. */
	public final List<JposEvent> events = new CopyOnWriteArrayList<>();
	/** The answer given to each ErrorEvent. */
	public volatile int errorResponse = JposConst.JPOS_ER_CLEAR;
	private final JposServiceConnection connection;
	// The control the events come from; the service only uses it as their source.
	private final BaseControl control = (BaseControl) Proxy.newProxyInstance(BaseControl.class.getClassLoader(),
			new Class<?>[] { BaseControl.class }, (proxy, method, args) -> {
				if (method.getDeclaringClass() == Object.class)
					return method.invoke(this, args);
				// Every BaseControl method throws here, unlike a real JavaPOS control. Only Object
				// methods answer, and they answer for this ScaleExample.
				throw new UnsupportedOperationException(method.getName());
			});

	public ScaleExample(String logicalName) throws JposException {
		connection = JposServiceLoader.findService(logicalName);
		connection.connect();
		scale = (ScaleService114) connection.getService();
	}

	/** Closes the service and lets the loader drop it. */
	public void close() throws JposException {
		scale.close();
		connection.disconnect();
	}

	@Override
	public BaseControl getEventSource() {
		return control;
	}

	@Override
	public void fireDataEvent(DataEvent e) {
		System.out.println("DataEvent status=" + e.getStatus());
		events.add(e);
	}

	@Override
	public void fireDirectIOEvent(DirectIOEvent e) {
		System.out.println("DirectIOEvent number=" + e.getEventNumber());
		events.add(e);
	}

	@Override
	public void fireErrorEvent(ErrorEvent e) {
		System.out.println("ErrorEvent code=" + e.getErrorCode() + " extended=" + e.getErrorCodeExtended());
		e.setErrorResponse(errorResponse);
		events.add(e);
	}

	@Override
	public void fireOutputCompleteEvent(OutputCompleteEvent e) {
		System.out.println("OutputCompleteEvent id=" + e.getOutputID());
		events.add(e);
	}

	@Override
	public void fireStatusUpdateEvent(StatusUpdateEvent e) {
		System.out.println("StatusUpdateEvent status=" + e.getStatus());
		events.add(e);
	}

	/** For each weight given, puts a stable reading of it on the scale and prints what readWeight returns. */
	public static void main(String[] args) throws JposException {
		ScaleExample app = new ScaleExample("Scale");
		app.scale.open("Scale", app);
		app.scale.claim(1000);
		app.scale.setDeviceEnabled(true);
		for (String arg : args) {
			int weight = Integer.parseInt(arg);
			JCoreScale.jcoreScanner.setReading(weight == 0 ? 5 : 6, 0, weight);
			int[] read = new int[1];
			try {
				app.scale.readWeight(read, 1000);
				System.out.println("readWeight " + weight + ": " + read[0]);
			} catch (JposException e) {
				System.out.println("readWeight " + weight + ": JposException " + e.getErrorCode() + " (extended "
						+ e.getErrorCodeExtended() + "): " + e.getMessage());
			}
		}
		app.close();
	}
}
