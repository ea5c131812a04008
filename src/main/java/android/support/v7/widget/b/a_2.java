package android.support.v7.widget.b;

import android.support.v7.g.g;
import android.support.v7.widget.RecyclerView;

/**
 * Forwards each list-update callback to the matching notify method of the held adapter, passing
 * positions, counts and payload through unchanged.
 */
public abstract class a_2<T2> extends g.b<T2> {
    final RecyclerView.a_2 a;

    public a_2(RecyclerView.a_2 adapter) {
        this.a = adapter;
    }

    @Override
    public void a(int position, int count) {
        this.a.notifyItemRangeInserted(position, count);
    }

    @Override
    public void b(int position, int count) {
        this.a.notifyItemRangeRemoved(position, count);
    }

    @Override
    public void c(int fromPosition, int toPosition) {
        this.a.notifyItemMoved(fromPosition, toPosition);
    }

    @Override
    public void d(int position, int count) {
        this.a.notifyItemRangeChanged(position, count);
    }

    @Override
    public void a(int position, int count, Object payload) {
        this.a.notifyItemRangeChanged(position, count, payload);
    }
}
