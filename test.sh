#!/usr/bin/env bash
# Builds the kit and runs every test. The redis part's tests need one Redis master
# and two sentinels on loopback (master name "kit", sentinels on 26479 and 26480):
# this script starts them in a temporary folder and stops them when it ends.
set -euo pipefail
cd "$(dirname "$0")"

dir=$(mktemp -d)
stop() {
    for f in "$dir"/*.pid; do
        pid=$(cat "$f" 2>/dev/null) || continue
        kill "$pid" 2>/dev/null && while kill -0 "$pid" 2>/dev/null; do sleep 0.1; done
    done
    rm -rf "$dir"
}
trap stop EXIT

redis-server --bind 127.0.0.1 --port 16379 --save '' --daemonize yes --dir "$dir" --pidfile "$dir/master.pid"
for port in 26479 26480; do
    printf 'bind 127.0.0.1\nport %s\ndaemonize yes\ndir %s\npidfile %s/sentinel-%s.pid\nsentinel monitor kit 127.0.0.1 16379 1\n' \
        "$port" "$dir" "$dir" "$port" > "$dir/sentinel-$port.conf"
    redis-sentinel "$dir/sentinel-$port.conf"
done
# Redisson wants every sentinel to know the other one
for i in $(seq 60); do
    [ "$(redis-cli -p 26479 sentinel sentinels kit 2>/dev/null | grep -c '^ip$')" -ge 1 ] && break
    sleep 1
done

mvn -B install "$@"
