/*
 * Turns a lambda into a NotificationHandler that passes on resource notifications and leaves every
 * other kind to the no-op defaults.
 */
package t3.sharing.notifications;

import java.util.function.Consumer;

class ResourceConsumer implements NotificationHandler {

    final Consumer<ResourceNotification> consumer;

    ResourceConsumer(Consumer<ResourceNotification> consumer) {
        this.consumer = consumer;
    }

    @Override
    public void onResource(ResourceNotification notification) {
        consumer.accept(notification);
    }
}
