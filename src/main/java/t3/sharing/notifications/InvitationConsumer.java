/*
 * Turns a lambda into a NotificationHandler that passes on invitation notifications and leaves
 * every other kind to the no-op defaults.
 */
package t3.sharing.notifications;

import java.util.function.Consumer;

class InvitationConsumer implements NotificationHandler {

    final Consumer<InvitationNotification> consumer;

    InvitationConsumer(Consumer<InvitationNotification> consumer) {
        this.consumer = consumer;
    }

    @Override
    public void onInvitation(InvitationNotification notification) {
        consumer.accept(notification);
    }
}
