/*
 * Fetches pending folder invitations and Quick Share requests from SharingApi, posts each one once
 * to the NotificationCenter, and runs the accept or decline dialogs behind them. Calls come either
 * from the hub handler that setupEventHandler registers or from the public retrieve methods
 * directly. Each notice carries a review action that opens a question dialog. For a Quick Share,
 * Accept fetches the request again and stores its content according to its resource type. The two
 * shown-item sets are the only shared state, and they make repeat fetches post nothing new.
 */
package t3.sharing.ui;

import java.io.IOException;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;

import eldanex.gui.ConnectionTreeActions;
import t3.eldanex.gui.store.QueryBookmark;
import t3.eldanex.gui.bookmark.PreviewPane;
import t3.eldanex.gui.bookmark.ShareResourceDialog;
import t3.sqlnosql.connections.SqlConnection;
import app.sharing.Message;
import app.sharing.ResourceType;
import app.sharing.TaskResource;
import t3.task.TaskManager;
import app.sharing.FolderShare;
import t3.sharing.notifications.NotificationHub;
import t3.sharing.notifications.SharingApi;
import t3.utils.bookmark.ui.ManagerTab;
import t3.utils.connman.ConnectionInfo;
import t3.utils.connman.ConnectionManager;
import t3.utils.connman.SqlConnectionStore;
import t3.utils.gui.dialogs.MessageDialogs;
import t3.utils.gui.dialogs.notifications.NotificationCenter;
import t3.utils.gui.dialogs.notifications.NotificationLevel;
import t3.utils.gui.dialogs.notifications.NotificationRecord;
import t3.utils.swt.GridDataBuilder;
import t3.utils.swt.ItemUtils;
import t3.utils.swt.LayoutFactory;

/**
 * Enum singleton. The two sets below hold every item shown in this process; the shown code only
 * ever adds to them, never removes. They depend on equals/hashCode of FolderShare and Message.
 */
public enum NotificationManager
{
	INSTANCE;

	/**
	 * Set.add returns false for an item equal to one already held, which is how the show methods
	 * skip repeats.
	 */
	private final Set<FolderShare> alreadyShownInvitations = new HashSet<>();
	private final Set<Message> alreadyShownQuickShares = new HashSet<>();
	
	public void setupEventHandler()
	{
		// A new handler is built on each call, so calling this twice passes two handlers to the
		// hub.
		NotificationHub.INSTANCE.addEventHandler(createNotificationHandler());
	}

	public void retrieveInvitationsAndNotify()
	{
		// Each pending invitation goes through the shown-once check, so calling this repeatedly
		// posts only new ones.
		for (FolderShare folder:	(List<FolderShare>) SharingApi.listPendingInvitations())
			
			this.showFolderInvitationNotification(folder);
	}

	public void retrieveQuickSharesAndNotify()
	{
		// The same applies to Quick Shares: only requests not yet in alreadyShownQuickShares are
		// posted.
		for (Message team:	(List<Message>) SharingApi.listQuickShares())
			
			this.showQuickShareNotification(team);
	}

	public void retrieveInvitationAndNotify(String invitationId)
	{
		FolderShare folder = SharingApi.findSharedFolder(invitationId);

		// A null lookup opens an error dialog, deferred through ItemUtils.asyncExec, instead of
		// posting a notice.
		if (folder == null)
		{
			ItemUtils.asyncExec(
				() -> MessageDialogs.openError(
					ConnectionTreeActions.getInstance().getShell(),"Invitation not found",
					"The invitation could not be found. Has it already been accepted or declined?"));
		}
		else
		{
			this.showFolderInvitationNotification(folder);
		}
	}

	public void retrieveQuickSharePreviewAndNotify(String quickShareId)
	{
		Message team = SharingApi.findTeam(quickShareId);
		
		if (team == null)
		{
            // The method reference defers the not-found dialog in the same way as in the
            // invitation case.
            ItemUtils.asyncExec(this::showErrorQuickShareNotFound);
		}
		else
		{
            this.showQuickShareNotification(team);
		}
	}

	//--------------------------------------------------------------------------

