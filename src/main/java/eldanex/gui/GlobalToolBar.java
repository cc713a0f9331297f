/*
 * Builds the main window's global toolbar and keeps it in step with the icon and label
 * preferences, the license state and the toolbar's visibility. init reads the stored settings
 * first. It then either attaches to the shell's native toolbar or creates a ToolBar inside its own
 * host composite, and fills it through populateItems. All state lives in static fields shared by
 * every method and by the listener classes, which reach the main window through appWindow, so
 * calls that build items or change layout depend on init having set appWindow and toolBar.
 * Preference changes from the context menu, and license changes seen by refreshIfNeeded, go
 * through rebuildToolBar, which clears and repopulates the items.
 */
package eldanex.gui;

import java.lang.reflect.Field;

import org.apache.commons.lang3.reflect.FieldUtils;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

import t3.utils.settings.AppSettings;
import t3.utils.help.HelpTopic;
import t3.utils.swt.GridDataBuilder;
import t3.utils.swt.ItemUtils;
import t3.utils.swt.LayoutFactory;
import t3.utils.widgets.WidgetFactory;
import t3.utils.LicenseType;
import t3.utils.FeatureGate;
import t3.utils.Feature;
import t3.utils.PlatformUtils;
import t3.utils.ToolBarAction;
import t3.utils.gui.dialogs.notifications.NotificationCenter;
import t3.utils.gui.dialogs.notifications.NotificationLevel;
import t3.utils.gui.MenuItemWithIcon;
import t3.utils.gui.icons.IconName;
import t3.utils.gui.icons.IconLoader;
import t3.utils.gui.ImageUtils;
import t3.utils.gui.theming.Theme;
import t3.utils.gui.theming.ThemeSetting;
import t3.utils.gui.ColorUtils;
import t3.common.license.LicenseStatus;
import t3.common.license.TrialState;

// Builds and manages the application's global toolbar
public class GlobalToolBar {
	private static final boolean isWindows=PlatformUtils.isWindows();
	private static final boolean isLinux=PlatformUtils.isLinux();
	private static final boolean isMac=PlatformUtils.isMac();
	/**
	 * True only on Monterey or Ventura. These versions skip the shell's native toolbar and get
	 * their own margins, separator widths and spacer widths.
	 */
	private static final boolean isModernMac=PlatformUtils.isMacOsMonterey()||PlatformUtils.isMacOsVentura();
	/**
	 * Vertical gap added below the Connect item when RecentConnectionsListener places its
	 * drop-down menu: none on Windows, 4 pixels elsewhere.
	 */
	static final int menuYOffset=isWindows?0:4;

	private static final int iconMargin=8;
	private static final int iconWidth=isWindows?25:10; //Width of the spacer between groups of items

	/**
	 * Shared with the listener classes, which use it to reach the shell and the application.
	 */
	static ConnectionTreeActions appWindow;
	/**
	 * Either the shell's native toolbar or one created inside toolBarHost; on Linux,
	 * rebuildToolBar replaces it with a new instance.
	 */
	private static ToolBar toolBar;
	private static Composite toolBarHost;
	/**
	 * License snapshot taken by each populateItems call; refreshIfNeeded compares it with the
	 * current status to decide whether to rebuild.
	 */
	private static LicenseStatus licenseStatus;
	/**
	 * Set when the toolbar was hidden on older Mac OS with its items cleared and its view swapped,
	 * so that showing it again must restore the view and repopulate.
	 */
	private static boolean reattachPending;
	/**
	 * The toolbar's own native view while it is swapped out; null when no swap is in effect.
	 */
	private static Object savedView;

	/**
	 * Order matters here. Preferences and the visibility flag are read first, so the first
	 * populateItems already uses the stored icon size and labels. The host must also exist before
	 * layoutToolBar can fall back to it.
	 */
	public static void init(ConnectionTreeActions mainWindow) {
		appWindow=mainWindow;
		boolean visible=restoreShellState();
		createHost();
		layoutToolBar();
		applyVisibility(visible);
	}

	private static void createHost() {
		// The host is created on both paths; it spans the full width but keeps its preferred
		// height.
		toolBarHost=new ToolBarContainer(appWindow.getShell(),SWT.NONE);
		toolBarHost.setLayoutData(GridDataBuilder.create().align(SWT.FILL,SWT.FILL).span(1,1).grab(true,false).build());
		toolBarHost.setLayout(LayoutFactory.create().margins(0,0,0,0).build());
	}

