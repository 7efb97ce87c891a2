#!/usr/bin/env bash
# The start: builds, starts the stand-in for the app's server (stubs/server) and runs the app in
# its host (stubs/host/AppHost, Robolectric in place of the phone) against it; the app's screen
# texts and the server's log are printed, then the server stops.
# Usage: bash stubs/start.sh [--port N] [--account ID] [--password PASS] [--wait MS]
#                            [--data FILE] [--redirect HOST:PORT]   (the last two go to the server)
set -euo pipefail
cd "$(dirname "$0")/.."
port=5001 app=() server=()
while [ $# -gt 1 ]; do
  case "$1" in
    --port) port=$2 ;;
    --account) app+=("-Dstub.account=$2") ;;
    --password) app+=("-Dstub.password=$2") ;;
    --wait) app+=("-Dstub.wait=$2") ;;
    *) server+=("$1" "$2") ;;
  esac
  shift 2
done

mvn -q -B test-compile
mvn -q -B dependency:build-classpath -Dmdep.includeScope=test -Dmdep.outputFile=target/cp.txt
cp="target/test-classes:target/classes:$(cat target/cp.txt)"

log=target/stub-server.log
: >"$log"
java -cp "$cp" stub.server.WasherServer --port "$port" "${server[@]}" >"$log" 2>&1 &
srv=$!
trap 'kill $srv 2>/dev/null || true; wait' EXIT
tail -n +1 -f --pid=$srv "$log" &
until grep -q listening "$log"; do
  kill -0 $srv 2>/dev/null || { echo "The server did not start" >&2; exit 1; }
  sleep 0.2
done

java -cp "$cp" -Djavax.net.ssl.trustStore=target/stub-tls/truststore.p12 -Djavax.net.ssl.trustStorePassword=changeit \
  -Drobolectric.usePreinstrumentedJars=false -Dstub.host=localhost -Dstub.port="$port" "${app[@]}" \
  org.junit.runner.JUnitCore stub.host.AppHost
