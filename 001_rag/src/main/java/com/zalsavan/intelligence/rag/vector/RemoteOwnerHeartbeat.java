/*
 * Keeps a remote ownership claim alive by calling a renew callback on a fixed delay while its
 * target object is still reachable and the heartbeat is open. A static start method wraps the
 * target in a HeartbeatState, which schedules itself once on the shared timer. Each run starts the
 * renewal on a virtual thread, arms a timeout that interrupts that thread, and reschedules. At
 * most one renewal runs at a time, and close or collection of the target ends the cycle.
 */
package com.zalsavan.intelligence.rag.vector;

import java.lang.ref.WeakReference;
import java.util.Objects;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class RemoteOwnerHeartbeat implements AutoCloseable {
    private static final Logger logger = LoggerFactory.getLogger(RemoteOwnerHeartbeat.class);
    /**
     * Upper bound on the default renewal timeout: an 8-hour interval (from a 24-hour lease) still
     * interrupts a renewal after 15 seconds, while a 5-second interval uses 5 seconds.
     */
    private static final long MAX_RENEWAL_MILLIS = 15_000;
    /**
     * One scheduler thread serves every heartbeat's ticks and timeouts, while renewals run on
     * their own virtual threads so a slow call does not occupy the timer.
     */
    private static final ScheduledThreadPoolExecutor TIMER = createTimer();

    private final HeartbeatState<?> state;

    private RemoteOwnerHeartbeat(HeartbeatState<?> state) {
        this.state = state;
    }

    static <T> RemoteOwnerHeartbeat start(T target, Consumer<T> renew, RemoteOwnerLease lease) {
        Objects.requireNonNull(target, "target");
        Objects.requireNonNull(renew, "renew");
        Objects.requireNonNull(lease, "lease");
        // A disabled lease yields a heartbeat with no state, so close does nothing and isClosed
        // reports true.
        if (!lease.enabled()) return new RemoteOwnerHeartbeat(null);
        return start(target, renew, lease.heartbeatIntervalMillis());
    }

    static <T> RemoteOwnerHeartbeat start(T target, Consumer<T> renew, long intervalMillis) {
        Objects.requireNonNull(target, "target");
        Objects.requireNonNull(renew, "renew");
        if (intervalMillis <= 0) {
            throw new IllegalArgumentException("intervalMillis must be positive");
        }
        HeartbeatState<T> state = new HeartbeatState<>(target, renew, intervalMillis,
                Math.min(intervalMillis, MAX_RENEWAL_MILLIS));
        state.schedule();
        return new RemoteOwnerHeartbeat(state);
    }

    static <T> RemoteOwnerHeartbeat start(T target, Consumer<T> renew, long intervalMillis, long renewalTimeoutMillis) {
        Objects.requireNonNull(target, "target");
        Objects.requireNonNull(renew, "renew");
        if (intervalMillis <= 0 || renewalTimeoutMillis <= 0) {
            throw new IllegalArgumentException("heartbeat interval and renewal timeout must be positive");
        }
        HeartbeatState<T> state = new HeartbeatState<>(target, renew, intervalMillis, renewalTimeoutMillis);
        state.schedule();
        return new RemoteOwnerHeartbeat(state);
    }

    @Override
    public void close() {
        if (state != null) state.close();
    }

    boolean isClosed() {
        return state == null || state.isClosed();
    }

    private static ScheduledThreadPoolExecutor createTimer() {
        ThreadFactory threads = runnable -> {
            Thread thread = Thread.ofPlatform()
                    .daemon(true)
                    .name("zalsavan-vector-owner-timer")
                    .unstarted(runnable);
            thread.setContextClassLoader(null);
            return thread;
        };
        // The daemon flag and core-thread timeout let the JVM exit and let the idle thread die
        // after one second; remove-on-cancel drops cancelled timeouts instead of leaving them
        // queued until due.
        ScheduledThreadPoolExecutor timer = new ScheduledThreadPoolExecutor(1, threads);
        timer.setRemoveOnCancelPolicy(true);
        timer.setKeepAliveTime(1, TimeUnit.SECONDS);
        timer.allowCoreThreadTimeOut(true);
        return timer;
    }

    private static final class HeartbeatState<T> implements Runnable {
        /**
         * Held weakly so the heartbeat does not keep its target alive; once the target is
         * collected, the next run closes the state instead of renewing.
         */
        private final WeakReference<T> target;
        private final Consumer<T> renew;
        private final long intervalMillis;
        private final long renewalTimeoutMillis;
        private final AtomicBoolean closed = new AtomicBoolean();
        private final AtomicReference<ScheduledFuture<?>> scheduled = new AtomicReference<>();
        private final AtomicReference<Renewal> activeRenewal = new AtomicReference<>();

        private HeartbeatState(T target, Consumer<T> renew,
                               long intervalMillis, long renewalTimeoutMillis) {
            this.target = new WeakReference<>(target);
            this.renew = renew;
            this.intervalMillis = intervalMillis;
            this.renewalTimeoutMillis = renewalTimeoutMillis;
        }

        private void schedule() {
            if (closed.get()) return;
            // A one-shot task rescheduled after each run, so the next tick is measured from when
            // the previous renewal started, not from when it finished.
            ScheduledFuture<?> next = TIMER.schedule(this, intervalMillis, TimeUnit.MILLISECONDS);
            ScheduledFuture<?> previous = scheduled.getAndSet(next);
            if (previous != null && !previous.isDone()) previous.cancel(false);
            // Re-checks closed after publishing next: if close ran between the first check and the
            // swap, it found no future to cancel, so this cancels next itself.
            if (closed.get() && scheduled.compareAndSet(next, null)) next.cancel(false);
        }

        @Override
        public void run() {
            if (closed.get()) return;
            T liveTarget = target.get();
            if (liveTarget == null) {
                closed.set(true);
                return;
            }
            // Rescheduling happens even when startRenewal skips because an earlier renewal is
            // still active, so ticks continue until that renewal ends or is interrupted.
            startRenewal(liveTarget);
            schedule();
        }

        private synchronized void startRenewal(T liveTarget) {
            if (closed.get() || activeRenewal.get() != null) return;
            Thread renewal = Thread.ofVirtual()
                    .name("zalsavan-vector-owner-renewal")
                    .unstarted(() -> renew(liveTarget, Thread.currentThread()));
            renewal.setContextClassLoader(null);
            ScheduledFuture<?> timeout = TIMER.schedule(
                    renewal::interrupt, renewalTimeoutMillis, TimeUnit.MILLISECONDS);
            // Recorded before start so complete, running on the new thread, finds this renewal;
            // the lock keeps close from slipping in between the closed check and this set.
            activeRenewal.set(new Renewal(renewal, timeout));
            renewal.start();
        }

        private void renew(T liveTarget, Thread renewalThread) {
            try {
                renew.accept(liveTarget);
            } catch (RuntimeException failure) {
                logger.warn("Remote vector owner heartbeat failed", failure);
            } finally {
                // In finally so a thrown Error still clears the active renewal and cancels its
                // timeout, letting later ticks renew again.
                complete(renewalThread);
            }
        }

        private synchronized void complete(Thread renewalThread) {
            Renewal renewal = activeRenewal.get();
            // Clears only the renewal this thread owns; once close has already cleared it, this
            // does nothing.
            if (renewal != null && renewal.worker() == renewalThread
                    && activeRenewal.compareAndSet(renewal, null)) {
                renewal.timeout().cancel(false);
            }
        }

        private synchronized void close() {
            closed.set(true);
            ScheduledFuture<?> timer = scheduled.getAndSet(null);
            if (timer != null) timer.cancel(false);
            Renewal renewal = activeRenewal.getAndSet(null);
            if (renewal != null) {
                renewal.timeout().cancel(false);
                // The interrupt stops the renew call only if that callback responds to
                // interruption.
                renewal.worker().interrupt();
            }
        }

        private boolean isClosed() {
            return closed.get();
        }

        private record Renewal(Thread worker, ScheduledFuture<?> timeout) {
        }
    }
}
