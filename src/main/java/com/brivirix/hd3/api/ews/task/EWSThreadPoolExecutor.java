/*
 * Runs a list of AbstractEWSThread tasks on a fixed thread pool, spreading them over copies of one
 * ExchangeService. Callers add tasks with addTask(), call execute(), and read the same task
 * objects back through getTasks(). execute() picks a thread count from the requested count, the
 * core count and the number of tasks, gives each thread slot its own service, assigns tasks to
 * slots round-robin, waits up to the timeout, then closes the clones it created.
 */
package com.brivirix.hd3.api.ews.task;

import android.content.Context;

import com.brivirix.hd3.api.ews.EWSUtils;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import microsoft.exchange.webservices.data.core.ExchangeService;

public class EWSThreadPoolExecutor {

    private final Context context;
    private final ExchangeService service;
    private final int nThread;
    private final long timeout;

    /**
     * Never cleared, so calling execute() again on the same instance runs every task again.
     */
    private ArrayList<AbstractEWSThread> tasks = new ArrayList<AbstractEWSThread>();

    public EWSThreadPoolExecutor(Context context, ExchangeService service, int nThread, long timeout) {
        this.context = context;
        this.service = service;
        this.nThread = nThread;
        this.timeout = timeout;
    }

    public void addTask(AbstractEWSThread runnable) {
        tasks.add(runnable);
    }

    /**
     * Unchecked cast: the caller must name a type that every added task has, or a
     * ClassCastException appears only when an element is read.
     */
    @SuppressWarnings("unchecked")
    public <TEWSThread extends AbstractEWSThread> ArrayList<TEWSThread> getTasks() {
        return (ArrayList<TEWSThread>) tasks;
    }

    public boolean hasTasks() {
        return tasks.size() == 0 ? false : true;
    }

    public void execute() {
        // A non-positive thread count or no tasks means no pool is created and no task runs.
        if (nThread <= 0 || tasks.isEmpty()) {
            return;
        }

        int coreCount = getNumberOfCores();
        // The API level is passed as the constant 30, so the multi-thread branch is always taken.
        // Examples: nThread 8 on 2 cores gives 2; nThread 3 on 8 cores gives 3; nThread 8 on 8
        // cores with 5 tasks gives 8, capped to 5.
        int threadCount = getProperThreadPoolCount(nThread, coreCount, 30, tasks.size());
        ExchangeService[] services = getExchangeServiceClones(service, threadCount);

        ExecutorService es = Executors.newFixedThreadPool(threadCount);
        for (int i = 0; i < tasks.size(); ++i) {
            tasks.get(i).setContext(context);
            // Task i gets service i mod threadCount; with 5 tasks and 2 services, tasks 0, 2 and 4
            // share the first and tasks 1 and 3 the second.
            tasks.get(i).setExchangeService(services[i % threadCount]);
            // A service has one HTTP connection, so the tasks sharing it run one at a time.
            final AbstractEWSThread task = tasks.get(i);
            es.submit(() -> {
                synchronized (task.getExchangeService()) {
                    task.run();
                }
            });
        }

        try {
            es.shutdown();
            // The timeout is in seconds; when it expires shutdownNow() interrupts running tasks
            // and queued tasks never start.
            if (!es.awaitTermination(timeout, TimeUnit.SECONDS)) { // timeout or cancel
                es.shutdownNow();
            }
        } catch (InterruptedException e) {
            e.printStackTrace();

            es.shutdownNow(); // cancel
            // Restores the interrupt flag that catching InterruptedException cleared, so the
            // caller can still see it.
            Thread.currentThread().interrupt();
        }

        // With one thread the caller's own service was used, so it is left open; only clones are
        // closed.
        if (services != null && threadCount > 1) {
            for (int i = 0; i < services.length; ++i) {
                if (services[i] != null) {
                    try {
                        services[i].close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    private int getNumberOfCores() {
        try {
            return Runtime.getRuntime().availableProcessors();
        } catch (Throwable e) {
            return 1;
        }
    }

    /**
     * Both arguments are positive when called from execute(), so the result is at least 1 and the
     * modulo in execute() never divides by zero.
     */
    private int getProperThreadPoolCount(int nThread, int coreCount, int apiLevel, int itemSize) {
        final int MAX_CORE_COUNT = 4;
        int threadCount = 1;

        if (apiLevel > 20) { // support multi-thread
            if (nThread >= coreCount) { // n-Thread vs coreCount
                if (coreCount >= MAX_CORE_COUNT) {
                    threadCount = coreCount;
                } else {
                    threadCount = 2;
                }
            } else {
                threadCount = nThread; // use n-Thread
            }
        }

        // never more threads than items
        if (threadCount > itemSize) {
            threadCount = itemSize;
        }

        return threadCount;
    }

    private ExchangeService[] getExchangeServiceClones(ExchangeService service, int cloneSize) {
        ExchangeService[] services = new ExchangeService[cloneSize];

        // A single slot reuses the caller's service instead of cloning it.
        if (cloneSize == 1) {
            services[0] = service;
        } else {
            for (int i = 0; i < cloneSize; ++i) {
                services[i] = EWSUtils.getExchangeServiceClone(service);
            }
        }

        return services;
    }
}
