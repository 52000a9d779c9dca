// Stand-in for the platform's holder of the baton: the application currently in control of the vehicle.
package com.melbevan.otx.services.application.model;

public class BatonOwner {

    private final Application application;

    public BatonOwner(Application application) {
        this.application = application;
    }

    public Application getApplication() {
        return application;
    }
}
