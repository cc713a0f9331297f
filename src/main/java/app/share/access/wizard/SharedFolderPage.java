/*
 * First wizard page, where the user names the shared folder and builds a list of invitees with
 * access rights. sharedUsers holds the list: it starts with the owner as ADMIN, grows through
 * addUserByEmail and shrinks through the table's Revoke access action. Each change resets the
 * table input from a fresh array copy. The folder name is cached trimmed on every keystroke,
 * checked by canAdvance and getValidationError, and read together with the invitees through
 * getFolderName and getSharedAccess.
 */
package app.share.access.wizard;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.validator.routines.EmailValidator;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Text;

import t3.common.identity.IdGenerator;
import app.sharing.AccessRight;
import app.sharing.Invitee;
import app.share.access.AccessTreeView;
import app.share.access.SharedUserEntry;
import t3.utils.gui.dialogs.MessageDialogs;
import t3.utils.gui.wizard.ValidationException;
import t3.utils.swt.GridDataBuilder;
import t3.utils.swt.ItemUtils;
import t3.utils.swt.LayoutFactory;
import t3.utils.widgets.WidgetFactory;

public class SharedFolderPage extends BaseSharePage {

	private Text folderNameField;
	private Text shareWithField;
	private AccessTreeView sharedUsersTable;
	/**
	 * Shared by reference with the AccessTreeView, whose menu actions remove entries or change
	 * their rights in place.
	 */
	List<SharedUserEntry> sharedUsers = new ArrayList<>();
	/**
	 * Null until the name field is first edited.
	 */
	private String folderName;

	@Override
	void createPageBody(Composite parent) {
		final Composite container = new Composite(parent, 1);
		container.setLayout(LayoutFactory.defaults().margins(0, 0).build());
		container.setLayoutData(
				GridDataBuilder.defaults().align(GridData.FILL, GridData.FILL).grab(true, true).hint(600, 400)
						.build());

		// The call order fixes the vertical layout: name, then email entry, then the access table.
		createNameSection(container);
		createShareSection(container);
		createAccessSection(container);
	}

	protected void createNameSection(Composite parent) {
		Composite sectionContainer = new Composite(parent, SWT.NONE);
		sectionContainer.setLayout(LayoutFactory.defaults().numColumns(1).equalWidth(false).build());
		sectionContainer.setLayoutData(
				GridDataBuilder.defaults().align(GridData.FILL, GridData.FILL).grab(true, false).hint(600, 400)
						.build());

		Label label = new Label(sectionContainer, SWT.NONE);
		label.setLayoutData(GridDataBuilder.defaults().grab(true, false).build());
		label.setText("Choose a name for the shared folder");
		label.setFont(JFaceResources.getFontRegistry().getBold(JFaceResources.DEFAULT_FONT));

		folderNameField = (Text) WidgetFactory.TEXT.create(sectionContainer);
		folderNameField.setEditable(true);
		folderNameField.setLayoutData(
				GridDataBuilder.defaults().align(GridData.FILL, SWT.CENTER).grab(true, false).build());
		folderNameField.addModifyListener(evt -> {
			// Stored trimmed, so "  Team " becomes "Team", and a blank entry becomes empty and
			// fails validation.
			folderName = folderNameField.getText().trim();
		});
	}

	protected void createShareSection(Composite parent) {
		Composite sectionContainer = new Composite(parent, SWT.NONE);
		sectionContainer.setLayout(LayoutFactory.defaults().numColumns(4).equalWidth(false).build());
		sectionContainer.setLayoutData(
				GridDataBuilder.defaults().align(GridData.FILL, GridData.FILL).span(4, 1).grab(true, false)
						.build());

		Label label = new Label(sectionContainer, SWT.NONE);
		label.setText("Share this folder with other users");
		label.setLayoutData(GridDataBuilder.defaults().align(GridData.FILL, GridData.FILL).span(4, 1)
				.grab(true, false).build());
		label.setFont(JFaceResources.getFontRegistry().getBold(JFaceResources.DEFAULT_FONT));

		shareWithField = (Text) WidgetFactory.TEXT.create(sectionContainer);
		shareWithField.setEditable(true);
		shareWithField.setLayoutData(
				GridDataBuilder.defaults().align(GridData.FILL, SWT.CENTER).grab(true, false).build());
		// Enter in the field and the Add User button both end in addUserByEmail.
		shareWithField.addSelectionListener(new EmailEnterListener(this));
		Button button = new Button(sectionContainer, SWT.PUSH);
		button.setText("Add User");
		button.setLayoutData(
				GridDataBuilder.defaults().align(GridData.FILL, SWT.CENTER).grab(false, false).build());
		button.addSelectionListener(new AddUserListener(this));
	}

