#!/bin/sh
# Starts the stub backend (StubServer.java) in the background and waits until it listens.
#   stubs/server/run.sh [outdir]        start; outdir defaults to target/stub (relative to the project root)
#   stubs/server/run.sh stop [outdir]   stop the server whose pid is in <outdir>/server.pid
# The log goes to <outdir>/server.log, the pid to <outdir>/server.pid.
cd "$(dirname "$0")/../.." || exit 1
java=${JAVA_HOME:+$JAVA_HOME/bin/}java
if [ "$1" = stop ]; then
  out=${2:-target/stub}
  [ -f "$out/server.pid" ] && kill "$(cat "$out/server.pid")" && rm -f "$out/server.pid"
  exit 0
fi
out=${1:-target/stub}
mkdir -p "$out"
rm -f "$out/server.pid"
"$java" stubs/server/StubServer.java "$out" > "$out/server.log" 2>&1 &
pid=$!
i=0
until grep -q '^ready' "$out/server.log" 2>/dev/null; do
  if ! kill -0 "$pid" 2>/dev/null || [ "$i" -ge 600 ]; then
    kill "$pid" 2>/dev/null
    cat "$out/server.log" >&2
    echo "stub server did not start" >&2
    exit 1
  fi
  i=$((i + 1))
  sleep 0.1
done
echo "$pid" > "$out/server.pid"
echo "stub server running: pid $pid, log $out/server.log"
