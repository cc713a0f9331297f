/*
 * Turns a lambda into a NotificationHandler that passes on user notifications and ignores every
 * other kind.
 */
package t3.sharing.notifications;

import java.util.function.Consumer;

class UserConsumer implements NotificationHandler {

    final Consumer<UserNotification> consumer;

    UserConsumer(Consumer<UserNotification> consumer) {
        this.consumer = consumer;
    }

    @Override
    public void onUser(UserNotification notification) {
        consumer.accept(notification);
    }
}
