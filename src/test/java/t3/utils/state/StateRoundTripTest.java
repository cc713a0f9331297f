/*
 * Saves the state of a registered window and its child pane into a folder, then rebuilds both from
 * that folder as the next start would. Window puts its title, width and its pane's state into a
 * WindowState. At restore, that state's create method calls Window's restoring constructor, whose
 * Pane.obtain finds the pane rebuilt from saved state. StateManager.load must come first, and the
 * writer must run between start and stop for anything to reach disk. reset deletes what was
 * written.
 */
package t3.utils.state;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** What an object saves at exit is rebuilt, with its child, at the next load of the state folder. */
class StateRoundTripTest {

	/** A window-like owner: its state is saved under a node, its child's state within its own. */
	public static final class Window implements ShellEventListener {
		final String title;
		final int width;
		final Pane pane;

		Window(String title, int width) {
			this.title = title;
			this.width = width;
			// obtain reuses a Pane already known under this owner and name, so a restored window
			// gets the pane rebuilt from saved state instead of an empty one.
			pane = Pane.obtain(this, "tree");
		}

		/** The restoring constructor the state's factory method calls. */
		Window(WindowState state, InstanceArgs args) {
			// With args suffix "!", the saved title Queries comes back as Queries!, which shows
			// the args reach this constructor. The saved width must come back as an Integer for
			// the cast to work.
			this((String) state.get("title") + args.get("suffix"), (Integer) state.get("width"));
		}

		@Override
		public WindowState captureState() {
			WindowState state = new WindowState();
			state.put("title", title);
			state.put("width", width);
			state.add(pane);
			return state;
		}
	}

	public static final class WindowState extends StateMap {
		public WindowState() {
		}

		@Override
		public ShellEventListener create(StateContext context) {
			return new Window(this, StateContext.convert(context, InstanceArgs.class));
		}
	}

	/** A child found through ShellEventListener.find, rebuilt by its (state, context) constructor. */
	public static final class Pane implements ShellEventListener {
		final Object owner;
		final String name;
		List<?> expanded = List.of();
		Map<?, ?> weights = Map.of();

		static Pane obtain(Object owner, String name) {
			// A null from find means no matching Pane exists yet. The new one is registered so it
			// is saved and can be found again, as the final assertion of the test checks.
			Pane pane = (Pane) ShellEventListener.find(Pane.class, new StateParams("owner", owner, "name", name));
			if (pane == null) {
				pane = new Pane(owner, name);
				pane.register();
			}
			return pane;
		}

		private Pane(Object owner, String name) {
			this.owner = owner;
			this.name = name;
		}

		/**
		 * owner and name come from the params used to find the pane, and the two collections come
		 * from its saved state.
		 */
		Pane(SavedState state, StateParams params) {
			this(params.get("owner"), (String) params.get("name"));
			expanded = (List<?>) state.get("expanded");
			weights = (Map<?, ?>) state.get("weights");
		}

		@Override
		public SavedState getState() {
			SavedState state = new SavedState();
			state.put("expanded", expanded);
			state.put("weights", weights);
			// A plain Object is saved as well. The round trip still succeeds, so such a value must
			// not stop the save.
			state.put("widget", new Object());
			return state;
		}
	}

	@Test
	void savedAtExitRestoredAtNextLoad(@TempDir Path dir) throws Exception {
		StateManager.load(dir);
		StateWriter writer = StateManager.getWriter();
		writer.start();
		InstanceArgs args = new InstanceArgs("suffix", "!");
		// Before anything has been saved, restoring from the MainWindow node gives null.
		assertNull(Restorable.restore(Window.class, StateStore.getInstance().node("MainWindow"), args));
		Window window = new Window("Queries", 640);
		window.register();
		// The pane is changed after it was registered, yet these are the values restored later.
		// State is therefore taken when the writer stops, not at register time.
		window.pane.expanded = List.of("a", "b");
		window.pane.weights = Map.of("left", 30);
		StateStore.getInstance().put("lastQuery", "q1");
		writer.stop();

		assertTrue(Files.exists(dir.resolve("MainWindow.json")));
		// The file holds the title as JSON with a space after the colon.
		assertTrue(Files.readString(dir.resolve("MainWindow.json")).contains("\"title\": \"Queries\""));

		// the next start
		StateManager.load(dir);
		Window restored = (Window) Restorable.restore(Window.class, StateStore.getInstance().node("MainWindow"), args);
		assertNotNull(restored);
		assertEquals("Queries!", restored.title);
		assertEquals(640, restored.width);
		assertEquals(List.of("a", "b"), restored.pane.expanded);
		assertEquals(30, restored.pane.weights.get("left"));
		assertEquals("q1", StateStore.getInstance().get("lastQuery"));
		assertEquals(restored.pane, Pane.obtain(restored, "tree"), "a registered pane is found again");

		// a reset start forgets it all
		StateManager.getWriter().reset();
		assertTrue(!Files.exists(dir.resolve("MainWindow.json")));
		StateManager.load(dir);
		assertNull(Restorable.restore(Window.class, StateStore.getInstance().node("MainWindow"), args));
	}
}
