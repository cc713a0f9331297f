/*
 * Caches one Image per resource path in a static map, creating a blank transparent image on the
 * first request; the enum overloads turn a name into a path first. The first load registers
 * disposeAll with the display. When the display goes away, disposeAll disposes and clears every
 * cached image and re-arms the hook.
 */
package t3.utils.gui.icons;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.PaletteData;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Display;

/**
 * The program's icons. The icon files are not part of the sources, so each icon is a blank
 * (transparent) 16x16 placeholder, made once per path and disposed with the display.
 */
public final class IconLoader {
	private static final int SIZE = 16;
	/**
	 * Shared images: the same instance is returned for every request for a path, so callers must
	 * not dispose them.
	 */
	private static final Map<String, Image> IMAGES = new HashMap<>();
	private static boolean disposeHooked;

	private IconLoader() {
	}

	/** The resource path of the icon. */
	public static String path(IconName name) {
		// For example, Add gives "t3/utils/icons/Add.png".
		return "t3/utils/icons/" + name.name() + ".png";
	}

	public static Image load(IconName name) {
		return load(path(name));
	}

	public static Image getImage(IconName name) {
		return load(name);
	}

	public static Image getIcon(IconName name) {
		return load(name);
	}

	/** The image for the path; null for a null path. Call on the UI thread. */
	public static synchronized Image load(String path) {
		if (path == null) {
			return null;
		}
		Display display = Display.getCurrent() != null ? Display.getCurrent() : Display.getDefault();
		if (!disposeHooked) {
			disposeHooked = true;
			// Registered once. disposeAll clears the flag, so a load after that display is
			// disposed hooks whichever display is then in use.
			display.disposeExec(IconLoader::disposeAll);
		}
		return IMAGES.computeIfAbsent(path, p -> blank(display));
	}

	private static Image blank(Display display) {
		// A 24-bit direct palette with red, green and blue masks. White is chosen as the
		// transparent pixel and every pixel is set to it, so the image draws nothing.
		ImageData data = new ImageData(SIZE, SIZE, 24, new PaletteData(0xFF0000, 0xFF00, 0xFF));
		data.transparentPixel = data.palette.getPixel(new RGB(255, 255, 255));
		for (int y = 0; y < SIZE; y++) {
			for (int x = 0; x < SIZE; x++) {
				data.setPixel(x, y, data.transparentPixel);
			}
		}
		return new Image(display, data);
	}

	private static synchronized void disposeAll() {
		IMAGES.values().forEach(Image::dispose);
		IMAGES.clear();
		disposeHooked = false;
	}
}
