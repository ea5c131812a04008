/*
 * Offers AploadPdfFragment.newInstance under this class name; the fragment it returns is an
 * AploadPdfFragment, not this subclass.
 */
package ch.nth.android.apload.gallery;

import ch.nth.android.apload.common.pdf.AploadPdfFragment;

public class GalleryDetailsPdfFragment extends AploadPdfFragment {

	public static AploadPdfFragment newInstance(final String displayName, final String extension, final String url) {
		return AploadPdfFragment.newInstance(displayName, extension, url);
	}
}
