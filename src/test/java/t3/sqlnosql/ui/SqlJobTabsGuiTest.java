/*
 * Tests the SQL job tabs inside a real main window built on one Shell. The tests share one
 * Display, a local MongoServer from MongoStandIn with crm.people seeded, and an in-memory H2
 * database holding a PRODUCTS table. Each test adds a tab to the selected TabDocument and runs its
 * job. runTab then pumps the event loop through waitUntil until the output shows "Done." The test
 * checks the output text and reads the data back through client or the JDBC connection keep. The
 * class-wide assumption skips every test where no display can be opened.
 */
package t3.sqlnosql.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.apache.commons.math3.util.Pair;
import org.bson.Document;
import org.eclipse.swt.SWTError;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;
import com.mongodb.client.MongoDatabase;

import de.bwaldvogel.mongo.MongoServer;
import eldanex.gui.ConnectionTreeActions;
import stubs.mongo.MongoStandIn;
import t3.eldanex.gui.migrationfromsql.MigrationFromSqlTab;
import t3.eldanex.gui.migrationtosql.MigrationToSqlTab;
import t3.sqlnosql.connections.SqlConnection;
import t3.utils.connman.ConnectTrigger;
import t3.utils.connman.ConnectionInfo;
import t3.utils.connman.ConnectionManager;
import t3.utils.connman.SqlConnectionStore;
import t3.utils.export.ImportJob;
import t3.utils.export.importer.sql.SqlImportTab;
import t3.utils.export.units.SqlImportUnit;
import t3.utils.sqlexport.MigrationFromSqlConfig;
import t3.utils.sqlexport.MigrationToSqlConfig;
import t3.utils.swt.tabs.ClosableTab;
import t3.utils.swt.tabs.TabDocument;
import t3.utils.widgets.tabs.TabArea;
import t3.utils.settings.AppSettings;

/**
 * The SQL job tabs in the main window (needs a display; skipped without one): SQL import, migration
 * to SQL and back, against the MongoDB stand-in and an in-memory H2; a wrong JDBC address shows its error.
 */
class SqlJobTabsGuiTest {
	@TempDir
	static Path home;
	static MongoServer server;
	static Display display;
	static ConnectionTreeActions window;
	static MongoClient client;
	static UUID mongoId;
	static t3.utils.connman.Connection mongo;
	static SqlConnection h2;
	/**
	 * Held open for the whole class and used for the table setup and the checking queries.
	 */
	static Connection keep;

	@BeforeAll
	static void start() throws Exception {
		System.setProperty("eldanex.home", home.toString());
		// No feed is asked on this machine: its update check would open a dialog.
		AppSettings.getInstance().setFeedUrl("http://127.0.0.1:1");
		try {
			// Without a display, SWTError or a missing native library (UnsatisfiedLinkError) is
			// caught here, and the assumption below then skips all tests.
			display = Display.getDefault();
		} catch (SWTError | UnsatisfiedLinkError e) {
			display = null;
		}
		assumeTrue(display != null, "needs a display");
		server = MongoStandIn.start(0);
		int port = server.getLocalAddress().getPort();
		client = MongoClients.create("mongodb://127.0.0.1:" + port);
		ConnectionInfo info = new ConnectionInfo("stand-in", "127.0.0.1", port, null);
		// get() blocks until the connection is made; the ConnectionInfo's id is kept as mongoId,
		// which the job configs refer to.
		mongo = ConnectionManager.getInstance().connect(info, ConnectTrigger.CONNECT, null, null).get();
		mongoId = info.getId();
		// With DB_CLOSE_DELAY=-1, H2 keeps the named in-memory database after its last connection
		// closes, so the jobs' own connections and keep see the same tables.
		h2 = new SqlConnection("h2", "jdbc:h2:mem:jobs;DB_CLOSE_DELAY=-1", "sa", "");
		SqlConnectionStore.getInstance().add(h2);
		keep = h2.openJdbc();
		try (Statement st = keep.createStatement()) {
			st.execute("CREATE TABLE PRODUCTS (ID INTEGER, NAME VARCHAR(20), PRICE DECIMAL(8,2))");
			st.execute("INSERT INTO PRODUCTS VALUES (1, 'pen', 1.50), (2, 'lamp', 30.00), (3, 'desk', 150.25)");
		}
		// Each person has a nested address document, which the migration to SQL splits into a
		// people_address table.
		client.getDatabase("crm").getCollection("people").insertMany(List.of(
				new Document("_id", "a").append("name", "Ann").append("address", new Document("city", "Oslo")),
				new Document("_id", "b").append("name", "Bob").append("address", new Document("city", "Rome"))));
		Shell shell = new Shell(display);
		shell.setSize(1200, 800);
		window = ConnectionTreeActions.getOrCreate(shell);
		shell.open();
	}

	@AfterAll
	static void stop() throws Exception {
		// server is null only when the assumption skipped setup, and then nothing else was opened
		// either.
		if (server != null) {
			if (keep != null) {
				keep.close();
			}
			client.close();
			server.shutdownNow();
		}
	}

