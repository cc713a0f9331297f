package t3.utils.state;

/** A tab rebuilt from its saved state at start. */
public interface RestorableTab extends ShellEventListener {
}
