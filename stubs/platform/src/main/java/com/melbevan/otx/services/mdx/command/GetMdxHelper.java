// Stand-in for the platform's command GetMdxHelper: no module descriptions are installed, so there is none (null).
package com.melbevan.otx.services.mdx.command;

import com.melbevan.otx.command.AbstractCommand;
import com.melbevan.otx.services.application.model.Application;
import com.melbevan.otx.services.mdx.MdxHelper;
import com.melbevan.otx.services.mdx.MdxServiceException;

public class GetMdxHelper extends AbstractCommand<Void, MdxHelper, MdxServiceException> {

    public GetMdxHelper(int nodeAddress, Application application) {
    }

    @Override
    public MdxHelper execute(Void receiver) {
        return null;
    }
}
