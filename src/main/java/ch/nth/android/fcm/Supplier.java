package ch.nth.android.fcm;

/**
 * A call that blocks until its result is ready. The calls of this library return every outcome,
 * errors included, as the result and never throw.
 */
public interface Supplier<T> {

    T get();
}