	final void addUserByEmail() {
		// The raw field text is validated and stored without trimming.
		if (EmailValidator.getInstance().isValid(shareWithField.getText())) {
			// New invitees always start read-only; the table can change their right afterwards.
			Invitee invitee = new Invitee(shareWithField.getText(), AccessRight.READONLY);
			// Duplicates are found by comparing each entry's id with the typed text exactly, so
			// text differing only in letter case counts as a new user.
			if (sharedUsers.stream()
					.anyMatch(sharedUserEntry -> sharedUserEntry.getId().equals(shareWithField.getText()))) {
				showError("This folder is already shared with provided email address."
						+ " Please check again or update the access rights in the table below.");
				return;
			}
			final SharedUserEntry sharedUserEntry = new SharedUserEntry(null, invitee.getName(),
					invitee.getEmail(), invitee.getRight());
			sharedUsers.add(sharedUserEntry);
			// The viewer holds an array copy, so the input has to be reset for the new row to
			// appear.
			refreshTable();
		} else {
			showError("Enter a valid email address.");
		}
	}

	protected void createAccessSection(Composite parent) {
		IdGenerator idGenerator = new IdGenerator();
		// The owner goes in first with ADMIN, named "User name" when the invitee has an empty
		// name.
		Invitee ownerEntry = new Invitee(idGenerator.generate().getUserId(), AccessRight.ADMIN);
		SharedUserEntry owner = new SharedUserEntry(null, ownerEntry.getName().isEmpty() ? "User name"
				: ownerEntry.getName(), ownerEntry.getEmail(), ownerEntry.getRight());
		sharedUsers.add(owner);
		Composite sectionContainer = new Composite(parent, SWT.NONE);
		GridLayout layout = LayoutFactory.defaults().numColumns(2).equalWidth(false).build();
		sectionContainer.setLayout(layout);
		sectionContainer.setLayoutData(GridDataBuilder.defaults().align(GridData.FILL, GridData.FILL)
				.span(2, 1).grab(true, true).build());

		// A null currentAccess puts the table in wizard mode, where every row except the session
		// user's can be edited and removed.
		sharedUsersTable = new AccessTreeView(sectionContainer, null, sharedUsers);
		// Removal through the table calls this listener, which rebuilds the input from the list.
		sharedUsersTable.setChangeListener(users -> onUsersChanged());
		sharedUsersTable.getViewer().setInput(sharedUsers.toArray(SharedUserEntry[]::new));
	}

	void onUsersChanged() {
		refreshTable();
	}

	private void refreshTable() {
		sharedUsersTable.getViewer().setInput(sharedUsers.toArray(SharedUserEntry[]::new));
	}

	@Override
	public boolean canFlipToNextPage() {
		return true;
	}

	private void showError(String error) {
		MessageDialogs.open(getShell(), "Error", parent -> {
			final Composite errorContainer = new Composite(parent, SWT.NONE);
			errorContainer.setLayout(LayoutFactory.fillDefaults().build());
			Link messageLabel = new Link(errorContainer, SWT.WRAP);
			messageLabel.setLayoutData(
					GridDataBuilder.fillDefaults().align(GridData.FILL, 1).grab(true, false).build());
			messageLabel.setText(error);
			ItemUtils.setupLink(messageLabel);
			return errorContainer;
		}, 1, new String[] { "OK" }, 0);
	}

	@Override
	public boolean canAdvance() {
		if (checkPage()) {
			// The name check applies only while the name field still exists; once it passes,
			// advancing also needs a following page.
			if (!ItemUtils.isDisposed(folderNameField) && (folderName == null || folderName.isEmpty())) {
				showError("Folder name cannot be empty");
				return false;
			}
			return getNextPage() != null;
		}
		return false;
	}

	@Override
	public String getValidationError() throws ValidationException {
		// Unlike canAdvance, this reports an empty name even when the field is disposed; otherwise
		// it defers to the base validation.
		if (folderName == null || folderName.isEmpty()) {
			return "Folder name cannot be empty";
		}
		return super.getValidationError();
	}

	public String getFolderName() {
		return folderName;
	}

	public List getSharedAccess() {
		// Every entry, the owner included, becomes a new Invitee of its id and current right, in
		// table order.
		final List sharedAccesses = new ArrayList<>();
		sharedUsers.forEach(entry -> sharedAccesses.add(new Invitee(entry.getId(),
				entry.getRight())));
		return sharedAccesses;
	}
}
