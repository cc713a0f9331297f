/*
 * Builds the toolbar of a task editor and routes each item's selection to the shared
 * TaskController through small listener classes. The constructor creates every item once, in a
 * fixed order: extra items first; then, when the tasks feature is enabled, open-from-disk with its
 * save pop-up menu, load, save and save-as; schedule when scheduling is enabled; then run, the
 * optional run-selection item and extra custom items. Extra and custom items are kept by their
 * text in a ToolItemRegistry, so they can be looked up and enabled together with the built-in save
 * and run items.
 */
package t3.task.ui;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

import t3.utils.Feature;
import t3.utils.FeatureGate;
import t3.utils.help.HelpSupport;
import t3.utils.help.HelpTopic;
import t3.utils.swt.GridDataBuilder;
import t3.utils.swt.ItemUtils;
import t3.utils.swt.LayoutFactory;
import t3.utils.widgets.WidgetFactory;
import t3.utils.gui.MenuItemWithIcon;
import t3.utils.gui.icons.IconLoader;
import t3.utils.gui.icons.IconName;

/**
 * Provides a reusable toolbar for tasks. This handles all of the common
 * functionality of the toolbar and leaves customization to the <code>TaskController</code>.
 */
public class TaskToolBar extends Composite {

    // state
    private final List listeners = new ArrayList();
    private ToolBar toolBar;
    private ToolItem loadItem;
    private ToolItem openItem;
    /**
     * Package-private so SaveTaskMenuListener can read its bounds when placing the pop-up menu.
     */
    ToolItem saveItem;
    private ToolItem saveAsItem;
    private ToolItem runItem;
    private ToolItem scheduleItem;
    /**
     * Holds only the extra and custom items, keyed by their text.
     */
    private ToolItemRegistry itemRegistry;
    /**
     * Pop-up menu holding "Save task" and "Save to disk"; it exists only when open-from-disk is
     * included and is shown below saveItem when the save arrow is pressed.
     */
    Menu openMenu;

    // dependencies
    final TaskController taskController;

    /**
     * runText both labels the run item and is logged as its usage label; extraItems and
     * extraCustomItems must hold ToolItemSpec objects, since buildToolBar casts them.
     */
    TaskToolBar(Composite parent, int style, TaskController controller,
                boolean includeLoad,
                String runText,
                boolean includeRunSelection,
                String runSelectionText,
                List extraItems,
                List extraCustomItems,
                boolean includeOpenFromDisk,
                boolean includeSaveToDisk) {
        super(parent, style);
        this.taskController = controller;
        itemRegistry = new ToolItemRegistry(this);
        setLayoutData(GridDataBuilder.create().at(0, 5).build());
        setLayout(LayoutFactory.create().build());
        buildToolBar(
            includeLoad, runText, includeRunSelection, runSelectionText,
            extraItems, extraCustomItems, includeOpenFromDisk, includeSaveToDisk
        );
    }

    //
    // Helper methods

