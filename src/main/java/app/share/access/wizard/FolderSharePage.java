/*
 * Wizard page for managing who can access a shared folder. On creation it lays out a heading, an
 * address field with an Add User button, and a table seeded from the folder's existing
 * invitations. sharedUsers is the page's model: additions go into it, the table gets a fresh array
 * copy of it after every change, and getSharedUserRecords turns it into Invitee objects with email
 * and right. The page must sit in a SharingWizard2, whose shared folder supplies the folder id and
 * the current user's permission.
 */
package app.share.access.wizard;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.validator.routines.EmailValidator;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.wizard.IWizard;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;

import app.sharing.AccessRight;
import app.sharing.Invitee;
import t3.sharing.notifications.SharingApi;
import app.share.access.AccessTreeView;
import app.share.access.SharedUserEntry;
import app.share.access.SharingWizard2;
import t3.utils.gui.PromptText;
import t3.utils.gui.dialogs.MessageDialogs;
import t3.utils.gui.wizard.ValidatingWizardPage;
import t3.utils.swt.GridDataBuilder;
import t3.utils.swt.ItemUtils;
import t3.utils.swt.LayoutFactory;

public class FolderSharePage extends ValidatingWizardPage {
    private PromptText emailField;
    private AccessTreeView sharesTable;
    /**
     * Package-visible model list, also handed to AccessTreeView; the table shows an array
     * snapshot, so changes appear only after refreshTableInput.
     */
    List<SharedUserEntry> sharedUsers = new ArrayList<>();

    public FolderSharePage() {
        super("");
    }

    @Override
    protected void createContents(Composite parent) {
        Composite bodyPart = new Composite(parent, SWT.NONE);
        bodyPart.setLayout(LayoutFactory.swtDefaults()
                .numColumns(1)
                .equalWidth(false)
                .create());

        // Asks for a preferred size of 600 by 400 pixels; the nested share section asks for the
        // same hint.
        bodyPart.setLayoutData(GridDataBuilder.swtDefaults()
                .align(SWT.FILL, SWT.FILL)
                .grab(true, false)
                .hint(600, 400)
                .create());

        createShareSection(bodyPart);
    }

    protected void createShareSection(Composite parent) {
        Composite wrapper = new Composite(parent, SWT.NONE);
        wrapper.setLayout(LayoutFactory.swtDefaults()
                .margins(0, 0)
                .create());

        wrapper.setLayoutData(GridDataBuilder.swtDefaults()
                .align(SWT.FILL, SWT.FILL)
                .grab(true, true)
                .hint(600, 400)
                .create());

        // The input row is created first so that it sits above the table in the single-column
        // wrapper.
        createAccessInputSection(wrapper);
        createSharedUsersTable(wrapper);
    }

    protected void createAccessInputSection(Composite parent) {
        Composite section = new Composite(parent, SWT.NONE);
        // Four columns: the heading spans all of them, and the field and the button share the next
        // row.
        section.setLayout(LayoutFactory.swtDefaults()
                .numColumns(4)
                .equalWidth(false)
                .create());

        section.setLayoutData(GridDataBuilder.swtDefaults()
                .align(SWT.FILL, SWT.FILL)
                .span(4, 1)
                .grab(true, false)
                .create());

        Label label = new Label(section, SWT.NONE);
        label.setText("Manage access to this folder");
        label.setLayoutData(GridDataBuilder.swtDefaults()
                .align(SWT.FILL, SWT.FILL)
                .span(4, 1)
                .grab(true, false)
                .create());
        label.setFont(JFaceResources.getFontRegistry().getBold(JFaceResources.DEFAULT_FONT));

        // A null permission is treated like ADMIN below, so adding is disabled only when a right
        // other than ADMIN is known.
        AccessRight userRight = getShareWizard().getSharedFolder().getPermission();

        emailField = new PromptText(section, "Type a name or an email address", SWT.SEARCH);
        emailField.setLayoutData(GridDataBuilder.swtDefaults()
                .align(SWT.FILL, SWT.CENTER)
                .grab(true, false)
                .create());

        // pressing Enter adds the typed address and clears the field
        emailField.addTraverseListener(((e) -> {
            // The field is cleared even when the address was rejected or was a duplicate.
            if (e.detail == SWT.TRAVERSE_RETURN) {
                addUserFromInput();
                emailField.setText("");
            }
        }));
        emailField.setEnabled(userRight == null || userRight == AccessRight.ADMIN);

        Button button = new Button(section, SWT.PUSH);
        button.setText("Add User");
        button.setLayoutData(GridDataBuilder.swtDefaults()
                .align(SWT.FILL, SWT.CENTER)
                .grab(false, false)
                .create());

        button.addSelectionListener(new AddUserListener2(this));
        // Button and field use the same rule, so typing and clicking are disabled together.
        button.setEnabled(userRight == null || userRight == AccessRight.ADMIN);
    }

