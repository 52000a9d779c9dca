// Stand-in for the platform's push notification types.
package com.melbevan.otx.services.notifier;

public enum PushNotificationType {
    VEHICLE_CONNECTION, PROGRESS, APPLICATION
}
