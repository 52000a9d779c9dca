/*
 * Decodes enumerated DID values and builds packeted DataIdentifier objects for variable-length
 * DIDs. A caller looks up a DidDefinition with performVariableLengthDids, picks a variant for the
 * raw bytes with getVariant, then passes both to createDid. createDid turns each signal of the
 * variant into a Subfield whose parameter comes from createParameter. The only shared state is the
 * static logger, and getVariant and createDid log failures and return null instead of throwing.
 */
package com.melbevan.dsp.domain.application.services;

import com.melbevan.dsp.domain.vehicle.data.module.did.DataType;
import com.melbevan.dsp.domain.vehicle.data.module.did.DidParameter;
import com.melbevan.dsp.domain.vehicle.data.module.did.DidType;
import com.melbevan.dsp.domain.vehicle.data.module.did.EnumValue;
import com.melbevan.dsp.domain.vehicle.data.module.did.EnumeratedDidParameter;
import com.melbevan.dsp.domain.vehicle.data.module.did.NumericDidParameter;
import com.melbevan.dsp.domain.vehicle.data.module.did.variablelength.DidJsonLoader;
import com.melbevan.dsp.domain.vehicle.data.module.did.variablelength.config.DidDefinition;
import com.melbevan.dsp.domain.vehicle.module.BaseModule;
import com.melbevan.dsp.domain.vehicle.module.did.DataIdentifier;
import com.melbevan.dsp.domain.vehicle.module.did.Subfield;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServiceProcessorUtil {

    private static final Logger LOG = LoggerFactory.getLogger(ServiceProcessorUtil.class);

/*
 * This function decodes the PIDs
 *      @Input byte Array (byte[] data) and DidParameter(DidParameter converter)
 *      @output String
 * */
public String decode(byte[] data, DidParameter converter) {


    // The bytes are read as one unsigned big-endian number, e.g. {(byte)0x80, 0x01} gives 32769.
    long value = new BigInteger(1, data).longValue();
    // The value is formatted three ways so that a member may be written as short hex, decimal or
    // four-digit hex: 32769 gives "0x8001", "32769" and "0x8001", while 5 gives "0x05", "5" and
    // "0x0005".
    String valHex = String.format("0x%02x",value);
    String valDec = String.format("%d",value);
    String valbyte = String.format("0x%04x",value);

     // The converter must be an EnumeratedDidParameter, or the cast throws ClassCastException.
     for (EnumValue val  : ((EnumeratedDidParameter)converter).getMembers()) {

        // Members are checked in list order and the first match wins; case is ignored, so "0X8001"
        // also matches.
        if(valHex.equalsIgnoreCase(val.getValue()) || valDec.equalsIgnoreCase(val.getValue()) || (val.getValue().equalsIgnoreCase(valbyte)))
            return val.getDescriptionTranslationKey();
    }

    // Null means no member matched the value.
    return null;
}
    /*
     * This function processes variable length Dids.
     * @Input int didID
     * @output DidDefinition
     * */
    public DidDefinition performVariableLengthDids(int didId) {

        DidJsonLoader didJsonLoader = new DidJsonLoader();
        // The ID becomes four uppercase hex digits with a 0x prefix, e.g. 18 gives "0x0012" and
        // 53504 gives "0xD100".
        String hexDid = String.format("0x%04X" , didId);
        return didJsonLoader.findDid(hexDid);

    }


    /*
     * This function returns the first variant that matches the byte array
     * @Input DidDefinition and byte array
     * @output DidDefinition.Variant
     * */
    public DidDefinition.Variant getVariant(DidDefinition definition, byte[] data) {
        DidDefinition.Variant variant = null;
        try{
            // Variants are tried in list order, so when several accept the data the first one is
            // used.
            variant = definition.getVariants().stream()
                .filter(v -> v.matches(data))
                .findFirst()
                .orElseThrow(() -> new NoSuchElementException("No matching variant found"));
        }


        catch (NoSuchElementException e) {
            // A missing variant is logged and not rethrown, so callers must handle a null result.
            LOG.error("No matching variant found for the provided data." , e);
        }

    return variant;
    }

    /*
     * This function will return Packeted Did of Data Identifier datatype
     * @Inputs DidDefinition definition
     *       DidDefinition.Variant variant
     *       BaseModule baseModule
     *       byte[] data
     * @output DataIdentifier
     */
    public DataIdentifier createDid(DidDefinition definition, DidDefinition.Variant variant, BaseModule baseModule, byte[] data) {
        DataIdentifier did = null;
        try {
            // Integer.decode reads the definition's DID string, so a "0x" prefix is parsed as hex;
            // the payload size is narrowed to short.
            did = new DataIdentifier(
                baseModule,
                Integer.decode(definition.getDid()),
                false,
                DidType.PACKETED,
                (short) variant.getPayloadBytes()
            );


            List<Subfield> fields = new ArrayList<>();
            for (DidDefinition.Signal signal : variant.getSignals()) {
                // Create parameter based on signal definition
                DidParameter parameter = createParameter(signal, data);

                fields.add(new Subfield(
                    did,
                    signal.getMsb(),
                    signal.getLsb(),
                    signal.getName(),
                    DataType.valueOf(signal.getDataType()),
                    parameter
                ));
            }
            // Subfields are added only once every signal has been converted.
            did.addSubfields(fields);
        } catch (Exception e) {
            // Any failure, such as an unknown data type name in DataType.valueOf or a missing
            // numeric condition, is logged; the result is null if construction failed, or a
            // DataIdentifier without subfields if a later step failed.
            LOG.error("Failed to create DataIdentifier for DID " , e);
        }


        return did;
    }

    /*
     * This function will create the DidParameter object based on the parameter type and variant rawBytes
     * @Inputs DidDefinition.Signal signal
     *         byte []data
     * @output DidParameter
     * */
    private DidParameter createParameter(DidDefinition.Signal signal, byte[] data) {
        DidDefinition.Parameter paramDef = signal.getParameter();

        // The type must equal "ENUM" exactly, with case; every other type is treated as numeric.
        if ("ENUM".equals(paramDef.getType())) {
            List<EnumValue> values = new ArrayList<>();
            // Each map key becomes the enum value and its mapped string the translation key, in
            // the map's iteration order.
            paramDef.getValues().forEach((key, value) -> {
                EnumValue e = new EnumValue();
                e.setValue(key);
                e.setDescriptionTranslationKey(value);
                values.add(e);
            });
            return new EnumeratedDidParameter(values, null);
        } else  {
            // The numeric scaling is chosen from the raw data, so one signal can carry different
            // factors per payload.
            DidDefinition.Parameter.ParameterCondition condition = paramDef.getMatchingCondition(data);
            if (condition == null) {
                // This exception reaches the catch in createDid and aborts the whole
                // DataIdentifier.
                throw new IllegalStateException("No matching parameter condition found for signal: " + signal.getName());
            }


            NumericDidParameter param = new NumericDidParameter();
            param.setDenominator(condition.getDenominator());
            param.setNumerator(condition.getNumerator());
            param.setOffset(condition.getOffset());
            param.setRangeLow(new BigDecimal(condition.getRangeLow()));
            param.setRangeHigh(new BigDecimal(condition.getRangeHigh()));
            param.setUnit(condition.getUnit());
            param.setDataType(DataType.valueOf(signal.getDataType()));
            // The codec is initialised only after scaling, range, unit and data type have all been
            // set.
            param.initializeCodec();
            return param;
                }


    }
}
