/*
 * Modal dialog that creates a new shared folder or edits an existing one. It has a name row, an
 * email-and-access row that adds members, and an editable members table. The members list is the
 * single model: the constructors seed it, addMember and AccessEditingSupport change it,
 * contentChanged refreshes the table and button state, and okPressed sends it to SharingApi. OK
 * starts enabled only for an existing folder and afterwards follows the name field. okPressed
 * creates or renames the folder if needed, applies the members, and closes the dialog only when
 * every step succeeds.
 */
package t3.sharing.ui;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Function;

import org.apache.commons.validator.routines.EmailValidator;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.layout.TableColumnLayout;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.viewers.TableViewerEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.Text;

import t3.common.identity.IdGenerator;
import app.sharing.AccessRight;
import app.sharing.FolderSnapshot;
import app.sharing.Invitee;
import app.sharing.SharedFolder;
import t3.sharing.notifications.SharingApi;
import t3.utils.gui.AccessCombo;
import t3.utils.gui.ViewerEditorConfig;
import t3.utils.gui.dialogs.BaseDialog;
import t3.utils.gui.dialogs.MessageDialogs;
import t3.utils.swt.GridDataBuilder;
import t3.utils.swt.ItemUtils;
import t3.utils.swt.LayoutFactory;
import t3.utils.widgets.WidgetFactory;

/*
 * Share Folder Dialog
 * 
 * <ul>
 * <li>Create or rename the folder
 * <li>Type email address and permissions
 * </ul> 
 */

public class ShareFolderDialog extends BaseDialog
{
	private Text nameText;

	/**
	 * Package-visible so that EmailEnterListener can read the typed address.
	 */
	Text emailText;

	private AccessCombo accessCombo;
	private Table membersTable;

	/**
	 * Members as shown in the table; getMembers returns this same list, not a copy.
	 */
	private final List<Invitee> members = new ArrayList<>();
	/**
	 * Package-visible because AccessEditingSupport edits rows through it and updates them.
	 */
	TableViewer membersViewer;

	private AccessEditingSupport accessEditing;

	/**
	 * null means a new folder. okPressed sets it once the folder is created, so a retry after a
	 * later failure does not create the folder again.
	 */
	private SharedFolder folder = null;
		

	//--------------------------------------------------------------------------

	public ShareFolderDialog(Shell parentShell)
	{
		super(parentShell);
		
		// A new folder starts with the current user as its only member, with ADMIN rights.
		this.members.add(new Invitee(new IdGenerator().getCurrentUser().getEmail(),AccessRight.ADMIN));

		this.setShellStyle(SWT.APPLICATION_MODAL | SWT.TITLE | SWT.CLOSE | SWT.RESIZE);
	}

	public ShareFolderDialog(Shell parentShell, SharedFolder folder)
	{
		super(parentShell);

		this.folder = folder;
		// For an existing folder, the members are loaded from SharingApi.listInvitations using the
		// folder's hex id.
		this.members.addAll(SharingApi.listInvitations(
			folder.getId().toHexString()));
		
		this.setShellStyle(SWT.APPLICATION_MODAL | SWT.TITLE | SWT.CLOSE | SWT.RESIZE);
	}

	//--------------------------------------------------------------------------

	@Override
	public void create()
	{
		super.create();
		
		// Runs after super.create, so the dialog area and the button bar both exist before focus
		// and button state are set.
		this.postCreate();
	}

	/** Puts the focus on the name and sets OK's state once every widget exists. */
	protected void postCreate()
	{
		this.nameText.setFocus();
		this.updateButtons();
	}

	/** OK needs a folder name that is not blank. */
	@Override
	protected boolean isValid()
	{
		return !this.nameText.getText().trim().isEmpty();
	}

	@Override
	protected Control createDialogArea(Composite parent)
	{
		// The title tells creation apart from management by whether a folder was passed in.
		if (this.folder == null)
						this.getShell().setText("Create & Share Folder");
			else		this.getShell().setText("Manage Folder Access");

		Composite comp = (Composite) super.createDialogArea(parent);
		this.createNameSection(comp);
		this.createSeparator(comp);
		this.createShareSection(comp);
		this.createSeparator(comp);
		this.createMembersSection(comp);

		return comp;
	}

