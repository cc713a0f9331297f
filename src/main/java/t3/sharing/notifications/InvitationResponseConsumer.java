/*
 * Turns a lambda into a NotificationHandler that passes on invitation response notifications and
 * leaves every other kind to the no-op defaults.
 */
package t3.sharing.notifications;

import java.util.function.Consumer;

class InvitationResponseConsumer implements NotificationHandler {

    final Consumer<InvitationResponseNotification> consumer;

    InvitationResponseConsumer(Consumer<InvitationResponseNotification> consumer) {
        this.consumer = consumer;
    }

    @Override
    public void onInvitationResponse(InvitationResponseNotification notification) {
        consumer.accept(notification);
    }
}
