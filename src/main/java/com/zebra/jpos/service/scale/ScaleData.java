/*
 * Holds the id, type, port and model of one scale in public fields set by the constructors.
 */
package com.zebra.jpos.service.scale;

public class ScaleData {
	public int scaleId;
	public String scaleType;
	public String port;
	public String scaleModel;

	public ScaleData(int scaleId, String scaleType, String port,String scaleModel) {
		this.scaleId = scaleId;
		this.scaleType = scaleType;
		this.port = port;
		this.scaleModel=scaleModel;
	}
	
	/**
	 * Leaves scaleModel null.
	 */
	public ScaleData(int scaleId, String scaleType, String port) {
		this.scaleId = scaleId;
		this.scaleType = scaleType;
		this.port = port;		
	}
		
}
