package t3.sharing.notifications;

import java.util.function.Consumer;

/**
 * Utility class for creating {@link NotificationHandler NotificationHandlers} from
 * {@link Consumer Consumers} (Lambdas) connected to notification events.
 *
 */
public class NotificationConsumers {

    /**
     * Create a notification handler which consumes generic notifications.
     *
     * @param consumer the lambda or consumer method to be called on receipt of a notification
     * @return a {@link NotificationHandler} for handling generic notifications
     */
    public static NotificationHandler ofGeneric(Consumer<GenericNotification> consumer) {
        // Wraps the consumer in a handler that overrides only onGeneric, so every other callback
        // stays a no-op. A null consumer is stored as is and fails only when a notification
        // arrives.
        return new GenericConsumer(consumer);
    }

    /**
     * Create a notification handler which consumes folder name notifications.
     *
     * @param consumer the lambda or consumer method to be called on receipt of a notification
     * @return a {@link NotificationHandler} for handling folder name notifications
     */
    public static NotificationHandler ofFolderName(Consumer<NamedFolderNotification> consumer) {
        // Only onFolderName reaches the consumer; all other callbacks keep the interface defaults.
        return new FolderNameConsumer(consumer);
    }

    /**
     * Create a notification handler which consumes folder resource notifications.
     *
     * @param consumer the lambda or consumer method to be called on receipt of a notification
     * @return a {@link NotificationHandler} for handling folder resource notifications
     */
    public static NotificationHandler ofFolderResource(Consumer<FolderResourceNotification> consumer) {
        // Only onFolderResource reaches the consumer; all other callbacks keep the interface
        // defaults.
        return new FolderResourceConsumer(consumer);
    }

    /**
     * Create a notification handler which consumes invitation response notifications.
     *
     * @param consumer the lambda or consumer method to be called on receipt of a notification
     * @return a {@link NotificationHandler} for handling invitation response notifications
     */
    public static NotificationHandler ofInvitationResponse(Consumer<InvitationResponseNotification> consumer) {
        // Only onInvitationResponse reaches the consumer; all other callbacks keep the interface
        // defaults.
        return new InvitationResponseConsumer(consumer);
    }

    /**
     * Create a notification handler which consumes invitation notifications.
     *
     * @param consumer the lambda or consumer method to be called on receipt of a notification
     * @return a {@link NotificationHandler} for handling invitation notifications
     */
    public static NotificationHandler ofInvitation(Consumer<InvitationNotification> consumer) {
        // Only onInvitation reaches the consumer; all other callbacks keep the interface defaults.
        return new InvitationConsumer(consumer);
    }

    /**
     * Create a notification handler which consumes resource notifications.
     *
     * @param consumer the lambda or consumer method to be called on receipt of a notification
     * @return a {@link NotificationHandler} for handling resource notifications
     */
    public static NotificationHandler ofResource(Consumer<ResourceNotification> consumer) {
        // Only onResource reaches the consumer; all other callbacks keep the interface defaults.
        return new ResourceConsumer(consumer);
    }

    /**
     * Create a notification handler which consumes user notifications.
     *
     * @param consumer the lambda or consumer method to be called on receipt of a notification
     * @return a {@link NotificationHandler} for handling user notifications
     */
    public static NotificationHandler ofUser(Consumer<UserNotification> consumer) {
        // Only onUser reaches the consumer; all other callbacks keep the interface defaults.
        return new UserConsumer(consumer);
    }
}