	//--------------------------------------------------------------------------

	protected void createNameSection(Composite parent)
	{
		Composite comp = new Composite(parent, SWT.NONE);
		comp.setLayout(LayoutFactory.swtDefaults().numColumns(2).equalWidth(false).create());
		comp.setLayoutData(
					GridDataBuilder.swtDefaults().align(GridData.FILL, GridData.FILL).grab(true, false).hint(600, 400).create());

		Label caption = new Label(comp, SWT.NONE);
		caption.setText("Folder name:");

		this.nameText = (Text) WidgetFactory.TEXT.create(comp);
		this.nameText.setEditable(true);
		this.nameText.setLayoutData(
					GridDataBuilder.swtDefaults().align(GridData.FILL, SWT.CENTER).grab(true, false).create());

		// The name is filled in before the listener is attached, so this setText does not change
		// OK.
		if (this.folder != null)
						this.nameText.setText(this.folder.getName());
		
		this.nameText.addModifyListener(new ModifyListener()
		{

			@Override
			public void modifyText(ModifyEvent event)
			{
				// Blank or whitespace-only names disable OK as the user types; for example, "  "
				// is empty after trim.
				boolean enableCreate =
						!nameText.getText().trim().isEmpty();

				// getButton returns null until the button bar is built, so this check avoids a
				// NullPointerException for edits made before then.
				if (getButton(IDialogConstants.OK_ID) != null)
					getButton(IDialogConstants.OK_ID).setEnabled(enableCreate);
			}
		});
	}

	//--------------------------------------------------------------------------

	protected void createShareSection(Composite parent)
	{
		Composite comp = new Composite(parent, SWT.NONE);
		// Four columns hold the email field, the Access caption, the access combo and the Add
		// button; the title spans all four.
		comp.setLayout(LayoutFactory.swtDefaults().numColumns(4).equalWidth(false).create());
		comp.setLayoutData(
				GridDataBuilder.swtDefaults().align(GridData.FILL, GridData.FILL).span(4,1).grab(true, false).create());

		Label title = new Label(comp, SWT.NONE);
		title.setText("Share this folder with... :");
		title.setLayoutData(
				GridDataBuilder.swtDefaults().align(GridData.FILL, GridData.FILL).span(4, 1).grab(true, false).create());

		this.emailText = (Text) WidgetFactory.TEXT.create(comp);
		this.emailText.setEditable(true);
		this.emailText.setLayoutData(
			GridDataBuilder.swtDefaults().align(GridData.FILL,SWT.CENTER).grab(true,false).create());
		// Pressing Enter in the email field adds a member, just as the Add button does.
		this.emailText.addSelectionListener(
			new EmailEnterListener(this));

		Label caption = new Label(comp, SWT.NONE);
		caption.setText("Access:");
		caption.setLayoutData(
			GridDataBuilder.swtDefaults().grab(false, false).align(GridData.FILL,SWT.CENTER).create());

		this.accessCombo = new AccessCombo(comp, (Function<AccessRight, String>) AccessRight::getDisplayName);
		// Every AccessRight is offered, and ADMIN is preselected.
		this.accessCombo.setItems(Arrays.stream(AccessRight.values()).toList(),
			AccessRight.ADMIN);
		this.accessCombo.setLayoutData(
			GridDataBuilder.swtDefaults().align(GridData.FILL,SWT.CENTER).grab(false,false).create());

		Button shareBtn = new Button(comp, SWT.PUSH);
		shareBtn.setText("Add");
		shareBtn.setLayoutData(
			GridDataBuilder.swtDefaults().align(GridData.FILL,SWT.CENTER).grab(false,false).create());
		shareBtn.addSelectionListener(
			new AddShareListener(this));
	} 
	
