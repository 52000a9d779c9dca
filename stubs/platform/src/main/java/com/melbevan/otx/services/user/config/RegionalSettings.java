// Stand-in for the platform's regional settings of the user.
package com.melbevan.otx.services.user.config;

public class RegionalSettings {

    private final String language;
    private final String country;

    public RegionalSettings(String language, String country) {
        this.language = language;
        this.country = country;
    }

    public String getLanguage() {
        return language;
    }

    public String getCountry() {
        return country;
    }
}
