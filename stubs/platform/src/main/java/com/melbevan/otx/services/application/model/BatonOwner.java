// Stand-in for the platform's holder of the baton: the application currently in control of the vehicle.
package com.melbevan.otx.services.application.model;

public class BatonOwner {

    public Application getApplication() {
        return null;
    }
}
