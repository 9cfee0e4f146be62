#!/bin/bash
# Starts and stops the stand-ins for the app's backend (stubs/server/java, the JDK's HttpServer)
# and for its message broker (Debian's mosquitto, TLS on a certificate made here with openssl),
# each on a free local port.
#   stubs/server/run.sh start   builds and starts both (or leaves running ones built from the
#                               same sources and seed), then writes
#                               target/backend/backend.properties: racingcourier.server.host,
#                               racingcourier.server.port, racingcourier.mqtt.port and the
#                               javax.net.ssl.trustStore(Password) that trusts the broker.
#   stubs/server/run.sh reset   restarts the server alone, its state fresh from the seed.
#   stubs/server/run.sh stop    stops both.
# The host is RACINGCOURIER_SERVER_HOST (default localhost). The server's log, with the SMS codes
# it "sends", is target/backend/server.log.
set -euo pipefail
cd "$(dirname "$0")/../.."
DIR=$PWD/target/backend
HOST=${RACINGCOURIER_SERVER_HOST:-localhost}

alive() { [ -f "$DIR/$1.pid" ] && kill -0 "$(cat "$DIR/$1.pid")" 2>/dev/null; }

stop() {
  for p in server mosquitto; do
    if alive $p; then kill "$(cat "$DIR/$p.pid")"; fi
    rm -f "$DIR/$p.pid"
  done
  rm -f "$DIR/backend.properties"
}

free_port() {
  python3 -c 'import socket,sys; s=socket.socket(); s.bind((sys.argv[1], 0)); print(s.getsockname()[1])' "$HOST"
}

wait_port() {
  for _ in $(seq 150); do
    if (exec 3<>"/dev/tcp/$HOST/$1") 2>/dev/null; then return 0; fi
    sleep 0.2
  done
  echo "run.sh: nothing listens on $HOST:$1, see $DIR/$2.log" >&2
  stop
  exit 1
}

# Starts the server with the settings in backend.properties, appending to its log.
run_server() {
  local props
  props=$(sed 's/^/-D/' "$DIR/backend.properties")
  # shellcheck disable=SC2086
  nohup java $props -Dbackend.seed=stubs/server/seed.json -cp "$DIR/classes:$(cat "$DIR/classpath")" backend.BackendServer \
    >> "$DIR/server.log" 2>&1 &
  echo $! > "$DIR/server.pid"
  wait_port "$(sed -n 's/^racingcourier.server.port=//p' "$DIR/backend.properties")" server
}

# The sources and seed a running server was started from.
SUM=$(cat stubs/server/java/backend/*.java stubs/server/seed.json | sha1sum)

case "${1:-}" in
start)
  if alive server && alive mosquitto && [ -f "$DIR/backend.properties" ] && [ "$(cat "$DIR/build.sum" 2>/dev/null)" = "$SUM" ]; then
    cat "$DIR/backend.properties"
    exit 0
  fi
  stop
  mkdir -p "$DIR/classes"
  echo "$SUM" > "$DIR/build.sum"
  # The server's jars (zxing's core reads the card images of the OCR uploads).
  IDS=gson,org.eclipse.paho.client.mqttv3,commons-compress,commons-io,commons-lang3,commons-codec,core
  if [ ! -s "$DIR/classpath" ] || [ "$(cat "$DIR/classpath.ids" 2>/dev/null)" != "$IDS" ]; then
    mvn -B -q dependency:build-classpath -Dmdep.outputFile="$DIR/classpath" -DincludeArtifactIds=$IDS >&2
    echo "$IDS" > "$DIR/classpath.ids"
  fi
  CP=$(cat "$DIR/classpath")
  javac -nowarn -encoding UTF-8 -d "$DIR/classes" -cp "$CP" stubs/server/java/backend/*.java

  # The broker's certificate, made fresh each start, and a trust store holding it.
  if [[ $HOST =~ ^[0-9.]+$|: ]]; then SAN="IP:$HOST"; else SAN="DNS:$HOST"; fi
  openssl req -x509 -newkey rsa:2048 -nodes -days 7 -subj "/CN=$HOST" -addext "subjectAltName=$SAN" \
    -keyout "$DIR/broker.key" -out "$DIR/broker.crt" 2>/dev/null
  rm -f "$DIR/trust.p12"
  keytool -importcert -noprompt -alias broker -file "$DIR/broker.crt" -keystore "$DIR/trust.p12" \
    -storetype PKCS12 -storepass changeit >/dev/null 2>&1

  MQTT_PORT=$(free_port)
  cat > "$DIR/mosquitto.conf" <<EOF
per_listener_settings false
allow_anonymous true
persistence false
user $(id -un)
log_dest file $DIR/mosquitto.log
listener $MQTT_PORT $HOST
certfile $DIR/broker.crt
keyfile $DIR/broker.key
EOF
  nohup mosquitto -c "$DIR/mosquitto.conf" >/dev/null 2>&1 &
  echo $! > "$DIR/mosquitto.pid"
  wait_port "$MQTT_PORT" mosquitto

  HTTP_PORT=$(free_port)
  PROPS="-Dracingcourier.server.host=$HOST -Dracingcourier.server.port=$HTTP_PORT -Dracingcourier.mqtt.port=$MQTT_PORT"
  TRUST="-Djavax.net.ssl.trustStore=$DIR/trust.p12 -Djavax.net.ssl.trustStorePassword=changeit"
  for p in $PROPS $TRUST; do echo "${p#-D}"; done > "$DIR/backend.properties"
  : > "$DIR/server.log"
  run_server
  cat "$DIR/backend.properties"
  ;;
reset)
  # A new server, its state taken from the seed again, on the same port; the broker stays.
  if alive server; then kill "$(cat "$DIR/server.pid")"; while alive server; do sleep 0.1; done; fi
  run_server
  ;;
stop)
  stop
  ;;
*)
  echo "usage: $0 start|reset|stop" >&2
  exit 2
  ;;
esac
