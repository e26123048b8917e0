/*
 * Downloads one HTTP or HTTPS resource into memory, under a byte cap and a single deadline, and
 * refuses destinations that resolve to non-public addresses unless they are listed test endpoints.
 * fetch follows redirects itself. On each hop it validates the URL, resolves the host on the
 * shared DNS worker pool, admits every resolved address, and then builds a one-off OkHttp client
 * whose resolver returns only those vetted addresses. The body is read raw, gunzipped when the
 * server declares gzip, and returned together with the final URL. Every failure leaves as a
 * RetrievalException, a cancellation, a security exception or a generic IllegalArgumentException.
 */
package com.zalsavan.intelligence.rag.binding;

import com.zalsavan.cancellation.CancellationException;
import com.zalsavan.rag.RetrievalException;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.InetAddress;
import java.net.Proxy;
import java.net.UnknownHostException;
import java.time.Duration;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Dns;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import okio.Buffer;
import okio.GzipSource;
import okio.Okio;

final class HttpSourceTransport {
    /**
     * Hard ceiling of 16 MiB (16,777,216 bytes). The constructor accepts only per-instance limits
     * at or below it, and the chosen limit applies separately to the wire bytes and to the decoded
     * bytes.
     */
    static final int MAX_BYTES = 16 * 1024 * 1024;
    private static final int MAX_REDIRECTS = 3;
    /**
     * Shared by all instances: two daemon threads and a queue of eight lookups. Under AbortPolicy,
     * a lookup submitted when both threads are busy and the queue is full makes submit throw
     * RejectedExecutionException, which fetch reports as a generic load failure. Lookups run here
     * so that resolve can bound them by the fetch deadline.
     */
    private static final ThreadPoolExecutor DNS_WORKERS = new ThreadPoolExecutor(2, 2, 30, TimeUnit.SECONDS,
            new ArrayBlockingQueue<>(8), runnable -> {
        Thread thread = new Thread(runnable, "knowledge-source-dns");
        thread.setDaemon(true);
        return thread;
    }, new ThreadPoolExecutor.AbortPolicy());
    private final Dns dns;
    /**
     * Host, address and port triples that may bypass the default-port and public-address checks.
     * The default constructor passes an empty set, which allows none.
     */
    private final Set<Endpoint> testEndpoints;
    private final int maxBytes;
    private final Duration timeout;

    HttpSourceTransport() {
        this(Dns.SYSTEM, Set.of(), MAX_BYTES, Duration.ofSeconds(30));
    }

    HttpSourceTransport(Dns dns, Set<Endpoint> testEndpoints, int maxBytes, Duration timeout) {
        this.dns = Objects.requireNonNull(dns);
        this.testEndpoints = Set.copyOf(testEndpoints);
        // A limit of 0 or above MAX_BYTES, or a zero or negative timeout, is refused. dns and
        // testEndpoints have already been checked by this point.
        if (maxBytes < 1 || maxBytes > MAX_BYTES || timeout.isNegative() || timeout.isZero())
            throw new IllegalArgumentException("Invalid HTTP source limits");
        this.maxBytes = maxBytes;
        this.timeout = timeout;
    }

