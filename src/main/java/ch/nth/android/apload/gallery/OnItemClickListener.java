/*
 * Item click callback. The fragment treats a true result as handled.
 */
package ch.nth.android.apload.gallery;

import android.view.View;

interface OnItemClickListener<T> {

    boolean onItemClick(View view, int position, T data);

}
