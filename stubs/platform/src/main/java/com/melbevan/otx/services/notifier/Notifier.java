// Stand-in for the platform's notifier service: delivers push notifications to the listeners registered for their type.
package com.melbevan.otx.services.notifier;

import com.melbevan.otx.services.notifier.command.PushNotificationListener;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Notifier {

    private static final Logger LOG = LoggerFactory.getLogger(Notifier.class);

    private final Map<PushNotificationType, List<PushNotificationListener<?>>> listeners = new ConcurrentHashMap<>();

    public void registerPushNotificationListener(PushNotificationType type, PushNotificationListener<?> listener) {
        listeners.computeIfAbsent(type, t -> new CopyOnWriteArrayList<>()).add(listener);
    }

    /** Delivers the notification to every listener of its type; a failing listener is logged and skipped. */
    @SuppressWarnings("unchecked")
    public void push(PushNotificationType type, Object notification) {
        for (PushNotificationListener<?> listener : listeners.getOrDefault(type, List.of())) {
            try {
                ((PushNotificationListener<Object>) listener).notify(notification);
            } catch (RuntimeException e) {
                LOG.warn("Listener {} failed on {} notification", listener, type, e);
            }
        }
    }
}
