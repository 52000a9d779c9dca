// Stand-in for the platform's system property names.
package com.melbevan.otx.services.system;

public enum SystemPropertyType {
    ENABLE_VW_EXTDATA, DISABLE_VIN_CHECK, CACHE_OVERRIDE, FAKE_CONNECTION, FAST_NETWORKTEST_STANDALONE,
    FORCE_NETWORKTEST_SUBMIT, DISABLE_ANALYZE_LOG
}
