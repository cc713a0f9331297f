/*
 * Covers script files and IntelliShell script jobs. The first test writes a script file, loads it,
 * then appends to it and writes it again. The second seeds two collections on an in-process
 * server, registers the server with a new ConnectionManager and builds a job with one unit per
 * collection and a shared output folder. It rebuilds the job from toMap and runs it with mongosh,
 * expecting one database.collection.txt file per unit. The run is skipped when mongosh cannot be
 * found.
 */
package t3.eldanex.gui.intellishell;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import org.bson.Document;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;

import de.bwaldvogel.mongo.MongoServer;
import stubs.mongo.MongoStandIn;
import t3.eldanex.gui.intellishell.model.IntelliShellScriptJob;
import t3.eldanex.gui.intellishell.model.ScriptJobUnit;
import t3.eldanex.gui.intellishell.model.ScriptTarget;
import t3.utils.ScriptFiles;
import t3.utils.connman.ConnectionInfo;
import t3.utils.connman.ConnectionManager;
import t3.utils.export.SharedUserItem;
import t3.utils.export.sources.ExportCollection;
import t3.utils.shell.MongoShell;

/** Script files, and a script run with mongosh on each collection, outputs in .txt files. */
class ScriptJobTest {

	@TempDir
	Path dir;

	@Test
	void scriptFileOpenSave() throws Exception {
		Path file = dir.resolve("scripts/count.js");
		// The non-ASCII comment checks that the text survives writing and reading unchanged. The
		// scripts folder does not exist beforehand, so the test passes only if writeScript creates
		// it.
		ScriptFiles.writeScript(file.toString(), "// zählt\nprint(db.items.countDocuments())\n");
		// loadScript's result is not compared directly; readScriptContent extracts the script text
		// from it.
		String loaded = ScriptFiles.loadScript(file.toString());
		assertEquals("// zählt\nprint(db.items.countDocuments())\n", ScriptFiles.readScriptContent(loaded));
		ScriptFiles.writeScript(file.toString(), ScriptFiles.readScriptContent(loaded) + "db.items.find()\n");
		assertTrue(Files.readString(file).endsWith("db.items.find()\n"));
	}

	@Test
	void scriptJobWritesOutputs() throws Exception {
		System.setProperty("eldanex.home", dir.resolve("home").toString());
		MongoServer server = MongoStandIn.start(0);
		try (MongoClient client = MongoClients.create("mongodb://127.0.0.1:" + server.getLocalAddress().getPort())) {
			client.getDatabase("shop").getCollection("orders").insertMany(List.of(new Document("a", 1), new Document("a", 2)));
			client.getDatabase("shop").getCollection("users").insertMany(List.of(new Document(), new Document(), new Document()));
			ConnectionManager manager = new ConnectionManager(dir.resolve("connections.json"));
			// Installed as the shared instance so the job can look up the connection by the id
			// stored in each unit's ExportCollection.
			ConnectionManager.setInstance(manager);
			ConnectionInfo info = new ConnectionInfo("stand-in", "127.0.0.1", server.getLocalAddress().getPort(), "shop");
			manager.add(info);
			IntelliShellScriptJob job = new IntelliShellScriptJob(UUID.randomUUID());
			Path out = dir.resolve("out");
			for (String name : List.of("orders", "users")) {
				ScriptJobUnit unit = ScriptJobUnit.create(null, new ExportCollection(info.getId(), "shop", name));
				// collName and coll refer to the unit's collection inside the script; the printed
				// line becomes that unit's output file.
				unit.setScript("print(collName + ': ' + coll.countDocuments())");
				unit.setTarget(new ScriptTarget(new SharedUserItem(out.toString())));
				job.getUnits().add(unit);
			}
			// The job is rebuilt from its saved map, so the units, targets and run are all checked
			// in their saved form.
			IntelliShellScriptJob saved = new IntelliShellScriptJob(job.toMap());
			assertEquals(2, saved.getUnits().size());
			assertEquals(out.toString(), ((ScriptJobUnit) saved.getUnits().get(1)).getTarget().describe());

			Assumptions.assumeTrue(MongoShell.find() != null, "mongosh is not installed");
			// The supplier returning false is the cancel check, so the run is never cancelled.
			List<String> lines = saved.run(() -> false);
			assertEquals(List.of("shop.orders: output written to " + out.resolve("shop.orders.txt"),
					"shop.users: output written to " + out.resolve("shop.users.txt")), lines);
			// orders holds two documents and users three, so each output file holds that unit's
			// count.
			assertEquals("orders: 2", Files.readString(out.resolve("shop.orders.txt")).trim());
			assertEquals("users: 3", Files.readString(out.resolve("shop.users.txt")).trim());
		} finally {
			server.shutdownNow();
		}
	}
}
