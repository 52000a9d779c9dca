// Stand-in for the platform's application state.
package com.melbevan.service.application.model;

public enum ApplicationState { REQUESTED_START, FINISHED, ERROR, APPLICATION_SKIPPED, ABORTED }