	private void showInvitationDetails(FolderShare folder)
	{
		// MessageDialogs.open gets a builder that draws the two-line message and returns the index
		// of the pressed button. Index 0 is Accept and 1 is Decline; 0 is also the default.
		int result =
			MessageDialogs.open(
				ConnectionTreeActions.getInstance().getShell(), "Team Sharing Folder Invitation",
				(Function<Composite, Control>) comp ->
				{
					Composite messageComposite = new Composite(comp,SWT.NONE);
					messageComposite.setLayout(
						LayoutFactory.fillDefaults().create());
					
					Label message1 = new Label(messageComposite, SWT.WRAP);
					// Grabbing horizontal space lets the WRAP label break a long folder name over
					// several lines.
					message1.setLayoutData(
						GridDataBuilder.fillDefaults().align(GridData.FILL,1).grab(true,false).create());
					message1.setText(
						folder.getCreator() + " is inviting you to join the folder \"" +
							folder.getFolderName() + "\".");
					
					Label message2 = new Label(messageComposite, SWT.WRAP);
					message2.setLayoutData(
						GridDataBuilder.fillDefaults().align(GridData.FILL,1).grab(true,false).create());
					message2.setText("Would you like to accept the invitation?");
					
					return messageComposite;
				},
				MessageDialog.QUESTION,
				new String[] { "Accept Invitation", "Decline Invitation" },
				0);
		
		// Any result other than 0 takes the decline branch, not only the Decline button.
		if (result == 0) //User pressed the Accept button
		{
			// Acceptance is judged by SharingApi.isOwned on the folder's hex id: false opens an
			// error, and true shows a success notice naming the folder.
			if (!SharingApi.isOwned(folder.getObjectId().toHexString()))
			{
				MessageDialogs.openError(
					ConnectionTreeActions.getInstance().getShell(), "Error accepting invitation",
					"The invitation could not be accepted. Has it already been accepted or declined?"
				);
			}
			else
			{
                NotificationCenter.INSTANCE.showMessage(
                    ConnectionTreeActions.getInstance().getShell(),
                    NotificationLevel.SUCCESS,
                    "You have successfully joined the shared folder " + folder.getFolderName() +
						"."
					);
			}
		}
		else
		{
			// On the decline path, a false answer from SharingApi.isReadOnly for the folder id is
			// reported as a failed decline; true shows nothing.
			if (!SharingApi.isReadOnly(folder.getObjectId().toHexString()))
			{
				MessageDialogs.openError(
                    ConnectionTreeActions.getInstance().getShell(), "Error declining invitation",
					"The invitation could not be declined. Has it already been accepted or declined?"
				);
			}
		}
	}
	
	private void showFolderInvitationNotification(final FolderShare folder)
	{
		// Set.add returns false when an equal FolderShare was already posted, so each invitation
		// is posted at most once per process.
		if (!this.alreadyShownInvitations.add(folder))
						return;
		
		// The record's review action defers showInvitationDetails through ItemUtils.asyncExec,
		// rather than opening the dialog inside the action itself.
		ItemUtils.asyncExec(() ->
			NotificationCenter.INSTANCE.post(
				new NotificationRecord(
					NotificationLevel.INFO,
					"Team Sharing Folder Invitation",
					folder.getCreator() +
						" is inviting you to join the folder \"" +
						folder.getFolderName() + "\".",
					"Review Invitation",
					() -> ItemUtils.asyncExec(() -> this.showInvitationDetails(folder)),
					true)));
	}

	//--------------------------------------------------------------------------
	
