package t3.utils.state;

/** A widget whose state is saved and restored (a tab's content, an editor). */
public interface StatefulWidget extends ShellEventListener {
}
