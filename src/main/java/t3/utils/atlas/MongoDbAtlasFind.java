/*
 * find looks for mongodump in the folders of the PATH variable and returns a supplier of an
 * AtlasCluster holding the server's address and that program. When mongodump is missing, it shows
 * an error on the given shell if that is still open, and returns a supplier that gives null.
 */
package t3.utils.atlas;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.Supplier;

import org.eclipse.swt.widgets.Shell;

import t3.cloud.AtlasCluster;
import t3.utils.PlatformUtils;
import t3.utils.connman.Connection;
import t3.utils.connman.ConnectionInfo;
import t3.utils.gui.dialogs.MessageDialogs;
import t3.utils.settings.AppSettings;

/**
 * Finds how a server can be dumped with mongodump: the MongoDB Database Tools' mongodump on the
 * PATH. When it is missing the user is told, and the answer is null.
 */
public class MongoDbAtlasFind {
	/** Looks mongodump up on the PATH; the settings hold no tools folder. */
	public MongoDbAtlasFind(AppSettings settings) {
	}

	public Supplier<AtlasCluster> find(Shell shell, Object server) {
		String address = addressOf(server);
		Path program = findOnPath(System.getenv("PATH"));
		if (program == null) {
			if (shell != null && !shell.isDisposed()) {
				MessageDialogs.showError(shell, "MongoDB Dump", "mongodump was not found on this computer (PATH).\n\n"
						+ "Please install the MongoDB Database Tools to dump " + address + ".");
			}
			return () -> null;
		}
		AtlasCluster cluster = new AtlasCluster(address, program);
		return () -> cluster;
	}

	/** The mongodump program in one of the PATH's folders, or null. */
	static Path findOnPath(String path) {
		if (path == null) {
			return null;
		}
		String name = PlatformUtils.isWindows() ? "mongodump.exe" : "mongodump";
		// PATH is split with the platform's separator, ';' on Windows and ':' elsewhere. Empty
		// entries are skipped rather than resolved against the working folder.
		for (String folder : path.split(File.pathSeparator)) {
			Path candidate = Path.of(folder, name);
			if (!folder.isEmpty() && Files.isExecutable(candidate)) {
				return candidate;
			}
		}
		return null;
	}

	private static String addressOf(Object server) {
		// A Connection is first replaced by its ConnectionInfo, so both give the server text.
		// Anything else uses String.valueOf, so null gives "null".
		if (server instanceof Connection) {
			server = ((Connection) server).getConnectionInfo();
		}
		if (server instanceof ConnectionInfo) {
			ConnectionInfo info = (ConnectionInfo) server;
			return info.getServerText();
		}
		return String.valueOf(server);
	}
}
