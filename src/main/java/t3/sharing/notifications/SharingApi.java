package t3.sharing.notifications;

import java.util.ArrayList;
import java.util.List;

import app.sharing.FolderShare;
import app.sharing.FolderSnapshot;
import app.sharing.Message;
import app.sharing.ResourceContainer;

/**
 * Static entry points only; callers must handle null results and empty lists.
 */
public class SharingApi {
	
	/**
	 * Returns a new, empty list on each call, which getSharedFolders iterates directly.
	 */
	public static List<FolderSnapshot> listFolders() {
		return new ArrayList<>();
	}
	
	/**
	 * Returns null, which getSharedFolder reports as a folder that does not exist.
	 */
	public static FolderSnapshot findFolder(String folderId) {
		return null;
	}	
	
	public static FolderSnapshot findFolderByName(String folderName) {
		return null;
	}
	
	public static FolderSnapshot findFolderByPath(String path, String folderName) {
		return null;
	}
	
	public static boolean isFolderShared(String folderId) {
		return false;
	}
	
	public static boolean isFolderPending(String folderId) {
		return false;
	}
	
	/**
	 * Raw List; callers must cast the elements themselves.
	 */
	public static List listPendingInvitations(){
		return new ArrayList<>();
	}
	
	/**
	 * Returns null when no share is found for the id.
	 */
	public static FolderShare findSharedFolder(String folderId) {
		return null;
	}
	
	public static boolean isOwned(String folderId) {
		return false;
	}
	
	public static boolean isReadOnly(String folderId) {
		return false;
	}
	
	public static List listInvitations(String folderId){
		return new ArrayList<>();
	}
	
	/**
	 * Raw member list; its element type is not fixed by this signature.
	 */
	public static boolean containsMember(String folderId, List members) {
		return false;
	}
	
	public static ResourceContainer findItem(String folderId, String itemName) {
		return null;
	}
	
	public static ResourceContainer updateItem(String parentFolderId, ResourceContainer resource) {
		return null;
	}
	
	public static ResourceContainer replaceItem(String source, ResourceContainer destination, String destinationParentFolderId) {
		return null;
	}
	
	public static boolean isAllowed(String source, String destination, String parentFolderId) {
		return false;
	}
	
	public static String resolveName(String source, String destination) {
		return null;
	}
	
	public static boolean isPermitted(String parentFolderId, String name, String content) {
		return false;
	}
	
	public static List listTeams(){
		return new ArrayList<>();
	}
	
	public static boolean isValid(Message message) {
		return false;
	}
	
	public static Message findTeam(String teamName) {
		return null;
	}
	
	public static Message findTeamById(String teamId) {
		return null;
	}
	
	public static boolean isTeamActive(String teamId) {
		return false;
	}
}
