/*
 * Resolves diagnostic DID definitions, either by address or by a single signal, into
 * DataIdentifier objects with bit-range Subfields and decoding parameters, and answers
 * tool-parameter lookups for those signals. Each lookup first asks GetVehicleData and getIsJVDL
 * which source to use. That is a framework or JV DID list when JVDL is active, or else the MDL2
 * master list, plus GMRDB for manufacturers without their own key. Converters fetched through the
 * command invoker become numeric, enumerated or ASCII parameters in convertMdl2Converter. The
 * private query helpers read retriever fields that getDidBySignal and the two-argument
 * getDidByAddress assign, so a lookup must run before them. The instance also keeps a parameter
 * cache and two error flags across calls, and the module address and spec come from setters.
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
import com.melbevan.dsp.domain.vehicle.data.module.did.tool.Tool;
import com.melbevan.dsp.domain.vehicle.data.module.did.tool.ToolOverride;
import com.melbevan.dsp.domain.vehicle.module.did.DataIdentifier;
import com.melbevan.dsp.domain.vehicle.module.did.DidDataProvider;
import com.melbevan.dsp.domain.vehicle.module.did.Subfield;
import com.melbevan.dsp.domain.vehicle.services.ServiceProcessor;
import com.melbevan.dsp.domain.vehicle.virtualnetwork.VirtualNetworkHelper;
import com.melbevan.etis.runtime.mdl.resolver.MdlResolver;
import com.melbevan.etis.runtime.mdl.resolver.MdlResolverFactory;
import com.melbevan.etis.vehicle.manufacturer.VehicleManufacturer;
import com.melbevan.fdrs.comms.rnd.model.mdl2.api.AsciiParameters;
import com.melbevan.fdrs.comms.rnd.model.mdl2.api.Converter;
import com.melbevan.fdrs.comms.rnd.model.mdl2.api.Did;
import com.melbevan.fdrs.comms.rnd.model.mdl2.api.EnumParameter;
import com.melbevan.fdrs.comms.rnd.model.mdl2.api.NumParameter;
import com.melbevan.fdrs.comms.rnd.model.mdl2.api.SignalType;
import com.melbevan.fdrs.comms.rnd.model.mdl2.pojo.AsciiParametersImpl;
import com.melbevan.fdrs.comms.rnd.query.api.QueryException;
import com.melbevan.fdrs.comms.rnd.query.api.QueryFactory;
import com.melbevan.fdrs.comms.rnd.query.api.reg.QueryFactoryRegistryUtil;
import com.melbevan.fdrs.comms.rnd.query.gmrdb.api.DidByNumberQuery;
import com.melbevan.fdrs.comms.rnd.query.gmrdb.api.NumberFilter;
import com.melbevan.fdrs.comms.rnd.query.jvdl.api.DidByNodeAddressProcUidAndDidIdQuery;
import com.melbevan.fdrs.comms.rnd.query.jvdl.api.IdAndNodeAddressAndProcUidFilter;
import com.melbevan.fdrs.comms.rnd.query.jvdl.api.SignalsByNodeAddressProcUidAndDidIdQuery;
import com.melbevan.fdrs.comms.rnd.query.mdl2.api.DidByIdQuery;
import com.melbevan.fdrs.comms.rnd.query.mdl2.api.IdAndSpecFilter;
import com.melbevan.fdrs.comms.rnd.query.mdl2.api.IdFilter;
import com.melbevan.fdrs.comms.rnd.query.mdl2.api.SignalByDidIdAndSpecQuery;
import com.melbevan.fdrs.comms.rnd.query.mdl2.api.SignalByDidIdQuery;
import com.melbevan.fdrs.comms.rnd.resolver.api.exceptions.ResolutionException;
import com.melbevan.fdrs.comms.rnd.resolver.mdl2.resolver.RndMdl2Resolver;
import com.melbevan.fdrs.comms.rnd.resource.api.ResourceException;
import com.melbevan.fdrs.comms.rnd.resource.api.mgr.ResourceManagerRegistryUtil;
import com.melbevan.fdrs.comms.rnd.resource.gmrdb.GmrdbResourceRetriever;
import com.melbevan.fdrs.comms.rnd.resource.jvdl.JVDLResourceRetriever;
import com.melbevan.fdrs.comms.rnd.resource.mdl2.Mdl2ResourceRetriever;
import com.melbevan.fdrs.core.model.common.api.DataDefinition;
import com.melbevan.fdrs.core.model.common.api.EnumMember;
import com.melbevan.fdrs.core.model.common.api.EnumeratedParameters;
import com.melbevan.fdrs.core.model.common.api.NumericParameters;
import com.melbevan.fdrs.core.model.common.api.SubField;
import com.melbevan.fdrs.masterlists.ComplexTool;
import com.melbevan.fdrs.masterlists.ComplexTools;
import com.melbevan.fdrs.masterlists.Parameter;
import com.melbevan.fdrs.masterlists.ParameterOverride;
import com.melbevan.fdrs.masterlists.ParameterSet;
import com.melbevan.otx.api.complextool.command.GetMdlDid;
import com.melbevan.otx.api.complextool.command.GetSignal;
import com.melbevan.otx.api.complextool.command.GetSignalConverter;
import com.melbevan.otx.api.complextool.command.GetSignalConverters;
import com.melbevan.otx.api.complextool.exceptions.ComplexToolException;
import com.melbevan.otx.command.exception.FdrsRuntimeException;
import com.melbevan.otx.command.exception.OnlineModeRequiredException;
import com.melbevan.otx.command.invoker.CommandInvoker;
import com.melbevan.otx.log.utils.Formatters;
import com.melbevan.otx.resource.command.GetResource;
import com.melbevan.otx.resource.data.Resource;
import com.melbevan.otx.resource.data.ResourceKey;
import com.melbevan.otx.resource.data.ResourceType;
import com.melbevan.otx.services.application.command.GetBatonOwner;
import com.melbevan.otx.services.application.command.GetRunningApplications;
import com.melbevan.otx.services.application.model.Application;
import com.melbevan.otx.services.application.model.ApplicationBuilder;
import com.melbevan.otx.services.application.model.BatonOwner;
import com.melbevan.otx.services.mdx.MdxHelper;
import com.melbevan.otx.services.mdx.MdxServiceException;
import com.melbevan.otx.services.mdx.command.GetMdxHelper;
import com.melbevan.otx.services.system.ConnectivityMode;
import com.melbevan.otx.services.system.command.GetConnectivityMode;
import com.melbevan.otx.services.user.config.SignalId;
import com.melbevan.otx.services.vehicle.VehicleData;
import com.melbevan.otx.services.vehicle.command.GetVehicleData;
import com.melbevan.otx.services.vehicle.exception.VehicleServiceException;
import com.melbevan.otx.services.vehicle.model.MdlDid;
import com.melbevan.otx.services.vehicle.model.Module;
import com.melbevan.otx.services.vehicle.model.Signal;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlRootElement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Serves as the DidDataProvider for DID lookups and is mapped as an XML root element. Instances
 * keep mutable state between calls: resource retrievers, a parameter cache, error flags, and the
 * spec and module address from the setters. Concurrent calls on one instance share all of that
 * state.
 */
@XmlRootElement
@SuppressFBWarnings(value={"DM_CONVERT_CASE", "GC_UNRELATED_TYPES", "SE_BAD_FIELD"})
public class GlobalDidList implements Serializable, DidDataProvider {

	private static final long serialVersionUID = 7675603577225236389L;

	private static final Logger LOG = LoggerFactory.getLogger(GlobalDidList.class);

	// Proc UID used when no application id or MDX proc UID is available. Log messages then label
	// the source as the network-test DID list.
	private static final String NETWORK_TEST_PROC_UID = "JavaNTest";
	// Runs nearly every service command here, but getCurrentApplication looks up its own invoker
	// from ServiceHelper and does not use this field.
	final private CommandInvoker commandInvoker;
    // The next three retrievers start null and are assigned only as a side effect of lookups. The
    // GMRDB one is set in getDidByAddress(int, String), the MDL2 one in getDidBySignal and
    // getDidByAddress(int, String), and the JVDL one in getJvdlSignals.
    private GmrdbResourceRetriever gmrdbResourceRetriever;
    private Mdl2ResourceRetriever mdl2ResourceRetriever;
    private JVDLResourceRetriever jvdlResourceRetriever;
    // Supplied by the constructor. It turns a resource URI into an MdlResolver, whose resource
    // becomes the MDL2 retriever when the resolver is an RndMdl2Resolver.
    private MdlResolverFactory resolverFactory;
    private MdlResolver mdl2Resolver;
    // Cache of built parameters keyed by converter id and data type, kept for the lifetime of the
    // instance and never cleared. A null parameter can be stored. createDidFromSignals consults it
    // before the converter map.
    private  Map<String, DidParameter> didParameterByConverterMap = new HashMap<>();
    // Set to true when getDidBySignal or getDIDFromOverride hits a ComplexToolException, or when
    // no application is running. getDidByAddress(int, String) clears it just before the override
    // path. While it is true, the GMRDB and MDL2 branches there run even though converter
    // overrides exist.
    private boolean errorGettingConverterViaOverrides = false;
    // Spec used by getDidByAddress(int). It is set through setSpec, and a null value falls back to
    // the manufacturer default from getDefaultSpecValue.
    private String didSpec = null;
    // Hex text without a prefix. getModuleNodeAddress parses it in base 16, so "726" gives node
    // address 1830. mdl2DidByNumberQuery also passes it unparsed as a node-address filter.
    private String moduleAddress = null;