	private void createPreviewForQuickShare(Composite container, final Message team)
	{
		// The preview is a bordered box that grows in both directions inside the question dialog.
		Composite comp = new Composite(container, SWT.BORDER);
		comp.setLayoutData(
			GridDataBuilder.fillDefaults().grab(true,true).create());
		comp.setLayout(
			LayoutFactory.swtDefaults().create());

        // An Instant has no calendar fields, so this pattern can only format one after withZone is
        // applied. Times show in the local system zone as day.month.year hours:minutes:seconds.
        DateTimeFormatter dtf =
				DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm:ss")
		        	.withZone(ZoneId.systemDefault());
		
        {
			new Label(comp, SWT.NONE).setText("Resource name: " + team.getName());
			// A missing timestamp prints as "[unknown]" instead of reaching format.
			Instant created = team.getContent().getCreatedAt();
			new Label(comp, SWT.NONE).setText("Created on: " +
					(created == null ? "[unknown]" : dtf.format(created)));
			Instant modified = team.getContent().getModifiedAt();
			new Label(comp, SWT.NONE).setText("Last modified: " +
					(modified == null ? "[unknown]" : dtf.format(modified)));
	        ItemUtils.addSeparator(comp);
        }
        
        // The content is cast according to the message's ResourceType; any other type adds nothing
        // below the separator.
        if (team.getType() == ResourceType.MONGODB_CONNECTION)
        {
        		ConnectionInfo connection = (ConnectionInfo)team.getContent();
        		new Label(comp, SWT.NONE).
        			setText("Server: " + connection.getServerText());
        }
        else if (team.getType() == ResourceType.SQL_CONNECTION)
        {
        		SqlConnection connection = (SqlConnection)team.getContent();
        		new Label(comp, SWT.NONE).
        			setText("SQL connection: " + connection.getName());
        }
        else if (team.getType() == ResourceType.BOOKMARK)
        {
        		QueryBookmark bookmark = (QueryBookmark)team.getContent();
        		new Label(comp, SWT.NONE).
        			setText("Query preview:");
        		// The bookmark preview reuses PreviewPane to render the query.
        		new PreviewPane(comp).
        			updatePreview(bookmark);
        }
        else if (team.getType() == ResourceType.TASK)
        {
        		new Label(comp, SWT.NONE).
        			setText("Task: " + ((TaskResource) team.getContent()).getTask().getSummary());
        }
	}

	private void showQuickShareDetails(Message team)
	{
		// A null request shows the not-found error and stops.
		if (team == null)
		{
			{
				this.showErrorQuickShareNotFound();
				return;
			}
		}
		
		// A request without content is fetched again by its hex id, so that the preview and
		// storing have something to read. If that lookup also returns null, the not-found error is
		// shown.
		if (team.getContent() == null)
		{
			team = SharingApi.findTeam(team.getId().toHexString());
			if (team == null)
			{
				this.showErrorQuickShareNotFound();
				return;
			}
		}
		
		// team may have been reassigned above, so the lambda needs this final copy.
		final Message _team = team;
		int result =
			MessageDialogs.open(
				ConnectionTreeActions.getInstance().getShell(), "Team Sharing Quick Share",
				(Function<Composite, Control>) comp ->
				{
					Composite messageComposite = new Composite(comp,SWT.NONE);
					messageComposite.setLayout(
						LayoutFactory.fillDefaults().create());
					
					Label message1 = new Label(messageComposite, SWT.WRAP);
					message1.setLayoutData(
						GridDataBuilder.fillDefaults().align(GridData.FILL,1).grab(true,false).create());
					message1.setText(
						_team.getSender() + " would like to share the resource \"" +
							_team.getName() + "\"\nwith you. Would you like to save this file or dismiss the request?");
					
					// The preview goes inside the message composite, under the wrapped question
					// text.
					createPreviewForQuickShare(messageComposite, _team);
					
					return messageComposite;
				},
				MessageDialog.QUESTION,
				new String[] { "Accept", "Decline" },
				0);
		
		// Accepting fetches the request again with findTeamById and stores that copy, not the one
		// shown. A null result opens an error instead of storing anything.
		if (result == 0) //User pressed the Accept button
		{
			Message team1 = SharingApi.findTeamById(team.getId().toHexString());
			if (team1 == null)
			{
				MessageDialogs.openError(
					ConnectionTreeActions.getInstance().getShell(), "Error accepting Quick Share request",
					"The Quick Share request could not be accepted. Has it already been accepted or declined?"
				);
			}
			else
			{
				// storeQuickShare returns only after any blocking bookmark dialog has closed, and
				// then the success notice is shown.
				this.storeQuickShare(team1);
				
                NotificationCenter.INSTANCE.showMessage(
                    ConnectionTreeActions.getInstance().getShell(),
                    NotificationLevel.SUCCESS,
                    "The resource has been successfully saved to your selected folder."
					);
			}
		}
		else
		{
			// Any result other than Accept checks isTeamActive: false opens a decline error, and
			// true shows nothing.
			if (!SharingApi.isTeamActive(team.getId().toHexString()))
			{
				MessageDialogs.openError(
                    ConnectionTreeActions.getInstance().getShell(), "Error declining Quick Share request",
					"The Quick Share request could not be declined. Has it already been accepted or declined?"
				);
			}
		}
	}

