/*
 * Stand-in for Fotoapparat's PendingResult (see io.fotoapparat.Fotoapparat): a result being
 * produced on the result thread (one thread, so results are produced in the order asked).
 */
package io.fotoapparat.result;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class PendingResult<T> {
    static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "fotoapparat-result");
        thread.setDaemon(true);
        return thread;
    });

    private final Future<T> future;

    PendingResult(Future<T> future) {
        this.future = future;
    }

    /** Produces a value from this one on the result thread. */
    <R> PendingResult<R> transform(final Transformer<T, R> transformer) {
        return new PendingResult<>(EXECUTOR.submit(new Callable<R>() {
            @Override
            public R call() throws Exception {
                return transformer.transform(future.get());
            }
        }));
    }

    /** Hands the result to the listener on the main thread; null if it failed or was cancelled. */
    public void whenDone(final WhenDoneListener<T> listener) {
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                T result;
                try {
                    result = future.get();
                } catch (Exception e) {
                    result = null;
                }
                final T delivered = result;
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        listener.whenDone(delivered);
                    }
                });
            }
        });
    }

    interface Transformer<T, R> {
        R transform(T input) throws Exception;
    }
}