    private static final String VCMM_SPEC = "VCMM";
    
    // Latch for getDataIdentifierWithOverrides. After one FdrsRuntimeException, every later
    // override lookup on this instance is skipped and returns null, and nothing resets it.
    private boolean fdspError = false;

	// Only the invoker and resolver factory are set here. The retrievers stay null until a lookup
	// resolves its resource.
	public GlobalDidList(final CommandInvoker commandInvoker, final MdlResolverFactory resolverFactory) {
		this.commandInvoker = commandInvoker;
        this.resolverFactory = resolverFactory;
	}

    //Function to convert the MDL Param Object
    private Boolean addParamObject(final List<Short> params,
    		                       final ParameterSet paramSet) {

    	// Appends one ToolParamService id to params for each parameter, in list order. Returns
    	// true if any parameter id equals "SNAPSHOT_ENABLED". A null set or null parameter list
    	// leaves params untouched and returns false.
    	Boolean isSnapshotEnabled = false;
    	if (paramSet != null && paramSet.getParameters() != null) {
    		for (final Parameter parameter : paramSet.getParameters()) {
    			final Param param = new Param(parameter);
    			if ("SNAPSHOT_ENABLED".equals(param.getId())) {
    				isSnapshotEnabled = true;
    			}
    			// Each Param is converted to a short id by the ToolParamService singleton.
    			// getParameter turns the id back into a Param in the tool lookups further down.
    			params.add(ToolParamService.getInstance().getIdForParam(param));
    		}
    	}
    	return isSnapshotEnabled;
    }

    // Wraps one override together with the ids of the tool's whole parameter set, not parameters
    // taken from the override object. Only paramSet is checked for null, and an empty set gives an
    // override with an empty id list.
    private void addOverrideTool(final List<ToolOverride> overrides,
    		                     final ParameterOverride overridObj,
    		                     final ParameterSet paramSet) {
    	final List<Short> overriddenParams = new ArrayList<>();
    	if (null != paramSet && !paramSet.getParameters().isEmpty()){
    		for(final Parameter param : paramSet.getParameters()){
    			final Param overrideParam = new Param(param);
    			final ToolParamService paramService = ToolParamService.getInstance();
    			overriddenParams.add(paramService.getIdForParam(overrideParam));
    		}
    	}
    	// The override is always added, even with no parameter ids, so every override of a tool
    	// appears in the list.
    	final ToolOverride override = new ToolOverride(overridObj, overriddenParams);
    	overrides.add(override);
    }

    /**
     * Takes a MDL Signal object and converts it to a DID subfield.
     */
    public Subfield getDidBySignal(final Signal signal, Application application) {
        // The signal name is used as the numeric DID address throughout this method. The result
        // bundles the DID, the signal's msb/lsb range, the signal id as name, the data type and
        // the converted parameter.
        DataIdentifier did = null;
        Converter converter = null;
        Did rndMdl2Did = null;
        ResourceKey mdl2ResourceKey = null;
        
        // The vehicle data decides between the JVDL framework lookup and the MDL2 resource lookup.
        VehicleData vehicleManufacturer = commandInvoker.invoke(new GetVehicleData());

        String applicationId = application != null ? application.getMoidref() : null;
        boolean isJVDL = getIsJVDL(vehicleManufacturer);
        // JVDL ASCII signals skip the converter call, as do bytes signals on any path, so
        // converter stays null for them. convertMdl2Converter then gives ASCII the default fill
        // and left justification.
        boolean isJvdlAscii = isJVDL && signal.getType().equalsIgnoreCase("ascii");

        try {
            if (!signal.getType().equalsIgnoreCase("bytes") && !isJvdlAscii) {
                // A ComplexToolException here jumps to the catch before any DID lookup runs, so
                // rndMdl2Did stays null and the method returns null.
                converter = commandInvoker.invoke(new GetSignalConverter(signal, applicationId));
            }
            if (isJVDL) {
				// The JVDL DID comes from the framework by node address and application id, or by
				// the network-test proc UID when there is no application.
				rndMdl2Did = getDidFromFramework(signal.getName(), signal.getNodeAddress(), applicationId);
			} else {
				// The MDL2 path resolves the master-list resource and stores its retriever in the
				// field. Later query helpers, including ones called from other public methods,
				// reuse that retriever.
				mdl2ResourceKey = getMdl2ResourceKey(signal, vehicleManufacturer);
				Resource mdl2ResourceObj = commandInvoker.invoke(new GetResource(mdl2ResourceKey));
				mdl2Resolver = resolverFactory.getResolver(mdl2ResourceObj.getURI());
				// Takes the resolver's own resource when the resolver is an RndMdl2Resolver, and
				// otherwise asks the resource manager registry for the retriever of the same URI.
				mdl2ResourceRetriever = mdl2Resolver instanceof RndMdl2Resolver ? ((RndMdl2Resolver)mdl2Resolver).getResource() : (Mdl2ResourceRetriever)ResourceManagerRegistryUtil.getManagedResourceRetriever(mdl2ResourceObj.getURI());
                rndMdl2Did = mdl2DidByNumberQuery(signal.getName());
			}
        }
        catch (ComplexToolException e) {
            // Flags the override failure for callers such as getDIDFromOverride. Nothing is
            // rethrown, and the method carries on with whatever was found before the exception.
            errorGettingConverterViaOverrides = true;
            LOG.error(" Failed to get MDL2 Converter for signal : {}", signal.getSignalId());
        }
		catch (QueryException | InterruptedException | ResolutionException | ResourceException e) {
			// Query, resolution or resource failures are only logged, and the method returns null
			// if no DID was found before them.
			LOG.error("Exception while executing MDL2 query" + e);
		}

        if (rndMdl2Did != null) { // only look up details from RND if there are matches
            // The RND id carries a two-character prefix, so "0x0A01" becomes "0A01". The next step
            // parses that as hex to 2561.
            String didIdString = rndMdl2Did.getId().substring(2); 
	    	if (isJVDL == false) {
                try {
                    // hex DID string to int
                    int didID = Integer.parseInt(didIdString, 16);

                    // Uses the framework's override type and size when it has them, and otherwise
                    // those of the RND DID.
                    did = setDidOverrides(rndMdl2Did, didID, signal.getNodeAddress());
                }
                catch (NumberFormatException e) {
                    LOG.error("Unable to parse the didID for {}" , didIdString, e);
                }
                catch (VehicleServiceException e) {
                    LOG.error("Unable to get the did with overrides. Using default did size and type. {}", e);
                    // If the override lookup throws, the DID id comes from the signal name instead
                    // of the parsed RND id.
                    did = new DataIdentifier(null, signal.getName(), false,
                                             DidType.getDidTypeforName(rndMdl2Did.getType()), rndMdl2Did.getSize().shortValue());
                }
            } else {
                // On the JVDL path no overrides are consulted: type and size come straight from
                // the framework's RND DID, and the id from the signal name.
                did = new DataIdentifier(null, signal.getName(), false,
                        DidType.getDidTypeforName(rndMdl2Did.getType()), rndMdl2Did.getSize().shortValue());
                }

            DataType dataType = DataType.getDataforName(signal.getType());
            // Gives a null parameter when there is no converter and the type is not ASCII, so the
            // Subfield can carry a null parameter.
            DidParameter param = convertMdl2Converter(converter,dataType);
            String didName = String.valueOf(signal.getSignalId());
            return new Subfield(did, signal.getMsb(), signal.getLsb(), didName, dataType, param);
        }

        // Null means neither source had a DID for this signal, or a lookup failed before one was
        // found.
        return null;
    }

