// Stand-in for the platform's command that registers a push notification listener with the notifier.
package com.melbevan.otx.services.notifier.command;

import com.melbevan.otx.command.AbstractCommand;
import com.melbevan.otx.services.notifier.Notifier;
import com.melbevan.otx.services.notifier.PushNotificationType;

public class RegisterPushNotificationListener<T> extends AbstractCommand<Notifier, Void, RuntimeException> {

    private final PushNotificationType type;
    private final PushNotificationListener<T> listener;

    public RegisterPushNotificationListener(PushNotificationType type, PushNotificationListener<T> listener) {
        this.type = type;
        this.listener = listener;
    }

    @Override
    public Void execute(Notifier notifier) {
        notifier.registerPushNotificationListener(type, listener);
        return null;
    }
}