	private static void layoutToolBar() {
		//Use the shell's native toolbar where available, except on newer Mac OS
		if(!isModernMac) toolBar=appWindow.getShell().getToolBar();
		if(null==toolBar) {
			if(isModernMac) {
				toolBarHost.setLayout(LayoutFactory.create().margins(10,0+1,0+8,0+8).build());
			}
			else {
				toolBarHost.setLayout(LayoutFactory.create().margins(0,0,0+4,0+4).build());
			}
			toolBarHost.addPaintListener(e->{
				if(isWindows||isModernMac) {
					//Draw a border around the toolbar host while the toolbar is visible
					Color borderColor=Theme.getColor("smooth-border",ColorUtils.rgb(0xcb,0xca,0xcb));
					// When the toolbar is hidden, the frame edge is drawn in the host's background
					// color, painting over the border instead of leaving it.
					ItemUtils.drawFrame(e.gc,toolBarHost,toolBar.isVisible()?borderColor:toolBarHost.getBackground(),false,true,false,false);
				}
			});
			// Creates the actual ToolBar inside the host now that its layout and paint listener
			// are in place.
			recreateToolBar();
		}
		else {
			//Attach directly to the shell's toolbar
			toolBar.setForeground(ColorUtils.toolBarForeground());
			toolBar.addPaintListener(e->{
				if(ThemeSetting.current.isDark()) {
					//Re-draw the down arrows of drop-down items in dark mode
					for(ToolItem ti :toolBar.getItems()) {
						Rectangle rect=ti.getBounds();
						if((ti.getStyle()&SWT.DROP_DOWN)!=0) {
							Image arrowImage=ImageUtils.loadImage("t3/utils/Icons8/dark/Dropdown-arrow.png");
							Rectangle arrowRect=arrowImage.getBounds();
							// The arrow is placed at the item's right edge less the arrow width
							// and 5 scaled pixels. Vertically it sits at half the toolbar height
							// less the arrow height, plus a small offset (2 on Catalina or
							// earlier, 1 otherwise), and is drawn into a 9 by 6 area.
							e.gc.drawImage(arrowImage,arrowRect.x,arrowRect.y,arrowRect.width,arrowRect.height,rect.x+rect.width-arrowRect.width-ItemUtils.scale(5),toolBar.getBounds().height/2-arrowRect.height+ItemUtils.scaleOffset(PlatformUtils.isMacCatalinaOrEarlier()?2:1),9,6);
						}
					}
				}
			});
			toolBar.setLayoutData(GridDataBuilder.create().align(SWT.FILL,SWT.FILL).span(1,1).grab(true,false).build());
			//Repaint the toolbar when the shell is resized
			appWindow.getShell().addListener(SWT.Resize,e->{ toolBar.redraw(); });
			//Restore the toolbar's own view when the shell closes
			appWindow.getShell().addListener(SWT.Close,e->{
				// savedView is only set while the toolbar is hidden on older Mac OS, so this puts
				// the native view back before the shell goes away; a failed write is ignored.
				if(savedView!=null) {
					try {
					    FieldUtils.writeField(toolBar,"view",savedView);
					} catch(Exception ex) {}
				}
			});
			//Context menu with the icon and label options
			attachIconMenu(toolBar);
		}
		// Runs for both the native and the host-based toolbar.
		populateItems(toolBar);
	}

	private static void recreateToolBar() {
		// Without a host there is nowhere to create the toolbar, so the field is left as it was.
		if(toolBarHost==null) return;
		toolBarHost.layout(true,true);
		toolBar=(ToolBar)WidgetFactory.TOOL_BAR.create(toolBarHost);
		toolBar.setLayoutData(GridDataBuilder.create().align(SWT.FILL,SWT.FILL).grab(true,true).build());
		// Matches the host background so the toolbar blends with the frame the host paints.
		toolBar.setBackground(toolBarHost.getBackground());
		//Context menu with the icon and label options
		attachIconMenu(toolBar);
	}

	/**
	 * Used by addLabeledItem; the label is altered before being set only on Linux with icons
	 * hidden.
	 */
	private static void setItemText(ToolItem item, String s) {
		if(isLinux&&ToolBarPrefs.iconsHidden()) {
			item.setText(new String(new char[]{})+s+new String(new char[]{}));
		}
		else item.setText(s);
	}

