#!/usr/bin/env bash
# Starts the example game in MicroEmulator's window, beside the score server stand-in on
# 127.0.0.1, which the proxy setting puts in place of the operator's gateway. Under xvfb-run
# when there is no display. The stand-in stops when the window closes.
set -e
cd "$(dirname "$0")/.."
port=${SCORE_PORT:-18080}
mvn -B -q compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
classpath="target/classes:$(cat target/classpath.txt)"
java -cp "$classpath" ScoreServer "$port" &
server=$!
trap 'kill $server' EXIT
emulator=(java -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort="$port" -cp "$classpath"
    org.microemu.app.Main --appclassloader system ExampleMIDlet)
if [ -z "$DISPLAY" ]; then
    emulator=(xvfb-run -a "${emulator[@]}")
fi
"${emulator[@]}"
