// Stand-in for the platform's notification about an application's life cycle.
package com.melbevan.otx.services.application.notification;

import com.melbevan.otx.services.application.model.Application;

import java.util.List;

public class ApplicationNotification {

    public enum EventType { APPLICATION_STOPPED, APPLICATION_FAIL_TO_START }

    private final EventType eventType;
    private final Application application;
    private final List<Application> applicationQueue;

    public ApplicationNotification(EventType eventType, Application application, List<Application> applicationQueue) {
        this.eventType = eventType;
        this.application = application;
        this.applicationQueue = applicationQueue;
    }

    public EventType getEventType() {
        return eventType;
    }

    public Application getApplication() {
        return application;
    }

    /** The applications started together with this one, in start order. */
    public List<Application> getApplicationQueue() {
        return applicationQueue;
    }
}
