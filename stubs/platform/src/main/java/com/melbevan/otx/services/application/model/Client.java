// Stand-in for the platform's kind of client application the tool runs in.
package com.melbevan.otx.services.application.model;

public enum Client {
    GFDRS(false),
    WEB(true);

    private final boolean webClient;

    Client(boolean webClient) {
        this.webClient = webClient;
    }

    public boolean isWebClient() {
        return webClient;
    }
}
