#!/bin/sh
# Builds the MIDlet suite and starts it in MicroEmulator's window.
set -e
cd "$(dirname "$0")"
mvn -B -q -DskipTests package dependency:build-classpath -Dmdep.outputFile=target/cp.txt
# Naming the MIDlet class starts it at once; "org.microemu.app.Main target/midlet.jad" opens the
# launcher first.
exec java -cp "$(cat target/cp.txt)" org.microemu.app.Main \
    --appclasspath target/midlet.jar --propertiesjad target/midlet.jad Main
