/*
 * Keeps DID readings for the modules of every VIN except the chosen one, then checks later node
 * readings against them for part-number mismatches. storeCdlData finds each module's node in the
 * given response set and adds its non-config DID values to the shared cdlData set.
 * getPartNumberMismatches matches incoming nodes by address and DID identifier and reports each
 * stored value that differs. Call storeCdlData first, since an empty store gives an empty result.
 */
package com.melbevan.dsp.domain.vehicle.apps.vehicleid;

import com.melbevan.otx.services.notifier.notifications.PartnumberMismatch;
import com.melbevan.otx.services.vehicle.model.Module;
import com.melbevan.service.vehicle.topology.did.DidResponse;
import com.melbevan.service.vehicle.topology.node.NodeResponse;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PartNumberMismatchHelper
{
    private static final Logger LOG = LoggerFactory.getLogger(PartNumberMismatchHelper.class);

    /**
     * Shared store that grows across storeCdlData calls and is never cleared here. CdlData defines
     * no equals or hashCode, so identical readings added twice stay separate entries.
     */
    private Set<CdlData> cdlData = new HashSet<CdlData>();

    public void storeCdlData(String chosenVin, Set<NodeResponse> currentDidList,
            Map<String, List<Module>> vins)
    {
        for (Map.Entry<String, List<Module>> entry : vins.entrySet())
        {
            // VIN keys are compared ignoring case, so "abc" is skipped when chosenVin is "ABC".
            if (!entry.getKey().equalsIgnoreCase(chosenVin))
            {
                copyVinModuleData(entry.getKey(), currentDidList, entry.getValue());
            }
        }
    }

    private void copyVinModuleData(String vin, Set<NodeResponse> cdl, List<Module> modules)
    {
        for (Module module : modules)
        {
            NodeResponse nodeResponse = getCDLModule(String.valueOf(module.getNodeAddress()), cdl);

            if (nodeResponse != null)
            {
                for (DidResponse didResponse : nodeResponse.getDidResponses())
                {
                    copyDidData(vin, String.valueOf(module.getNodeAddress()), didResponse);
                }
            }
        }
    }

    private void copyDidData(String vin, String moduleAddress, DidResponse didResponse)
    {
        // Config DIDs are never stored. A null response is stored as the empty string, so it later
        // matches a null or empty reading.
        if (!didResponse.getDid().isConfig())
        {
            cdlData.add(new CdlData(vin, moduleAddress, didResponse.getDid().getIdentifier(),
                    didResponse.getResponse() == null ? "" : didResponse.getResponse().toString()));
        }
    }

    List<PartnumberMismatch> getPartNumberMismatches(Set<NodeResponse> vrcdlNodes)
    {
        List<PartnumberMismatch> mismatches = new ArrayList<>();

        // When nothing is stored, the loops are skipped and an empty list is returned without
        // logging.
        if (!cdlData.isEmpty())
        {
            for (NodeResponse node : vrcdlNodes)
            {
                addMismatchIfExists(mismatches, node);
            }

            for (PartnumberMismatch m : mismatches)
            {
                LOG.warn(String.format("Part number mismatch found on vin %s, module=%s, cdlPN=%s, vrcdlPN=%s",
                        m.getVin(), m.getModule(), m.getGivisPartNumber(), m.getReadPartNumber()));
            }
        }

        return mismatches;
    }

    private void addMismatchIfExists(List<PartnumberMismatch> mismatches, NodeResponse vrcdlNode)
    {
        // Nodes whose address has no stored entry are skipped before their DIDs are looked at.
        if (isModuleVinMismatch(vrcdlNode.getNode().getAddressAsString()))
        {
            for (DidResponse didResponse : vrcdlNode.getDidResponses())
            {
                addDidDataToMismatches(mismatches, vrcdlNode.getNode().getAddressAsString(), didResponse);
            }
        }
    }

    private boolean isModuleVinMismatch(String moduleAddress)
    {
        for (CdlData data : cdlData)
        {
            if (data.getModuleAddress().equalsIgnoreCase(moduleAddress))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Adds one mismatch for each stored entry, from any VIN, that has the same address and DID
     * identifier but a different value, all compared ignoring case. For example, a stored entry
     * (VIN A, module 10, DID D1, "X1") adds nothing against a reading of "x1", but a reading of
     * "X2" adds (A, 10, X1, X2).
     */
    private void addDidDataToMismatches(List<PartnumberMismatch> mismatches, String moduleAddress, DidResponse didResponse)
    {
        for (CdlData data : cdlData)
        {
            if (data.getModuleAddress().equalsIgnoreCase(moduleAddress)
                    && data.getPidId().equalsIgnoreCase(didResponse.getDid().getIdentifier())
                    && !data.getPartNumber().equalsIgnoreCase(didResponse.getResponse() == null ? "" : didResponse.getResponse().toString())
                    )
            {
                mismatches.add(new PartnumberMismatch(
                        data.getVin(),
                        data.getModuleAddress(),
                        data.getPartNumber(),
                        didResponse.getResponse() == null ? "" : didResponse.getResponse().toString()));
            }
        }
    }

    /**
     * Returns the first node whose address text equals the given text ignoring case, or null. The
     * caller passes String.valueOf of the module's node address, so both forms must print the
     * same.
     */
    private NodeResponse getCDLModule(String nodeAddress, Set<NodeResponse> nodes)
    {
        for (NodeResponse node : nodes)
        {
            if (node.getNode().getAddressAsString().equalsIgnoreCase(nodeAddress))
            {
                return node;
            }
        }
        return null;
    }

    private static class CdlData
    {
        private String vin;
        private String moduleAddress;
        private String pidId;
        private String partNumber;

        public CdlData(String vin, String moduleAddress, String pidId, String partNumber)
        {
            this.vin = vin;
            this.moduleAddress = moduleAddress;
            this.pidId = pidId;
            this.partNumber = partNumber;
        }

        public String getVin()
        {
            return vin;
        }

        public String getModuleAddress()
        {
            return moduleAddress;
        }

        public String getPidId()
        {
            return pidId;
        }

        public String getPartNumber()
        {
            return partNumber;
        }
    }
}
