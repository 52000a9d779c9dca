// Stand-in for the platform's command ResetComplexToolCache: nothing is cached here.
package com.melbevan.otx.api.complextool.command;

import com.melbevan.otx.command.AbstractCommand;

public class ResetComplexToolCache extends AbstractCommand<Void, Void, RuntimeException> {

    @Override
    public Void execute(Void receiver) {
        return null;
    }
}
