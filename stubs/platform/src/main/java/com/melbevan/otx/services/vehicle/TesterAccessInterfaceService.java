// Stand-in for the platform's service interface that says through which interface a node is reached.
package com.melbevan.otx.services.vehicle;

import com.melbevan.otx.services.vehicle.exception.TAIResolutionException;
import com.melbevan.service.vehicle.topology.node.NetworkType;
import com.melbevan.service.vehicle.topology.node.TesterAccessInterface;

import java.util.List;

public interface TesterAccessInterfaceService {

    List<TesterAccessInterface> getTesterAccessInterface(int nodeAddress) throws TAIResolutionException;

    List<TesterAccessInterface> getTesterAccessInterface(int nodeAddress, NetworkType networkType)
            throws TAIResolutionException;
}