	/**
	 * Needs a snapshot from an earlier populateItems. A rebuild happens when either side is Free,
	 * when the type changed, or when either side is a trial; only an unchanged non-Free, non-trial
	 * type skips it.
	 */
	public static void refreshIfNeeded() {
		// Skipped when there is no usable toolbar or the application is exiting.
		if(toolBar==null||toolBar.isDisposed()||appWindow.isExiting()) return;
		if(licenseStatus.getType()==LicenseType.FREE||FeatureGate.currentStatus().getType()==LicenseType.FREE|| //Update the toolbar if the old or new license is Free
				licenseStatus.getType()!=FeatureGate.currentStatus().getType()|| //... or the tier changed
				licenseStatus.isTrial()||FeatureGate.currentStatus().isTrial()) { //... or either license is trial
			rebuildToolBar();
		}
	}

	/**
	 * Disposes the items first, then any controls still parented to the toolbar.
	 */
	public static void clearItems(ToolBar toolBar) {
		ToolItem[] toolItems=toolBar.getItems();
		for(ToolItem ti:toolItems) ti.dispose();
		Control[] children=toolBar.getChildren();
		for(Control c:children) c.dispose();
	}

	//Resets all toolbar items
	private static void rebuildToolBar() {
		// Redraw stays off while items are disposed and recreated, so a half-built toolbar is
		// never painted; it is switched back on before the layout passes.
		toolBar.getParent().setRedraw(false);
		clearItems(toolBar);
		if(isLinux) { //On Linux the toolbar itself is recreated
			toolBar.dispose();
			recreateToolBar();
			// The new toolbar's parent gets the height hint ToolBarPrefs gives for the current
			// settings, since icon size or labels may have changed.
			resetHeightHint(toolBar);
		}
		populateItems(toolBar);
		toolBar.getParent().setRedraw(true);
		toolBar.getParent().layout(true,true);
		toolBar.getParent().redraw();
		// Shell, tab context and window layout are refreshed because the toolbar height can change
		// with icon size and labels.
		appWindow.getShell().layout(true,true);
		if(appWindow.getTabContextHolder()!=null) appWindow.getTabContextHolder().refresh();
		appWindow.updateLayout();
	}

	/**
	 * Item order is fixed and feature-gated buttons may be skipped. addSeparator refuses to stack
	 * separators, so disabled features never leave double gaps, and ensureTrailingSpacer turns the
	 * last separator of a group into a wider spacer.
	 */
	private static void populateItems(ToolBar toolBar) {
		// Snapshot read later by refreshIfNeeded.
		licenseStatus=FeatureGate.currentStatus();
		addConnectButton(toolBar);
		if(isMac&&!isModernMac) new ToolItem(toolBar,SWT.SEPARATOR); //Extra separator on older Mac OS
		// On older Mac OS this widens the separator just added to iconWidth (10); elsewhere it
		// adds a new spacer after Connect.
		ensureTrailingSpacer(toolBar);
		addCollectionButton(toolBar);
		addSeparator(toolBar);
		addIntelliShellButton(toolBar);
		addSeparator(toolBar);
		addSqlButton(toolBar);
		addSeparator(toolBar);
		addAggregateButton(toolBar);
		addSeparator(toolBar);
		addMapReduceButton(toolBar);		
		ensureTrailingSpacer(toolBar);
		addCompareButton(toolBar);
		addSeparator(toolBar);
		addSchemaButton(toolBar);
		addSeparator(toolBar);
		addReschemaButton(toolBar);
		ensureTrailingSpacer(toolBar);
		addTasksButton(toolBar);
		addSeparator(toolBar);
		addExportButton(toolBar);
		addSeparator(toolBar);
		addImportButton(toolBar);
		addSeparator(toolBar);
		addDataMaskingButton(toolBar);
		addSeparator(toolBar);
		addSqlMigrationButton(toolBar);
		ensureTrailingSpacer(toolBar);
		addUsersButton(toolBar);
		addSeparator(toolBar);
		addRolesButton(toolBar);
		addSeparator(toolBar);
		// Widens the separator added just above instead of adding a second item; on Windows, for
		// example, its width goes from 8 to 25.
		ensureTrailingSpacer(toolBar);
		addFeedbackButton(toolBar);
		// Free licenses get a trial button, and trials whose status needs attention get a button
		// to leave the trial; other licenses get neither.
		if(licenseStatus.getType()==LicenseType.FREE) {
			addSeparator(toolBar);
			addResumeTrialButton(toolBar);
		}
		else if(licenseStatus.isTrial()&&licenseStatus.getStatus().needsAttention()) {
			addSeparator(toolBar);
			addGoToFreeButton(toolBar);
		}
	}

