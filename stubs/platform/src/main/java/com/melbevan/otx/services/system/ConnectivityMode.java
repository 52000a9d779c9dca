// Stand-in for the platform's server connectivity modes.
package com.melbevan.otx.services.system;

public enum ConnectivityMode {
    ONLINE, OFFLINE
}
