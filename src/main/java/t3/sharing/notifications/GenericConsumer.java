/*
 * Turns a lambda into a NotificationHandler that passes on generic notifications and leaves every
 * other kind to the no-op defaults.
 */
package t3.sharing.notifications;

import java.util.function.Consumer;

class GenericConsumer implements NotificationHandler {

    final Consumer<GenericNotification> consumer;

    GenericConsumer(Consumer<GenericNotification> consumer) {
        this.consumer = consumer;
    }

    @Override
    public void onGeneric(GenericNotification notification) {
        consumer.accept(notification);
    }
}