	// A non-null application id replaces the network-test proc UID and changes only the list name
	// in the log. Lookup failures and a missing framework DID both give null.
	private Did getDidFromFramework(final int didAddress, final int nodeAddress, final String applicationId) {
		String appId = NETWORK_TEST_PROC_UID;
		String didList = "NT DID LIST";
        if (applicationId != null) {
			appId = applicationId;
			didList = "JV DID LIST";
        }
		try {
			// GetMdlDid takes the node address first and then the DID address, the reverse of this
			// method's parameters.
			final MdlDid frameworkDid = commandInvoker.invoke(new GetMdlDid(nodeAddress, didAddress, appId));
            if (frameworkDid == null) {
				return null;
            }
			return frameworkDid.getRndDid();
		}
		catch (VehicleServiceException | ComplexToolException e) {
			LOG.info("Node Address {} - Did Address {} not found in {}", Formatters.hex(nodeAddress),
                     Formatters.hex(didAddress), didList);
        }
		return null;
	}

	// Same lookup as getDidFromFramework, but it returns the framework MdlDid itself, with its
	// signals, rather than only its RND DID.
	private MdlDid getMdlDidFromFramework(final int didAddress, final int nodeAddress, final String applicationId) {
		String appId = NETWORK_TEST_PROC_UID;
		String didList = "NT DID LIST";
		if (applicationId != null){
			appId = applicationId;
			didList = "JV DID LIST";
		}
		try {
			return commandInvoker.invoke(new GetMdlDid(nodeAddress, didAddress, appId));
		}
		catch (VehicleServiceException | ComplexToolException e) {
			LOG.info("Node Address {} - Did Address {} not found in {}", Formatters.hex(nodeAddress),
                     Formatters.hex(didAddress), didList);
		}
		return null;
	}

    // The key depends only on the manufacturer. The two manufacturers that have their own master
    // list get dedicated keys, and every other manufacturer uses the shared master DID list key.
    private ResourceKey getMdl2ResourceKey(final Signal signal, final VehicleData vehicleManufacturer) {
		ResourceKey resourceKey;
		if( vehicleManufacturer.getVehicleManufacturer() == VehicleManufacturer.VW ) {
			resourceKey = new ResourceKey(ResourceType.RND_MASTER_DID_LIST2, "VW");
		} else if( vehicleManufacturer.getVehicleManufacturer() == VehicleManufacturer.JMC ) {
			resourceKey = new ResourceKey(ResourceType.RND_MASTER_DID_LIST2, "JMC");
		} else {
			resourceKey = new ResourceKey(ResourceType.RND_MASTER_DID_LIST2, "MASTER_DID_LIST2");
		}
		return resourceKey;
	}

    // Returns null once fdspError is set, or when the framework call fails. A ComplexToolException
    // is only logged, but an FdrsRuntimeException also sets the latch, so later calls stop trying.
    private MdlDid getDataIdentifierWithOverrides(final int didID, int nodeAddress) {
    	MdlDid mdl2Did = null;
    	if(!fdspError){
    		try{
    			mdl2Did = commandInvoker.invoke(new GetMdlDid(nodeAddress, didID));
    		} catch(ComplexToolException exception) {
    			LOG.info("Unable to get the mdl2 did , {}", exception.getMessage());
    		}
    		catch(FdrsRuntimeException exe) {
    			LOG.error("Unable to get the mdl2 did , {}", exe.getMessage(), exe);
    			fdspError = true;
    		}
    	}
    	return mdl2Did;
    }

	// The framework MdlDid, when present, takes priority for both type and size. The size is
	// narrowed to short in either case.
	private DataIdentifier setDidOverrides(final Did rndMdl2Did, final int didID, int nodeAddress) {
		
		final MdlDid mdl2Did = getDataIdentifierWithOverrides(didID, nodeAddress);
		
		final String type = mdl2Did != null ? mdl2Did.getType().toString() : rndMdl2Did.getType();
		final short didSize = (short)(mdl2Did != null ? mdl2Did.getSize() : rndMdl2Did.getSize());
		final DataIdentifier did = new DataIdentifier(null, didID, false, DidType.getDidTypeforName(type), didSize);
		
		return did;
	}

    // Batch form of getDidBySignal: converters are fetched once for the whole list, and no
    // override lookup is done. Signals whose DID cannot be found are left out of the result, so
    // the map may hold fewer entries than the input list.
    public Map<Signal, Subfield> getDidBySignals(final List<Signal> signals,  Application application) {
		DataIdentifier did = null;
		VehicleData vehicleManufacturer = commandInvoker.invoke(new GetVehicleData());
        final Map<Signal, Subfield> subfieldMap = new HashMap<>();
        Map<Signal, Converter> converterMap = new HashMap<>();
        Did rndMdl2Did = null;

		String applicationId = application != null ? application.getMoidref() : null;
        boolean isJVDL = getIsJVDL(vehicleManufacturer);
		try {
            if (isJVDL) {
            	// The JVDL map is built with the current baton-owner application, not the
            	// application passed in.
            	converterMap = createJVDLConverterMap(signals);
            }
            else {
            	// Bytes signals are filtered out before the MDL2 converter request, so they have
            	// no map entry and get a null converter below.
            	converterMap = commandInvoker.invoke(
                    new GetSignalConverters(getFilteredSignals(signals)));
            }
        }
        catch (final ComplexToolException | QueryException e) {
            LOG.error(" Failed to get MDL2 Converter for signals ", e);
        }

        for (final Signal signal : signals) {
			final Converter converter = converterMap.get(signal);
			// Reset on every pass so a failed query cannot reuse the previous signal's DID.
			rndMdl2Did = null;
			try {
				if (isJVDL) {
					rndMdl2Did = getDidFromFramework(signal.getName(), signal.getNodeAddress(), applicationId);
				}
				else {
					// Uses whatever MDL2 retriever an earlier getDidBySignal or getDidByAddress
					// left in the field, because this method never resolves the resource itself.
					rndMdl2Did = mdl2DidByNumberQuery(signal.getName());
				}
			} catch (QueryException | InterruptedException e) {
				LOG.error("Exception while executing MDL2 query"+e);
			}

			if (rndMdl2Did != null) { 
				DataType dataType = DataType.getDataforName(signal.getType());
				// Unlike getDidBySignal, no overrides apply here: the id is the signal name, and
				// type and size come from the RND DID.
				did = new DataIdentifier(null, signal.getName(), false,
				                         DidType.getDidTypeforName(rndMdl2Did.getType()), rndMdl2Did.getSize().shortValue());
                DidParameter param = convertMdl2Converter(converter, dataType);
				String didName = String.valueOf(signal.getSignalId());
				subfieldMap.put(signal, new Subfield(did, signal.getMsb(), signal.getLsb(),
				                                 didName, dataType, param));
			}
		}

        return subfieldMap;
	}

    // Fetches one converter per signal, bytes included, with the current baton-owner application.
    // Null converters are stored too, and any exception aborts the whole map.
    private Map<Signal, Converter> createJVDLConverterMap(final List<Signal> signals)
            throws QueryException, ComplexToolException {
        final Map<Signal, Converter> converterMap = new HashMap<>();
    	final Application application = getCurrentApplication();
        String applicationId = application != null ? application.getMoidref() : null;

        LOG.info("Retrieving jvdl signal converters");
        for(final Signal signal : signals) {
			LOG.info("Getting converter for signal " + signal.getName());
        	Converter converter = commandInvoker.invoke(new GetSignalConverter(signal, applicationId));
			if (converter != null) {
				LOG.info("Converter retrieved: " + converter.getId());
			}
			else {
				LOG.info("Converter is null!");
			}
        	converterMap.put(signal, converter);
        }

       return converterMap;
    }

    // Keeps every signal whose type is not "bytes", compared case-insensitively. Order is
    // preserved.
    private List<Signal> getFilteredSignals(final List<Signal> signals) {
        final List<Signal> filteredSignals = new ArrayList<>();
        for (final Signal signal : signals) {
        	if (!signal.getType().equalsIgnoreCase("bytes")) {
        		filteredSignals.add(signal);
        	}
        }
        return filteredSignals;
    }

    /**
     * Looks up the DID at the given address, using the current spec.
     *
     * @param address - int address of the DID.
     * @return the DID, or null if it cannot be queried.
     */

    @Override
    public DataIdentifier getDidByAddress(int address) {
        // The node-address overload is used only for the matching application, online, with a
        // virtual-network module. Any other case goes to the spec-only lookup with the spec from
        // setSpec.
        Application application = getCurrentApplication();

        if (isSelfTesApp(application) && checkOnlineMode() && VirtualNetworkHelper.getModule() != null) {
            return getDidByAddress(address, this.didSpec, VirtualNetworkHelper.getModule().getNodeAddress());
        } else {
            return getDidByAddress(address, this.didSpec);
        }
    }

    // Boolean.getBoolean reads system properties, and a property counts only when its value is
    // "true", ignoring case. With neither property set, no vehicle is treated as JVDL.
    public boolean getIsJVDL(VehicleData vehicleData) {
        return (Boolean.getBoolean("jvdl.force")||Boolean.getBoolean("jvdl.support")) && vehicleData.isJVDLVehicle();
    }

