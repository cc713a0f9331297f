/*
 * Turns a lambda into a NotificationHandler that passes on folder resource notifications and,
 * through the interface defaults, ignores every other kind.
 */
package t3.sharing.notifications;

import java.util.function.Consumer;

class FolderResourceConsumer implements NotificationHandler {

    final Consumer<FolderResourceNotification> consumer;

    FolderResourceConsumer(Consumer<FolderResourceNotification> consumer) {
        this.consumer = consumer;
    }

    @Override
    public void onFolderResource(FolderResourceNotification notification) {
        consumer.accept(notification);
    }
}
