// Stand-in for the platform's data collection mode.
package com.melbevan.otx.services.vehicle;

public enum DataCollectionMode { SKIP_SPECIFIC }