    protected void createSharedUsersTable(Composite composite) {
        // Calls SharingApi while the page is being built, keyed by the folder id in hex; an
        // invitation without a name becomes an entry with an empty name.
        List<Invitee> invitations = SharingApi.listInvitations(getShareWizard().getSharedFolder().getId().toHexString());
        for (Invitee invitation : invitations) {
            sharedUsers.add(new SharedUserEntry(
                    null, invitation.getName() != null ? invitation.getName() : "",
                    invitation.getEmail(),
                    invitation.getRight()));
        }

        Composite wrapper = new Composite(composite, SWT.NONE);
        wrapper.setLayout(LayoutFactory.swtDefaults()
                .numColumns(2)
                .equalWidth(false)
                .create());

        wrapper.setLayoutData(GridDataBuilder.swtDefaults()
                .align(SWT.FILL, SWT.FILL)
                .span(2, 1)
                .grab(true, true)
                .create());

        // Edits made through the table fire the change listener, which re-reads sharedUsers into
        // the viewer.
        sharesTable = new AccessTreeView(wrapper, getShareWizard().getSharedFolder().getPermission(), sharedUsers);
        sharesTable.setChangeListener((e) -> refreshTableInput());
        sharesTable.getViewer().setInput(sharedUsers.toArray(SharedUserEntry[]::new));
    }

    public SharingWizard2 getShareWizard() {
        // Throws ClassCastException if the page is placed in any other wizard.
        return (SharingWizard2) super.getWizard();
    }

    /**
     * Never returns null. An empty field gives the empty string, which then fails validation.
     */
    public String getEmailInput() {
        return emailField.getValue();
    }

    private boolean isEmailValid() {
        // Uses Apache Commons Validator's email rules on the raw field value, so the empty string
        // from an empty field is rejected.
        EmailValidator validator = EmailValidator.getInstance();
        return validator.isValid(getEmailInput());
    }

    final void addUserFromInput() {
        if (isEmailValid()) {
            // New users start with READONLY access.
            Invitee invitee = new Invitee(getEmailInput(), AccessRight.READONLY);
            // The duplicate check is an exact, case-sensitive match against existing emails, so an
            // address that differs only in letter case is added as a new entry.
            boolean alreadyExists = sharedUsers.stream()
                    .anyMatch(record -> record.getEmail().equals(getEmailInput()));

            if (!alreadyExists) {
                SharedUserEntry user = new SharedUserEntry(null, invitee.getName(), invitee.getEmail(), invitee.getRight());
                sharedUsers.add(user);
                refreshTableInput();
            } else {
                showError("This folder is already shared with provided email address. Please check again or update the access rights in the table below.");
            }
        } else {
            showError("Enter a valid email address.");
        }
    }

    private void refreshTableInput() {
        // Gives the viewer a new array built from the current list each time, rather than the list
        // itself.
        sharesTable.getViewer().setInput(sharedUsers.toArray(SharedUserEntry[]::new));
    }

    private void showError(String message) {
        // The message is shown in a wrapping Link with links enabled, under the title Error, with
        // an OK button.
        MessageDialogs.open(
                getShell(),
                "Error",
                parent -> {
                    Composite body = new Composite(parent, SWT.NONE);
                    body.setLayout(LayoutFactory.fillDefaults()
                            .create());

                    Link link = new Link(body, SWT.WRAP);
                    link.setLayoutData(GridDataBuilder.fillDefaults()
                            .align(SWT.FILL, SWT.BEGINNING)
                            .grab(true, false)
                            .create());

                    link.setText(message);
                    ItemUtils.enableLinks(link);
                    return body;
                },
                1,
                new String[]{"OK"},
                0);
    }

    /**
     * Only email and right are carried over; the names shown in the table are not.
     */
    public List<Invitee> getSharedUserRecords() {
        List<Invitee> invitees = new ArrayList<>();
        sharedUsers.forEach(user -> invitees.add(new Invitee(user.getEmail(), user.getRight())));
        return invitees;
    }

    @Override
    public IWizard getWizard() {
        // Returns the same wizard as getShareWizard, typed as SharingWizard2.
        return getShareWizard();
    }
}
