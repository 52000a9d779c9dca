// Stand-in for the platform's command that loads translations; here it only reports.
package com.melbevan.otx.services.i18n.command;

import com.melbevan.otx.command.AbstractCommand;
import com.melbevan.otx.services.i18n.model.TranslationKey;

public class LoadTranslations extends AbstractCommand<Void, Void, RuntimeException> {

    public LoadTranslations(String language, String country, TranslationKey[] keys) {
        // nothing to keep
    }

    @Override
    public Void execute(Void receiver) {
        return null;
    }
}
