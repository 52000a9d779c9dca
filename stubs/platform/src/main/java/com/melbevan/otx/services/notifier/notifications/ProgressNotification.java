// Stand-in for the platform's progress notification.
package com.melbevan.otx.services.notifier.notifications;

public class ProgressNotification {

    public enum Stage { START, INPROGRESS, END }

    public ProgressNotification(String type, Stage stage, String... values) {
    }
}
