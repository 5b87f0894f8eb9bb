// Stand-in for the native scanner core binding, written for this project; not the real driver.
package com.zebra.jpos.jniscale;

/** The tags of the core's request XML; each *_E is the closer of its tag. */
public final class JniXmlElement {
	public static final String ELEMENT_INARGS = "<inArgs>";
	public static final String ELEMENT_INARGS_E = "</inArgs>";
	public static final String ELEMENT_SCANNER_ID = "<scannerID>";
	public static final String ELEMENT_SCANNER_ID_E = "</scannerID>";
	public static final String ELEMENT_CMDARGS = "<cmdArgs>";
	public static final String ELEMENT_CMDARGS_E = "</cmdArgs>";
	public static final String ELEMENT_ARGINT = "<arg-int>";
	public static final String ELEMENT_ARGINT_E = "</arg-int>";
	public static final String ELEMENT_ARGXML = "<arg-xml>";
	public static final String ELEMENT_ARGXML_E = "</arg-xml>";
	public static final String ELEMENT_ATTR_LIST = "<attrib_list>";
	public static final String ELEMENT_ATTR_LIST_E = "</attrib_list>";
	public static final String ELEMENT_ATTR = "<attribute>";
	public static final String ELEMENT_ATTR_E = "</attribute>";
	public static final String ELEMENT_ATTR_ID = "<id>";
	public static final String ELEMENT_ATTR_ID_E = "</id>";
	public static final String ELEMENT_ATTR_DATATYPE = "<datatype>";
	public static final String ELEMENT_ATTR_DATATYPE_E = "</datatype>";
	public static final String ELEMENT_ATTR_VALUE = "<value>";
	public static final String ELEMENT_ATTR_VALUE_E = "</value>";

	private JniXmlElement() {
	}
}
