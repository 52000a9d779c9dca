// Stand-in for the platform's addressable end of a logical channel.
package com.melbevan.etis.runtime.vci.j2534.mux.endpoint;

public interface Endpoint {
}
