// Stand-in for the platform's progress notification.
package com.melbevan.otx.services.notifier.notifications;

public class ProgressNotification {

    public enum Stage { START, INPROGRESS, END }

    private final String type;
    private final Stage stage;
    private final String[] values;

    public ProgressNotification(String type, Stage stage, String... values) {
        this.type = type;
        this.stage = stage;
        this.values = values;
    }

    public String getType() {
        return type;
    }

    public Stage getStage() {
        return stage;
    }

    public String[] getValues() {
        return values;
    }
}
