// Stand-in for the platform's command IsDataCollectorSupported: data collectors are not supported here.
package com.melbevan.otx.services.vehicle.command;

import com.melbevan.otx.command.AbstractCommand;

public class IsDataCollectorSupported extends AbstractCommand<Void, Boolean, RuntimeException> {

    @Override
    public Boolean execute(Void receiver) {
        return Boolean.FALSE;
    }
}