	/**
	 * Connections and tasks are added directly to their stores. A bookmark goes through a blocking dialog;
	 * on Cancel nothing on it is changed. Unlisted types do nothing.
	 */
	private void storeQuickShare(Message team)
	{
		switch (team.getType())
		{
			case MONGODB_CONNECTION:
				ConnectionManager.getInstance().add(
					(ConnectionInfo)team.getContent());
				break;
				
			case SQL_CONNECTION:
				SqlConnectionStore.getInstance().add(
					(SqlConnection)team.getContent());
				break;
				
			case TASK:
				// An IOException from saving the task is shown in an error dialog and not
				// rethrown.
				try {
					TaskManager.getInstance().save(((TaskResource) team.getContent()).getTask());
				} catch (IOException e) {
					MessageDialogs.showError(ConnectionTreeActions.getInstance().getShell(), "Saving failed", "The task could not be saved.", e);
				}
				break;

			case BOOKMARK:
				QueryBookmark bookmark = (QueryBookmark)team.getContent();
				
				ShareResourceDialog dialog =
	                new ShareResourceDialog(
	                    ConnectionTreeActions.getInstance().getShell(), bookmark, false,
						ManagerTab.MY_RESOURCES);
				// Because open blocks, the result below is known before the bookmark is changed.
				dialog.setBlockOnOpen(true);
				
				// The name, folder and modified time are taken from the dialog only on OK.
				if (dialog.open() == Window.OK)
				{
					bookmark.setName(dialog.getName());
					bookmark.setFolder(dialog.getSelectedFolder());
					bookmark.setModifiedAt(Instant.now());
					// The saved bookmark gets a fresh id instead of keeping the received one, or the
					// id of the saved query it overwrites.
					bookmark.assignNewId();
					if (dialog.getSelectedTarget() != null)
						bookmark.setId(dialog.getSelectedTarget().getId());
					// saveQuery goes to the bookmark's own target; false opens an error that names
					// the query.
					if (!bookmark.getTarget().saveQuery(bookmark))
						MessageDialogs.openError(ConnectionTreeActions.getInstance().getShell(), "Saving failed",
							"The query \"" + bookmark.getName() + "\" could not be saved.");
				}
				break;
				
			default:
				break;
		}
	}

    private void showErrorQuickShareNotFound()
    {
        MessageDialogs.openError(
            ConnectionTreeActions.getInstance().getShell(), "Quick Share request not found",
            "The Quick Share request could not be found. Has it already been accepted or declined?"
        );
    }

	private void showQuickShareNotification(final Message team)
	{
		// The same once-only rule as for invitations applies, keyed on Message equality.
		if (!this.alreadyShownQuickShares.add(team))
						return;
		
		// The review action opens showQuickShareDetails, which may reload the content before
		// showing it.
		ItemUtils.asyncExec(() ->
			NotificationCenter.INSTANCE.post(
				new NotificationRecord(
					NotificationLevel.INFO,
					"Incoming Quick Share Request",
					team.getSender() +
						" would like to share the \"" + team.getName() + "\" with you.",
					"Review Quick Share",
					() -> ItemUtils.asyncExec(() -> this.showQuickShareDetails(team)),
					true)));
	}

	//--------------------------------------------------------------------------
	
	public t3.sharing.notifications.NotificationHandler createNotificationHandler()
	{
		// Each call returns a new handler bound to this singleton.
		return new NotificationHandler(this);
	}

	//--------------------------------------------------------------------------
}

//------------------------------------------------------------------------------
