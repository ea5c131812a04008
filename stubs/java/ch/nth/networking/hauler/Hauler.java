// Stand-in for the maker's networking library ch.nth.networking.hauler (not to be had); only the
// members this app calls.
package ch.nth.networking.hauler;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Runs a chain of requests: they are tried in the given order until one delivers a body that the
 * parser accepts. A typical chain is network, then cache, then assets.
 */
public class Hauler {

    private static final ExecutorService sExecutor = Executors.newCachedThreadPool(new ThreadFactory() {
        private final AtomicInteger mCount = new AtomicInteger();

        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "Hauler-" + mCount.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        }
    });

    /**
     * Runs the chain on the calling thread and returns when it is done, so it must not be called
     * on the main thread when a request goes to the network.
     */
    public static <T> Result<T> get(Parser<T> parser, Request... requests) {
        List<RequestInfo> infos = new ArrayList<>();
        if (requests != null) {
            for (Request request : requests) {
                if (request == null) {
                    continue;
                }
                RequestInfo info = request.newInfo();
                infos.add(info);
                try {
                    T data = request.perform(parser, info);
                    info.mSuccess = true;
                    HaulerLog.log(Log.INFO, "success: " + request, null);
                    return new Result<>(true, data, infos);
                } catch (Exception e) {
                    info.mError = e;
                    HaulerLog.log(Log.INFO, "failed: " + request + " (" + e + ")", null);
                }
            }
        }
        HaulerLog.log(Log.WARN, "no request succeeded: " + infos, null);
        return new Result<>(false, null, infos);
    }

    /**
     * Runs the chain on a background thread and hands the result to the listener on the main
     * thread. A null listener drops the result.
     */
    public static <T> void request(final Listener<T> listener, final Parser<T> parser, final Request... requests) {
        sExecutor.execute(new Runnable() {
            @Override
            public void run() {
                final Result<T> result = get(parser, requests);
                if (listener != null) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onResult(result);
                        }
                    });
                }
            }
        });
    }
}
