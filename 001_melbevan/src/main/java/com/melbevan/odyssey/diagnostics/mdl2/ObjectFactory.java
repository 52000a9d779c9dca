package com.melbevan.odyssey.diagnostics.mdl2;

import java.math.BigInteger;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.namespace.QName;

/** Class which implements the Jaxb object factory for MDL2 */
@XmlRegistry
public class ObjectFactory {

    /**
     * Each QName must match the namespace and name of its XmlElementDecl below. All of them use
     * the package's MDL2 namespace.
     */
    private final static QName RANGELOW_QNAME = new QName("http://www.odyssey.melbevan.com/diagnostics/MDL2", "range-low");
    private final static QName RANGEHIGH_QNAME = new QName("http://www.odyssey.melbevan.com/diagnostics/MDL2", "range-high");
    private final static QName OFFSET_QNAME = new QName("http://www.odyssey.melbevan.com/diagnostics/MDL2", "offset");
    private final static QName UNITS_QNAME = new QName("http://www.odyssey.melbevan.com/diagnostics/MDL2", "units");
    private final static QName NUMERATOR_QNAME = new QName("http://www.odyssey.melbevan.com/diagnostics/MDL2", "numerator");
    private final static QName DENOMINATOR_QNAME = new QName("http://www.odyssey.melbevan.com/diagnostics/MDL2", "denominator");
    private final static QName SIGNAL_QNAME = new QName("http://www.odyssey.melbevan.com/diagnostics/MDL2", "signal");

    /**
     * Create a new ObjectFactory that can be used to create new instances of schema derived classes for package: com.melbevan.odyssey.diagnostics.mdl2
     * 
     */
    public ObjectFactory() {
    }

    /**
     * Create an instance of {@link BcdParameters }
     * 
     */
    public BcdParameters createBcdParameters() {
        // Returns a new, empty instance. Any lists inside it are created on first access.
        return new BcdParameters();
    }

    /**
     * Create an instance of {@link Dids }
     * 
     */
    public Dids createDids() {
        return new Dids();
    }

    /**
     * Create an instance of {@link Did }
     * 
     */
    public Did createDid() {
        return new Did();
    }

    /**
     * Create an instance of {@link Commands }
     * 
     */
    public Commands createCommands() {
        return new Commands();
    }

    /**
     * Create an instance of {@link AsciiParameters }
     * 
     */
    public AsciiParameters createAsciiParameters() {
        return new AsciiParameters();
    }

    /**
     * Create an instance of {@link SignalType }
     * 
     */
    public SignalType createSignalType() {
        return new SignalType();
    }

    /**
     * Create an instance of {@link Converters }
     * 
     */
    public Converters createConverters() {
        return new Converters();
    }

    /**
     * Create an instance of {@link Converter }
     * 
     */
    public Converter createConverter() {
        return new Converter();
    }

    /**
     * Create an instance of {@link NumParameter }
     * 
     */
    public NumParameter createNumParameter() {
        return new NumParameter();
    }

    /**
     * Create an instance of {@link EnumParameter }
     * 
     */
    public EnumParameter createEnumParameter() {
        return new EnumParameter();
    }

    /**
     * Create an instance of {@link Signals }
     * 
     */
    public Signals createSignals() {
        return new Signals();
    }

    /**
     * Create an instance of {@link MasterDidList2 }
     * 
     */
    public MasterDidList2 createMasterDidList2() {
        return new MasterDidList2();
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link Float }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://www.odyssey.melbevan.com/diagnostics/MDL2", name = "range-low")
    public JAXBElement<Float> createRangeLow(Float value) {
        // A null scope makes this a global element declaration, not one tied to a containing type.
        return new JAXBElement<Float>(RANGELOW_QNAME, Float.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link Float }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://www.odyssey.melbevan.com/diagnostics/MDL2", name = "range-high")
    public JAXBElement<Float> createRangeHigh(Float value) {
        return new JAXBElement<Float>(RANGEHIGH_QNAME, Float.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link Float }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://www.odyssey.melbevan.com/diagnostics/MDL2", name = "offset")
    public JAXBElement<Float> createOffset(Float value) {
        // A missing offset element is read as 0.0 by the primitive field, not as null.
        return new JAXBElement<Float>(OFFSET_QNAME, Float.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link String }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://www.odyssey.melbevan.com/diagnostics/MDL2", name = "units")
    public JAXBElement<String> createUnits(String value) {
        return new JAXBElement<String>(UNITS_QNAME, String.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link BigInteger }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://www.odyssey.melbevan.com/diagnostics/MDL2", name = "numerator")
    public JAXBElement<BigInteger> createNumerator(BigInteger value) {
        // Declared as a global element so it can be built and marshalled on its own outside a
        // num-parameter.
        return new JAXBElement<BigInteger>(NUMERATOR_QNAME, BigInteger.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link BigInteger }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://www.odyssey.melbevan.com/diagnostics/MDL2", name = "denominator")
    public JAXBElement<BigInteger> createDenominator(BigInteger value) {
        return new JAXBElement<BigInteger>(DENOMINATOR_QNAME, BigInteger.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link SignalType }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://www.odyssey.melbevan.com/diagnostics/MDL2", name = "signal")
    public JAXBElement<SignalType> createSignal(SignalType value) {
        // SignalType has no XmlRootElement. Wrapping it here is what lets a signal be marshalled
        // as a standalone element.
        return new JAXBElement<SignalType>(SIGNAL_QNAME, SignalType.class, null, value);
    }

}
