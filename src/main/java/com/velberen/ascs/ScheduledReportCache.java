/*
 * Bundles a response document, attachment bytes and an index map into one serializable object; the
 * constructor stores the given references and each getter returns its field without copying.
 */
package com.velberen.ascs;

import java.io.Serializable;
import java.util.HashMap;

public class ScheduledReportCache implements Serializable {		
	
	private String respDoc;
	private byte[] attachment;
	/**
	 * Raw HashMap, so the types of its keys and values are not checked here.
	 */
	private HashMap indexMap;
		
	public ScheduledReportCache(String respDoc,byte[] attachment, HashMap indexMap) throws Exception{		
		this.respDoc = respDoc;	
		this.attachment = attachment;
		this.indexMap = indexMap;
	}
	
	/** returns the attachment */
	public byte[] getAttachment(){
		return attachment;
	}
	
	/** returns the indexes */
	public HashMap getIndexMap(){
		return indexMap;
	}
	
	/** returns the respDoc */
	public String getRespDoc(){
		return respDoc;
	}	
	
}
