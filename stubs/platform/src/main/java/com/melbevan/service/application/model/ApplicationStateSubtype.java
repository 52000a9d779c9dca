// Stand-in for the platform's application state subtype (how complete a vehicle identification was).
package com.melbevan.service.application.model;

public enum ApplicationStateSubtype { NOT_FULL_VID, FULL_VID, FULL_GENERIC_VID }
