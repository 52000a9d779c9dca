/*
 * Sends the same DTC information request bytes either physically to each module, or once
 * functionally per protocol. The collected responses go to the RetrieveDTCService helper for
 * parsing. The physical path groups inputs by protocol, connects each protocol once, then sends
 * one request per module in parallel through executeAsync. The functional path runs under a
 * class-wide lock, enables the message filter for each module on the protocol and sends one
 * request to the protocol's functional node address. Both paths flush incoming messages with the
 * same timing arguments.
 */
package com.melbevan.dsp.domain.selftest.service;

import com.melbevan.dsp.domain.vehicle.comms.VehicleComms;
import com.melbevan.dsp.domain.vehicle.comms.api.VehicleMessage;
import com.melbevan.dsp.domain.vehicle.comms.api.VehicleNetwork;
import com.melbevan.dsp.domain.vehicle.comms.exceptions.VehicleCommsException;
import com.melbevan.dsp.domain.vehicle.services.RetrieveDTCInput;
import com.melbevan.service.vehicle.topology.node.SpecificationCategory;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DTCFormatIdentifier {
	private static final Logger LOG = LoggerFactory.getLogger(DTCFormatIdentifier.class);		
        /**
         * Obtained through getSingleton(null) when each object is created. All comms access,
         * filter setup and response collection go through it.
         */
        private RetrieveDTCService dtcsService = RetrieveDTCService.getSingleton(null);
	/**
	 * Static, so functional requests are serialised across all instances, not just within one.
	 */
	private static Object syncMsgFilter = new Object();
        
	public void readDTCFormatIdentifierPhysical(List<RetrieveDTCInput> requestData) 
                throws VehicleCommsException {
            
            // Extract protocols
            HashSet<VehicleNetwork> lstProtocol = new HashSet<>();
            // For example, inputs A and C on one protocol and B on another give a two-protocol
            // set. The loop below then runs the batches [A, C] and [B], in HashSet iteration
            // order.
            for(RetrieveDTCInput req : requestData) {
                lstProtocol.add(req.getVehicleNetworkProtocol());
            }
            // Execute physical requests per protocol
            for(VehicleNetwork vn : lstProtocol) {
                List<RetrieveDTCInput> reqData = new ArrayList<>();
                for(RetrieveDTCInput req : requestData) {
                    if(req.getVehicleNetworkProtocol() == vn) {
                        reqData.add(req);
                    }
                }
                if(!reqData.isEmpty()) {
                    executeDTCFormatIdentifierPhysical(reqData, vn);
                }
            }
            	
	}
        
        private Void physicalReadDtcFormatIdentifier(RetrieveDTCInput retDTCInput) 
                throws VehicleCommsException {
            
            // A fresh set is made per call, so negative responders are kept only for this call.
            // Positive responders go to the set returned by getRespondedModuleNodes.
            Set<Integer> negRespondedModuleNodes = Collections.synchronizedSet(new HashSet<Integer>());
            VehicleNetwork protocol = retDTCInput.getVehicleNetworkProtocol();
            int moduleAddr = retDTCInput.getModuleAddr();
            
            // The module's filter is enabled before the write and the flush below.
            dtcsService.moduleMsgFilterEnabled(protocol, moduleAddr);
            
            List<VehicleMessage> vehicleMessages = new ArrayList<>();
            
            byte[] nodeAddress = ByteBuffer.allocate(4).putInt(moduleAddr).array();
            vehicleMessages.add(new VehicleMessage(protocol, new byte[]{nodeAddress[0],nodeAddress[1],nodeAddress[2],nodeAddress[3],
                                                0x19, 0x01,(byte)0x8F}));
	    
            try {
                dtcsService.getCommObj(protocol).writeMessages(vehicleMessages, 500);			
				    
		List<VehicleMessage> messages = dtcsService.flushIncomingMessages(protocol, 
                        100, 
					100, 
					600);
				
		dtcsService.getRetrieveDTCServiceHelper().parseMessageReceived(dtcsService.getRespondedModuleNodes(), negRespondedModuleNodes, messages);
            } catch(VehicleCommsException e) {
                LOG.error("physicalReadDtcFormatIdentifier  ", e);
                // Rethrown after logging, so the failure reaches executeAsync as an
                // ExecutionException and is handled by the caller's catch.
                throw e;
            }   
            // Returns null only to satisfy the Callable<Void> signature.
            return null;
        }

        public Void  funcReadDtcFormatIdentifier(Map.Entry<VehicleNetwork, HashSet<SpecificationCategory>> protocolSpec, 
                List<RetrieveDTCInput> allModuleData) throws VehicleCommsException {
            
            // Functional request on the protocol of protocolSpec
            synchronized (syncMsgFilter)
            {
                Set<Integer> negRespondedModuleNodes = Collections.synchronizedSet(new HashSet<Integer>());
                
                VehicleNetwork protocol = protocolSpec.getKey();

                // The functional path addresses the protocol's functional node rather than a
                // module, packed big-endian into the first four bytes.
                byte[] nodeAddress = ByteBuffer.allocate(4).putInt(dtcsService.getFunctionalNodeAddress(protocol)).array();
                // Connect to comms
                VehicleComms vehComms = dtcsService.getCommObj(protocol);
                // The functional path opens its connection here. The physical path connects in
                // executeDTCFormatIdentifierPhysical instead.
                vehComms.connect(protocol);
                // Apply Filter Enabled for modules on current protocol
                for (RetrieveDTCInput moduleDTCInput : allModuleData) {
                    // Filters are enabled only for inputs whose protocol equals this one. Inputs
                    // on other protocols in allModuleData are skipped.
                    if (moduleDTCInput.getVehicleNetworkProtocol().equals(protocol)){                        
                            dtcsService.moduleMsgFilterEnabled(protocol, moduleDTCInput.getModuleAddr());
                    }
                }
                List<VehicleMessage> vehicleMessages = new ArrayList<>();
                vehicleMessages.add(new VehicleMessage(protocol, new byte[]{nodeAddress[0],nodeAddress[1],nodeAddress[2],nodeAddress[3],
                        0x19, 0x01,(byte)0x8F}));

                try {
                    dtcsService.getCommObj(protocol).writeMessages(vehicleMessages, 500);			

                        List<VehicleMessage> messages = dtcsService.flushIncomingMessages(protocol, 
                                100, 
                                100, 
                                600);

                        dtcsService.getRetrieveDTCServiceHelper().parseMessageReceived(dtcsService.getRespondedModuleNodes(), negRespondedModuleNodes, messages);
                } catch(VehicleCommsException e) {
                    LOG.error("physicalReadDtcFormatIdentifier  ", e);
                    throw e;
                }
            }
            return null;
        }
        
        
        /**
         * Connects once for the whole batch, wraps each input in a Callable that runs
         * physicalReadDtcFormatIdentifier, and hands the list to executeAsync.
         */
        private void executeDTCFormatIdentifierPhysical(final List<RetrieveDTCInput> requestData, VehicleNetwork vn) 
                   throws VehicleCommsException {
            
            
           List<Callable<Void>> callables = new ArrayList<Callable<Void>>();
           // Connect comms
           dtcsService.getCommObj(vn).connect(vn);
           
           // Format Identifier - per node requests
           for (final RetrieveDTCInput req : requestData) {
                // req is final so the anonymous Callable can capture it, and each task reads
                // exactly one module.
                Callable<Void> asyncCall = new Callable<Void>() {
                         @Override
                         public Void call() throws VehicleCommsException {
                             return physicalReadDtcFormatIdentifier(req);
                         }
                };
                // Add tasks to call list
                callables.add(asyncCall);
           }
           
           // Execute calls parallel
           try {
                dtcsService.executeAsync(callables);
            } catch (InterruptedException | ExecutionException e) {
                // An interruption, or a task failure wrapped in ExecutionException, is passed to
                // logAndTranslateCommsExceptions rather than thrown directly from here.
                dtcsService.logAndTranslateCommsExceptions(e);
            }
                
        }
}
