// Stand-in for the platform's started J2534 message filter.
package com.melbevan.etis.runtime.vci.j2534.api.service;

import com.melbevan.etis.runtime.vci.j2534.api.J2534Exception;

public interface MessageFilter {
    void stopFilter() throws J2534Exception;
}
