// Stand-in for the platform's translation key type.
package com.melbevan.otx.services.i18n.model;

public interface TranslationKey {
}
