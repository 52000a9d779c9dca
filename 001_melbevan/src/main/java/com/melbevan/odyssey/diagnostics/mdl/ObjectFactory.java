package com.melbevan.odyssey.diagnostics.mdl;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.namespace.QName;

/**
 * This object contains factory methods for each 
 * Java content interface and Java element interface 
 * generated in the com.melbevan.odyssey.diagnostics.mdl package. 
 * <p>An ObjectFactory allows you to programatically 
 * construct new instances of the Java representation 
 * for XML content. The Java representation of XML 
 * content can consist of schema derived interfaces 
 * and classes representing the binding of schema 
 * type definitions, element declarations and model 
 * groups.  Factory methods for each of these are 
 * provided in this class.
 * 
 */
@XmlRegistry
public class ObjectFactory {

	/**
	 * This must match the namespace in package-info, or signal elements built here would not match
	 * the ones bound from documents.
	 */
	private static final QName SIGNAL_QNAME = new QName("http://www.schemas.example/diagnostics/MDL", "signal");

	/**
	 * Create a new ObjectFactory that can be used to create new instances of schema derived classes for package: com.melbevan.odyssey.diagnostics.mdl
	 * 
	 */
	public ObjectFactory() {
	}

	/**
	 * Create an instance of {@link Command }
	 * 
	 */
	public Command createCommand() {
		return new Command();
	}

	/**
	 * Create an instance of {@link Modules }
	 * 
	 */
	public Modules createModules() {
		return new Modules();
	}

	/**
	 * Create an instance of {@link Module }
	 * 
	 */
	public Module createModule() {
		return new Module();
	}

	/**
	 * Create an instance of {@link ComplexTools }
	 * 
	 */
	public ComplexTools createComplexTools() {
		return new ComplexTools();
	}

	/**
	 * Create an instance of {@link ComplexTool }
	 * 
	 */
	public ComplexTool createComplexTool() {
		return new ComplexTool();
	}

	/**
	 * Create an instance of {@link Override }
	 * 
	 */
	public Override createOverride() {
		// Inside this package the simple name Override means this class, which shadows
		// java.lang.Override. An @Override written in this package therefore needs the full
		// java.lang name.
		return new Override();
	}

	/**
	 * Create an instance of {@link Acronym }
	 * 
	 */
	public Acronym createAcronym() {
		return new Acronym();
	}

	/**
	 * Create an instance of {@link MasterDidList }
	 * 
	 */
	public MasterDidList createMasterDidList() {
		return new MasterDidList();
	}

	/**
	 * Create an instance of {@link SignalType }
	 * 
	 */
	public SignalType createSignalType() {
		return new SignalType();
	}

	/**
	 * Create an instance of {@link JAXBElement }{@code <}{@link SignalType }{@code >}
	 * 
	 */
	@XmlElementDecl(namespace = "http://www.schemas.example/diagnostics/MDL", name = "signal")
	public JAXBElement<SignalType> createSignal(SignalType value) {
		// SignalType has no XmlRootElement, so it can only be marshalled on its own when wrapped
		// like this. The null scope makes it a global element.
		return new JAXBElement<>(SIGNAL_QNAME, SignalType.class, null, value);
	}

}
