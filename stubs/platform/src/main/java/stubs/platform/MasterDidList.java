// Stand-in for the platform's master DID list (MDL2): DIDs, their signals, the signals' converters and tools, read from a plain XML file.
package stubs.platform;

import com.melbevan.fdrs.comms.rnd.model.mdl2.api.AsciiParameters;
import com.melbevan.fdrs.comms.rnd.model.mdl2.api.Converter;
import com.melbevan.fdrs.comms.rnd.model.mdl2.api.Did;
import com.melbevan.fdrs.comms.rnd.model.mdl2.api.EnumParameter;
import com.melbevan.fdrs.comms.rnd.model.mdl2.api.NumParameter;
import com.melbevan.fdrs.comms.rnd.model.mdl2.api.SignalType;
import com.melbevan.fdrs.comms.rnd.model.masterlists.impl.ParameterImpl;
import com.melbevan.fdrs.comms.rnd.model.mdl2.pojo.AsciiParametersImpl;
import com.melbevan.fdrs.masterlists.ComplexTool;
import com.melbevan.fdrs.masterlists.ComplexTools;
import com.melbevan.fdrs.masterlists.Parameter;
import com.melbevan.fdrs.masterlists.ParameterOverride;
import com.melbevan.fdrs.masterlists.ParameterSet;

import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The file format:
 * <pre>
 * &lt;masterDidList&gt;
 *   &lt;converter id="2"&gt;                       one of: numeric, enum elements, ascii
 *     &lt;numeric numerator="1" denominator="4" offset="0" units="rpm" rangeLow="0" rangeHigh="16383.75"/&gt;
 *     &lt;enum value="0x01" description="On" key="state.on"/&gt;
 *     &lt;ascii fill="0x00" justification="left"/&gt;
 *   &lt;/converter&gt;
 *   &lt;did id="0xF40C" type="SINGLE_VALUE" size="2"&gt;    size defaults to the bytes the signals span
 *     &lt;signal id="ENGINE_RPM" type="unsigned" msb="15" lsb="0" converter="2" spec="GGDS"&gt;  spec: optional, comma list
 *       &lt;tool id="T1"&gt;&lt;parameter id="UNITS_RAW" type="STRING" value="rpm"/&gt;
 *         &lt;override uid="U1" prodspecUid="P1" enabled="true"/&gt;&lt;/tool&gt;
 *     &lt;/signal&gt;
 *   &lt;/did&gt;
 * &lt;/masterDidList&gt;
 * </pre>
 */
public final class MasterDidList {

    private final Map<String, DidEntry> dids = new LinkedHashMap<>();
    private final Map<String, ConverterEntry> converters = new LinkedHashMap<>();

    private MasterDidList() {
    }

    /** Reads the file at the URI; IllegalArgumentException when it cannot be read or is malformed. */
    public static MasterDidList read(URI uri) {
        try (InputStream in = uri.toURL().openStream()) {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            Element root = factory.newDocumentBuilder().parse(in).getDocumentElement();
            MasterDidList list = new MasterDidList();
            for (Element c : children(root, "converter")) {
                ConverterEntry converter = new ConverterEntry(c);
                list.converters.put(converter.id, converter);
            }
            for (Element d : children(root, "did")) {
                DidEntry did = new DidEntry(d);
                list.dids.put(did.id, did);
            }
            return list;
        } catch (Exception e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    /** "0x" and four upper-case hex digits. */
    public static String didId(int id) {
        return String.format("0x%04X", id);
    }

    private static String normalise(String id) {
        return didId(Integer.decode(id.trim()));
    }

    /** The DID of an id ("0xF188", any case), null if the list lacks it. */
    public Did did(String id) {
        return dids.get(normalise(id));
    }

    /** A new list of the DID's signals for a specification category (null: all); empty if the list lacks the DID. */
    public List<SignalType> signals(String id, String spec) {
        List<SignalType> result = new ArrayList<>();
        DidEntry did = dids.get(normalise(id));
        if (did != null) {
            for (SignalEntry s : did.signals) {
                if (spec == null || s.specs.isEmpty() || s.specs.contains(spec)) {
                    result.add(s);
                }
            }
        }
        return result;
    }

    /** Null for a null or unknown id. */
    public Converter converter(String id) {
        return id == null ? null : converters.get(id);
    }

    private static List<Element> children(Element parent, String name) {
        List<Element> result = new ArrayList<>();
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && ((Element) n).getTagName().equals(name)) {
                result.add((Element) n);
            }
        }
        return result;
    }

    private static String attr(Element e, String name) {
        return e.hasAttribute(name) ? e.getAttribute(name) : null;
    }

    private static final class DidEntry implements Did {
        final String id;
        final String type;
        final Integer size;
        final List<SignalEntry> signals = new ArrayList<>();

        DidEntry(Element e) {
            id = normalise(e.getAttribute("id"));
            for (Element s : children(e, "signal")) {
                signals.add(new SignalEntry(s, id));
            }
            int highestMsb = signals.stream().mapToInt(SignalEntry::getMsb).max().orElse(7);
            size = attr(e, "size") != null ? Integer.valueOf(e.getAttribute("size")) : highestMsb / 8 + 1;
            type = attr(e, "type") != null ? e.getAttribute("type") : signals.size() > 1 ? "PACKETED" : "SINGLE_VALUE";
        }

        @Override
        public String getId() {
            return id;
        }

        @Override
        public String getType() {
            return type;
        }

        @Override
        public Integer getSize() {
            return size;
        }

        @Override
        public List<SignalType> getSignalTypes() {
            return new ArrayList<>(signals);
        }
    }

