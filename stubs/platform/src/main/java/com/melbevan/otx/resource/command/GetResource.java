// Stand-in for the platform's command GetResource: where a resource is; only the master DID list exists here.
package com.melbevan.otx.resource.command;

import com.melbevan.otx.command.AbstractCommand;
import com.melbevan.otx.resource.data.Resource;
import com.melbevan.otx.resource.data.ResourceKey;
import com.melbevan.otx.resource.exception.ResourceException;

import stubs.platform.MasterDidListService;

public class GetResource extends AbstractCommand<MasterDidListService, Resource, ResourceException> {

    private final ResourceKey key;

    public GetResource(ResourceKey key) {
        this.key = key;
    }

    @Override
    public Resource execute(MasterDidListService receiver) {
        return receiver.getResource(key);
    }
}
