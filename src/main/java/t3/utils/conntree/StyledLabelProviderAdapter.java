/*
 * Lets a plain label provider serve where a styled one is needed. Text and images pass straight
 * through, and the styled text carries no styles.
 */
package t3.utils.conntree;

import org.eclipse.jface.viewers.DelegatingStyledCellLabelProvider.IStyledLabelProvider;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.StyledString;
import org.eclipse.swt.graphics.Image;

/** Gives a plain label provider's text and image as a styled label provider. */
public class StyledLabelProviderAdapter extends LabelProvider implements IStyledLabelProvider {
	private final ILabelProvider provider;

	public StyledLabelProviderAdapter(ILabelProvider provider) {
		this.provider = provider;
	}

	@Override
	public StyledString getStyledText(Object element) {
		String text = provider.getText(element);
		// A null text becomes an empty styled string, so callers always get a non-null value.
		return new StyledString(text == null ? "" : text);
	}

	@Override
	public String getText(Object element) {
		return provider.getText(element);
	}

	@Override
	public Image getImage(Object element) {
		return provider.getImage(element);
	}

	@Override
	public void dispose() {
		// Disposing the adapter also disposes the wrapped provider, before the adapter's own
		// disposal.
		provider.dispose();
		super.dispose();
	}
}
