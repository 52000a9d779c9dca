/*
 * Holds a module's Service list and an int counter for service ids, for XML binding and Java
 * serialization. The list is transient, so default serialization skips it. writeObject and
 * readObject then write and read it by hand after the default fields. The two methods must keep
 * the same order, or deserialization reads the wrong stream data.
 */
package com.melbevan.dsp.domain.vehicle.data.module.service;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class ModuleSrvcs implements Serializable {

	private static final long serialVersionUID = 1673556821837589715L;
	
	private transient List<Service> services;
	/**
	 * Not transient, so defaultWriteObject saves the counter along with the object.
	 */
	private int maxServiceId = 0;
	
	public List<Service> getServices() {
		return services;
	}

	/**
	 * Despite its name, this replaces the services list and stores the given reference.
	 */
	public void setDataLinks(List<Service> services) {
		this.services = services;
	}

	/**
	 * @return the maxServiceId
	 */
	public Integer getMaxServiceIdAndIncrement() {
		// Returns the current value boxed, then adds one, so a fresh object hands out 0 first.
		return maxServiceId++;
	}

	public void add(Service subnet) {
		if ( services == null ) {
			services = new ArrayList<Service>();
		}
		services.add(subnet);
	}
	
	private void writeObject(ObjectOutputStream stream) throws IOException {
		stream.defaultWriteObject();
		// Every element must itself be Serializable, or this throws NotSerializableException.
		stream.writeObject(services);
	}

	/** Custom deserialization is needed.
	 * @param stream
	 * @throws IOException
	 * @throws ClassNotFoundException
	 */
	private void readObject(ObjectInputStream stream) throws IOException, ClassNotFoundException {
		stream.defaultReadObject();
		// The cast is unchecked, so a stream holding a different list type fails only later, when
		// an element is used.
		services = (List<Service>) stream.readObject();
	}
}
