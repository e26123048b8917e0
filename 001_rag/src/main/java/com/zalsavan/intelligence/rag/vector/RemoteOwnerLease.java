/*
 * Fixes the length of a remote ownership lease and derives its timings from it against a clock:
 * expiry, scavenge cutoff, heartbeat and scavenge intervals, tombstone retention, and whether a
 * published expiry is still within its grace period. A disabled lease has zero duration and an
 * expiry of Long.MAX_VALUE.
 */
package com.zalsavan.intelligence.rag.vector;

import java.time.Clock;
import java.time.Duration;
import java.util.Objects;

final class RemoteOwnerLease {
    static final String DURATION_PROPERTY = "zalsavan.vector.ownerLease";

    private static final Duration DEFAULT_DURATION = Duration.ofHours(24);
    private static final Duration MIN_DURATION = Duration.ofMinutes(1);
    private static final Duration MAX_DURATION = Duration.ofDays(30);

    private final Clock clock;
    private final Duration duration;
    private final boolean enabled;

    private RemoteOwnerLease(Clock clock, Duration duration, boolean enabled) {
        this.clock = Objects.requireNonNull(clock, "clock");
        this.duration = Objects.requireNonNull(duration, "duration");
        this.enabled = enabled;
    }

    static RemoteOwnerLease configured(boolean enabled) {
        if (!enabled) return disabled();
        String configured = System.getProperty(DURATION_PROPERTY);
        // The property uses ISO-8601 duration text such as PT2H; malformed text throws from
        // Duration.parse, and the result must still pass the one-minute to 30-day range check in
        // enabled.
        Duration parsed = configured == null || configured.isBlank()
                ? DEFAULT_DURATION
                : Duration.parse(configured.strip());
        return enabled(Clock.systemUTC(), parsed);
    }

    static RemoteOwnerLease enabled(Clock clock, Duration duration) {
        if (duration.compareTo(MIN_DURATION) < 0 || duration.compareTo(MAX_DURATION) > 0) {
            throw new IllegalArgumentException("owner lease must be at least "
                    + MIN_DURATION + " and no longer than " + MAX_DURATION);
        }
        return new RemoteOwnerLease(clock, duration, true);
    }

    static RemoteOwnerLease disabled() {
        return new RemoteOwnerLease(Clock.systemUTC(), Duration.ZERO, false);
    }

    boolean enabled() {
        return enabled;
    }

    long expiresAtEpochMilli() {
        if (!enabled) return Long.MAX_VALUE;
        return Math.addExact(clock.millis(), duration.toMillis());
    }

    long scavengeCutoffEpochMilli() {
        return Math.subtractExact(clock.millis(), duration.toMillis());
    }

    long nowEpochMilli() {
        return clock.millis();
    }

    long heartbeatIntervalMillis() {
        // Three heartbeats per lease: the 24-hour default gives an 8-hour interval.
        return duration.toMillis() / 3;
    }

    long scavengeIntervalMillis() {
        return duration.toMillis();
    }

    long tombstoneRetentionMillis() {
        return Math.multiplyExact(duration.toMillis(), 2L);
    }

    boolean publicationStillOwned(long publishedExpiry) {
        if (!enabled) return true;
        // Ownership lasts one extra lease past the published expiry: with a 24-hour lease, an
        // expiry at T stays owned until just before T plus 24 hours.
        long graceDeadline = Math.addExact(publishedExpiry, duration.toMillis());
        return clock.millis() < graceDeadline;
    }
}