	/**
	 * Sets the label as given; addLabeledItem goes through setItemText instead.
	 */
	private static ToolItem addItem(ToolBar toolBar,int type,String text) {
		ToolItem item=new ToolItem(toolBar,type);
		//Labels are only set when they are enabled
		if(ToolBarPrefs.showLabels) item.setText(text);
		return item;
	}

	private static ToolItem addLabeledItem(ToolBar toolBar,int type,String text) {
		ToolItem item=new ToolItem(toolBar,type);
		if(ToolBarPrefs.showLabels) setItemText(item,text);
		return item;
	}

	/**
	 * Always added, as a drop-down. RecentConnectionsListener handles both the arrow, which opens
	 * recent connections, and the button body, which opens the connections panel.
	 */
	private static void addConnectButton(ToolBar toolBar) {
		ToolItem pb=addItem(toolBar,SWT.DROP_DOWN,ToolBarAction.CONNECT.getName());
		pb.setData("SWTBOT_ID_KEY_TOOLBAR_CONNECT_BUTTON",1);
		pb.setImage(loadIcon(IconName.GlobalToolBarConnect));
		pb.setToolTipText(ToolBarAction.CONNECT.getToolTipText());
		pb.addSelectionListener(new RecentConnectionsListener(pb,toolBar));
	}

	private static void addCollectionButton(ToolBar toolBar) {
		// Each feature-gated button returns before creating anything when its feature is off, and
		// the separator logic then skips the gap.
		if(!FeatureGate.isEnabled(Feature.COLLECTION_TAB)) return;
		ToolItem cb=addItem(toolBar,SWT.PUSH,ToolBarAction.COLLECTION.getName());
		cb.setImage(loadIcon(IconName.GlobalToolBarCollection));
		cb.setToolTipText(ToolBarAction.COLLECTION.getToolTipText());
		cb.addSelectionListener(new CollectionListener());
	}

	private static void addIntelliShellButton(ToolBar toolBar) {
		if(!FeatureGate.isEnabled(Feature.INTELLISHELL)) return;
		ToolItem cb=addItem(toolBar,SWT.PUSH,ToolBarAction.INTELLISHELL.getName());
		cb.setImage(loadIcon(IconName.GlobalToolBarIntelliShell));
		cb.setToolTipText(ToolBarAction.INTELLISHELL.getToolTipText());
		cb.addSelectionListener(new IntelliShellListener());
	}

	private static void addSqlButton(ToolBar toolBar) {
		if(!FeatureGate.isEnabled(Feature.SQL_QUERY)) return;
		ToolItem cb=addLabeledItem(toolBar,SWT.PUSH,ToolBarAction.SQL.getName());
		cb.setImage(loadIcon(IconName.GlobalToolBarSQL));
		cb.setToolTipText(ToolBarAction.SQL.getToolTipText());
		cb.addSelectionListener(new SqlListener());
	}

	private static void addAggregateButton(ToolBar toolBar) {
		if(!FeatureGate.isEnabled(Feature.AGGREGATION_EDITOR)) return;
		ToolItem ab=addItem(toolBar,SWT.PUSH,ToolBarAction.AGGREGATE.getName());
		ab.setImage(loadIcon(IconName.GlobalToolBarAggregation));
		ab.setToolTipText(ToolBarAction.AGGREGATE.getToolTipText());
		ab.addSelectionListener(new AggregateListener());
	}

	private static void addMapReduceButton(ToolBar toolBar) {
		if(!FeatureGate.isEnabled(Feature.MAP_REDUCE)) return;
		ToolItem ab=addItem(toolBar,SWT.PUSH,ToolBarAction.MAPREDUCE.getName());
		ab.setImage(loadIcon(IconName.GlobalToolBarMapReduce));
		ab.setToolTipText(ToolBarAction.MAPREDUCE.getToolTipText());
		ab.addSelectionListener(new MapReduceListener());
	}

