// Stand-in for the platform's command DeleteResourcesFromCache: nothing is cached here.
package com.melbevan.otx.resource.command;

import com.melbevan.otx.command.AbstractCommand;
import com.melbevan.otx.resource.data.ResourceKey;
import com.melbevan.otx.resource.exception.ResourceException;

import java.util.List;

public class DeleteResourcesFromCache extends AbstractCommand<Void, Void, ResourceException> {

    public DeleteResourcesFromCache(List<ResourceKey> keys) {
    }

    @Override
    public Void execute(Void receiver) {
        return null;
    }
}