	/**
	 * The test thread owns the display, so it must run readAndDispatch itself for the tabs' UI
	 * work to go on while it waits. sleep idles until the next event. The wait ends at the
	 * condition or after 20 seconds, and then asserts.
	 */
	private static void waitUntil(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
		assertTrue(condition.getAsBoolean(), "timed out");
	}

	private static ClosableTab newItem(TabDocument document) {
		return window.getTabFolder().addTab(document);
	}

	/**
	 * A job counts as done only when the tab has stopped running and its output contains "Done.".
	 */
	private static String runTab(JobTab tab) {
		tab.run();
		waitUntil(() -> !tab.isRunning() && tab.getOutput().contains("Done."));
		return tab.getOutput();
	}

	@Test
	void sqlImportTabImportsTheRows() {
		TabArea area = window.getTabFolder();
		TabDocument document = area.getSelectedDocument();
		ImportJob job = new ImportJob(List.of(new SqlImportUnit(h2.getId(), h2.getUrl(), "PRODUCTS", null, mongoId, "shop", "products", true)));
		JobTab tab = SqlImportTab.create(document, newItem(document), job, "SQL import");
		String output = runTab(tab);
		// All three PRODUCTS rows must arrive; the row with ID 3 is read back with its NAME
		// column.
		assertTrue(output.contains("3 documents imported"), output);
		Document desk = client.getDatabase("shop").getCollection("products").find(new Document("ID", 3)).first();
		assertNotNull(desk);
		assertEquals("desk", desk.get("NAME"));
	}

	@Test
	void migrationToSqlAndBack() throws Exception {
		TabArea area = window.getTabFolder();
		TabDocument document = area.getSelectedDocument();
		MigrationToSqlConfig to = new MigrationToSqlConfig();
		to.setMongoConnectionId(mongoId);
		to.setDatabase("crm");
		to.getCollections().add("people");
		to.setSqlConnectionId(h2.getId());
		String output = runTab(MigrationToSqlTab.create(document, newItem(document), to, "To SQL"));
		// Per collection, the output lists row counts per table: two people, and two addresses in
		// people_address.
		assertTrue(output.contains("people: {people=2, people_address=2}"), output);
		// Quoted lower-case names are needed because H2 folds unquoted names to upper case.
		// Ordered by the address id, the first row must join to Ann in Oslo.
		try (ResultSet rs = keep.createStatement().executeQuery("SELECT p.\"name\", a.\"city\" FROM \"people\" p JOIN "
				+ "\"people_address\" a ON a.\"people_id\" = p.\"_id\" ORDER BY a.\"id\"")) {
			assertTrue(rs.next());
			assertEquals("Ann Oslo", rs.getString(1) + " " + rs.getString(2));
		}
		MigrationFromSqlConfig from = new MigrationFromSqlConfig();
		from.setSqlConnection(h2.getId(), h2.getUrl());
		from.setMongoConnectionId(mongoId);
		from.setDatabase("back");
		// Maps the source table people_address to the target collection addresses in the "back"
		// database.
		from.addTable("people_address", "addresses");
		output = runTab(MigrationFromSqlTab.create(document, newItem(document), from, "From SQL"));
		assertTrue(output.contains("people_address -> addresses: 2 documents"), output);
		MongoDatabase back = client.getDatabase("back");
		assertEquals("Rome", back.getCollection("addresses").find(new Document("people_id", "b")).first().get("city"));
	}

	/** Opened on collections chosen in the tree, the tab lists the database's collections with those ticked. */
	@Test
	void migrationToSqlOpensOnTheTreeSelection() {
		// Adds a second collection, so crm lists exactly people and deals in the tab's table.
		client.getDatabase("crm").getCollection("deals").insertOne(new Document("_id", 1));
		TabArea area = window.getTabFolder();
		TabDocument document = area.getSelectedDocument();
		// As CTA hands it the tree selection: (database, collection) pairs.
		MigrationToSqlTab tab = MigrationToSqlTab.create(document, newItem(document), mongo,
				List.of(Pair.create("crm", "people"), Pair.create("crm", "deals")));
		Table table = (Table) List.of(tab.form.getChildren()).stream().filter(Table.class::isInstance).findFirst().get();
		assertEquals(2, table.getItemCount());
		// Sorted because the order of the ticked collections is not checked.
		assertEquals(List.of("deals", "people"), tab.getConfig().getCollections().stream().sorted().toList());
		assertEquals("crm", tab.getConfig().getDatabase());
	}

	@Test
	void wrongJdbcAddressShowsItsError() {
		String error = SqlConnectionDialog.test(new SqlConnection("bad", "jdbc:postgresql://127.0.0.1:1/none", "u", "p"));
		assertNotNull(error);
		assertTrue(error.contains("127.0.0.1:1"), error);
		assertNotNull(SqlConnectionDialog.test(new SqlConnection("bad", "postgres://nothing", "", "")));
	}
}
