/*
 * Creates swatch images by drawing with a GC, and passes icon lookups on to IconLoader.
 */
package t3.utils.gui;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;

import t3.utils.gui.icons.IconLoader;

/** Images made in code. */
public final class ImageUtils {
	private ImageUtils() {
	}

	/** A small filled rectangle of the colour, with a grey frame; the caller disposes it. */
	public static Image createSwatch(Color color, int width, int height) {
		Display display = Display.getDefault();
		Image image = new Image(display, width, height);
		// The GC holds a system resource, so it is disposed as soon as drawing ends.
		GC gc = new GC(image);
		gc.setBackground(color);
		gc.fillRectangle(0, 0, width, height);
		gc.setForeground(display.getSystemColor(org.eclipse.swt.SWT.COLOR_GRAY));
		// The frame is drawn one pixel short so it lies inside the image. A 16 by 10 swatch gets a
		// frame from (0,0) to (15,9).
		gc.drawRectangle(0, 0, width - 1, height - 1);
		gc.dispose();
		return image;
	}

	/** The image for that resource path (a cached placeholder, as all icons). */
	public static Image loadImage(String path) {
		return IconLoader.load(path);
	}
}