	final void addMember()
	{
		// The access is read first and used only if the email passes validation.
		AccessRight right = (AccessRight) this.accessCombo.getSelectedItem();

		if (EmailValidator.getInstance().isValid(this.emailText.getText()))
		{
			Invitee invitee = new Invitee(this.emailText.getText(), right);

			// Duplicates are found by exact, case-sensitive String.equals on the email, so an
			// address typed with different letter case counts as a new member.
			if (!this.members.stream()
					.anyMatch(inv -> inv.getEmail().equals(this.emailText.getText())))
			{
				// New members go to the end of the list, and the email field keeps its text.
				this.members.add(invitee);
				this.contentChanged();
			}
			else
			{
				this.showError("This folder is already shared with provided email address. Please check again or update the access rights in the table below.");
			}
		}
		else
		{
			this.showError("Enter a valid email address.");
		}
	}

	protected void createSeparator(Composite parent)
	{
		Label separator = new Label(parent, SWT.HORIZONTAL | SWT.SEPARATOR);
		separator.setLayoutData(
				GridDataBuilder.swtDefaults().align(GridData.FILL,SWT.CENTER).create());
	}
	
	//--------------------------------------------------------------------------
	
	protected void createMembersSection(Composite parent)
	{
		Label title = new Label(parent, SWT.NONE);
		title.setText("The following people currently have access to the folder:");

		Composite comp = new Composite(parent, SWT.NONE);
		comp.setLayout(
			LayoutFactory.swtDefaults().numColumns(2).equalWidth(false).create());
		comp.setLayoutData(
			GridDataBuilder.swtDefaults().align(GridData.FILL,GridData.FILL).span(2,1).grab(true,true)
					.create());

		this.membersTable = (Table) WidgetFactory.TABLE.create(comp);
		this.membersTable.setLayoutData(
			GridDataBuilder.fillDefaults().grab(true, true).create());
		this.membersViewer = new TableViewer(this.membersTable);

		ViewerEditorConfig ec = new ViewerEditorConfig(this.membersViewer);
		// Turns on in-place editing, so that the Access column's editor can open inside the table.
		TableViewerEditor.create(this.membersViewer, ec, 40);

		TableColumn colName = new TableColumn(this.membersTable, SWT.NONE);
		colName.setText("Name");
		TableViewerColumn colNameViewer =
					new TableViewerColumn(this.membersViewer, colName);
		colNameViewer.setLabelProvider(
				new NameLabelProvider());

		TableColumn colEmail = new TableColumn(this.membersTable, SWT.NONE);
		colEmail.setText("Email");
		TableViewerColumn colEmailViewer = 
					new TableViewerColumn(this.membersViewer, colEmail);
		colEmailViewer.setLabelProvider(
			new EmailLabelProvider());

		TableColumn colAccess = new TableColumn(this.membersTable, SWT.NONE);
		colAccess.setText("Access");
		TableViewerColumn colAccessViewer =
					new TableViewerColumn(this.membersViewer, colAccess);
		colAccessViewer.setLabelProvider(
			new AccessLabelProvider());

		this.accessEditing = new AccessEditingSupport(this);
		colAccessViewer.setEditingSupport(this.accessEditing);

		// Weights of 2, 4 and 2 split the width in proportion; at 800 pixels, Name and Access get
		// 200 each and Email gets 400.
		TableColumnLayout tableLayout = new TableColumnLayout();
		tableLayout.setColumnData(colName, new ColumnWeightData(2));
		tableLayout.setColumnData(colEmail, new ColumnWeightData(4));
		tableLayout.setColumnData(colAccess, new ColumnWeightData(2));
		// This replaces the two-column grid set on comp above; the table columns now take their
		// widths from tableLayout.
		comp.setLayout(tableLayout);

		this.membersViewer.setContentProvider(
			new MemberContentProvider());
		// The viewer's input is the same list that addMember and the constructors fill, so
		// refreshMembers shows changes in place.
		this.membersViewer.setInput(this.members);

		this.membersTable.pack();

		this.refreshMembers();
	}

