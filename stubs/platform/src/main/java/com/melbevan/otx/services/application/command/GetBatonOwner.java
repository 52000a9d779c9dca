// Stand-in for the platform's command GetBatonOwner: no application holds the baton here (null).
package com.melbevan.otx.services.application.command;

import com.melbevan.otx.command.AbstractCommand;
import com.melbevan.otx.services.application.model.BatonOwner;

public class GetBatonOwner extends AbstractCommand<Void, BatonOwner, RuntimeException> {

    @Override
    public BatonOwner execute(Void receiver) {
        return null;
    }
}
