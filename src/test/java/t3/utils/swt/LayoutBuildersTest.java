package t3.utils.swt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.junit.jupiter.api.Test;

/** The GridData and GridLayout builders set what their calls say. */
class LayoutBuildersTest {

	@Test
	void gridDataBuilders() {
		GridData data = GridDataBuilder.create().align(SWT.FILL, SWT.CENTER).span(2, 1).grab(true, false).hint(150, -1).build();
		assertEquals(SWT.FILL, data.horizontalAlignment);
		assertEquals(SWT.CENTER, data.verticalAlignment);
		assertEquals(2, data.horizontalSpan);
		assertTrue(data.grabExcessHorizontalSpace);
		assertFalse(data.grabExcessVerticalSpace);
		assertEquals(150, data.widthHint);

		GridData fill = GridDataBuilder.fillDefaults().indent(4, 2).create();
		assertEquals(SWT.FILL, fill.verticalAlignment);
		assertEquals(4, fill.horizontalIndent);
		assertEquals(2, fill.verticalIndent);
		assertEquals(SWT.BEGINNING, GridDataBuilder.swtDefaults().create().horizontalAlignment);
	}

	@Test
	void layoutFactories() {
		GridLayout layout = LayoutFactory.gridLayout().columns(3).equalWidth(false).margins(10, 5).spacing(-1, 0).build();
		assertEquals(3, layout.numColumns);
		assertEquals(10, layout.marginWidth);
		assertEquals(5, layout.marginHeight);
		assertEquals(new GridLayout().horizontalSpacing, layout.horizontalSpacing);
		assertEquals(0, layout.verticalSpacing);

		GridLayout top = LayoutFactory.newGridLayout().margins(0, 15, 0, 0).build();
		assertEquals(0, top.marginHeight);
		assertEquals(15, top.marginTop);

		GridLayout filled = LayoutFactory.fillDefaults().numColumns(2).extendedMargins(5, 5, 4, 0).create();
		assertEquals(0, filled.marginWidth);
		assertEquals(4, filled.marginTop);
		assertEquals(2, filled.numColumns);
	}
}
