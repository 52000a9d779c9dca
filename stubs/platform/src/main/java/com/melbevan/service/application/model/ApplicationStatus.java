// Stand-in for the platform's application status bean.
package com.melbevan.service.application.model;

public class ApplicationStatus {

    private ApplicationState state;

    public ApplicationStatus(ApplicationState state) {
        this.state = state;
    }

    public ApplicationState getState() {
        return state;
    }

    public void setState(ApplicationState state) {
        this.state = state;
    }
}
