/*
 * Resolves the tester access interfaces for a node address. It reads vehicle data through the
 * command invoker, picks a module for that node, and has VirtualNetworkHelper update the matching
 * node response with that module. The module comes from the VirtualNetwork singleton when no
 * network type is requested and that network's module for the address is responding. Otherwise it
 * is built from the node responses. Any exception is logged and turned into a null result instead
 * of being thrown.
 */
package com.melbevan.dsp.domain.vehicle.virtualnetwork;

import com.melbevan.dsp.domain.vehicle.VirtualNetwork;
import com.melbevan.dsp.domain.vehicle.comms.api.VehicleNetwork;
import com.melbevan.dsp.domain.vehicle.module.BaseModule;
import com.melbevan.otx.command.invoker.CommandInvoker;
import com.melbevan.otx.services.vehicle.TesterAccessInterfaceService;
import com.melbevan.otx.services.vehicle.VehicleData;
import com.melbevan.otx.services.vehicle.command.GetVehicleData;
import com.melbevan.otx.services.vehicle.exception.TAIResolutionException;
import com.melbevan.service.vehicle.topology.exceptions.DataNotReadException;
import com.melbevan.service.vehicle.topology.exceptions.NoDataException;
import com.melbevan.service.vehicle.topology.exceptions.TopologyDataException;
import com.melbevan.service.vehicle.topology.exceptions.UnableToReadDataException;
import com.melbevan.service.vehicle.topology.node.NetworkType;
import com.melbevan.service.vehicle.topology.node.NodeResponse;
import com.melbevan.service.vehicle.topology.node.NodeResponseImpl;
import com.melbevan.service.vehicle.topology.node.TesterAccessInterface;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provides the ability for a Client to resolve what a physical network to write to for a given Node
 */
public class DspTesterAccessInterfaceImpl implements TesterAccessInterfaceService {

    private static final Logger LOG = LoggerFactory.getLogger(DspTesterAccessInterfaceImpl.class);

    private final CommandInvoker commandInvoker;

    public DspTesterAccessInterfaceImpl(CommandInvoker commandInvoker) {
        this.commandInvoker = commandInvoker;
    }

    @Override
    public List<TesterAccessInterface> getTesterAccessInterface(int nodeAddress) throws TAIResolutionException {
        // Passing a null network type lets a responding virtual network module take precedence.
        return getTesterAccessInterface(nodeAddress, null);
    }

    @Override
    public List<TesterAccessInterface> getTesterAccessInterface(int nodeAddress, NetworkType networkType) throws
            TAIResolutionException {
        VirtualNetwork virtualNetwork = VirtualNetwork.getInstance();
        try {
            // The responses are read before the virtual network is checked, so a topology read
            // failure ends in null even when the virtual module could answer.
            List<NodeResponse> nodeResponse = getNodeResponses(nodeAddress);
            BaseModule module = null;
            // this will prefer the virtual network, unless a network type is explicitly chosen to override it
            if (networkType == null && virtualNetwork != null) {
                BaseModule virtualNetworkModule = virtualNetwork.getModule(nodeAddress);
                if (virtualNetworkModule.isResponding()) {
                    module = virtualNetworkModule;
                }
            }
            if (module == null) {
                module = getModuleFromNodeResponse(nodeResponse, nodeAddress, networkType);
            }
            // With exactly one response, it is updated whatever its protocol. With several, the
            // first whose protocol is the same instance as the module's is used. An empty list, or
            // no protocol match, falls through to return null.
            if(nodeResponse.size() == 1) {
                List<TesterAccessInterface> testerAccessInterface = VirtualNetworkHelper.updateTesterAccessInterface((NodeResponseImpl) nodeResponse.get(0), module);
                return testerAccessInterface;
            }
            else if(nodeResponse.size() > 1) {
                for (NodeResponse node : nodeResponse) {
                    VehicleNetwork networkProtocol = VirtualNetworkHelper.getNetworkProtocol(node);
                    if(networkProtocol == module.getNetworkProtocol()){
                        List<TesterAccessInterface> testerAccessInterface = VirtualNetworkHelper.updateTesterAccessInterface((NodeResponseImpl) node, module);
                        return testerAccessInterface;
                    }
                }
            }
            return null;
        }catch (RuntimeException re){
            LOG.error("RuntimeException occured :", re);
            return null;
        } catch (Exception e) {
            LOG.error("Unable to resolve tester access interface", e);
            return null;
        }
    }

    /**
     * Walks the responses in order. Without a network type it takes the first that has responses;
     * with one it takes the first whose node's first network equals it. It falls back to the first
     * element. For example, with [A without responses, B with responses] and a null type, B is
     * chosen.
     */
    private BaseModule getModuleFromNodeResponse(List<NodeResponse> nodeResponses, int nodeAddress, NetworkType networkType) {
        if (nodeResponses.size() == 0) {
            throw new IllegalArgumentException(
                    String.format("No node responses found in CDL for %d", nodeAddress));
        }
        NodeResponse nodeResponseToUse = null;
        for (NodeResponse nodeResponse : nodeResponses) {
            if (networkType == null) {
                if (!nodeResponse.hasResponses()) {
                    continue;
                }
                nodeResponseToUse = nodeResponse;
            } else if (networkType == nodeResponse.getNode().getNetworks().iterator().next()) {
                nodeResponseToUse = nodeResponse;
            } else {
                continue;
            }

            // This is reached only once a response has been chosen; skipped entries continue
            // earlier.
            break;
        }

        if (nodeResponseToUse == null) {
            nodeResponseToUse = nodeResponses.get(0);
        }
        return VirtualNetworkHelper.buildModule(null, nodeResponseToUse, null);
    }

    private List<NodeResponse> getNodeResponses(int nodeAddress)
            throws UnableToReadDataException, TopologyDataException, NoDataException, DataNotReadException {
        // Each call runs a fresh GetVehicleData command, and the helper then selects every node
        // response for the address.
        VehicleData vehicleData = commandInvoker.invoke(new GetVehicleData());
        return VirtualNetworkHelper.getMultipleVehicleNodeResponses(vehicleData, nodeAddress);
    }
}
