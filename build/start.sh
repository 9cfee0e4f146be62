#!/bin/bash
# The start: builds the app, starts the backend replacement and the MQTT broker on this machine
# (stubs/server/run.sh), launches the app under Robolectric through its launcher intent
# (Launcher), then stops both. Screenshots land in target/screens/.
#   build/start.sh [seconds]
set -euo pipefail
cd "$(dirname "$0")/.."
trap 'stubs/server/run.sh stop' EXIT
stubs/server/run.sh start >/dev/null
# Launcher reads the settings run.sh wrote; given to Maven's own JVM, the broker's trust store would
# refuse Maven Central's downloads on a machine that has not built the project yet.
mvn -B test -Dtest=Launcher -Dsurefire.failIfNoSpecifiedTests=false -Dracingcourier.start.seconds="${1:-30}"