	//--------------------------------------------------------------------------

	public void refreshMembers()
	{
		this.membersViewer.refresh();
	}

	//--------------------------------------------------------------------------

	final void showError(String message)
	{
		// The Link widget together with enableLinks lets a message contain clickable link markup;
		// plain text shows as it is.
		MessageDialogs.open(
			this.getShell(),"Error",
			(Function<Composite, Control>) comp ->
			{
				Composite messageComposite = new Composite(comp, SWT.NONE);
				messageComposite.setLayout(
						LayoutFactory.fillDefaults().create());

				Link message1 = new Link(messageComposite, SWT.WRAP);
				message1.setLayoutData(
					GridDataBuilder.fillDefaults().align(GridData.FILL,1).grab(true,false).create());
				message1.setText(message);
				ItemUtils.enableLinks(message1);

				return messageComposite;
			},
			MessageDialog.ERROR,
			new String[] { "OK" },
			0);
	}

	//--------------------------------------------------------------------------

	@Override
	protected void contentChanged()
	{
		// Called after a member is added or an access right is changed; the table is refreshed
		// before the buttons are updated.
		this.refreshMembers();
		this.updateButtons();
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent)
	{
		super.createButtonsForButtonBar(parent);

		// A new folder starts with OK disabled until the name field is edited; an existing folder
		// starts with OK enabled.
		this.getButton(IDialogConstants.OK_ID).setEnabled(this.folder != null);
	}

	@Override
	protected void okPressed()
	{
		// An AtomicBoolean holds the result because the lambda cannot assign a local variable;
		// BusyIndicator.showWhile runs the lambda on this thread before returning.
		AtomicBoolean success = new AtomicBoolean(true);
		
		BusyIndicator.showWhile(
			this.getShell().getDisplay(), () ->
		{
			if (this.folder == null)
			{
				// With no folder yet, the folder is looked up by the typed name through
				// SharingApi.findFolderByName. A null result is reported as a failed creation and
				// stops here.
				FolderSnapshot folder =
						SharingApi.findFolderByName(this.nameText.getText());
				if (folder == null)
				{
					MessageDialogs.openError(
						this.getShell(), "Folder Creation Failed",
						"The folder \"" + this.nameText.getText() +
							"\" could not be created.");

					success.set(false);
					return;
				}
				
				// Keeping the result means that a retry after a later failure goes through the
				// rename or members path instead.
				this.folder = folder.folder;
			}
			else if (!this.folder.getName().equals(this.nameText.getText()))
			{
				// findFolderByPath is called, with the folder id and the new name, only when the
				// name has changed; an unchanged name skips straight to the members.
				FolderSnapshot folder =
					SharingApi.findFolderByPath(
							this.folder.getId().toHexString(),
							this.nameText.getText());
				if (folder == null)
				{
					MessageDialogs.openError(
						this.getShell(), "Renaming Folder Failed",
						"The folder \"" + this.folder.getName() + "\" could not be renamed.");
					
					success.set(false);
					return;
				}
				
				this.folder = folder.folder;
			}
			
			// The whole members list is passed with the folder id. A false result is reported as a
			// permissions failure that mentions an administrator, and the dialog stays open.
			if (!SharingApi.containsMember(
						this.folder.getId().toHexString(), this.members))
			{
				MessageDialogs.openError(
					this.getShell(), "Setting Permissions Failed",
					"The given permissions could not be applied to the folder \"" +
							this.nameText.getText() +
							"\". Please make sure there's at least one administrator.");
				
				success.set(false);
			}
		});

		// super.okPressed closes the dialog only when every step succeeded; otherwise the user can
		// correct the input and press OK again.
		if (success.get())
						super.okPressed();
	}

	//--------------------------------------------------------------------------
	
	public List getMembers()
	{
		// Returns the live list, so callers see later edits, and any changes they make affect the
		// dialog.
		return this.members;
	}

	//--------------------------------------------------------------------------
}

//------------------------------------------------------------------------------
