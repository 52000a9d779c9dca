/*
 * Holds the DidConverter list as an XML root element, alongside a counter that hands out converter
 * ids.
 */
package com.melbevan.dsp.domain.vehicle.data.module.did;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class DidConverters implements Serializable{
	private static final long serialVersionUID = 1673556821837589715L;
	private List<DidConverter> converters;
	private short maxConverterId = 0;
	
	public DidConverters(){
		
	}
	public List<DidConverter> getConverters() {
		return converters;
	}

	public void setConverters(List<DidConverter> converter) {
		this.converters = converter;
	}

	/**
	 * Returns the counter and then increments it, so ids go 0, 1, 2 and so on, independent of the
	 * list size; after 32767 the short wraps to -32768.
	 */
	public short getMaxConverterIdAndIncrement() {
		return maxConverterId++;
	}
	/**
	 * Creates the list lazily, so getConverters returns null until the first add or setConverters.
	 */
	public void add(DidConverter converter){
		if (converters == null)
			converters = new ArrayList<DidConverter>();
		converters.add(converter);
    }
}
