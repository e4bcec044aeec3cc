package com.mitavia.icemengine.notifications;

/**
 * PushNotificationHandler.register calls these directly, on the same thread that calls register.
 */
public interface INotificationListener {

    /** Google Play services is not available on the device */
    public static int REASON_GOOGLE_PLAY_SERVICES_NOT_AVAILABLE = 0;
    /** Registration to push notifications failed */
    public static int REASON_OTHER = 2;

    /**
     * Push notification registration completed
     * @param regid the registration id
     * @param fromCache true if the id was read from the cache
     */
    public void onRegistrationComplete(String regid, boolean fromCache);
    /**
     * Push notification registration failed
     * @param reason reason for failure
     */
    public void onRegistrationFailed(int reason);
}
