/*
 * Builds DataIdentifier and Subfield models for a module's DID from MDL2 data fetched through
 * command invocations. getDidByAddress finds the current application and loads the DID's signals.
 * It turns each signal into a Subfield via getDidBySignal, gathers them under one DataIdentifier
 * and then refreshes its type and size. Signal converters become numeric, enumerated or ASCII
 * DidParameters, with enum descriptions interned in DidStateService. Lookup failures of the caught
 * exception types are logged and surface as null results.
 */
package com.melbevan.dsp.domain.vehicle.data.api.impl;

import com.melbevan.dsp.domain.utilities.helpers.ServiceHelper;
import com.melbevan.dsp.domain.vehicle.VirtualNetwork;
import com.melbevan.dsp.domain.vehicle.data.module.did.AsciiDidParameter;
import com.melbevan.dsp.domain.vehicle.data.module.did.DataType;
import com.melbevan.dsp.domain.vehicle.data.module.did.DidParameter;
import com.melbevan.dsp.domain.vehicle.data.module.did.DidType;
import com.melbevan.dsp.domain.vehicle.data.module.did.EnumValue;
import com.melbevan.dsp.domain.vehicle.data.module.did.EnumeratedDidParameter;
import com.melbevan.dsp.domain.vehicle.data.module.did.EnumeratedDidParameterDecoder;
import com.melbevan.dsp.domain.vehicle.data.module.did.NumericDidParameter;
import com.melbevan.dsp.domain.vehicle.data.module.did.tool.Param;
import com.melbevan.dsp.domain.vehicle.module.did.DataIdentifier;
import com.melbevan.dsp.domain.vehicle.module.did.Subfield;
import com.melbevan.dsp.domain.vehicle.services.ServiceProcessor;
import com.melbevan.fdrs.comms.rnd.model.masterlists.impl.ParameterImpl;
import com.melbevan.fdrs.comms.rnd.model.mdl2.api.AsciiParameters;
import com.melbevan.fdrs.comms.rnd.model.mdl2.api.Converter;
import com.melbevan.fdrs.comms.rnd.model.mdl2.api.Did;
import com.melbevan.fdrs.comms.rnd.model.mdl2.api.EnumParameter;
import com.melbevan.fdrs.comms.rnd.model.mdl2.api.NumParameter;
import com.melbevan.fdrs.comms.rnd.model.mdl2.pojo.AsciiParametersImpl;
import com.melbevan.otx.api.complextool.command.GetMdlDid;
import com.melbevan.otx.api.complextool.command.GetSignalConverter;
import com.melbevan.otx.api.complextool.exceptions.ComplexToolException;
import com.melbevan.otx.command.exception.FdrsRuntimeException;
import com.melbevan.otx.command.invoker.CommandInvoker;
import com.melbevan.otx.services.application.command.GetBatonOwner;
import com.melbevan.otx.services.application.model.Application;
import com.melbevan.otx.services.application.model.ApplicationBuilder;
import com.melbevan.otx.services.application.model.BatonOwner;
import com.melbevan.otx.services.user.config.SignalId;
import com.melbevan.otx.services.vehicle.VehicleData;
import com.melbevan.otx.services.vehicle.command.GetVehicleData;
import com.melbevan.otx.services.vehicle.exception.VehicleServiceException;
import com.melbevan.otx.services.vehicle.model.MdlDid;
import com.melbevan.otx.services.vehicle.model.Parameter;
import com.melbevan.otx.services.vehicle.model.Signal;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MdlDidListHelper {
    /**
     * Runs the signal converter and MDL DID commands. getCurrentApplication obtains its own
     * invoker from ServiceHelper instead.
     */
    private CommandInvoker commandInvoker;
    private static final Logger LOG = LoggerFactory.getLogger(MdlDidListHelper.class);

    public MdlDidListHelper(CommandInvoker commandInvoker) {
        this.commandInvoker = commandInvoker;
    }

    /**
     * Loads the signals of the subfield's DID at its module address. Returns the named parameter
     * of the first signal whose msb and lsb equal the subfield's; a matching signal that lacks the
     * parameter is passed over and the search goes on. Returns null when nothing matches.
     */
    public Param getParamsForCurrentTool(Subfield subfield, String paramName, String applicationId) {
        List<Signal> signals = getSignalByDidIdAndSpec(subfield.getDid().getId(), subfield.getDid().getModule().getAddress(), applicationId);

        // Both checks are needed: a missing MdlDid gives an empty list, while an MdlDid's own
        // signal list is passed through unchecked.
        if (signals != null && !signals.isEmpty()) {
            for (Signal signal : signals) {
                if (signal.getMsb() == subfield.getMsb() &&
                        signal.getLsb() == subfield.getLsb()) {
                    Parameter parameter = signal.getParameter(paramName);
                    if (parameter != null) {

                        // The vehicle-model parameter is copied into a masterlists ParameterImpl
                        // because Param is built from that type.
                        com.melbevan.fdrs.masterlists.Parameter mdlParam = new ParameterImpl(parameter.getId(), parameter.getType(), parameter.getValue());

                        return new Param(mdlParam);
                    }
                }
            }
        } else {
            LOG.warn("Unable to find MDL2 entry for DID: " + subfield.getDid().getId());
        }
        return null;
    }

    /**
     * Finds one signal by DID id and signal id in the application's MDL data and wraps its named
     * parameter. Returns null when the signal or the parameter is missing.
     */
    public Param getParamsForCurrentTool(SignalId signalId, String paramName,Application application){
        Signal signal = getSignalBySignalIdAndDidId(signalId.getDidId(), signalId.getId(), signalId.getNodeAddress(),application);

        if (signal != null && signal.getParameter(paramName) != null) {
            Parameter parameter = signal.getParameter(paramName);
            com.melbevan.fdrs.masterlists.Parameter mdlParameter = new ParameterImpl(parameter.getId(), parameter.getType(), parameter.getValue());
            return new Param(mdlParameter);
        }


        return null;
    }

    /**
     * The DID id, node address and current application drive the lookup. The result is null when
     * no signals resolve into subfields; otherwise it carries the MDL flag and the node-specific
     * type and size.
     */
    public DataIdentifier getDidByAddress(int address, String spec, int nodeAddress) {
        ServiceProcessor serviceProcessor = ServiceHelper.getService(ServiceProcessor.class);
        VehicleData vehicleManufacturer = commandInvoker.invoke(new GetVehicleData());
        Application currentApplication = getCurrentApplication();
        // With no baton owner, or an owner holding no application, the id stays null, which is
        // what allows the fallback below.
        String applicationId = currentApplication != null ? currentApplication.getMoidref() : null;

        // without a current application, fall back to the G1906412 tool application when the NT key state passed
        if (isNTKeyStatePassed(applicationId, serviceProcessor)) {
            applicationId = "G1906412";
            // A complex-tool application is built here so that later signal lookups have an
            // application to pass.
            currentApplication = new ApplicationBuilder(null, applicationId, applicationId).buildComplexToolApplication();
        }

        // Stays null when there are no signals or none of them yields a subfield.
        DataIdentifier did = null;
        List<Signal> signals = getSignalByDidIdAndSpec(address, nodeAddress, applicationId);
        if (signals != null && !signals.isEmpty()) {
            did = getDIDFromOverride(signals, currentApplication, nodeAddress);
            if (did != null) {
                did.setHasMDLData(true);
            }
        }
       
        if (did != null) {
            // Runs after the subfields are gathered, so the aggregate DID's type and size reflect
            // the node-specific MDL entry.
            setDidSizeandTypeFromOverrides(did, applicationId, nodeAddress);
        }
        return did;
    }

    /**
     * The first signal that yields a subfield supplies the aggregate DID, and every resolved
     * subfield, the first included, is added to it. For example, signals A, B and C where only B
     * and C resolve give B's DID holding subfields B and C. Each subfield's own DID also gets the
     * module at nodeAddress.
     */
    private DataIdentifier getDIDFromOverride(List<Signal> signals, Application application, int nodeAddress) {
        DataIdentifier did = null;
        for (Signal signal : signals) {
            Subfield subfield = getDidBySignal(signal, application, nodeAddress);
            if (subfield != null) {
                DataIdentifier subDid = subfield.getDid();
                subDid.setModule(VirtualNetwork.getInstance().getModule(nodeAddress));
                if (did == null) {
                    did = subfield.getDid();
                    did.setModule(VirtualNetwork.getInstance().getModule(nodeAddress));
                }
                did.addSubfield(subfield);
            }
        }
        return did;
    }

    /**
     * Fetches a converter for every signal whose type is not "bytes" (in any case), then the MDL
     * DID named by the signal. A ComplexToolException in either call is logged, and whatever was
     * fetched before it is kept. Returns null when no MDL DID was obtained.
     */
    public Subfield getDidBySignal(Signal signal, Application application, int nodeAddress) {
        DataIdentifier did = null;
        Converter converter = null;
        Did mdl2Did = null;
        String applicationId = application != null ? application.getMoidref() : null;
        try {
            if (!signal.getType().equalsIgnoreCase("bytes")) {
                converter = commandInvoker.invoke(new GetSignalConverter(signal, applicationId));
            }
            MdlDid signalMdlDid = getMdlDid(signal.getName(), nodeAddress, applicationId);
            mdl2Did = signalMdlDid != null ? signalMdlDid.getRndDid() : null;
        } catch (ComplexToolException e) {
            LOG.error("Failed to converter for signal name: {}, {}", signal.getName(), e.getMessage());
        }

        if (mdl2Did != null) {
            // The hex id is parsed without its prefix; for example "0xF190" becomes "F190" and
            // then 61840.
            String didIdString = mdl2Did.getId().replace("0x", "");
            try {
                int didID = Integer.parseInt(didIdString, 16);
                did = setDidOverrides(mdl2Did, didID, nodeAddress);
            } catch (NumberFormatException e) {
                LOG.error("Unable to parse the didID for {}", didIdString, e);
            } catch (VehicleServiceException e) {
                LOG.error("Unable to get the did with overrides. Using default did size and type. {}", e);

                // Falls back to a DID keyed by the signal name, with the RND DID's own type and
                // size.
                did = new DataIdentifier(null, signal.getName(), false, DidType.getDidTypeforName(mdl2Did.getType()), mdl2Did.getSize().shortValue());
            }

            DataType dataType = DataType.getDataforName(signal.getType());
            DidParameter param = convertMdl2Converter(converter, dataType);
            // The subfield is named after the signal id. Its parameter comes from the converter,
            // or is an ASCII default when there is no converter.
            String didName = String.valueOf(signal.getSignalId());
            return new Subfield(did, signal.getMsb(), signal.getLsb(), didName, dataType, param);
        }

        return null;
    }

    /**
     * Type and size come from the node's MDL DID, looked up without an application id, and from
     * the RND DID when that lookup returns null. The size is narrowed to short.
     */
    private DataIdentifier setDidOverrides(Did rndMdl2Did, int didID, int nodeAddress) {
        MdlDid mdl2Did = getDataIdentifierWithOverrides(didID, nodeAddress);
        String type = mdl2Did != null ? mdl2Did.getType().toString() : rndMdl2Did.getType();
        short didSize = mdl2Did != null ? (short) mdl2Did.getSize() : rndMdl2Did.getSize().shortValue();
        DataIdentifier did = new DataIdentifier(null, didID, false, DidType.getDidTypeforName(type), didSize);
        return did;
    }


    /**
     * Numeric parameters win over enumerated ones, which win over ASCII, and only the first
     * NumParameter is used. A null data type becomes SIGNED only when a converter exists. Without
     * a converter, an ASCII signal gets default parameters, left-justified with fill "0x00", and
     * any other type gets null.
     */
    private DidParameter convertMdl2Converter(Converter converter, DataType dataType) {
        DataType dType = dataType;
        DidParameter didParameter = null;
        if (converter != null) {
            List<NumParameter> numParam = converter.getNumParameter();
            AsciiParameters asciiParam = converter.getAsciiParameters();
            List<EnumParameter> enumParam = converter.getEnumParameter();
            if (dataType == null) {
                dType = DataType.SIGNED; // unknown signal types are treated as signed numerics
            }
            if (numParam != null && !numParam.isEmpty()) {
                didParameter = new NumericDidParameter(numParam.get(0), dType);
            } else if (enumParam != null && !enumParam.isEmpty()) {
                List<EnumValue> members = new ArrayList<>();
                for (EnumParameter enumMember : enumParam) {
                    EnumValue value = new EnumValue();
                    // Descriptions are interned so that identical texts across signals share one
                    // id, which the decoder attached below maps back to text.
                    DidStateService stateService = DidStateService.getInstance();
                    value.setDescriptionId(stateService.getIdForDescription(enumMember.getDescription()));
                    value.setValue(enumMember.getValue());
                    value.setDescriptionTranslationKey(enumMember.getDescriptionTranslationKey());
                    members.add(value);
                }
                didParameter = new EnumeratedDidParameter(members, getEnumDecoder());

            } else if (asciiParam != null) {
                didParameter = new AsciiDidParameter(asciiParam);
            }
        } else if (dataType == DataType.ASCII) {
            AsciiParameters asciiParam = new AsciiParametersImpl();
            asciiParam.setAsciiFillValue("0x00");
            asciiParam.setJustification("left");
            AsciiDidParameter asciiParameter = new AsciiDidParameter(asciiParam);
            didParameter = asciiParameter;
        }
        return didParameter;
    }

    /**
     * Unlike getMdlDid, this catches only ComplexToolException and passes no application id.
     */
    private MdlDid getDataIdentifierWithOverrides(int didID, int nodeAddress) {
        MdlDid mdl2Did = null;
        try {
            mdl2Did = commandInvoker.invoke(new GetMdlDid(nodeAddress, didID));
        } catch (ComplexToolException exception) {
            LOG.error("Unable to get the mdl2 did , {}", exception.getMessage());
        }
        return mdl2Did;
    }

    private void setDidSizeandTypeFromOverrides(DataIdentifier did, String applicationId, int nodeAddress) {
        // Node address 0 leaves type and size untouched; otherwise an absent MDL entry keeps the
        // DID's current values.
        if (nodeAddress != 0) {
            MdlDid mdl2Did = getMdlDid(did.getId(), nodeAddress, applicationId);
            DidType didType = mdl2Did != null ? DidType.getDidTypeforName(mdl2Did.getType().toString()) : did.getType();
            did.setType(didType);
            short didSize = mdl2Did != null ? (short) mdl2Did.getSize() : did.getSize();
            did.setSize(didSize);
        }

    }

    /**
     * Both caught exception types are logged and turned into a null result, which every caller
     * treats as no MDL data.
     */
    private MdlDid getMdlDid(int didID, int nodeAddress, String applicationId) {
        MdlDid mdl2Did = null;
        try {
            mdl2Did = commandInvoker.invoke(new GetMdlDid(nodeAddress, didID, applicationId));
        } catch (ComplexToolException exception) {
            LOG.error("Unable to get the mdl2 did , {}", exception.getMessage());
        } catch (FdrsRuntimeException exe) {
            LOG.error("Unable to get the mdl2 did , {}", exe.getMessage(), exe);
        }
        return mdl2Did;
    }

    private Signal getSignalBySignalIdAndDidId(int didId, String signalId, int nodeAddress,Application application){
        String applicationId = application != null ? application.getMoidref() : null;

        MdlDid mdldid = getMdlDid(didId,nodeAddress,applicationId);
        if(mdldid != null && mdldid.getSignals() != null) {
            // Returns the first signal whose name equals the DID id and whose signal id equals
            // signalId, or null.
            return mdldid.getSignals().stream().filter(signal -> signal.getName() == didId && signal.getSignalId().equals(signalId)).findFirst().orElse(null);
        }

        return null;
    }

    private List<Signal> getSignalByDidIdAndSpec(int didId, int nodeAddress, String applicationId) {
        MdlDid mdldid = getMdlDid(didId, nodeAddress, applicationId);
        if (mdldid != null) {
            return mdldid.getSignals();
        }
        // With no MdlDid, an empty immutable list is returned rather than null.
        return Collections.EMPTY_LIST;
    }

    /**
     * All enumerated parameters built here share this single decoder.
     */
    public EnumeratedDidParameterDecoder getEnumDecoder() {
        return DidStateDescriptionDecoder.getInstance();
    }

    /**
     * Asks the baton owner for its application; returns null if there is no owner or it holds no
     * application.
     */
    private Application getCurrentApplication() {
        CommandInvoker commandInvoker = ServiceHelper.getService(CommandInvoker.class);
        BatonOwner batonOwner = commandInvoker.invoke(new GetBatonOwner());
        return batonOwner != null && batonOwner.getApplication() != null ? batonOwner.getApplication() : null;
    }

    public boolean isNTKeyStatePassed(String applicationId, ServiceProcessor stsrv) {
        // True only when no application id is given (null or empty) and the service processor
        // reports the NT key state as passed. The processor is not consulted otherwise.
        return (applicationId == null || applicationId.isEmpty()) && stsrv.isNTKeyStatePassed();

    }
}