    // Goes to the helper's own lookup only when online and either the application matches
    // isSelfTesApp or the helper reports the NT key state as passed. Otherwise nodeAddress is
    // ignored and the spec-only lookup runs.
    public DataIdentifier getDidByAddress(int address, String spec, int nodeAddress) {

        ServiceProcessor serviceProcessor = ServiceHelper.getService(ServiceProcessor.class);
        VehicleData vehicleManufacturer = commandInvoker.invoke(new GetVehicleData());
        Application application = getCurrentApplication();
        String applicationId = application != null ? application.getMoidref() : null;
        MdlDidListHelper mdlDidListHelper = VirtualNetworkHelper.getMdlDidListHelper();
        if ((isSelfTesApp(application) || mdlDidListHelper.isNTKeyStatePassed(applicationId, serviceProcessor))&& checkOnlineMode()) {
           // invoke self-test
           return mdlDidListHelper.getDidByAddress(address, spec, nodeAddress);
        } else {
            return getDidByAddress(address, spec);
        }
    }

    // Anything other than ONLINE, including a null mode, counts as offline.
    private boolean checkOnlineMode() {
        ConnectivityMode connectivityMode = commandInvoker.invoke(new GetConnectivityMode());
        return connectivityMode == ConnectivityMode.ONLINE ;
    }

    // Builds the DID for an address in several stages. JVDL vehicles are handed off to
    // getJVDLDidByAddress at once. Otherwise it queries the MDL2 DID and signals, plus GMRDB for
    // manufacturers without their own key, and collects converters. The DID is then taken from
    // overrides, from GMRDB subfields or from MDL2 signals, in that order, and finally resized and
    // given its module. Null means no source yielded a DID.
    public DataIdentifier getDidByAddress(int address, String spec) {

        VehicleData vehicleManufacturer = commandInvoker.invoke(new GetVehicleData());
        Application application = getCurrentApplication();
        String applicationId = application != null ? application.getMoidref() : null;
        Map<String, Converter> converterMap = new HashMap<>();
        DataIdentifier did = null;
        List<SignalType> signals = null;
        com.melbevan.fdrs.comms.rnd.model.gmrdb.api.Did gmrdbDid = null;
        Did rndMdl2Did = null;
        boolean isConverterOverridePresent = false;
        // A null spec falls back to the manufacturer default, which is also passed to the JVDL
        // path.
        String defaultSpec = spec != null? spec : getDefaultSpecValue(vehicleManufacturer.getVehicleManufacturer());
        if (getIsJVDL(vehicleManufacturer)) {
            return getJVDLDidByAddress(address, defaultSpec);
        } else {
        	// excute query to get converters
    		try {
    			ResourceKey mdl2ResourceKey;
    			// The two manufacturers with their own master list never query GMRDB, so gmrdbDid
    			// stays null and only the MDL2 branches can build the DID.
    			if( vehicleManufacturer.getVehicleManufacturer() == VehicleManufacturer.VW ) {
    				mdl2ResourceKey = new ResourceKey(ResourceType.RND_MASTER_DID_LIST2, "VW");
    			} else if( vehicleManufacturer.getVehicleManufacturer() == VehicleManufacturer.JMC ) {
    				mdl2ResourceKey = new ResourceKey(ResourceType.RND_MASTER_DID_LIST2, "JMC");
    			} else {
					ResourceKey gmrdbResourceKey = new ResourceKey(ResourceType.RND_GMRDB, "GMRDB");
					mdl2ResourceKey = new ResourceKey(ResourceType.RND_MASTER_DID_LIST2, "MASTER_DID_LIST2");
					try {
						Resource gmrdbResource = commandInvoker.invoke(new GetResource(gmrdbResourceKey));
						// The GMRDB retriever must be assigned before gmrdbDidByNumberQuery, which
						// reads this field.
						gmrdbResourceRetriever = (GmrdbResourceRetriever) ResourceManagerRegistryUtil.getManagedResourceRetriever(gmrdbResource.getURI());
						gmrdbDid = gmrdbDidByNumberQuery(address);
					}

					catch (OnlineModeRequiredException e) {
						LOG.info("Exception "+e+". Setting GMRDB did to null");
						gmrdbDid = null;
					}
    			}

				Resource mdl2Resource = commandInvoker.invoke(new GetResource(mdl2ResourceKey));
				mdl2Resolver = resolverFactory.getResolver(mdl2Resource.getURI());
				// Same retriever choice as in getDidBySignal. The field keeps this retriever for
				// later calls, for example from getSizeFromSubfields.
				mdl2ResourceRetriever = mdl2Resolver instanceof RndMdl2Resolver ? ((RndMdl2Resolver)mdl2Resolver).getResource() : (Mdl2ResourceRetriever)ResourceManagerRegistryUtil.getManagedResourceRetriever(mdl2Resource.getURI());

				rndMdl2Did = mdl2DidByNumberQuery(address);
				// Signals are filtered by both DID address and spec. getSizeFromSubfields later
				// queries by address alone.
				signals = mdl2GetSignalsForDidAddressAndSpec(address, defaultSpec);

				if (signals != null) {
					for (SignalType signal : signals) {
						// A converter is fetched for each non-bytes signal in a network test, or
						// for non-bytes signals without converter overrides otherwise. Outside a
						// network test, a signal with overrides only sets the override flag. The
						// bytes check here is case-sensitive.
						if ((VirtualNetworkHelper.isNetworkTest() && !signal.getType().equals(
								"bytes"))
								|| (!signal.getType().equals("bytes")
								&& (null == signal.getConverterOverrides()
								|| signal.getConverterOverrides().isEmpty()))) {
							Converter converter = commandInvoker.invoke(
									new GetSignalConverter(signal, applicationId));
							// Keyed by the signal's MDL id as text, which is the key that
							// createDidFromSignals and the GMRDB branch look up.
							converterMap.put(String.valueOf(signal.getMdlId()), converter);
						} else if (null != signal.getConverterOverrides()
								&& !signal.getConverterOverrides().isEmpty()) {
							isConverterOverridePresent = true;
						}
					}
				}
			} catch (QueryException | InterruptedException | ResourceException | ResolutionException | ComplexToolException e) {
                LOG.error("Exception while executing GMRDB/MDL2 query"+e);
			}

			// handling DID with converter overrides.
	        if (null != signals && isConverterOverridePresent) {
	            errorGettingConverterViaOverrides = false;
	        	did = getDIDFromOverride(signals, address);
	        }

			// The GMRDB branch needs a GMRDB DID with subfields, a non-null MDL2 signal list, and
			// either no overrides or a failed override lookup. An empty signal list still enters
			// the branch, but then no subfield can match.
			if (gmrdbDid != null && !gmrdbDid.getSubFields().isEmpty() && signals != null && (errorGettingConverterViaOverrides || !isConverterOverridePresent)) { //if nothing matched try lookup using gmrdb
				for (SubField field: gmrdbDid.getSubFields()) {
					// When the override path gave no DID, the first GMRDB subfield creates it from
					// the GMRDB number, type code and byte size. A DID that came from overrides is
					// reused, and GMRDB subfields are appended to it.
					if (did == null) {
						did = new DataIdentifier(null, gmrdbDid.getNumber(), false,
						                                 getDidType(gmrdbDid.getDidType().getValue()), (short) (int) gmrdbDid.getByteSize());
					}

					for (DataDefinition dataDefinition : field.getDataDefinition()) {
						String mdlShortName = null;
						EnumeratedParameters enumParam = dataDefinition.getEnumeratedParameters();
						NumericParameters numParam = dataDefinition.getNumericParameters();

						DidParameter parameter = null;
						// Enumerated data wins over numeric data. Each member's description
						// becomes an id from DidStateService, and its long value is stored as
						// decimal text, so 5 becomes "5".
						if (enumParam != null) {
							List<? extends EnumMember> members = enumParam.getEnumMember();
							List<EnumValue> enumMem = new ArrayList<>();
							for(EnumMember member : members) {
								EnumValue value = new EnumValue();
								final DidStateService stateService = DidStateService.getInstance();
								value.setDescriptionId(stateService.getIdForDescription(member.getDescription()));
								Long longValue = member.getEnumValue();
								value.setValue(longValue.toString());
								enumMem.add(value);
							}

							final DidStateDescriptionDecoder decoder = DidStateDescriptionDecoder.getInstance();
							EnumeratedDidParameter enumParameter = new EnumeratedDidParameter(enumMem, decoder);

							parameter = enumParameter;
						}

						else if (numParam != null) {
							// A unit containing "Undefined" means GMRDB has no usable scaling.
							// Then the first numeric parameter of the MDL2 converter for the
							// matching signal replaces it, when that converter exists.
							NumericDidParameter numericParameter = new NumericDidParameter(numParam, DataType.getDataforName(dataDefinition.getDataType().getName()));
							String unit = numericParameter.getUnit();
							if (unit.contains("Undefined")) {
		        				SignalType mdlSubfield = getMDLSubfield(did, field, signals);
		        				if (mdlSubfield != null) {
		        					Converter mdl2Converter = converterMap.get(String.valueOf(mdlSubfield.getMdlId()));
		        					numericParameter = mdl2Converter != null ? new NumericDidParameter(mdl2Converter.getNumParameter().get(0), DataType.getDataforName(dataDefinition.getDataType().getName())): numericParameter;
		        				}
							}
							parameter = numericParameter;
						}
						else if (dataDefinition.getDataType() != null && dataDefinition.getDataType().toString().equals("ascii")) {
							AsciiParameters asciiParam = new AsciiParametersImpl();
							asciiParam.setAsciiFillValue("0x00");
							asciiParam.setJustification("left");
							AsciiDidParameter asciiParameter = new AsciiDidParameter(asciiParam);
							parameter = asciiParameter;
						} else if (dataDefinition.getDataType() != null
								&& dataDefinition.getDataType().toString().equals("bytes")) {
							// not handled yet.
							LOG.debug("Did " + did.getId() + " has data type of bytes.");
						}

						// A GMRDB subfield is added only if an MDL2 signal with the same bit range
						// and DID id exists. Unmatched subfields are dropped, and the matched
						// signal's id becomes the subfield name.
						if (!signals.isEmpty()) {
							did.setHasMDLData(true);
                            SignalType mdlSubfield = getMDLSubfield(did, field, signals);
                            mdlShortName = mdlSubfield != null ? mdlSubfield.getSignalId() : null;
                        }

						if (mdlShortName != null) {
							did.addSubfield(new Subfield(did, (int)field.getMostSigBit(), (int)field.getLeastSigBit(),
							                             mdlShortName, DataType.getDataforName(dataDefinition.getDataType().getName()),
							                             parameter));
						}
					}
				}
			} else if (signals != null && !signals.isEmpty() && rndMdl2Did != null && (errorGettingConverterViaOverrides || !isConverterOverridePresent) ) { //otherwise build the DID from the MDL2 signals
				did = createDidFromSignals(signals, rndMdl2Did, converterMap, vehicleManufacturer);
	        }

        }

        // Every found DID gets these three steps in order. The first sets the size from the
        // address's signals, the second sets the module, and the third lets framework overrides
        // replace type and size last.
        if (did != null) {
        	// getSizeFromSubfields queries the signals again by address only. If none come back it
        	// sets size 0, which the override step below may replace.
        	did.setSize(getSizeFromSubfields(address));
        	setDidAddress(did);
        	try{
        	setDidSizeandTypeFromOverrides(did);
        	}catch(Exception ex){
        		// Override failures are logged and the DID is still returned, keeping the size
        		// computed from the subfields.
        		LOG.error(ex.getMessage(), ex);
        	}
        }
        return did;
    }


