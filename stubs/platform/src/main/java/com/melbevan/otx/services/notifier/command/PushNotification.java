// Stand-in for the platform's command that pushes a notification to the notifier's listeners.
package com.melbevan.otx.services.notifier.command;

import com.melbevan.otx.command.AbstractCommand;
import com.melbevan.otx.services.notifier.Notifier;
import com.melbevan.otx.services.notifier.NotifierException;
import com.melbevan.otx.services.notifier.PushNotificationType;

public class PushNotification extends AbstractCommand<Notifier, Void, NotifierException> {

    private final PushNotificationType type;
    private final Object notification;

    public PushNotification(PushNotificationType type, Object notification) {
        this.type = type;
        this.notification = notification;
    }

    @Override
    public Void execute(Notifier notifier) throws NotifierException {
        if (notifier == null) {
            throw new NotifierException("No notifier registered", null);
        }
        notifier.push(type, notification);
        return null;
    }
}
