#!/usr/bin/env bash
# Drives the WildFly that the build unpacks under ear/target:
#   configure  apply configure.cli once to the fresh server
#   start      start it in the background with the EAR deployed, wait for the deployment (the
#              integration tests' server: its digest timer fires every two minutes)
#   stop       shut it down
#   run        GreenMail's SMTP in the background, WildFly in the foreground (Ctrl+C stops both);
#              further arguments go to WildFly, e.g. -Dme.ixsarix.jacra.notification.debug.enabled=true
set -euo pipefail
HERE="$(cd "$(dirname "$0")" && pwd)"
TARGET="$HERE/../ear/target"
JBOSS_HOME="${JBOSS_HOME:-$(ls -d "$TARGET"/wildfly-* | head -1)}"
JACRA_EAR="${JACRA_EAR:-$TARGET/jacra.ear}"
DEPLOYMENTS="$JBOSS_HOME/standalone/deployments"
CLI="$JBOSS_HOME/bin/jboss-cli.sh"
SERVER=("$JBOSS_HOME/bin/standalone.sh" -c standalone-full.xml)

deploy() {
    rm -f "$DEPLOYMENTS"/jacra.ear*
    cp "$JACRA_EAR" "$DEPLOYMENTS/"
}

case "${1:-}" in
configure)
    if [ ! -f "$JBOSS_HOME/.jacra-configured" ]; then
        "$CLI" --file="$HERE/configure.cli"
        touch "$JBOSS_HOME/.jacra-configured"
    fi
    ;;
start)
    deploy
    nohup "${SERVER[@]}" -Dme.ixsarix.jacra.notification.debug.enabled=true > "$TARGET/server-console.log" 2>&1 &
    for _ in $(seq 1 300); do
        if [ -f "$DEPLOYMENTS/jacra.ear.deployed" ]; then echo "JAcra deployed"; exit 0; fi
        if [ -f "$DEPLOYMENTS/jacra.ear.failed" ]; then break; fi
        sleep 1
    done
    echo "JAcra not deployed:"; cat "$DEPLOYMENTS/jacra.ear.failed" 2>/dev/null || true
    "$0" stop; exit 1
    ;;
stop)
    "$CLI" --connect --command=:shutdown > /dev/null || true
    ;;
run)
    deploy
    java -Dgreenmail.setup.test.smtp -Dgreenmail.setup.test.pop3 -Dgreenmail.auth.disabled \
        -Dgreenmail.hostname=127.0.0.1 -Dgreenmail.api.port=8025 -jar "$TARGET/greenmail-standalone.jar" \
        > "$TARGET/greenmail.log" 2>&1 &
    GREENMAIL=$!
    trap 'kill $GREENMAIL 2>/dev/null || true' EXIT
    "${SERVER[@]}" "${@:2}"
    ;;
*)
    echo "usage: $0 configure|start|stop|run" >&2; exit 2
    ;;
esac