	private static void addCompareButton(ToolBar toolBar) {
		if(!FeatureGate.isEnabled(Feature.COMPARE_AND_SYNC)) return;
		ToolItem cb=addLabeledItem(toolBar,SWT.PUSH,ToolBarAction.COMPARE.getName());
		cb.setImage(loadIcon(IconName.GlobalToolBarDCS));
		cb.setToolTipText(ToolBarAction.COMPARE.getToolTipText());
		cb.addSelectionListener(new CompareListener());
	}

	private static void addSchemaButton(ToolBar toolBar) {
		if(!FeatureGate.isEnabled(Feature.SCHEMA_EXPLORER)) return;
		ToolItem sb=addLabeledItem(toolBar,SWT.PUSH,ToolBarAction.SCHEMA.getName());
		sb.setImage(loadIcon(IconName.GlobalToolBarSchema));
		sb.setToolTipText(ToolBarAction.SCHEMA.getToolTipText());
		sb.addSelectionListener(new SchemaListener());
	}

	private static void addReschemaButton(ToolBar toolBar) {
		if(!FeatureGate.isEnabled(Feature.RESCHEMA)) return;
		ToolItem rb=addLabeledItem(toolBar,SWT.NONE,ToolBarAction.RESCHEMA.getName());
		rb.setImage(loadIcon(IconName.GlobalToolbarReschema));
		rb.setToolTipText(ToolBarAction.RESCHEMA.getToolTipText());
		rb.addSelectionListener(new ReschemaListener());
	}

	private static void addTasksButton(ToolBar toolBar) {
		if(!FeatureGate.isEnabled(Feature.TASKS)) return;
		ToolItem tb=addItem(toolBar,SWT.PUSH,ToolBarAction.TASKS.getName());
		tb.setImage(loadIcon(IconName.GlobalToolBarTasks));
		tb.setToolTipText(ToolBarAction.TASKS.getToolTipText());
		tb.addSelectionListener(new TasksListener());
	}

	/**
	 * Export, Import, Connect and Feedback have no feature check and are always added.
	 */
	private static void addExportButton(ToolBar toolBar) {
		ToolItem eb=addLabeledItem(toolBar,SWT.NONE,ToolBarAction.EXPORT.getName());
		eb.setImage(loadIcon(IconName.GlobalToolBarExport));
		eb.setToolTipText(ToolBarAction.EXPORT.getToolTipText());
		eb.addSelectionListener(new ExportListener());
	}

	private static void addImportButton(ToolBar toolBar) {
		ToolItem ib=addLabeledItem(toolBar,SWT.NONE,ToolBarAction.IMPORT.getName());
		ib.setImage(loadIcon(IconName.GlobalToolBarImport));
		ib.setToolTipText(ToolBarAction.IMPORT.getToolTipText());
		ib.addSelectionListener(new ImportListener());
	}

	private static void addDataMaskingButton(ToolBar toolBar) {
		if(!FeatureGate.isEnabled(Feature.DATA_MASKING)) return;
		ToolItem dm=addItem(toolBar,SWT.PUSH,ToolBarAction.DATAMASKING.getName());
		dm.setImage(loadIcon(IconName.GlobalToolBarDataMasking));
		dm.setToolTipText(ToolBarAction.DATAMASKING.getToolTipText());
		dm.addSelectionListener(new DataMaskingListener());
	}

	private static void addSqlMigrationButton(ToolBar toolBar) {
		if(!FeatureGate.isEnabled(Feature.SQL_MIGRATION)) return;
		ToolItem sm=addItem(toolBar,SWT.DROP_DOWN,ToolBarAction.SQLMIGRATION.getName());
		sm.setImage(loadIcon(IconName.GlobalToolBarSQLMigration));
		sm.setToolTipText(ToolBarAction.SQLMIGRATION.getToolTipText());
		// Like the Connect item, this drop-down's listener receives both the item and the toolbar.
		sm.addSelectionListener(new SqlMigrationListener(sm,toolBar));
	}

	private static void addUsersButton(ToolBar toolBar) {
		if(!FeatureGate.isEnabled(Feature.USERS_TAB)) return;
		ToolItem lb1=addLabeledItem(toolBar,SWT.PUSH,ToolBarAction.USERS.getName());
		lb1.setImage(loadIcon(IconName.GlobalToolBarUsers));
		lb1.setToolTipText(ToolBarAction.USERS.getToolTipText());
		lb1.addSelectionListener(new UsersListener());
	}

