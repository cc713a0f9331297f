/*
 * Pairs each panel state with its side label and button caption. hasConnection is true only for
 * the CHANGE_ states, and it decides whether ConnectionPanel shows a connection name.
 */
package eldanex.gui;

/** What a connection panel of a task tab shows: no connection yet, or one that can be changed. */
public enum ConnectionPanelState {
	SELECT_SOURCE("Source", "Select Source..."),
	CHANGE_SOURCE("Source", "Change Source..."),
	SELECT_TARGET("Target", "Select Target..."),
	CHANGE_TARGET("Target", "Change Target...");

	private final String side;
	private final String buttonText;

	ConnectionPanelState(String side, String buttonText) {
		this.side = side;
		this.buttonText = buttonText;
	}

	public String getSide() {
		return side;
	}

	public String getButtonText() {
		return buttonText;
	}

	public boolean hasConnection() {
		return this == CHANGE_SOURCE || this == CHANGE_TARGET;
	}
}
