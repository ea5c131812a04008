/*
 * Callback that receives a clicked view, its position and item.
 */
package ch.nth.android.apload.contact;

import android.view.View;

public interface OnItemClickListener<T> {

  boolean onItemClick(View view, int position, T item);
}