	private static void addRolesButton(ToolBar toolBar) {
		if(!FeatureGate.isEnabled(Feature.ROLES_TAB)) return;
		ToolItem lb2=addLabeledItem(toolBar,SWT.PUSH,ToolBarAction.ROLES.getName());
		lb2.setImage(loadIcon(IconName.GlobalToolBarRoles));
		lb2.setToolTipText(ToolBarAction.ROLES.getToolTipText());
		lb2.addSelectionListener(new RolesListener());
	}

	private static void addFeedbackButton(ToolBar toolBar) {
		ToolItem lb3=addItem(toolBar,SWT.PUSH,ToolBarAction.FEEDBACK.getName());
		lb3.setImage(loadIcon(IconName.GlobalToolBarFeedback));
		lb3.setToolTipText(ToolBarAction.FEEDBACK.getToolTipText());
		lb3.addSelectionListener(new FeedbackListener());
	}

	private static void addResumeTrialButton(ToolBar toolBar) {
		TrialState trialState=new TrialState();
		// canResume decides both the label and the tooltip, and the same TrialState instance is
		// handed to the listener.
		ToolBarAction tba=trialState.canResume()?ToolBarAction.RESUME_TRIAL:ToolBarAction.WANT_MORE;
		ToolItem rtb=addItem(toolBar,SWT.PUSH,tba.getName());
		rtb.setImage(loadIcon(IconName.GlobalToolBarResumeTrial));
		rtb.setToolTipText(tba.getToolTipText());
		rtb.addSelectionListener(new ResumeTrialListener(trialState,toolBar));
	}

	private static void addGoToFreeButton(ToolBar toolBar) {
		TrialState trialState=new TrialState();
		// This local variable shadows the snapshot field and is read through currentLicenseStatus;
		// the field keeps the value populateItems set.
		LicenseStatus licenseStatus=FeatureGate.currentLicenseStatus();
		ToolBarAction tba=licenseStatus.canGoToFree()?ToolBarAction.GO_TO_FREE:ToolBarAction.DISABLE_TRIAL;
		ToolItem gtf=addItem(toolBar,SWT.PUSH,tba.getName());
		// canGoToFree also picks the matching icon.
		gtf.setImage(loadIcon(licenseStatus.canGoToFree()?IconName.GlobalToolBarGoToFree:IconName.GlobalToolBarDisableTrial));
		gtf.setToolTipText(tba.getToolTipText());
		gtf.addSelectionListener(new GoToFreeListener(trialState));
	}

	private static void addSeparator(ToolBar toolBar) {
		final int itemCount=toolBar.getItemCount();
		//Don't add separators successively, nor as the first item
		if(itemCount==0||(toolBar.getItem(itemCount-1).getStyle()&SWT.SEPARATOR)!=0) return;
		// Visible separators are added only on Windows and on Linux with icons hidden (8 pixels),
		// and on modern Mac (6 pixels). Elsewhere nothing is added, and groups are split only by
		// ensureTrailingSpacer.
		if(isWindows||(isLinux&&ToolBarPrefs.iconsHidden())) {
			// Each separator control gets the context menu too, so right-clicking a gap opens it.
			attachIconMenu(ItemUtils.addSeparatorItem(toolBar,8,true).getControl());
		}
		else if(isModernMac) {
			attachIconMenu(ItemUtils.addSeparatorItem(toolBar,6,false).getControl());
		}
	}

	/**
	 * Called at group boundaries. With no items it does nothing; otherwise it either adds a new
	 * spacer after the last item or, if that item is already a separator, resizes it.
	 */
	private static void ensureTrailingSpacer(ToolBar toolBar) {
		int itemCount=toolBar.getItemCount();
		if(itemCount==0) return;
		ToolItem lastItem=toolBar.getItem(itemCount-1);
		// 25 on modern Mac; otherwise iconWidth, which is 25 on Windows and 10 on Linux and older
		// Mac OS.
		int width=isModernMac?25:iconWidth;
		if((lastItem.getStyle()&SWT.SEPARATOR)==0) {
			attachIconMenu(ItemUtils.addSeparatorItem(toolBar,width,!isModernMac).getControl());
		}
		else if(lastItem.getWidth()!=width) { //Re-size the spacer if it already exists
			lastItem.setWidth(width);
		}
	}

