/*
 * Abstract base for a module on a vehicle network. It holds the module's address, its protocol,
 * its data identifiers and the trouble codes it has collected. notifyMessageReceived is the entry
 * point for incoming traffic: it filters by protocol and by matchingResponse, marks the module as
 * responding, tracks response-pending state and records any negative response code. It then either
 * hands the message to the data identifiers or decodes trouble codes into the shared list.
 * Requests and reads go through the virtual network's communication object, and subclasses supply
 * the trouble-code request and read. Both constructors make sure a D100 identifier exists so that
 * getModuleState has a session to read.
 */
package com.melbevan.dsp.domain.vehicle.module;

import com.melbevan.dsp.domain.utilities.helpers.ServiceHelper;
import com.melbevan.dsp.domain.vehicle.VirtualNetwork;
import com.melbevan.dsp.domain.vehicle.comms.api.VehicleMessage;
import com.melbevan.dsp.domain.vehicle.comms.api.VehicleNetwork;
import com.melbevan.dsp.domain.vehicle.comms.exceptions.VehicleCommsException;
import com.melbevan.dsp.domain.vehicle.comms.uds.DiagnosticSession;
import com.melbevan.dsp.domain.vehicle.comms.uds.NegativeResponseCode;
import com.melbevan.dsp.domain.vehicle.comms.uds.UdsServiceRequest;
import com.melbevan.dsp.domain.vehicle.data.module.did.DataType;
import com.melbevan.dsp.domain.vehicle.data.module.did.DidType;
import com.melbevan.dsp.domain.vehicle.module.data.DiagnosticTroubleCode;
import com.melbevan.dsp.domain.vehicle.module.did.DataIdentifier;
import com.melbevan.dsp.domain.vehicle.module.did.Subfield;
import com.melbevan.etis.vehicle.beans.evis.DTCType;
import com.melbevan.etis.vehicle.manufacturer.VehicleManufacturer;
import com.melbevan.otx.command.invoker.CommandInvoker;
import com.melbevan.otx.log.utils.Formatters;
import com.melbevan.otx.services.vehicle.VehicleData;
import com.melbevan.otx.services.vehicle.command.GetVehicleData;
import com.melbevan.service.vehicle.topology.node.SpecificationCategory;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BaseModule {
	private static final Logger LOG = LoggerFactory.getLogger(BaseModule.class);

	protected VirtualNetwork virtualNetwork;
	/**
	 * Set on the first matching message and cleared only by reset.
	 */
	private boolean responding = false;
	/**
	 * True while the latest matching message carried the response-pending code.
	 */
	private boolean awaitingResponse;

	private final boolean equipped;
	private final VehicleNetwork protocol;
	private final String shortName;
	private final int address;
	/**
	 * Built lazily on first use by the getters below.
	 */
	private String addressAsString;
	private byte[] addressAsBytes;

	protected List<DataIdentifier> dataIdentifiers = new ArrayList<>();
	private final List<DiagnosticTroubleCode> diagnosticTroubleCodes = new ArrayList<>();
	/**
	 * These two flags record whether an F17F or F141 identifier was present at construction or
	 * added later; nothing clears them.
	 */
	private boolean fordESN = false;
	private boolean moduleESN = false;

	private final VehicleManufacturer vehicleManufacturer;
	private SpecificationCategory  spec = null;

	/**
	 * Holds the most recent negative code. It is null until one arrives and again after reset;
	 * success messages do not overwrite it.
	 */
	private NegativeResponseCode negResponseCode;

	public BaseModule(
			VirtualNetwork virtualNetwork,
			VehicleNetwork protocol,
			String shortName,
			int address,
			boolean equipped,
			VehicleManufacturer vehicleManufacturer) {
		this.virtualNetwork = virtualNetwork;
		this.protocol = protocol;
		this.shortName = shortName;
		this.address = address;
		this.equipped = equipped;
		this.vehicleManufacturer = vehicleManufacturer;

		// The list starts empty here, so a D100 identifier is always added.
		addD100DidToDataIdentifiers();

	}

	public BaseModule(VirtualNetwork virtualNetwork,
			VehicleNetwork protocol,
			String shortName,
			int address,
			boolean equipped,
			List<DataIdentifier> dataIdentifiers, VehicleManufacturer vehicleManufacturer) {
		this.virtualNetwork = virtualNetwork;
		this.protocol = protocol;
		this.shortName = shortName;
		this.address = address;
		this.equipped = equipped;
		// The caller's list is stored as is, so the D100 append below and any later
		// addDataIdentifier calls modify that same list.
		this.dataIdentifiers = dataIdentifiers;
		// The flags come from the supplied list, matching the id strings without regard to case.
		fordESN = getDataIdentifier("F17F") != null;
		moduleESN = getDataIdentifier("F141") != null;
		this.vehicleManufacturer = vehicleManufacturer;

		addD100DidToDataIdentifiers();
		
	}

	public abstract void requestDiagnosticTroubleCodes() throws VehicleCommsException;

	public abstract List<DiagnosticTroubleCode> readDiagnosticTroubleCodes() throws VehicleCommsException;

	public void requestDataByIdentifier(DataIdentifier did) throws VehicleCommsException {
		virtualNetwork.getVehicleCommunication().requestDataByIdentifier(did);
	}

	public DataIdentifier readDataByIdentifier(DataIdentifier did) throws VehicleCommsException {
		// Returns the argument itself rather than a new object.
		virtualNetwork.getVehicleCommunication().readDatatByIdentifier(did);
		return did;
	}

	/**
	 * Decides whether a message id belongs to this module's address. With a module address of
	 * 0x7E0, id 0x7E8 matches through the minus 0x8 rule. Because && binds tighter than ||, the
	 * DoIP check applies only to the exact-equality case. The offset rules of 0x6A and 0x20000
	 * require a VW manufacturer or an MEB vehicle. The last two rules pin fixed MEB id and address
	 * pairs.
	 */
	private boolean matchingResponse(VehicleMessage message){
		final int messageId = message.getMessageId();
		final int moduleAddress = getAddress();
		final CommandInvoker commandInvoker = ServiceHelper.getService(CommandInvoker.class);
		// Vehicle data is fetched through the command invoker on every call, before any condition
		// is tested.
		final VehicleData vehicleData = commandInvoker.invoke(new GetVehicleData());
		boolean matchingResponse = true;

		if(message.getNetworkProtocol() == VehicleNetwork.DOIP && messageId == moduleAddress
				|| messageId - 0x8 == moduleAddress
				|| (messageId - 0x6A == moduleAddress && (vehicleManufacturer == VehicleManufacturer.VW || vehicleData.isMEBVehicle()))
				|| (messageId - 0x20000 == moduleAddress && (vehicleManufacturer == VehicleManufacturer.VW || vehicleData.isMEBVehicle()))
				|| (message.getMessageId() == 0x17F62800 && getAddress() == 0x17F40028 && vehicleData.isMEBVehicle())
				|| (message.getMessageId() == 0x17F62900 && getAddress() == 0x17F40029 && vehicleData.isMEBVehicle()))
		{
			matchingResponse = true;
		}
		else {
			matchingResponse = false;
		}

		return matchingResponse;
	}

	public boolean notifyMessageReceived(VehicleMessage message) {
		if(message.getNetworkProtocol() == protocol && matchingResponse(message))
		{
			if(!isResponding()) {
				responding = true;
				LOG.info("Module {} - {} is responding", getName(), getAddressAsString());
			}

			// Updated before the NRC check, so a pending code sets this flag and then takes the
			// early return below.
			awaitingResponse = isPendingReponse(message);

			// if NRC returned from module then print to console
			if (message.getNegativeResponseCode() != NegativeResponseCode.success) {
				LOG.info("Module {} responded with NRC {}", Formatters.hex4uc(message.getMessageId()), message.getNegativeResponseCode());
				// Stores the code and claims the message without decoding any DID or trouble-code
				// data; a pending code is stored here too.
				negResponseCode = message.getNegativeResponseCode();
				return true;
			}

			if (message.getServiceRequest() == UdsServiceRequest.readDataByIdentifier) {
				// The first identifier that accepts the message stops the loop. If none accepts,
				// control still reaches the return true below.
				for (DataIdentifier did : dataIdentifiers) {
					if (did.notifyMessageReceived(message))
						return true;
				}
			} else if (message.getServiceRequest() == UdsServiceRequest.readDiagnosticTroubleCodesGds) {
				// Codes of 3 bytes each follow the echoed request data
				long outMsgDataSize = (message.getDataAsString().replace(" ", "").length() / 2) + 4;

				if (message.getData().length > outMsgDataSize) {
					// With a prefix of 7 and 13 data bytes, (13 - 7) / 3 = 2 codes are read, at
					// offsets 7 and 10. Leftover bytes fewer than 3 are dropped.
					int numOfCodes = (int) ((message.getData().length - outMsgDataSize) / 3);
					int ind1 = 3;
					int ind = 0;
					for (int index = 0; index < numOfCodes; index++) {
						byte[] neCode = new byte[3];

						System.arraycopy(message.getData(), (int) (outMsgDataSize + ind), neCode, 0, ind1);
						DiagnosticTroubleCode dtc = new DiagnosticTroubleCode(this, neCode, DTCType.CMDTC);
						addDiagnosticTroubleCode(dtc);
						ind += 3;
					}
				}
			}
			else if (message.getServiceRequest() == UdsServiceRequest.readDiagnosticTroubleCodesGgds){
				// 4 bytes per DTC, starting at offset 7
				int numOfDTCs = (message.getData().length - 7) / 4;
				for (int i = 0; i < numOfDTCs; i++) {
					byte[] codeBytes = Arrays.copyOfRange(message.getData(), (4 * i) + 7, (4 * i) + 11);
					final DiagnosticTroubleCode dtc = new DiagnosticTroubleCode(this, codeBytes, DTCType.CMDTC);
					LOG.info("DTC: {}", dtc.getCodeAsString());
					addDiagnosticTroubleCode(dtc);
				}
			}
			// Every message that passes the protocol and address checks is claimed, whether or not
			// it was decoded.
			return true;
		}

		// A message for another protocol or address leaves all module state untouched.
		return false;
	}

	public NegativeResponseCode getNegResponseCode(){
		return negResponseCode;
	}

	/**
	 * Reads awaitingResponse before the caller overwrites it, so the log fires when a final
	 * response follows a pending one.
	 */
	private boolean isPendingReponse(VehicleMessage message){

		if(message.getNegativeResponseCode() == NegativeResponseCode.requestCorrectlyReceivedResponsePending){
			return true;
		}
		else{
			if(awaitingResponse)
			{
				LOG.info("Pending response received for Module {}", Formatters.hex4uc(message.getMessageId()));
			}
			return false;
		}
	}

	public VirtualNetwork getVirtualNetwork() {
		return virtualNetwork;
	}

	public String getName() {
		return shortName;
	}

	public int getAddress() {
		return address;
	}

	public String getAddressAsString() {
		if(addressAsString == null){
			// Lowercase hex without a prefix or padding, for example 0x7E0 becomes "7e0".
			addressAsString = Integer.toHexString(address);
		}

		return addressAsString;
	}

	public byte[] getAddressAsBytes() {
		if (addressAsBytes == null)
			addressAsBytes = ByteBuffer.allocate(4).putInt(address).array();
		return addressAsBytes.clone();
	}

	public List<DataIdentifier> getDataIdentifiers() {
		// Returns the live list, which callers can modify.
		return dataIdentifiers;
	}

	public DataIdentifier getDataIdentifier(int id) {
		for (DataIdentifier did : dataIdentifiers) {
			try {
				// An identifier whose getId throws is skipped silently, and the search continues
				// with the next one.
				if (did.getId() == id)
					return did;
			} catch (Exception e) {
			}
		}
		return null;
	}

	public DataIdentifier getDataIdentifier(String id) {
		for (DataIdentifier did : dataIdentifiers) {
			// Returns the first identifier whose id string matches without regard to case, or null
			// if none does.
			if (did.getIdAsString().equalsIgnoreCase(id)) return did;
		}
		return null;
	}

	public void addDataIdentifier(DataIdentifier dataIdentifier) {
		if(dataIdentifier.getIdAsString().equalsIgnoreCase("F17F")) fordESN = true;
		else if(dataIdentifier.getIdAsString().equalsIgnoreCase("F141")) moduleESN = true;
		dataIdentifiers.add(dataIdentifier);
	}

	public List<DiagnosticTroubleCode> getDiagnosticTroubleCodes() {
		// Returns the live list, which grows with each decoded response; neither reset nor a new
		// read clears it.
		return diagnosticTroubleCodes;
	}

	public void addDiagnosticTroubleCode(DiagnosticTroubleCode code) {
		diagnosticTroubleCodes.add(code);
	}

	public DiagnosticSession getModuleState() {
		DataIdentifier didD100 = getDataIdentifier(0xD100);
		if (didD100 != null) {
			try {
				// Parses the first subfield's formatted text as a decimal session id. Any
				// exception, such as a missing subfield or non-numeric text, is logged and falls
				// through to unknownSession.
				return DiagnosticSession.getDiagnosticSessionById(Integer.parseInt(didD100.getSubfields().get(0).getDataFormatted()));
			} catch (Exception e) {
				LOG.error("Unable to get state of module {}", shortName);
			}
		}
		return DiagnosticSession.unknownSession;
	}

	public boolean isEquipped() {
		return equipped;
	}

	public boolean isResponding() {
		return responding;
	}

	public boolean isAwaitingForPendingResponse() {
		return awaitingResponse;
	}

	public boolean supportsFordElectronicSerialNumber() {
		return fordESN;
	}

	public boolean supportsElectronicSerialNumberDID() {
		return moduleESN;
	}

	public VehicleNetwork getNetworkProtocol() {
		return protocol;
	}
	
	public VehicleManufacturer getVehMan() {
		return vehicleManufacturer;
	}
	
	private void addD100DidToDataIdentifiers() {
		// Skipped when a D100 identifier is already present, so it is never added twice.
		if (getDataIdentifier(0xD100) == null) {
			DataIdentifier didD100 = new DataIdentifier(this, 0xd100, false, DidType.SINGLE_VALUE, (short) 1);
			// One unsigned subfield over the DID's byte holds the session id that getModuleState reads.
			didD100.addSubfield(new Subfield(didD100, 7, 0, null, DataType.UNSIGNED, null));
			dataIdentifiers.add(didD100);
		}
	}

	/**
	 * Clears only responding and the stored code; awaitingResponse, the identifiers and the
	 * collected trouble codes are kept.
	 */
	public void reset() {
		this.responding = false;
		this.negResponseCode = null;
	}

	@Override
	public String toString() {
		return "BaseModule [protocol=" + protocol + ", address=" + Formatters.hex4uc(address) + "]";
	}

	public SpecificationCategory getSpec() {
		return spec;
	}

	public void setSpec(SpecificationCategory spec) {
		this.spec = spec;
	}
}
