// Stand-in for the platform's J2534 channel connect flags (none used).
package com.melbevan.etis.runtime.vci.j2534.api.service.enums;

public enum ChannelConfigFlag {
    
}
