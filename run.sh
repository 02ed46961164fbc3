#!/usr/bin/env bash
# Starts the stand-in platform server (stubs/site, port 8765) and the MIDlet in MicroEmulator's window
# (under Xvfb when there is no display). Set HEADLESS=1 to run the emulator without a window.
set -e
cd "$(dirname "$0")"
mvn -B -q compile dependency:build-classpath -Dmdep.outputFile=target/cp.txt
CP="target/classes:$(cat target/cp.txt)"
mkdir -p target/stubs
javac -nowarn -d target/stubs -cp "$CP" stubs/sms/SmsStandIn.java
java stubs/PlatformServer.java --port 8765 --root stubs/site &
SERVER=$!
trap 'kill $SERVER 2>/dev/null' EXIT
sleep 3
JVM="-Djdk.net.hosts.file=stubs/hosts -cp target/stubs:$CP"
ARGS="--appclassloader system --impl SmsStandIn --propertiesjad MainApp.jad com.lannetra.MainApp"
if [ -n "$HEADLESS" ]; then
  java -Djava.awt.headless=true $JVM org.microemu.app.Headless --rms memory $ARGS
elif [ -z "$DISPLAY" ] && command -v xvfb-run >/dev/null; then
  xvfb-run -a -s "-screen 0 800x600x24" java $JVM org.microemu.app.Main $ARGS
else
  java $JVM org.microemu.app.Main $ARGS
fi
