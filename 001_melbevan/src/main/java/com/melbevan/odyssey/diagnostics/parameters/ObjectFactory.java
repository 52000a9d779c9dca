/*
 * JAXB registry that lets the binding context create empty ParameterSet and Parameter objects
 * while unmarshalling.
 */
package com.melbevan.odyssey.diagnostics.parameters;

import javax.xml.bind.annotation.XmlRegistry;

@XmlRegistry
public class ObjectFactory
{
	public ObjectFactory()
	{
	}

	public ParameterSet createParameterSet()
	{
		return new ParameterSet();
	}

	public Parameter createParameter()
	{
		return new Parameter();
	}
}