    Download fetch(String location) {
        // One deadline covers every hop, DNS wait, body read and decode. remaining turns it into
        // per-step budgets and throws once it has passed.
        long deadline = System.nanoTime() + timeout.toNanos();
        HttpUrl initial;
        try { initial = HttpUrl.get(location);
        } catch (IllegalArgumentException failure) {
            throw configuration("HTTP knowledge source destination is invalid");
        }
        try {
            HttpUrl url = initial;
            // Hops run 0 through 3, so at most three redirects are followed and at most four
            // requests are made. A redirect received on hop 3 fails with the redirect limit.
            for (int hop = 0; hop <= MAX_REDIRECTS; hop++) {
                validateUrl(url);
                // Resolution and address vetting happen before any connection is made, and they
                // are repeated for every redirect target.
                List<InetAddress> addresses = resolve(url, deadline);
                // Captured per hop so the resolver below answers only for this hop's host.
                String expectedHost = url.host();
                // pin the connection to the addresses already vetted above
                OkHttpClient client = new OkHttpClient.Builder()
                        .proxy(Proxy.NO_PROXY)
                        .dns(host -> {
                            // OkHttp asks this resolver for the request host. Any other name gets
                            // an UnknownHostException, so with no proxy the connection can only
                            // use the list resolve already admitted.
                            if (!host.equals(expectedHost)) throw new UnknownHostException("Unexpected source host");
                            return addresses;
                        })
                        .followRedirects(false)
                        .followSslRedirects(false)
                        .retryOnConnectionFailure(false)
                        .connectTimeout(Duration.ofSeconds(5))
                        .readTimeout(Duration.ofSeconds(5))
                        .callTimeout(Duration.ofNanos(remaining(deadline)))
                        .build();
                try {
                    Call call = client.newCall(new Request.Builder().url(url)
                            .header("Accept-Encoding", "gzip").get().build());
                    try (Response response = call.execute()) {
                        int code = response.code();
                        // Automatic redirects and retries are off in this client, so every
                        // redirect returns to the loop and passes through validateUrl and resolve
                        // again.
                        if (code == 301 || code == 302 || code == 303 || code == 307 || code == 308) {
                            if (hop == MAX_REDIRECTS) throw new IOException("Redirect limit");
                            String destination = response.header("Location");
                            // A relative Location such as /next resolves against the current URL.
                            // A missing header, or a value HttpUrl cannot resolve, yields null and
                            // is refused.
                            HttpUrl next = destination == null ? null : url.resolve(destination);
                            if (next == null || !permittedRedirect(url, next))
                                throw configuration("HTTP knowledge source redirect is not permitted");
                            url = next;
                            continue;
                        }
                        // Only a 200 with a body is accepted. 204, 404, 500 or any other code
                        // becomes a generic load failure.
                        if (code != 200 || response.body() == null) throw new IOException("Source requires HTTP 200");
                        // A declared Content-Length over the limit fails before any reading. An
                        // unknown length is reported as -1 and goes on to the bounded read below.
                        if (response.body().contentLength() > maxBytes) throw new IOException("Wire byte limit");
                        // Reading one byte past the limit separates an exactly-full body from an
                        // oversized one. With maxBytes 10, a 10-byte body is accepted and an
                        // 11-byte body fails.
                        byte[] wire = response.body().byteStream().readNBytes(maxBytes + 1);
                        if (wire.length > maxBytes) throw new IOException("Wire byte limit");
                        // A missing Content-Encoding is treated as identity. Only gzip and
                        // identity are accepted, compared case-insensitively.
                        String encoding = response.header("Content-Encoding", "identity");
                        byte[] content;
                        if (encoding.equalsIgnoreCase("gzip")) {
                            // The compressed bytes are already in memory, so decoding reads from a
                            // buffer, again capped at one byte over the limit. A decoding
                            // IOException is reported as a configuration failure, not as a load
                            // failure.
                            try (InputStream input = Okio.buffer(new GzipSource(new Buffer().write(wire)))
                                    .inputStream()) {
                                content = input.readNBytes(maxBytes + 1);
                            } catch (IOException malformed) {
                                throw configuration("HTTP knowledge source content encoding is invalid");
                            }
                        } else if (encoding.equalsIgnoreCase("identity")) content = wire;
                        else throw configuration("HTTP knowledge source content encoding is invalid");
                        // Called for its side effect: it throws if the deadline passed while
                        // reading or decoding.
                        remaining(deadline);
                        if (content.length > maxBytes) throw new IOException("Decoded byte limit");
                        return new Download(url, content);
                    }
                } finally {
                    // Each hop builds its own client, so its pooled connections and dispatcher
                    // threads are discarded when the hop ends, whether it returned, redirected or
                    // threw.
                    client.connectionPool().evictAll();
                    client.dispatcher().executorService().shutdown();
                }
            }
            throw new IOException("Redirect limit");
        } catch (RetrievalException | CancellationException
                 | java.util.concurrent.CancellationException | SecurityException
                 | com.zalsavan.security.SecurityException failure) {
            // Typed retrieval, cancellation and security failures are rethrown unchanged, so the
            // catch-all below does not flatten them.
            throw failure;
        } catch (InterruptedException failure) {
            // The interrupt flag is restored before the interruption is reported as a JDK
            // CancellationException.
            Thread.currentThread().interrupt();
            throw new java.util.concurrent.CancellationException(
                    "HTTP knowledge source loading interrupted");
        } catch (InterruptedIOException failure) {
            // Timeouts also arrive as InterruptedIOException. Only when the thread is actually
            // interrupted is this treated as cancellation; otherwise it is a load failure.
            if (Thread.currentThread().isInterrupted()) throw new java.util.concurrent.CancellationException(
                    "HTTP knowledge source loading interrupted");
            throw new IllegalArgumentException(
                    "HTTP knowledge source could not be loaded: invalid destination, unavailable "
                            + "response, or resource limit");
        } catch (Exception failure) {
            // Every other failure gets one message that does not say which check failed. This
            // includes deadline, byte-limit and redirect-limit IOExceptions, DNS timeouts and
            // rejected DNS submissions.
            throw new IllegalArgumentException(
                    "HTTP knowledge source could not be loaded: invalid destination, unavailable "
                            + "response, or resource limit");
        }
    }

    private static RetrievalException configuration(String message) {
        return new RetrievalException(RetrievalException.Reason.CONFIGURATION, message);
    }

    static boolean permittedRedirect(HttpUrl from, HttpUrl to) {
        // Refused only when leaving HTTPS for plain HTTP. http to https and https to https pass;
        // https to http does not.
        return !from.isHttps() || to.isHttps();
    }

