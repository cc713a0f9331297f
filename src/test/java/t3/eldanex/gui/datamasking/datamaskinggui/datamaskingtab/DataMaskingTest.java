/*
 * Tests data masking jobs against an in-process MongoDB server started by MongoStandIn. One static
 * connection is shared by all tests, and its shop.people collection is seeded with five documents.
 * Every test builds its job with scannedJob, which adds one unit for shop.people, loads the schema
 * through DataScanner and attaches the scanned root as the unit's source node. The first test
 * saves the job with toMap, rebuilds it with fromMap and runs the rebuilt job. The second checks
 * validation messages, and the third drives a UnitTab through apply, undo and redo; it is skipped
 * when SWT cannot open a display.
 */
package t3.eldanex.gui.datamasking.datamaskinggui.datamaskingtab;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.bson.Document;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWTError;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.mongodb.client.MongoClients;

import de.bwaldvogel.mongo.MongoServer;
import stubs.mongo.MongoStandIn;
import t3.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.operations.FieldOperation;
import t3.task.DataScanner;
import t3.utils.connman.Connection;
import t3.utils.connman.ConnectionInfo;
import t3.utils.sqlexport.model.SqlColumn;

/** Behind the data masking gate: a unit masks a collection into its target; rule edits undo. */
class DataMaskingTest {

	@TempDir
	static Path home;
	static MongoServer server;
	static Connection connection;

	@BeforeAll
	static void start() throws Exception {
		// Set before any app code runs, so settings and files written during the tests land in the
		// temporary directory.
		System.setProperty("eldanex.home", home.toString());
		// Port 0 lets the server choose a free port; the next line reads the real port back for
		// both the ConnectionInfo and the client URI.
		server = MongoStandIn.start(0);
		int port = server.getLocalAddress().getPort();
		connection = new Connection(new ConnectionInfo("local", "127.0.0.1", port, ""),
				MongoClients.create("mongodb://127.0.0.1:" + port)).open();
		// The five documents have _id 1 to 5, name "person i" and an email built from i. The
		// masking test rebuilds each name from _id to check that names are unchanged.
		List<Document> people = new ArrayList<>();
		for (int i = 1; i <= 5; i++) {
			people.add(new Document("_id", i).append("name", "person " + i).append("email", "p" + i + "@mail.example"));
		}
		connection.getDatabase("shop").getCollection("people").insertMany(people);
	}

	@AfterAll
	static void stop() {
		connection.close();
		server.shutdownNow();
	}

	/**
	 * Source and target use the same connection id, so the masked output goes to the same server.
	 * No target is set here, yet the run writes to people_masked.
	 */
	private static DataMaskingJob scannedJob() throws Exception {
		DataMaskingJob job = new DataMaskingJob();
		job.setSourceConnectionId(connection.getId());
		job.setTargetConnectionId(connection.getId());
		MaskingContext unit = MaskingContext.create(job, "shop", "people");
		job.addUnit(unit);
		// loadSchema hands the root column to a callback, and the future turns that into a
		// blocking wait. get fails with a TimeoutException after ten seconds instead of hanging
		// the test.
		CompletableFuture<SqlColumn> scan = new CompletableFuture<>();
		DataScanner.loadSchema(null, connection, "shop", "people", (root, paths) -> scan.complete(root));
		unit.setSourceNode(new SourceNode(scan.get(10, TimeUnit.SECONDS)));
		return job;
	}

	@Test
	void maskingWritesTheTargetWithOnlyTheRuledFieldChanged() throws Exception {
		DataMaskingJob job = scannedJob();
		MaskingContext unit = job.getUnits().get(0);
		// Only email gets a REPLACE rule, with the value "hidden"; name keeps the rule it was
		// scanned with.
		unit.getRoot().getChild("email").applySetting(new FieldNode.Setting(MaskingRule.REPLACE, "hidden", List.of()));

		// Run as a saved task does: from the job's saved form.
		DataMaskingJob saved = DataMaskingJob.fromMap(job.toMap());
		// The supplier that returns false is the cancel check, so this run is never cancelled.
		List<String> lines = saved.run(connection, connection, saved.getEnabledUnits(), () -> false);

		assertEquals(List.of("shop.people \u2192 shop.people_masked: 5 documents masked"), lines);
		List<Document> masked = connection.getDatabase("shop").getCollection("people_masked").find().into(new ArrayList<>());
		assertEquals(5, masked.size());
		for (Document doc : masked) {
			assertEquals("hidden", doc.get("email"));
			assertEquals("person " + doc.get("_id"), doc.get("name"));
		}
		// The source document still holds its original email, so masking wrote only to the target
		// collection.
		assertEquals("p1@mail.example", connection.getDatabase("shop").getCollection("people").find(new Document("_id", 1)).first().get("email"));
	}

	@Test
	void runningWithNoUnitEnabledIsRefused() throws Exception {
		DataMaskingJob job = scannedJob();
		job.getUnits().get(0).setEnabled(false);
		// Only enabled units are validated, and there are none, so the first problem is the
		// no-units message.
		List<ValidationProblem> problems = job.validate(connection, connection, job.getEnabledUnits());
		assertEquals("There are no units to run: add a unit, or tick the units to run in the unit table.", problems.get(0).getDescription());
		// Pointing the target at the source and validating all units, the disabled one included,
		// makes the numbered same-collection problem come first.
		job.getUnits().get(0).setTarget("shop", "people");
		assertEquals("Unit #1: the target is the source collection (shop.people).",
				job.validate(connection, connection, job.getUnits()).get(0).getDescription());
	}

	@Test
	void aRuleChangeIsUndoneAndRedone() throws Exception {
		Display display;
		try {
			// Display.getDefault throws SWTError or UnsatisfiedLinkError where no display or
			// native library exists. The null it leaves turns the test into a skipped one through
			// assumeTrue.
			display = Display.getDefault();
		} catch (SWTError | UnsatisfiedLinkError e) {
			display = null;
		}
		assumeTrue(display != null, "needs a display");
		MaskingContext unit = scannedJob().getUnits().get(0);
		Shell shell = new Shell(display);
		try {
			UnitTab tab = new UnitTab(shell, unit, null);
			FieldNode email = unit.getRoot().getChild("email");
			// The rule panel works on the tree's selection, so email must be selected before
			// processInput is called.
			tab.getViewerHolder().getTreeViewer().setSelection(new StructuredSelection(email));
			// processInput returns true when it accepts the setting; runOperation then commits it
			// as a FieldOperation in the unit's history.
			assertTrue(tab.getRulePanel().processInput(new FieldNode.Setting(MaskingRule.MASK, "", List.of())));
			tab.runOperation(FieldOperation.operationId);
			assertEquals(MaskingRule.MASK, email.getRule());
			tab.undo();
			assertEquals(MaskingRule.KEEP, email.getRule());
			tab.redo();
			assertEquals(MaskingRule.MASK, email.getRule());
			// After one operation, one undo and one redo, the history log holds three entries and
			// there is nothing left to redo.
			assertEquals(3, unit.getHistory().getLog().size());
			assertFalse(unit.getHistory().getOperations().canRedo());
		} finally {
			// Disposing the shell also disposes the UnitTab built on it.
			shell.dispose();
		}
	}
}
