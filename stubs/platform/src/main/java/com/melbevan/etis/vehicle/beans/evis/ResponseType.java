// Stand-in for the platform's kinds of a module's test response.
package com.melbevan.etis.vehicle.beans.evis;

public enum ResponseType {
    NEGATIVE, NO_RESPONSE
}
