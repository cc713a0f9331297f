/*
 * Exercises the task library against a temporary data folder: setUp points the eldanex.home
 * property at it, and restart() clears the TaskManager singleton so the next getInstance() builds
 * a manager that reads everything back from disk. The single test builds a folder tree, saves an
 * import task whose configuration is the nested FileConfig, renames, moves and duplicates it,
 * restarts, checks what came back, then deletes everything and restarts once more. Because home
 * and the singleton are static, all steps share one folder and one manager until a restart
 * replaces it.
 */
package t3.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The task library (behind the Tasks gate): save, reload after a restart, rename, move, duplicate, delete. */
class TaskLibraryTest {

	@TempDir
	static Path home;

	@BeforeAll
	static void setUp() throws Exception {
		// The property is set before restart() builds the first manager, so that manager reads and
		// writes only the temporary folder.
		System.setProperty("eldanex.home", home.toString());
		restart();
	}

	/** A new TaskManager, as at the next start of the program (it reads the data folder). */
	static TaskManager restart() throws Exception {
		// Clearing the private static instance field makes getInstance() build a new manager
		// instead of returning the one holding in-memory state.
		Field instance = TaskManager.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
		TaskManager manager = TaskManager.getInstance();
		manager.reload();
		return manager;
	}

	/** A tab configuration as an import tab would save it. */
	public static final class FileConfig implements TaskConfig {
		final String file;

		FileConfig(String file) {
			this.file = file;
		}

		/**
		 * Reads back the single "file" entry that toMap writes; a map without that key gives a
		 * FileConfig with a null file.
		 */
		public static FileConfig fromMap(Map map) {
			return new FileConfig((String) map.get("file"));
		}

		@Override
		public TaskConfig copy() {
			return new FileConfig(file);
		}

		@Override
		public Map toMap() {
			Map<String, Object> map = new LinkedHashMap<>();
			map.put("file", file);
			return map;
		}

		@Override
		public String getSummary() {
			return "from " + file;
		}

		@Override
		public List<UUID> getConnectionIds() {
			return new ArrayList<>();
		}

		@Override
		public List<String> run(BooleanSupplier cancelled) {
			return List.of("read " + file);
		}
	}

	@Test
	void librarySurvivesRestartAndEdits() throws Exception {
		TaskManager manager = TaskManager.getInstance();
		UUID folder = manager.createFolder(null, "Nightly");
		assertThrows(IOException.class, () -> manager.createFolder(null, "Nightly"), "same folder name twice");
		UUID sub = manager.createFolder(folder, "Imports");

		JsonImportItem task = new JsonImportItem("Import orders", new FileConfig("orders.json"));
		manager.save(task);
		// Each saved task is one regular file under tasks/, named by its UUID; the delete check
		// below looks at the same path.
		assertTrue(Files.isRegularFile(home.resolve("tasks").resolve(task.getId().toString())));
		manager.moveTo(sub, task, -1);
		manager.rename(task, "Import orders v2");
		Task copy = manager.duplicate(task);
		assertEquals("Copy of Import orders v2", copy.getName());
		assertEquals(sub, copy.getFolderId());
		assertNull(manager.findByName("Import orders"));

		TaskManager after = restart();
		// Four entries come back after the restart: the Nightly and Imports folders, the renamed
		// task and its copy, so folders are counted among the tasks.
		assertEquals(4, after.getTasks().size());
		Task back = after.findById(task.getId());
		assertEquals("Import orders v2", back.getName());
		assertEquals(sub, back.getFolderId());
		assertEquals("from orders.json", ((FileConfig) ((JsonImportItem) back).getImportConfig()).getSummary());
		assertTrue(back.getSummary().contains("JSON Import"));
		assertNotNull(after.findFolderByName(folder, "Imports", null));
		List<?> below = after.getDescendants(folder);
		// getDescendants reaches below the first level: Imports plus the two tasks inside it make
		// 3.
		assertEquals(3, below.size());
		assertTrue(below.containsAll(List.of(after.findById(sub), back, after.findById(copy.getId()))));

		after.delete(after.findById(copy.getId()));
		assertFalse(Files.exists(home.resolve("tasks").resolve(copy.getId().toString())));
		// Deleting the top folder removes everything below it, so the library is empty, and a
		// further restart shows nothing is left on disk either.
		after.delete(after.findById(folder));
		assertTrue(after.getTasks().isEmpty());
		assertTrue(restart().getTasks().isEmpty());
	}
}
