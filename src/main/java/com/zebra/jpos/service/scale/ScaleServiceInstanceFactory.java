/*
 * Creates the scale service for a logical name. It reads the entry's service class property, loads
 * that class by name and calls its no-argument constructor, and the loader uses the
 * JposServiceInstance that comes back.
 */
package com.zebra.jpos.service.scale;

import jpos.JposConst;
import jpos.JposException;
import jpos.config.JposEntry;
import jpos.loader.JposServiceInstance;
import jpos.loader.JposServiceInstanceFactory;

/**
 * The factory that jpos.xml names: creates the service class of the entry.
 */
public class ScaleServiceInstanceFactory implements JposServiceInstanceFactory {

	@Override
	public JposServiceInstance createInstance(String logicalName, JposEntry entry) throws JposException {
		Object serviceClass = entry.getPropertyValue(JposEntry.SERVICE_CLASS_PROP_NAME);
		try {
			// A missing property becomes the class name "null" and fails to load. A class that is
			// not a JposServiceInstance fails the cast. Both cases are reported as
			// JPOS_E_NOSERVICE.
			return (JposServiceInstance) Class.forName(String.valueOf(serviceClass)).getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException | ClassCastException e) {
			throw new JposException(JposConst.JPOS_E_NOSERVICE, "Could not create the service " + serviceClass + " for " + logicalName, e);
		}
	}
}
