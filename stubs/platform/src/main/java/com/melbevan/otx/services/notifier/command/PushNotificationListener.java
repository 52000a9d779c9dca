// Stand-in for the platform's push notification listener.
package com.melbevan.otx.services.notifier.command;

public interface PushNotificationListener<T> {

    void notify(T notification);
}