	public static Image loadIcon(IconName toolBarIcon) {
		// Hidden icons yield null, so every setImage call leaves items without an image.
		if(ToolBarPrefs.iconsHidden()) return null;
		return IconLoader.load(IconLoader.path(toolBarIcon).replaceAll("","".formatted(ToolBarPrefs.iconSize.getSize(),ToolBarPrefs.iconSize.getSize())));
	}

	private static void attachIconMenu(Control control) {
		// Default variant: includes the hide option and does nothing extra after a selection.
		attachIconMenu(control,true,()->{});
	}

	/**
	 * Creates a separate menu for each control. Each selection stores the preference, rebuilds the
	 * toolbar and then runs onMenuSelection.
	 */
	public static void attachIconMenu(Control control,boolean showHidden,Runnable onMenuSelection) {
		if(control==null) return;
		Menu iconMenu=new Menu(control.getShell());
		//First the size icon options
		MenuItem miLargeIcons=new MenuItem(iconMenu,SWT.CHECK);
		miLargeIcons.setText("Show large icons");
		miLargeIcons.addListener(SWT.Selection,e->{
			ToolBarPrefs.setIconSize(IconSize.LARGE_ICONS);
			rebuildToolBar();
			onMenuSelection.run();
		});
		MenuItem miSmallIcons=new MenuItem(iconMenu,SWT.CHECK);
		miSmallIcons.setText("Show small icons");
		miSmallIcons.addListener(SWT.Selection,e->{
			ToolBarPrefs.setIconSize(IconSize.SMALL_ICONS);
			rebuildToolBar();
			onMenuSelection.run();
		});
		final MenuItem miHideIcons=new MenuItem(iconMenu,SWT.CHECK);
		miHideIcons.setText("Don't show icons");
		miHideIcons.addListener(SWT.Selection,e->{
			ToolBarPrefs.setIconSize(IconSize.NO_ICONS);
			rebuildToolBar();
			onMenuSelection.run();
		});
		new MenuItem(iconMenu,SWT.SEPARATOR);
		final MenuItem miShowLabels=new MenuItem(iconMenu,SWT.CHECK);
		miShowLabels.setText("Show labels");
		miShowLabels.addListener(SWT.Selection,e->{
			// Reads the check state after SWT has toggled it on click, so it holds the new value.
			ToolBarPrefs.setShowLabels(miShowLabels.getSelection());
			rebuildToolBar();
			onMenuSelection.run();
		});
		//If showHidden, add a separator and the option to hide the toolbar
		if(showHidden) {
			new MenuItem(iconMenu,SWT.SEPARATOR);
			MenuItemWithIcon hideToolBar=new MenuItemWithIcon(iconMenu,SWT.NONE);
			hideToolBar.setText("Hide global toolbar");
			hideToolBar.setAccelerator(HelpTopic.MAIN_MENU_VIEW_TOGGLE_GLOBAL_TOOLBAR.getFirstAccelerator());
			hideToolBar.addListener(SWT.Selection,e->{
				toggleVisibility();
			});
		}

		control.addListener(SWT.MouseUp,e->{
			if(e.button==3) { //Only the right mouse button opens the menu
				// Check marks are reset from ToolBarPrefs on every open, since CHECK items toggle
				// themselves and would otherwise drift from the stored choice.
				miLargeIcons.setSelection(ToolBarPrefs.iconSize==IconSize.LARGE_ICONS);
				miSmallIcons.setSelection(ToolBarPrefs.iconSize==IconSize.SMALL_ICONS);
				miHideIcons.setSelection(ToolBarPrefs.iconSize==IconSize.NO_ICONS);
				miShowLabels.setSelection(ToolBarPrefs.showLabels);
				// Labels can't be switched while icons are hidden, and the no-icons option is
				// disabled while ToolBarPrefs locks it.
				miShowLabels.setEnabled(!ToolBarPrefs.iconsHidden());
				miHideIcons.setEnabled(!ToolBarPrefs.isIconOptionLocked());
				iconMenu.setVisible(true);
			}
		});
	}

	/**
	 * Used after a Linux rebuild to give the toolbar's parent the height ToolBarPrefs computes for
	 * the current settings.
	 */
	public static void resetHeightHint(ToolBar toolBar) {
		setHeightHint(toolBar,ToolBarPrefs.heightHint());
	}

