// Stand-in for the platform's command GetMdlDid: a DID of the master DID list for a module (null if the list lacks it).
package com.melbevan.otx.api.complextool.command;

import com.melbevan.otx.api.complextool.exceptions.ComplexToolException;
import com.melbevan.otx.command.AbstractCommand;
import com.melbevan.otx.services.vehicle.model.MdlDid;

import stubs.platform.MasterDidListService;

public class GetMdlDid extends AbstractCommand<MasterDidListService, MdlDid, ComplexToolException> {

    private final int nodeAddress;
    private final int did;

    public GetMdlDid(int nodeAddress, int did) {
        this(nodeAddress, did, null);
    }

    public GetMdlDid(int nodeAddress, int did, String applicationId) {
        this.nodeAddress = nodeAddress;
        this.did = did;
    }

    @Override
    public MdlDid execute(MasterDidListService receiver) throws ComplexToolException {
        return receiver.getMdlDid(nodeAddress, did);
    }
}
