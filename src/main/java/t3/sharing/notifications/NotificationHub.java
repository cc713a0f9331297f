package t3.sharing.notifications;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.pmw.tinylog.Logger;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import t3.utils.Feature;
import t3.utils.json.GsonFactory;

/**
 * The enum INSTANCE of this class is the dispatcher of {@link Notification}s to the registered
 * {@link NotificationHandler}s. It polls the sharing server (every two seconds, while team sharing
 * is licensed) and hands each notification to the handlers in the order they were added.
 */
public enum NotificationHub {

    /**
     * Single constant, so there is one dispatcher for the whole application.
     */
    INSTANCE;

    private static final long POLL_MILLIS = 2000;

    private final List<NotificationHandler> handlers = new CopyOnWriteArrayList<>();
    private Thread poller;
    /** The server's number of the last notification delivered; -1 before the first poll. */
    private volatile long last = -1;

    /**
     * Add a notification handler (a collection of lambda Consumers).
     *
     * @param handler the handler to add
     */
    public synchronized void addEventHandler(NotificationHandler handler) {
        handlers.add(handler);
    }


   /**
     * Remove a notification handler.
     *
     * @param handler the handler to remove
     */
    public void removeNotificationHandler(NotificationHandler handler) {
        handlers.remove(handler);
    }

    /**
     * Starts processing notifications.
     */
    public synchronized void start() {
        if (poller != null)
            return;
        Thread thread = new Thread(() -> {
            while (!Thread.currentThread().isInterrupted()) {
                if (Feature.TEAM_SHARING.isEnabled())
                    poll();
                else
                    last = -1;
                try {
                    Thread.sleep(POLL_MILLIS);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }, "sharing-notifications");
        thread.setDaemon(true);
        poller = thread;
        thread.start();
    }

    /**
     * Stops processing notifications.
     */
    public synchronized void stop() {
        if (poller != null)
            poller.interrupt();
        poller = null;
    }

    /**
     * Stops processing notifications and then restarts notifications.
     */
    public synchronized void restart() {
        stop();
        last = -1;
        start();
    }

    /**
     * Fetches the notifications after the last one delivered and delivers them. The first poll
     * (and the first after the server was unreachable) gets a CONNECTED notification, upon which
     * the handlers reload everything. False when the server could not be reached.
     */
    public boolean poll() {
        JsonElement answer = SharingApi.call("GET", "/notifications?after=" + last, null);
        if (answer == null || !answer.isJsonObject()) {
            last = -1;
            return false;
        }
        JsonObject page = answer.getAsJsonObject();
        for (JsonElement item : page.getAsJsonArray("items"))
            deliver(GsonFactory.getGson().fromJson(item, NotificationData.class));
        last = page.get("last").getAsLong();
        return true;
    }

    /** Hands the notification to every handler, in order; a failing handler does not stop the others. */
    public void deliver(NotificationData data) {
        Notification notification = wrap(data);
        for (NotificationHandler h : handlers) {
            try {
                if (notification instanceof GenericNotification n) h.onGeneric(n);
                else if (notification instanceof FolderResourceNotification n) h.onFolderResource(n);
                else if (notification instanceof InvitationResponseNotification n) h.onInvitationResponse(n);
                else if (notification instanceof InvitationNotification n) h.onInvitation(n);
                else if (notification instanceof NamedFolderNotification n) h.onFolderName(n);
                else if (notification instanceof UserNotification n) h.onUser(n);
                else if (notification instanceof ResourceNotification n) h.onResource(n);
                else h.onUnknown((UnknownNotification) notification);
            } catch (RuntimeException e) {
                Logger.warn(e, "Sharing notification handler failed on {}", data);
            }
        }
    }

    /**
     * SERVICE: generic; FOLDER: folder name; RESOURCE: a resource in a folder; INVITATION: a new
     * invitation to the user (its id) or, when ACCEPTED, someone joined; QUICKSHARE: a quick share
     * for the user (NEW, EXPIRED) or, when ACCEPTED, the addressee who took it.
     */
    private static Notification wrap(NotificationData data) {
        if (data.objectType == null || data.notificationType == null)
            return new UnknownNotification(data);
        boolean accepted = data.notificationType == NotificationType.ACCEPTED;
        return switch (data.objectType) {
            case SERVICE -> new GenericNotification(data);
            case FOLDER -> new NamedFolderNotification(data);
            case RESOURCE -> new FolderResourceNotification(data);
            case INVITATION -> accepted ? new InvitationNotification(data) : new InvitationResponseNotification(data);
            case QUICKSHARE -> accepted ? new UserNotification(data) : new ResourceNotification(data);
        };
    }
}