    private void buildToolBar(boolean includeLoad,
                              String runText,
                              boolean includeRunSelection,
                              String runSelectionText,
                              List extraItems,
                              List extraCustomItems,
                              boolean includeOpenFromDisk,
                              boolean includeSaveToDisk) {
        toolBar = WidgetFactory.TOOL_BAR.create(this);
        toolBar.setLayoutData(GridDataBuilder.create().build());

        // Extra items precede every built-in item; a separator spec becomes a vertical separator
        // and nothing is registered for it.
        for (ToolItemSpec item : (List<ToolItemSpec>) extraItems) {
            if (item.separator) {
                new ToolItem(toolBar, SWT.SEPARATOR | SWT.VERTICAL);
            } else {
                ToolItem itemx = new ToolItem(toolBar, SWT.PUSH);
                itemx.setText(item.text);
                itemx.setImage(item.icon);
                itemx.addSelectionListener(new ToolItemActionListener(this, item));
                // Keyed by text, so with two specs of the same text only the later item is
                // reachable through getItem and setActionsEnabled, though both stay on the
                // toolbar.
                itemRegistry.addItem(itemx.getText(), itemx);
            }
        }

        // Without the tasks feature the open, load, save and save-as items are never created and
        // their fields stay null, which is why setActionsEnabled checks the save fields.
        if (FeatureGate.isEnabled(Feature.TASKS)) {
            if (includeOpenFromDisk) {
                openItem = new ToolItem(toolBar, SWT.PUSH);
                openItem.setImage(IconLoader.getImage(IconName.Open));
                openItem.setText("Open from disk");
                openItem.setToolTipText("Opens and loads a configuration from disk");
                openItem.addSelectionListener(new OpenFromDiskListener(this));

                // Parented to the shell rather than this composite, so the dispose listener below
                // frees it together with the toolbar.
                openMenu = new Menu(getShell(), SWT.POP_UP);

                addDisposeListener((e) -> {
                    openMenu.dispose();
                });

                MenuItemWithIcon saveTask = new MenuItemWithIcon(openMenu, SWT.PUSH);
                saveTask.setText("Save task");
                saveTask.addSelectionListener(new SaveTaskListener(this));

                MenuItemWithIcon saveToDisk = new MenuItemWithIcon(openMenu, SWT.PUSH);
                saveToDisk.setText("Save to disk");
                saveToDisk.addSelectionListener(new SaveToDiskListener(this));
            }

            if (includeLoad) {
                loadItem = new ToolItem(toolBar, SWT.PUSH);
                loadItem.setImage(IconLoader.getImage(IconName.OpenTask));
                loadItem.setText("Load task");
                loadItem.addSelectionListener(new LoadTaskListener(this));
                HelpSupport.setHelp(
                    loadItem, "Load a previously saved Task", HelpTopic.MAIN_MENU_TASK_LOAD_TASK
                );
            }

            // DROP_DOWN only when the pop-up menu exists, so the arrow that SaveTaskMenuListener
            // answers by showing openMenu never appears without it.
            saveItem = new ToolItem(toolBar, (includeOpenFromDisk) ? SWT.DROP_DOWN : SWT.PUSH);
            saveItem.setImage(IconLoader.getImage(IconName.SaveAsTask));
            saveItem.setText("Save task");
            saveItem.addSelectionListener(new SaveTaskMenuListener(this));
            HelpSupport.setHelp(
                saveItem, "Save the current configuration as a Task to be executed later",
                HelpTopic.MAIN_MENU_TASK_SAVE_TASK
            );

            saveAsItem = new ToolItem(toolBar, SWT.PUSH);
            saveAsItem.setImage(IconLoader.getImage(IconName.SaveAsTask));
            saveAsItem.setText("Save task as");
            saveAsItem.addSelectionListener(new SaveTaskAsListener(this));
            HelpSupport.setHelp(
                saveAsItem, "Save the current configuration as...", HelpTopic.MAIN_MENU_TASK_SAVE_TASK_AS
            );

            new ToolItem(toolBar, SWT.SEPARATOR | SWT.VERTICAL);
        }

        if (FeatureGate.isEnabled(Feature.TASK_SCHEDULING)) {
            scheduleItem = new ToolItem(toolBar, SWT.PUSH);
            scheduleItem.setImage(IconLoader.getImage(IconName.TasksSchedule));
            scheduleItem.setText("Schedule");
            scheduleItem.setToolTipText("Schedule the current task configuration");
            scheduleItem.addSelectionListener(new ScheduleListener(this));

            new ToolItem(toolBar, SWT.SEPARATOR | SWT.VERTICAL);
        }

        // Always created regardless of features, so setActionsEnabled can use runItem without a
        // null check.
        runItem = new ToolItem(toolBar, SWT.PUSH);
        runItem.setImage(IconLoader.getImage(IconName.Run));
        runItem.setToolTipText(runText);
        runItem.setText(runText);
        runItem.addSelectionListener(new RunTaskListener(this, runText));

        if (includeRunSelection) {
            ToolItem item = new ToolItem(toolBar, SWT.PUSH);
            item.setImage(IconLoader.getImage(IconName.RunSelection));
            item.setToolTipText(runSelectionText);
            item.setText(runSelectionText);
            item.addSelectionListener(new RunSelectionListener(this, runSelectionText));
        }

        // Custom items come last; CustomItemListener calls the spec's action directly, so each
        // non-separator spec here needs one, while extra items above may leave it null.
        for (ToolItemSpec item : (List<ToolItemSpec>) extraCustomItems) {
            if (item.separator) {
                new ToolItem(toolBar, SWT.SEPARATOR | SWT.VERTICAL);
            } else {
                ToolItem itemx = new ToolItem(toolBar, SWT.PUSH);
                itemx.setText(item.text);
                itemx.setImage(item.icon);
                itemx.addSelectionListener(new CustomItemListener(this, item));
                itemRegistry.addItem(itemx.getText(), itemx);
            }
        }
    }

    /**
     * Obtains a {@link ToolItem} by name. Will return {@code null}
     * if the item has not been set.
     */
    public ToolItem getItem(String name) {
        // Only extra and custom items are registered, so built-in items such as run or save are
        // not found here.
        return itemRegistry.getItem(name);
    }

    /**************************************************
     * Helper methods                                 *
     **************************************************/

    /**
     * Sets the enabled status of all the actions in the toolbar.
     */
    public void setActionsEnabled(boolean enabled) {
        // Covers save, save-as, run and every registered item; load, open-from-disk, schedule and
        // run-selection keep their current state.
        if (!ItemUtils.isNullOrDisposed(saveItem)) {
            saveItem.setEnabled(enabled);
        }

        if (!ItemUtils.isNullOrDisposed(saveAsItem)) {
            saveAsItem.setEnabled(enabled);
        }

        runItem.setEnabled(enabled);
        itemRegistry.forEach((Consumer<ToolItem>) (item) -> {
            item.setEnabled(enabled);
        });
    }

    /**
     * Adds listeners to toolbar to process changes to settings.
     */
    public void addListener(Runnable listener) {
        listeners.add(listener);
    }

    /**
     * Removes listeners to toolbar to process changes to settings.
     */
    public void removeListener(Runnable listener) {
        listeners.remove(listener);
    }

    /**
     * Sends notification that the options have changed.
     */
    private void fireListeners() {
        for (Runnable listener : new ArrayList<Runnable>(listeners)) {
            listener.run();
        }
    }

    /**************************************************
     * Property accessors/mutators                    *
     **************************************************/

    public ToolBar getToolBar() {
        return toolBar;
    }

}
