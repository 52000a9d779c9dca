package com.melbevan.odyssey.diagnostics.msl;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.bind.annotation.adapters.CollapsedStringAdapter;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;
import javax.xml.namespace.QName;

/**
 * This object contains factory methods for each Java content interface and Java
 * element interface generated in the
 * com.melbevan.odyssey.diagnostics.msl package.
 * <p>
 * An ObjectFactory allows you to programatically construct new instances of the
 * Java representation for XML content. The Java representation of XML content
 * can consist of schema derived interfaces and classes representing the binding
 * of schema type definitions, element declarations and model groups. Factory
 * methods for each of these are provided in this class.
 * 
 */
@XmlRegistry
public class ObjectFactory {

	/**
	 * This is the qualified name used for standalone NAME elements. It must use the same namespace
	 * as the package so the element is recognised when marshalling and unmarshalling.
	 */
	private final static QName NAME_QNAME = new QName("http://www.odyssey.melbevan.com/diagnostics/MSL", "NAME");

	/**
	 * Create a new ObjectFactory that can be used to create new instances of
	 * schema derived classes for package:
	 * com.melbevan.odyssey.diagnostics.msl
	 * 
	 */
	public ObjectFactory() {
	}

	/**
	 * Create an instance of {@link MODULES }
	 * 
	 */
	public MODULES createMODULES() {
		// Each create method only calls the no-argument constructor. List properties therefore
		// start null and are created by their getters on first access.
		return new MODULES();
	}

	/**
	 * Create an instance of {@link MODULE }
	 * 
	 */
	public MODULE createMODULE() {
		return new MODULE();
	}

	/**
	 * Create an instance of {@link SERVICE }
	 * 
	 */
	public SERVICE createSERVICE() {
		return new SERVICE();
	}

	/**
	 * Create an instance of {@link NEGATIVERESPONSECODES }
	 * 
	 */
	public NEGATIVERESPONSECODES createNEGATIVERESPONSECODES() {
		return new NEGATIVERESPONSECODES();
	}

	/**
	 * Create an instance of {@link NRCDEF }
	 * 
	 */
	public NRCDEF createNRCDEF() {
		return new NRCDEF();
	}

	/**
	 * Create an instance of {@link SPRSUPPORTED }
	 * 
	 */
	public SPRSUPPORTED createSPRSUPPORTED() {
		return new SPRSUPPORTED();
	}

	/**
	 * Create an instance of {@link SUBFUNCTIONSSUPPORTED }
	 * 
	 */
	public SUBFUNCTIONSSUPPORTED createSUBFUNCTIONSSUPPORTED() {
		return new SUBFUNCTIONSSUPPORTED();
	}

	/**
	 * Create an instance of {@link SUBFUNCTIONPARAMETER }
	 * 
	 */
	public SUBFUNCTIONPARAMETER createSUBFUNCTIONPARAMETER() {
		return new SUBFUNCTIONPARAMETER();
	}

	/**
	 * Create an instance of {@link MASTERSERVICELIST }
	 * 
	 */
	public MASTERSERVICELIST createMASTERSERVICELIST() {
		return new MASTERSERVICELIST();
	}

	/**
	 * Create an instance of {@link JAXBElement }{@code <}{@link String }
	 * {@code >}
	 * 
	 */
	@XmlElementDecl(namespace = "http://www.odyssey.melbevan.com/diagnostics/MSL", name = "NAME")
	@XmlJavaTypeAdapter(CollapsedStringAdapter.class)
	public JAXBElement<String> createNAME(String value) {
		// The null scope declares NAME as a global element, not one local to a parent type. The
		// value is wrapped exactly as given, with no trimming done in this method.
		return new JAXBElement<String>(NAME_QNAME, String.class, null, value);
	}

}
