/*
 * Decodes raw DID bytes into a value typed by the caller; XmlSeeAlso registers the three
 * implementations.
 */
package com.melbevan.dsp.domain.vehicle.data.module.did;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlSeeAlso;

@XmlSeeAlso({ NumericDidParameter.class, EnumeratedDidParameter.class, AsciiDidParameter.class })
public interface DidParameter extends Serializable {
	<T> T decode(byte[] data);
}
