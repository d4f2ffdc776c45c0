// Stand-in for the platform class of the same name (the host is not part of this module).
package kd.bos.threads;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;

/** An executor whose tasks run under the submitting thread's request context, each with a fresh thread cache. */
public class ThreadPool {

    private final ExecutorService executor;

    ThreadPool(ExecutorService executor) {
        this.executor = executor;
    }

    public <T> Future<T> submit(Callable<T> task) {
        RequestContext rc = RequestContext.get().copy();
        return executor.submit(() -> {
            RequestContext.copyAndSet(rc);
            try {
                return task.call();
            } finally {
                ThreadCache.clear();
            }
        });
    }

    public void execute(Runnable task) {
        RequestContext rc = RequestContext.get().copy();
        executor.execute(() -> {
            RequestContext.copyAndSet(rc);
            try {
                task.run();
            } finally {
                ThreadCache.clear();
            }
        });
    }
}
