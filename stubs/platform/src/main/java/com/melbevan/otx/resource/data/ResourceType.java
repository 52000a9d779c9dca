// Stand-in for the platform's kinds of downloadable resources.
package com.melbevan.otx.resource.data;

public enum ResourceType {
    RND_MASTER_DID_LIST2, RND_GMRDB, JV_DID_LIST, VEHICLE, FEATURE_CODE_TRANSLATIONS, SOFTWARE_AND_COMPLEX_TOOLS,
    APPLICATION_MANIFEST
}
