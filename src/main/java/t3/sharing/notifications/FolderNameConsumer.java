/*
 * Turns a lambda into a NotificationHandler that passes on folder name notifications and, through
 * the interface defaults, ignores every other kind.
 */
package t3.sharing.notifications;

import java.util.function.Consumer;

class FolderNameConsumer implements NotificationHandler {

    final Consumer<NamedFolderNotification> consumer;

    FolderNameConsumer(Consumer<NamedFolderNotification> consumer) {
        this.consumer = consumer;
    }

    @Override
    public void onFolderName(NamedFolderNotification notification) {
        consumer.accept(notification);
    }
}