	/**
	 * Sets the module the did belongs to
	 *
	 * @param did the DID to which the module will be set
	 */
	private void setDidAddress(final DataIdentifier did) {
		// The module is looked up by the virtual-network module's node address, or else by
		// moduleAddress, or else 0. Without a VirtualNetwork instance the DID keeps no module.
		final int nodeAddress = getModuleNodeAddress();
		if (null != VirtualNetwork.getInstance()) {
			did.setModule(VirtualNetwork.getInstance().getModule(nodeAddress));
		}
	}

	/**
	 * The node address of the virtual network module, or else of the stored module address.
	 */
	private int getModuleNodeAddress() {
		// The live module wins over the stored address, and neither gives 0. parseInt in base 16
		// does not accept a "0x" prefix, so moduleAddress must be bare hex digits.
		final Module module = VirtualNetworkHelper.getModule();
		int nodeAddress = 0;

		if (module == null && moduleAddress != null) {
			nodeAddress = Integer.parseInt(moduleAddress, 16);
		} else if (module != null){
			nodeAddress = module.getNodeAddress();
		}
		return nodeAddress;
	}


    // Builds a DID only from the framework MdlDid for the current module node. The RND DID
    // supplies the signal types, and the framework signals supply converters keyed by signal id.
    // The size is the span of those signal types, and no override or module step runs here.
    public DataIdentifier getJVDLDidByAddress(int address, String spec) {
        VehicleData vehicleManufacturer = commandInvoker.invoke(new GetVehicleData());
        Map<String, Converter> converterMap = new HashMap<>();
        DataIdentifier did = null;
        List<SignalType> signals = null;
        Did rndMdl2Did = null;
        int nodeAddress =0;
        Application application = getCurrentApplication();
        String applicationId = application != null ? application.getMoidref() : null;

        try {
        	nodeAddress = getModuleNodeAddress();

			LOG.info("Getting jvdl did {} for module {}", address, nodeAddress);
			// A missing framework DID leaves signals null, so the method returns null.
			MdlDid mdl2Did = getMdlDidFromFramework(address, nodeAddress, applicationId);
			if (mdl2Did != null) {
				rndMdl2Did = mdl2Did.getRndDid();
				if (rndMdl2Did != null) {
					signals = rndMdl2Did.getSignalTypes();

				}
			}

			if (mdl2Did != null && mdl2Did.getSignals() != null) {
				for (Signal signal : mdl2Did.getSignals()) {
					LOG.info("SIGNAL ADDED TO DID: " + Integer.toHexString(address) + " id: " + signal.getSignalId());
					// The condition reduces to: the type is not "bytes" and the converter id is
					// not 0. Signals failing it get no map entry and therefore a null converter in
					// createDidFromSignals.
					if (((VirtualNetworkHelper.isNetworkTest() && !signal.getType().equals("bytes")) || !signal.getType().equals("bytes")) && signal.getConverterId() != 0) {//bypassing byte types for now
						Converter converter = commandInvoker.invoke(
								new GetSignalConverter(signal, applicationId));
						if (converter == null) {
							LOG.info("Converter is null for signal {}", signal.getSignalId());
						}
						converterMap.put(signal.getSignalId(), converter);
					}
				}
			}
		} catch (ComplexToolException e) {
			LOG.error("Exception while executing JVDL query"+e);
		}

		// Requires at least one signal type and the RND DID. createDidFromSignals can still return
		// null if every signal is bytes.
		if (signals != null && !signals.isEmpty() && rndMdl2Did != null){
			did = createDidFromSignals(signals, rndMdl2Did, converterMap, vehicleManufacturer);
        }

        if (did != null && signals != null) {
        	// Bytes signals count toward the bit span here even though they produce no subfield.
        	did.setSize(calculateSubfieldSize(signals));
        }

        return did;
	}

	// Null when there is no baton owner or it has no application. The invoker comes from
	// ServiceHelper, not the instance field.
	public Application getCurrentApplication()
	{
		CommandInvoker commandInvoker = ServiceHelper.getService(CommandInvoker.class);
		final BatonOwner batonOwner = commandInvoker.invoke(new GetBatonOwner());
		return batonOwner != null && batonOwner.getApplication() != null
				? batonOwner.getApplication()
				: null;
	}

	// Queries the JV DID list by DID id, node address and proc UID. Both addresses are zero-padded
	// to four upper-case hex digits, so "a01" with node 1830 becomes id "0x0A01" and node
	// "0x0726".
	private List<SignalType> getJvdlSignals(String address) throws QueryException, MdxServiceException, ResourceException {
		int nodeAddress = getModuleNodeAddress();
		Application currentApplication = getCurrentApplication();

		String procUid = null;
		if (currentApplication != null) {
			// The node address comes from the virtual network module, or else the stored module address.
			// Without a current application, or without a proc UID, the network-test proc UID is
			// used.
			MdxHelper mdxHelper = commandInvoker.invoke(new GetMdxHelper(nodeAddress, currentApplication));
			if (mdxHelper != null) {
				procUid = mdxHelper.getProcUID();
			}
		}
		String appId = procUid;
		String convertedAddress = address.toUpperCase();
		// toHexString gives lower-case digits, and only the DID address is upper-cased, so a node
		// address such as 0xAB gives "0x00ab".
		String convertedModAddress = Integer.toHexString(nodeAddress);

		if (appId == null) {
			appId = NETWORK_TEST_PROC_UID;
		}

		// Resolves the JV DID list resource on every call and stores its retriever in the field.
		ResourceKey jvdlResourceKey = new ResourceKey(ResourceType.JV_DID_LIST, "VW_DID_LIST");
		Resource jvdlResource = commandInvoker.invoke(new GetResource(jvdlResourceKey));
        jvdlResourceRetriever = (JVDLResourceRetriever) ResourceManagerRegistryUtil.getManagedResourceRetriever(jvdlResource.getURI());
        QueryFactory queryFactory = QueryFactoryRegistryUtil.getQueryFactory(jvdlResourceRetriever,
                                                                             SignalsByNodeAddressProcUidAndDidIdQuery.class);
        SignalsByNodeAddressProcUidAndDidIdQuery query = (SignalsByNodeAddressProcUidAndDidIdQuery) queryFactory.createQuery(jvdlResourceRetriever,
                                                                                                                            SignalsByNodeAddressProcUidAndDidIdQuery.class);

        while(convertedAddress.length() < 4) {
        	convertedAddress = "0" + convertedAddress;
        }

        while(convertedModAddress.length() < 4) {
        	convertedModAddress = "0" + convertedModAddress;
        }

        ((IdAndNodeAddressAndProcUidFilter)query.getQueryFilter()).setNodeAddress("0x"+convertedModAddress);
        ((IdAndNodeAddressAndProcUidFilter)query.getQueryFilter()).setId("0x"+convertedAddress);
        ((IdAndNodeAddressAndProcUidFilter)query.getQueryFilter()).setProcUid(appId);
        // The result is cast unchecked to a list of SignalType.
        return ((List<SignalType>) query.execute());
	}

