// Stand-in for the platform's command VerifyResourceAvailability: only the master DID list is available here.
package com.melbevan.otx.resource.command;

import com.melbevan.otx.command.AbstractCommand;
import com.melbevan.otx.resource.data.ResourceKey;
import com.melbevan.otx.resource.data.ResourceType;
import com.melbevan.otx.resource.exception.ResourceException;

public class VerifyResourceAvailability extends AbstractCommand<Void, Boolean, ResourceException> {

    private final ResourceKey key;

    public VerifyResourceAvailability(ResourceKey key, boolean download) {
        this.key = key;
    }

    @Override
    public Boolean execute(Void receiver) {
        return key.getType() == ResourceType.RND_MASTER_DID_LIST2;
    }
}
