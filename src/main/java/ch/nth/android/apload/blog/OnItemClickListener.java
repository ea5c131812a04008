/*
 * Generic callback reporting a tapped view, its position and its item.
 */
package ch.nth.android.apload.blog;

import android.view.View;

public interface OnItemClickListener<T> {

	boolean onItemClick(final View view, final int position, final T item);
}
