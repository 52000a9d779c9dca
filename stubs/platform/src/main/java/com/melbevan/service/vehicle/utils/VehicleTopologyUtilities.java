// Stand-in for the platform's topology copy helpers.
package com.melbevan.service.vehicle.utils;

import com.melbevan.service.vehicle.topology.did.Did;
import com.melbevan.service.vehicle.topology.did.DidResponse;
import com.melbevan.service.vehicle.topology.did.DidResponseImpl;
import com.melbevan.service.vehicle.topology.did.ResponseStateType;
import com.melbevan.service.vehicle.topology.node.Node;
import com.melbevan.service.vehicle.topology.node.NodeImpl;
import com.melbevan.service.vehicle.topology.part.ConfigurationImpl;
import com.melbevan.service.vehicle.topology.part.DidResponseMessage;
import com.melbevan.service.vehicle.topology.part.PartNumberImpl;
import com.melbevan.service.vehicle.topology.part.SerialNumberImpl;

public final class VehicleTopologyUtilities {

    private VehicleTopologyUtilities() {
    }

    /** A new NodeImpl with the same fields (the second argument is accepted for the deep copy the platform makes). */
    public static Node copyNode(Node node, boolean deep) {
        return new NodeImpl(node.getName(), node.getAddress(), node.getNetworks(), node.getSpecificationCat(),
                node.getGatewayType(), node.getGatewayNodeId());
    }

    /** A new response of the DID holding the value as the message kind its DID type calls for. */
    public static DidResponse copyDidResponse(String response, Did did, ResponseStateType state) {
        return new DidResponseImpl(did, message(did, response), null);
    }

    /** The message kind for a DID's type: serial number, configuration, else part number. */
    public static DidResponseMessage message(Did did, String value) {
        if (did.getDidType() == com.melbevan.service.vehicle.topology.did.DidType.SERIAL_NUMBER) {
            return new SerialNumberImpl(value);
        }
        if (did.getDidType() == com.melbevan.service.vehicle.topology.did.DidType.CONFIGURATION) {
            return new ConfigurationImpl(value);
        }
        return new PartNumberImpl(value);
    }
}
