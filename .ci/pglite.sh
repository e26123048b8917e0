#!/usr/bin/env bash
# Serves PostgreSQL with the pgvector extension (PGlite over the wire protocol) on 127.0.0.1 for the tests.
# Usage: .ci/pglite.sh start [PORT]   (default 54329)
#        .ci/pglite.sh stop
# JDBC URL: jdbc:postgresql://127.0.0.1:PORT/postgres?prepareThreshold=0 (PGlite serves every client from one
# session, so the driver's named prepared statements must stay off or they collide across connections).
set -euo pipefail
cd "$(dirname "$0")/../stubs/pglite"
pidfile=node_modules/.pglite.pid
log=node_modules/.pglite.log
case "${1:-}" in
start)
    port=${2:-54329}
    if [ -f "$pidfile" ] && kill -0 "$(cat "$pidfile")" 2>/dev/null; then
        echo "pgvector (PGlite) already running"
        exit 0
    fi
    if (exec 3<>"/dev/tcp/127.0.0.1/$port") 2>/dev/null; then
        echo "port $port is already in use" >&2
        exit 1
    fi
    if [ ! -f node_modules/.package-lock.json ] || [ package-lock.json -nt node_modules/.package-lock.json ]; then
        npm ci --no-audit --no-fund
    fi
    node node_modules/@electric-sql/pglite-socket/dist/scripts/server.js \
        -p "$port" -e @electric-sql/pglite-pgvector:vector -m 4 >"$log" 2>&1 &
    echo $! >"$pidfile"
    for _ in $(seq 1 120); do
        if (exec 3<>"/dev/tcp/127.0.0.1/$port") 2>/dev/null; then
            echo "pgvector (PGlite) listening on 127.0.0.1:$port"
            exit 0
        fi
        kill -0 "$(cat "$pidfile")" 2>/dev/null || break
        sleep 0.5
    done
    cat "$log" >&2
    echo "pgvector (PGlite) did not start on port $port" >&2
    exit 1
    ;;
stop)
    if [ -f "$pidfile" ]; then
        kill "$(cat "$pidfile")" 2>/dev/null || true
        rm -f "$pidfile"
    fi
    ;;
*)
    echo "usage: $0 start [PORT] | stop" >&2
    exit 2
    ;;
esac