    private void validateUrl(HttpUrl url) throws IOException {
        // Besides non-HTTP schemes, this refuses embedded credentials, fragments and any host
        // containing a percent sign.
        if (!url.scheme().equals("http") && !url.scheme().equals("https") || !url.username().isEmpty()
                || !url.password().isEmpty() || url.fragment() != null || url.host().contains("%"))
            throw configuration("HTTP knowledge source URL is not permitted");
        // A non-default port, such as 8080 on http or 8443 on https, is allowed only when a test
        // endpoint lists this exact host and port.
        if (url.port() != (url.isHttps() ? 443 : 80) && testEndpoints.stream().noneMatch(endpoint -> endpoint
                .host().equals(url.host()) && endpoint.port() == url.port()))
            throw configuration("HTTP knowledge source port is not permitted");
    }

    private List<InetAddress> resolve(HttpUrl url, long deadline) throws Exception {
        // The lookup result is copied on the worker thread, so the caller receives an immutable
        // list.
        Future<List<InetAddress>> future = DNS_WORKERS.submit(() -> List.copyOf(dns.lookup(url.host())));
        List<InetAddress> addresses;
        try {
            // Waits only for the time left. A lookup still running at the deadline raises
            // TimeoutException, and the finally cancels it with an interrupt.
            addresses = future.get(remaining(deadline), TimeUnit.NANOSECONDS);
        } catch (ExecutionException failure) {
            // Typed failures thrown by the lookup are unwrapped so fetch can pass them through.
            // Anything else stays wrapped in ExecutionException and becomes a generic failure.
            Throwable cause = failure.getCause();
            if (cause instanceof RetrievalException typed) throw typed;
            if (cause instanceof CancellationException cancelled) throw cancelled;
            if (cause instanceof java.util.concurrent.CancellationException jdkCancelled) throw jdkCancelled;
            if (cause instanceof SecurityException jdkDenied) throw jdkDenied;
            if (cause instanceof com.zalsavan.security.SecurityException denied) throw denied;
            if (cause instanceof Error error) throw error;
            throw failure;
        } finally {
            future.cancel(true);
        }
        if (addresses.isEmpty()) throw new IOException("No destination addresses");
        if (url.host().contains(":") || url.host().matches("[0-9.]+"))
            admit(url, InetAddress.getByName(url.host()));
        // Every resolved address must pass, not just one, because the connection may use any
        // address in the list.
        for (InetAddress address : addresses) admit(url, address);
        return addresses;
    }

    private void admit(HttpUrl url, InetAddress address) throws IOException {
        // A non-public address passes only when the triple of URL host, textual address and port
        // is listed in testEndpoints.
        if (!isPublic(address) && !testEndpoints.contains(new Endpoint(url.host(), address.getHostAddress(), url.port())))
            throw configuration("HTTP knowledge source destination is not public");
    }

    // rejects local, private, reserved and documentation ranges; IPv6 must be global unicast
    static boolean isPublic(InetAddress address) {
        if (address.isAnyLocalAddress() || address.isLoopbackAddress() || address.isLinkLocalAddress()
                || address.isSiteLocalAddress() || address.isMulticastAddress()) return false;
        byte[] bytes = address.getAddress();
        int first = bytes[0] & 255;
        if (bytes.length == 4) {
            int second = bytes[1] & 255;
            return first != 0 && first != 10 && first != 127 && first < 224 && (first != 100
                    || second < 64 || second > 127) && (first != 169 || second != 254) && (first != 172
                    || second < 16 || second > 31) && (first != 192 || second != 0 && second != 168
                    && (second != 88 || (bytes[2] & 255) != 99)) && (first != 198 || second != 18
                    && second != 19 && second != 51) && (first != 203 || second != 0);
        }
        // Only 16-byte addresses whose first byte lies in 0x20..0x3f reach the checks below. Every
        // other 16-byte address is refused at the end.
        if (bytes.length == 16 && (first & 0xe0) == 0x20) {
            int second = bytes[1] & 255;
            if (first == 0x20 && second == 2) return false;
            if (first == 0x20 && second == 1) {
                int third = bytes[2] & 255;
                int fourth = bytes[3] & 255;
                // With first bytes 20 01, the next two bytes decide. A third byte below 2 is
                // refused, as is the pair 0d b8: 2001:db8:: has third 13 and fourth 184.
                if (third < 2 || third == 13 && fourth == 184) return false;
            }
            // Addresses starting with 3f ff are refused; all others in the range are treated as
            // public.
            return first != 0x3f || second != 255;
        }
        return false;
    }

    /**
     * Returns the nanoseconds left, which is always positive. Callers use it both as a timeout
     * value and as a deadline check.
     */
    private static long remaining(long deadline) throws IOException {
        long nanos = deadline - System.nanoTime();
        if (nanos <= 0) throw new IOException("Source deadline");
        return nanos;
    }

    /**
     * bytes holds the decoded content, and location is the URL after any redirects.
     */
    record Download(HttpUrl location, byte[] bytes) {}

    /**
     * address is compared with InetAddress.getHostAddress output, so it must be written in that
     * textual form.
     */
    record Endpoint(String host, String address, int port) {}
}