	// Builds one DID from the RND DID, with a subfield for each non-bytes signal in list order.
	// The DID is created at the first non-bytes signal, so a list of only bytes signals returns
	// null.
	private DataIdentifier createDidFromSignals(List<SignalType> signals, Did rndMdl2Did,
			Map<String, Converter> converterMap, VehicleData vehicleData) {
		DataIdentifier did = null;
		for (SignalType signal : signals) {
			if (!signal.getType().equals("bytes")) {
				if (did == null) {
					String mdlString = rndMdl2Did.getId().substring(2);
					// The RND id's two-character prefix is dropped and the rest parsed as hex, so
					// "0x0A01" gives DID id 2561.
					int mdlId = Integer.parseInt(mdlString, 16);
					did = new DataIdentifier(null, mdlId,
							false, DidType.getDidTypeforName(rndMdl2Did.getType()),
							rndMdl2Did.getSize().shortValue());
				}
				// A parameter cached by converter id and data type wins over building a new one
				// from converterMap.
				DidParameter param = didParameterByConverterMap.get(
						signal.getConverterId() + "_" + DataType.getDataforName(signal.getType()));
				if (param == null) {
					if (getIsJVDL(vehicleData)){
						// JVDL ASCII signals always get the default ASCII parameter, whatever
						// converter the map holds.
						if (signal.getType().equals("ascii")) {
							AsciiParameters asciiParam = new AsciiParametersImpl();
							asciiParam.setAsciiFillValue("0x00");
							asciiParam.setJustification("left");
							AsciiDidParameter asciiParameter = new AsciiDidParameter(
									asciiParam);
							param = asciiParameter;
						} else {
							// JVDL converter maps are keyed by signal id, as getJVDLDidByAddress
							// fills them.
							param = convertMdl2Converter(converterMap.get(
									signal.getSignalId()), DataType.getDataforName(
									signal.getType()));
						}
					} else {
						// MDL2 converter maps are keyed by the MDL id as text, as
						// getDidByAddress(int, String) fills them.
						param = convertMdl2Converter(converterMap.get(
								String.valueOf(signal.getMdlId())), DataType.getDataforName(
								signal.getType()));
					}
				}
				String didName = String.valueOf(signal.getSignalId());
				did.addSubfield(new Subfield(did, signal.getMsb(), signal.getLsb(), didName,
						DataType.getDataforName(signal.getType()), param));
			}
		}
		return did;
	}

	// Runs only when a virtual-network module exists. The DID id is used as the DID address for
	// the framework lookup, and when the lookup gives null the type and size stay as they were.
	private void setDidSizeandTypeFromOverrides(final DataIdentifier did){
		final Module module = VirtualNetworkHelper.getModule();
		if (module != null) {
			final MdlDid mdl2Did = getDataIdentifierWithOverrides(did.getId(), module.getNodeAddress());
			final DidType didType = mdl2Did != null ? DidType.getDidTypeforName(mdl2Did.getType().toString()) : did.getType();
			did.setType(didType);
			final short didSize = (short)(mdl2Did != null ? mdl2Did.getSize() : did.getSize());
			did.setSize(didSize);
		}
	}

	// Returns 0 when the query fails or finds no signals. The MDL2 path depends on the retriever
	// field set by an earlier lookup.
	private short getSizeFromSubfields(int didAddress){
		short didSize = 0;
		List<SignalType> subfields = null;
		VehicleData vehicleManufacturer = commandInvoker.invoke(new GetVehicleData());
		boolean isJVDL = getIsJVDL(vehicleManufacturer);

	    try {
			if (isJVDL) {
				subfields = getJvdlSignals(Integer.toHexString(didAddress));
			} else {
				subfields = mdl2GetSignalsForDidAddress(didAddress);
			}
		} catch (QueryException | InterruptedException | MdxServiceException | ResourceException e) {
			LOG.error("Unable to get signals for did address: "+didAddress+" "+e);
		}
		
		if (subfields != null && !subfields.isEmpty()) {
			didSize = calculateSubfieldSize(subfields);
		}
		return didSize;
	}
	
	private short calculateSubfieldSize(List<SignalType> subfields) {
		int highestMsb;
		int lowestLsb;
		lowestLsb = subfields.get(0).getLsb();
		highestMsb = subfields.get(0).getMsb();
		// Lowest lsb and highest msb are taken over all signals, so signals at bits 0..7 and 8..23
		// give (23 - 0) / 8 + 1 = 3 bytes.
		for(SignalType subfield : subfields){
			if(subfield.getLsb() < lowestLsb){
				lowestLsb = subfield.getLsb();
			}
			
			if(subfield.getMsb() > highestMsb){
				highestMsb = subfield.getMsb();
			}
		}
		// Size in bytes from the widest bit span across all signals: (highest msb - lowest lsb) / 8
		// + 1. For example, bits 0..15 give 2 and bits 0..7 give 1. The list must not be empty,
		// because get(0) throws IndexOutOfBoundsException on an empty list.
		return (short) ((highestMsb - lowestLsb) / 8 + 1);
	}

	// Rebuilds the DID through the framework's signal overrides. For each signal type it fetches
	// the framework Signal for the current module and application, and converts it with
	// getDidBySignal. The DID comes from the first successful subfield, and the rest are appended
	// to it.
	@SuppressWarnings("unchecked")
	private DataIdentifier getDIDFromOverride(List<SignalType> signalType, final int address) {

		Signal signal = null;
		DataIdentifier did = null;
		try {
			// The running-application list is used only when there is no current application: an
			// empty list then marks the override path as failed.
			final List<Application> application = commandInvoker.invoke(new GetRunningApplications());
			final Application currentApplication = getCurrentApplication();
			if (null != currentApplication) {
				Module module = VirtualNetworkHelper.getModule();
				for (SignalType sig : signalType) {
					// Without a virtual-network module no SignalId is built, so no signal is
					// fetched and the result stays null.
					final SignalId signalId = (module != null)? new SignalId(module.getNodeAddress(), address, sig.getSignalId(), sig.getLsb(), sig.getMsb()):null;
					signal = (signalId != null)? commandInvoker.invoke(new GetSignal(address, signalId, module, currentApplication)): null;
					Subfield subfield = (signal != null)? getDidBySignal(signal, currentApplication): null;
					if(subfield!=null) {
					if (did == null) {
						did = subfield.getDid();
						// The DID from the first subfield takes the module for the current node,
						// replacing any module it had.
						did.setModule(VirtualNetwork.getInstance().getModule(module.getNodeAddress()));
					}
					did.addSubfield(subfield);
				}
			}
			} else if (application.isEmpty()) {
				errorGettingConverterViaOverrides = true;
			}
		} catch (ComplexToolException e) {
			errorGettingConverterViaOverrides = true;
			LOG.error("ComplexTool Exception in trying to get override for DID: {}",address);
		}

            // signal holds the last signal fetched in the loop. A converter id of 0 after a
            // failure is only logged.
            if (errorGettingConverterViaOverrides && signal != null && signal.getConverterId() == 0) {
                LOG.error("Converter ID for signal is 0 due to presence of override , and no matching mdx found to obtain converter ID from override ");
            }
		return did;
	}


