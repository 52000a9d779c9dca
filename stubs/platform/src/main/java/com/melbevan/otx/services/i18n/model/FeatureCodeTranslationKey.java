// Stand-in for the platform's translation key of a vehicle's feature codes.
package com.melbevan.otx.services.i18n.model;

public class FeatureCodeTranslationKey implements TranslationKey {

    public FeatureCodeTranslationKey(String vin, String featureCode) {
        // only named by the caller
    }
}