	private static void setHeightHint(ToolBar toolBar,int newHeightHint) {
		Object o=toolBar.getParent().getLayoutData();
		// The hint goes on the toolbar's parent and only when that parent uses GridData; the
		// redraw and layout passes run either way.
		if(o instanceof GridData) ((GridData)o).heightHint=newHeightHint;
		toolBar.getParent().redraw();
		appWindow.getShell().layout(true,true);
		appWindow.updateLayout();
	}

	/**
	 * Persists the new state first. It then handles the older-Mac view swap, shows or hides the
	 * toolbar, puts back the shell bounds and adjusts the height hint.
	 */
	private static void applyVisibility(boolean visible) {
		saveShellState(visible);
		//Keep the shell bounds unchanged while the toolbar is shown or hidden
		Rectangle bounds=appWindow.getShell().getFullScreen()?null:appWindow.getShell().getBounds();
		// On older Mac OS a hidden toolbar is emptied and its native view swapped for the host's;
		// reattachPending records that the next show must undo this.
		if(!visible&&isMac&&!isModernMac) {
			clearItems(toolBar);
			reattachPending=true;
			swapView(false);
		}
		else if(visible&&reattachPending) {
			reattachPending=false;
			swapView(true);
			clearItems(toolBar);
			populateItems(toolBar);
		}
		toolBar.setVisible(visible);
		// Bounds captured before the change are put back, so the window keeps its size and
		// position; in full screen nothing is captured or restored.
		if(bounds!=null) appWindow.getShell().setBounds(bounds);
		// A visible toolbar lets the layout compute the height; a hidden one leaves a strip of 5
		// scaled pixels, or scaled 0 on Mac.
		setHeightHint(toolBar,visible?SWT.DEFAULT:ItemUtils.scale(isMac?0:5));
		if(appWindow.getTabContextHolder()!=null) appWindow.getTabContextHolder().refresh();
	}

	public static boolean isToolBarVisible() {
		if(toolBar==null||toolBar.isDisposed()) return false;
		else return toolBar.isVisible();
	}

	public static void toggleVisibility() {
		if(toolBar==null||toolBar.isDisposed()) return;
		// Redraw is suspended around the change except on Windows, and is turned back on in every
		// case.
		if(!isWindows) toolBar.setRedraw(false);
		applyVisibility(!toolBar.isVisible());
		toolBar.setRedraw(true);
		// A hidden toolbar triggers a notice naming the View menu and the shortcut for bringing it
		// back.
		if(!toolBar.isVisible()) {
			NotificationCenter.INSTANCE.notify(appWindow.getShell(),NotificationLevel.INFO,"The global toolbar has been hidden and can be re-enabled through the View menu, or using the shortcut "+HelpTopic.MAIN_MENU_VIEW_TOGGLE_GLOBAL_TOOLBAR.formatFirstKeyCombination());
		}
	}

	private static void saveShellState(boolean visible) {
		// Stores whether the toolbar is hidden, the inverse of visible, so an absent key read with
		// the default false means shown.
		AppSettings.instance().store().putBoolean("AppWindow.shell.",!visible);
	}

	private static boolean restoreShellState() {
		// Icon size and labels are loaded into ToolBarPrefs here, before any item is created.
		ToolBarPrefs.setIconSize(IconSize.fromInt(AppSettings.instance().iconSizeValue()));
		ToolBarPrefs.setShowLabels(AppSettings.instance().showLabelsValue());
		return !AppSettings.instance().store().getBoolean("AppWindow.shell.",false);
	}

	//Older Mac OS only: while the toolbar is hidden, its native view is swapped for the host's view and restored when shown again
	private static void swapView(boolean attach) {
		// Does nothing unless running on older Mac OS with a live toolbar.
		if(toolBar==null||toolBar.isDisposed()||!isMac||isModernMac) return;
		try {
			if(!attach) {
				// Reads SWT's private Control.view field by reflection. On detach the toolbar's
				// view is saved and replaced with the host's.
				Field viewField=Control.class.getDeclaredField("view");
				viewField.setAccessible(true);
				savedView=viewField.get(toolBar);
				Object viewToUse=viewField.get(toolBarHost);
				FieldUtils.writeField(toolBar,"view",viewToUse);
			}
			else {
				// Restores the saved view and clears savedView, so the Close listener will not
				// write it again.
				if(savedView!=null) FieldUtils.writeField(toolBar,"view",savedView);
				savedView=null;
			}
		} catch(Exception e) {
		}
	}
}
