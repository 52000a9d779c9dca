// Stand-in for the platform's command that gives the user's regional settings: always en-US here.
package com.melbevan.otx.services.user.command;

import com.melbevan.otx.command.AbstractCommand;
import com.melbevan.otx.services.user.config.RegionalSettings;

public class GetRegionalSettings extends AbstractCommand<Void, RegionalSettings, RuntimeException> {

    public enum Mode { DEFAULT_TO_EN_US }

    public GetRegionalSettings(Mode mode) {
        // the only mode falls back to en-US
    }

    @Override
    public RegionalSettings execute(Void receiver) {
        return new RegionalSettings("en", "US");
    }
}