    private static final class SignalEntry implements SignalType {
        final String didId;
        final String signalId;
        final String mdlId;
        final String type;
        final int msb;
        final int lsb;
        final String converterId;
        final List<String> specs;
        final List<ComplexTool> tools = new ArrayList<>();

        SignalEntry(Element e, String didId) {
            this.didId = didId;
            signalId = e.getAttribute("id");
            mdlId = attr(e, "mdlId") != null ? e.getAttribute("mdlId") : didId + ":" + signalId;
            type = e.getAttribute("type").toLowerCase();
            msb = Integer.parseInt(e.getAttribute("msb"));
            lsb = Integer.parseInt(e.getAttribute("lsb"));
            converterId = attr(e, "converter");
            specs = attr(e, "spec") == null ? Collections.emptyList() : Arrays.asList(e.getAttribute("spec").split(","));
            for (Element t : children(e, "tool")) {
                tools.add(new ToolEntry(t));
            }
        }

        @Override
        public String getType() {
            return type;
        }

        @Override
        public List<?> getConverterOverrides() {
            return Collections.emptyList();
        }

        @Override
        public String getMdlId() {
            return mdlId;
        }

        @Override
        public String getSignalId() {
            return signalId;
        }

        @Override
        public String getDidName() {
            return didId;
        }

        @Override
        public String getConverterId() {
            return converterId;
        }

        @Override
        public int getMsb() {
            return msb;
        }

        @Override
        public int getLsb() {
            return lsb;
        }

        @Override
        public ComplexTools getComplexTools() {
            return () -> tools;
        }
    }

    private static final class ToolEntry implements ComplexTool {
        final String id;
        final List<Parameter> parameters = new ArrayList<>();
        final List<ParameterOverride> overrides = new ArrayList<>();

        ToolEntry(Element e) {
            id = e.getAttribute("id");
            for (Element p : children(e, "parameter")) {
                parameters.add(new ParameterImpl(p.getAttribute("id"), p.getAttribute("type"), p.getAttribute("value")));
            }
            for (Element o : children(e, "override")) {
                overrides.add(new OverrideEntry(o.getAttribute("uid"), o.getAttribute("prodspecUid"),
                        !"false".equals(o.getAttribute("enabled"))));
            }
        }

        @Override
        public String getId() {
            return id;
        }

        @Override
        public List<ParameterOverride> getOverrides() {
            return overrides;
        }

        @Override
        public ParameterSet getParameterSet() {
            return () -> parameters;
        }
    }

    private static final class OverrideEntry implements ParameterOverride {
        final String uid;
        final String prodspecUid;
        final boolean enabled;

        OverrideEntry(String uid, String prodspecUid, boolean enabled) {
            this.uid = uid;
            this.prodspecUid = prodspecUid;
            this.enabled = enabled;
        }

        @Override
        public String getUid() {
            return uid;
        }

        @Override
        public String getProdspecUid() {
            return prodspecUid;
        }

        @Override
        public boolean getEnabled() {
            return enabled;
        }
    }

    private static final class ConverterEntry implements Converter {
        final String id;
        final List<NumParameter> numeric = new ArrayList<>();
        final List<EnumParameter> enums = new ArrayList<>();
        final AsciiParameters ascii;

        ConverterEntry(Element e) {
            id = e.getAttribute("id");
            for (Element n : children(e, "numeric")) {
                numeric.add(new NumEntry(n));
            }
            for (Element n : children(e, "enum")) {
                enums.add(new EnumEntry(n.getAttribute("value"), n.getAttribute("description"), attr(n, "key")));
            }
            List<Element> a = children(e, "ascii");
            if (a.isEmpty()) {
                ascii = null;
            } else {
                ascii = new AsciiParametersImpl();
                ascii.setAsciiFillValue(attr(a.get(0), "fill") != null ? a.get(0).getAttribute("fill") : "0x00");
                ascii.setJustification(attr(a.get(0), "justification") != null
                        ? a.get(0).getAttribute("justification") : "left");
            }
        }

        @Override
        public String getId() {
            return id;
        }

        @Override
        public List<NumParameter> getNumParameter() {
            return numeric;
        }

        @Override
        public List<EnumParameter> getEnumParameter() {
            return enums;
        }

        @Override
        public AsciiParameters getAsciiParameters() {
            return ascii;
        }
    }

    private static final class NumEntry implements NumParameter {
        final long numerator;
        final long denominator;
        final float offset;
        final String units;
        final float rangeLow;
        final float rangeHigh;

        NumEntry(Element e) {
            numerator = Long.parseLong(value(e, "numerator", "1"));
            denominator = Long.parseLong(value(e, "denominator", "1"));
            offset = Float.parseFloat(value(e, "offset", "0"));
            units = value(e, "units", "");
            rangeLow = Float.parseFloat(value(e, "rangeLow", "0"));
            rangeHigh = Float.parseFloat(value(e, "rangeHigh", "0"));
        }

        private static String value(Element e, String name, String fallback) {
            return attr(e, name) != null ? e.getAttribute(name) : fallback;
        }

        @Override
        public long getNumerator() {
            return numerator;
        }

        @Override
        public long getDenominator() {
            return denominator;
        }

        @Override
        public float getOffset() {
            return offset;
        }

        @Override
        public String getUnits() {
            return units;
        }

        @Override
        public float getRangeLow() {
            return rangeLow;
        }

        @Override
        public float getRangeHigh() {
            return rangeHigh;
        }
    }

    private static final class EnumEntry implements EnumParameter {
        final String value;
        final String description;
        final String key;

        EnumEntry(String value, String description, String key) {
            this.value = value;
            this.description = description;
            this.key = key;
        }

        @Override
        public String getDescription() {
            return description;
        }

        @Override
        public String getValue() {
            return value;
        }

        @Override
        public String getDescriptionTranslationKey() {
            return key;
        }
    }
}