    // Turns a converter into one parameter. Numeric parameters win over enumerated ones, and
    // enumerated over ASCII; only the first numeric entry is used. With a converter present, the
    // result is cached under converter id + "_" + the original data type, even when it is null.
    // Without a converter, ASCII gets the default parameter, other types get null, and nothing is
    // cached.
    public DidParameter convertMdl2Converter (final Converter converter, DataType dataType) {
		List<NumParameter> numParam ;
		AsciiParameters asciiParam ;
		List<EnumParameter> enumParam;

    	DataType dType = dataType;
        Object parameter = null;
        if (converter != null) {
            numParam = converter.getNumParameter();
            asciiParam = (AsciiParameters) converter.getAsciiParameters();
            enumParam = converter.getEnumParameter();
            if (dataType == null) {
               // A null data type is read as SIGNED for the numeric parameter, but the cache key
               // below still uses the original value, so it ends in "_null".
               dType = DataType.SIGNED;
            }
            if (numParam != null && !numParam.isEmpty()) {
                NumericDidParameter parameters = new NumericDidParameter((NumParameter)numParam.get(0), dType);
                parameter = parameters;
            }
            else if (enumParam != null && !enumParam.isEmpty()) {
                List<EnumValue> members = new ArrayList<>();
                for(EnumParameter enumMember : enumParam) {
                    EnumValue value = new EnumValue();
                    final DidStateService stateService = DidStateService.getInstance();
                    // Descriptions are stored as DidStateService ids. Raw values and translation
                    // keys are copied as they are.
                    value.setDescriptionId( stateService.getIdForDescription(enumMember.getDescription()) );
                    value.setValue(enumMember.getValue());
                    value.setDescriptionTranslationKey(enumMember.getDescriptionTranslationKey());
                    members.add(value);
                }
                EnumeratedDidParameter enumParameter = new EnumeratedDidParameter(members, getEnumDecoder());
                parameter = enumParameter;
            }
            else if (asciiParam != null) {
                AsciiDidParameter asciiParameter = new AsciiDidParameter(asciiParam);
                parameter = asciiParameter;
            }
            this.didParameterByConverterMap.put(converter.getId() + "_" + dataType, (DidParameter) parameter);
        }
        else {
            if (dataType == DataType.ASCII) {
            	AsciiParameters asciiParameters = new AsciiParametersImpl();
				asciiParameters.setAsciiFillValue("0x00");
				asciiParameters.setJustification("left");
                AsciiDidParameter asciiParameter = new AsciiDidParameter(asciiParameters);
                parameter = asciiParameter;
            }
        }

        return (DidParameter) parameter;
    }
   
    // Finds the first signal with the same bit range as the GMRDB field and the same DID id. The
    // signal's DID name loses its two-character prefix and is compared as decimal text, so
    // "0x0A01" matches DID id 2561.
    private SignalType getMDLSubfield( final DataIdentifier did, final SubField field, final List<SignalType> signals) {
		if(signals != null) {
			for (final SignalType signal : signals) {
                String signalString = String.valueOf(Integer.parseInt(signal.getDidName().substring(2), 16));
                if (field.getLeastSigBit() == signal.getLsb() && field.getMostSigBit() == signal.getMsb() && String.valueOf(did.getId()).equalsIgnoreCase(signalString)) {
                    return signal;
                }
            }
		}
        return null;
	}

	// In the NT key state the application is replaced by one built with the moidref that
	// isSelfTesApp matches. Online, that sends the lookup to the helper. Otherwise the address's
	// signals are scanned: the first tool with the id on a signal with the subfield's bit range
	// gives the first parameter named paramName. Tool overrides are not consulted here.
	@SuppressWarnings({"unchecked", "rawtypes"})
	public Param getParamsForTool(final String toolId, final Subfield subfield, final String paramName){
		ServiceProcessor serviceProcessor = ServiceHelper.getService(ServiceProcessor.class);
		Application application = getCurrentApplication();
		String applicationId = application != null ? application.getMoidref() : null;
		MdlDidListHelper mdlDidListHelper = VirtualNetworkHelper.getMdlDidListHelper();
		if (mdlDidListHelper.isNTKeyStatePassed(applicationId, serviceProcessor)) {
			applicationId = "G1906412";
			application = new ApplicationBuilder(null, applicationId, applicationId).buildComplexToolApplication();
		}

		if (isSelfTesApp(application) && checkOnlineMode()) {
			return VirtualNetworkHelper.getMdlDidListHelper().getParamsForCurrentTool(subfield, paramName, applicationId);
		} else {
			List<SignalType> signals = null;
			VehicleData vehicleManufacturer = commandInvoker.invoke(new GetVehicleData());
			boolean isJVDL = getIsJVDL(vehicleManufacturer);

            try {
                if (isJVDL) {
                    signals = getJvdlSignals(Integer.toHexString(subfield.getDid().getId()));
                } else {
					signals = mdl2GetSignalsForDidAddress(subfield.getDid().getId());
                }
            } catch (QueryException | InterruptedException | MdxServiceException | ResourceException e) {
                LOG.warn("Unable to get mdl2 signals for did Address "+String.valueOf(subfield.getDid().getId()));
            }
        	if(signals != null){
        		// The SignalType list is cast through a raw List to masterlists signals. A cast
        		// error would surface only when an element is read.
        		for(final com.melbevan.fdrs.masterlists.Signal signal : (List<com.melbevan.fdrs.masterlists.Signal>) (List) signals){
        			if(signal.getMsb() == subfield.getMsb() && signal.getLsb() == subfield.getLsb()){
        				final List<Tool> tools = convertTools(signal);
                		for(final Tool tool : tools){
                			if(tool.getId().equals(toolId) ){
                				for(Short paramId : tool.getParamIds()){
                					Param param = ToolParamService.getInstance().getParameter(paramId);
                					if(param.getId().equals(paramName))
                						return param;
                				}
                			}
                		}
        			}
        		}
        	} else {
        		LOG.warn("Unable to find MDL2 entry for DID: "+String.valueOf(subfield.getDid().getId()));
        	}
		}
		return null;
	}

	@SuppressWarnings({"unchecked", "rawtypes"})
	public Param getParamsForTool(final String toolId, SignalId signalId, final String paramName,
			                      final String overrideUid, final String proceSpecUid) {
		ServiceProcessor serviceProcessor = ServiceHelper.getService(ServiceProcessor.class);
		Application application = getCurrentApplication();
		String applicationId = application != null ? application.getMoidref() : null;
		MdlDidListHelper mdlDidListHelper = VirtualNetworkHelper.getMdlDidListHelper();
		if (mdlDidListHelper.isNTKeyStatePassed(applicationId, serviceProcessor)) {
			applicationId = "G1906412";
			application = new ApplicationBuilder(null, applicationId, applicationId).buildComplexToolApplication();
		}

		if (isSelfTesApp(application) && checkOnlineMode()) {
			return mdlDidListHelper.getParamsForCurrentTool(signalId, paramName, application);
		} else {
			List<SignalType> signals = null;

            if (signalId != null) {
				VehicleData vehicleManufacturer = commandInvoker.invoke(new GetVehicleData());
				boolean isJVDL = getIsJVDL(vehicleManufacturer);

                try {
					if (isJVDL) {
                        signals = getJvdlSignals(Integer.toHexString(signalId.getDidId()));
                    } else {
                        signals = mdl2GetSignalsForDidAddress(signalId.getDidId());
                    }
                } catch (QueryException | InterruptedException | MdxServiceException | ResourceException e) {
                    LOG.warn("Unable to get mdl2 signals for did Address "+String.valueOf(signalId.getDidId()));
                }
            }

			if(signals != null){
				for(final com.melbevan.fdrs.masterlists.Signal signal : (List<com.melbevan.fdrs.masterlists.Signal>) (List) signals){
					// Only the DID id and bit range of signalId select the signal. Its node
					// address plays no part in this path.
					if(signal.getMsb() == signalId.getMsb() && signal.getLsb() == signalId.getLsb()){
						final List<Tool> tools = convertTools(signal);
						for(final Tool tool : tools){
							if(tool.getId().equals(toolId)) {
								List<ToolOverride> toolOverrides = tool.getToolOverrides();
								for (ToolOverride toolOverride : toolOverrides) {
									if (toolOverride.getUid().equals(overrideUid)
											&& toolOverride.getProdSpecUid().equals(proceSpecUid)) {
										Param overrideParam = findParameterIfExists(
												paramName, toolOverride.getParamIds());
										if (overrideParam != null) {
											return overrideParam;
										}
									}
								}
								// The first tool with a matching id ends the search even when this
								// returns null, so later tools with the same id are never checked.
								return findParameterIfExists(paramName, tool.getParamIds());
							}
						}
					}
				}
			}
		}
		return null;
	}

