package t3.utils.context.panel;

/** A tab panel that runs its work through a controller (a task panel); found in the active tab. */
public interface PanelController {
}
