package t3.sharing.notifications;

/**
 * The enum INSTANCE of this class is the dispatcher of {@link Notification}s to the registered
 * {@link NotificationHandler}s.
 */
public enum NotificationHub {

    /**
     * Single constant, so there is one dispatcher for the whole application.
     */
    INSTANCE;

    /**
     * Add a notification handler (a collection of lambda Consumers).
     *
     * @param handler the handler to add
     */
    public synchronized void addEventHandler(NotificationHandler handler) {
    }


   /**
     * Remove a notification handler.
     *
     * @param handler the handler to remove
     */
    public void removeNotificationHandler(NotificationHandler handler) {
    }

    /**
     * Starts processing notifications.
     */
    public synchronized void start() {
    }

    /**
     * Stops processing notifications.
     */
    public synchronized void stop() {
    }

    /**
     * Stops processing notifications and then restarts notifications.
     */
    public synchronized void restart() {
    }


}