	// Needs gmrdbResourceRetriever, which only getDidByAddress(int, String) assigns. The address
	// is passed unchanged as the number filter.
	private com.melbevan.fdrs.comms.rnd.model.gmrdb.api.Did gmrdbDidByNumberQuery(int address) throws QueryException, InterruptedException{
		final QueryFactory queryFactory = QueryFactoryRegistryUtil.getQueryFactory(gmrdbResourceRetriever, DidByNumberQuery.class);
		DidByNumberQuery query = (DidByNumberQuery) queryFactory.createQuery(gmrdbResourceRetriever, DidByNumberQuery.class);
		((NumberFilter)query.getQueryFilter()).setNumber(address);
		return (com.melbevan.fdrs.comms.rnd.model.gmrdb.api.Did) query.execute();
	}

	/**
	 * Queries the master DID list based on hex string address.
	 *
	 * @param address - int for the address of the DID in hex.
	 * @return DID object from the master DID list.
	 */
	private Did mdl2DidByNumberQuery(int address) throws QueryException, InterruptedException{
        // With a retriever, queries the master list by id zero-padded to four upper-case hex
        // digits: 0xa01 becomes "0x0A01". Without one, it builds a node-address, proc-UID and id
        // query using moduleAddress and the network-test proc UID.
        if(mdl2ResourceRetriever != null){
            final QueryFactory queryFactory = QueryFactoryRegistryUtil.getQueryFactory(mdl2ResourceRetriever, DidByIdQuery.class);
            DidByIdQuery query = (DidByIdQuery) queryFactory.createQuery(mdl2ResourceRetriever, DidByIdQuery.class);
            String hexString = Integer.toHexString(address);
            while(hexString.length() != 4)
            {
                hexString = "0"+hexString;
            }
            ((IdFilter)query.getQueryFilter()).setId("0x"+hexString.toUpperCase());
            return (Did) query.execute();
        }else{

            final QueryFactory queryFactory = QueryFactoryRegistryUtil.getQueryFactory(mdl2ResourceRetriever, DidByNodeAddressProcUidAndDidIdQuery.class);
			DidByNodeAddressProcUidAndDidIdQuery query =
					(DidByNodeAddressProcUidAndDidIdQuery) queryFactory.createQuery(mdl2ResourceRetriever, DidByNodeAddressProcUidAndDidIdQuery.class);
            String hexString = Integer.toHexString(address);
			while (hexString.length() != 4) {
				hexString = "0" + hexString;
			}

			((IdAndNodeAddressAndProcUidFilter) query.getQueryFilter()).setId(
					"0x" + hexString.toUpperCase());
			((IdAndNodeAddressAndProcUidFilter) query.getQueryFilter()).setNodeAddress(
					moduleAddress);
            ((IdAndNodeAddressAndProcUidFilter) query.getQueryFilter()).setProcUid(
            		NETWORK_TEST_PROC_UID);
            return (Did) query.execute();
        }
    }

	// Queries signals by padded DID id only, with no spec. The returned list itself is then edited
	// to drop later entries that have the same signal id, lsb and msb as an earlier one, so the
	// first occurrence is kept.
	private List<SignalType> mdl2GetSignalsForDidAddress(final int address) throws QueryException, InterruptedException{
		final QueryFactory queryFactory = QueryFactoryRegistryUtil.getQueryFactory(mdl2ResourceRetriever, SignalByDidIdQuery.class);
		SignalByDidIdQuery query = (SignalByDidIdQuery) queryFactory.createQuery(mdl2ResourceRetriever, SignalByDidIdQuery.class);
		String hexString = Integer.toHexString(address);
		while(hexString.length() != 4)
		{
			hexString = "0"+hexString;
		}
		LOG.debug("Hex String is: "+hexString);
		((IdFilter)query.getQueryFilter()).setId("0x"+hexString.toUpperCase());
		final List<SignalType> signalList = (List<SignalType>) query.execute();
		// Remove duplicate signal types
		if (signalList != null) {
			for (int i = 0; i < signalList.size() - 1; i++) {
				for (int j = i + 1; j < signalList.size() ; j++) {
					SignalType s1 = signalList.get(i);
					SignalType s2 = signalList.get(j);
					if (s1.getSignalId().equals(s2.getSignalId()) && s1.getLsb() == s2.getLsb() && s1.getMsb() == s2.getMsb()) {
						signalList.remove(j);
						// After a removal the next element moves into index j, so j is stepped
						// back to check it as well.
						j--;
					}
				}
			}
		}

		return signalList;
	}

	// Like mdl2GetSignalsForDidAddress but also filtered by spec. A null spec becomes the
	// manufacturer default, and no duplicates are removed.
	private List<SignalType> mdl2GetSignalsForDidAddressAndSpec(final int address, final String spec)
			throws QueryException, InterruptedException {
		String modifiedSpec = spec;
		VehicleData vehicleManufacturer = commandInvoker.invoke(new GetVehicleData());

		final QueryFactory queryFactory = QueryFactoryRegistryUtil.getQueryFactory(mdl2ResourceRetriever, SignalByDidIdAndSpecQuery.class);
		SignalByDidIdAndSpecQuery query = (SignalByDidIdAndSpecQuery) queryFactory.createQuery(mdl2ResourceRetriever, SignalByDidIdAndSpecQuery.class);
		String hexString = Integer.toHexString(address);
		while(hexString.length() != 4){
			hexString = "0" + hexString;
        }

		LOG.debug("Hex String is: " + hexString);
		if (modifiedSpec == null) {
			modifiedSpec = getDefaultSpecValue(vehicleManufacturer.getVehicleManufacturer());
		}
		((IdAndSpecFilter) query.getQueryFilter()).setSpec(modifiedSpec);
		((IdAndSpecFilter) query.getQueryFilter()).setId("0x" + hexString.toUpperCase());
		List<SignalType> signalList = (List<SignalType>) query.execute();
		return signalList;
	}

	// Only three values are possible: one for each of the two manufacturers with their own list,
	// and "GGDS" for all others, null included.
	private String getDefaultSpecValue(VehicleManufacturer vehicleManufacturer) {
		// The default spec depends on the vehicle manufacturer
		if (vehicleManufacturer == VehicleManufacturer.JMC) {
			return "JMC_GGDS";
		} else if (vehicleManufacturer == VehicleManufacturer.VW) {
			return "VW_GGDS";
		} else {
			return "GGDS";
		}
	}


	// Builds one Tool per complex tool, in order, from its parameter ids and one ToolOverride per
	// parameter override. Each override receives the ids of the tool's whole parameter set.
	private List<Tool> convertTools(final com.melbevan.fdrs.masterlists.Signal signal) { //RND MDL signal
        final List<Tool> tools = new ArrayList<>();
		final ComplexTools cTools = signal.getComplexTools();
		Boolean isSnapshotEnabled = false;
		for (final ComplexTool cTool : cTools.getComplexTools()) {
			final List<Short> params = new ArrayList<>();
			final List<ToolOverride> overrides = new ArrayList<>();
			if (cTool.getOverrides() != null) {
				for (final ParameterOverride override: cTool.getOverrides()) {
					addOverrideTool(overrides, override, cTool.getParameterSet());
				}
			}
			isSnapshotEnabled |= addParamObject(params, cTool.getParameterSet());
			final Tool tool = new Tool(cTool, params, overrides);
			tools.add(tool);
		}
		return tools;
	}

    // Maps GMRDB type codes 0 to 3 to DID types, and any other code to null.
    private DidType getDidType(final int value) {
		switch (value) {
		case 0:
			return DidType.SINGLE_VALUE;
		case 1:
			return DidType.PACKETED;
		case 2:
			return DidType.BITMAPPED;
		case 3:
			return DidType.DYNAMIC;
		default:
			return null;
		}
	}

    // Returns the first Param whose id equals paramName, in list order. An empty list or no match
    // gives null.
    private Param findParameterIfExists(final String paramName,final List<Short> paramIds){
		for(Short paramId : paramIds){
			Param param = ToolParamService.getInstance().getParameter(paramId);
			if(param.getId().equals(paramName)){
				return param;
			}
		}
		return null;
	}

    // Enumerated parameters built in convertMdl2Converter use this decoder. The GMRDB branch uses
    // the same singleton directly.
    public EnumeratedDidParameterDecoder getEnumDecoder(){
		return DidStateDescriptionDecoder.getInstance();
	}

	// Read only by the single-argument getDidByAddress, and null restores the manufacturer default
	// spec.
	public void setSpec(final String spec) {
		this.didSpec = spec;
	}
    // getModuleNodeAddress uses the stored address only when no virtual-network module is present.
    @Override
    public void setModuleAddress(String moduleAddress) {
        this.moduleAddress = moduleAddress;
    }

    // True only for a non-null application whose moidref equals this literal, the same value
    // getParamsForTool assigns in the NT key state.
    public boolean isSelfTesApp(Application application) {
        return application != null && "G1906412".equals(application.getMoidref());
    }
}
