#!/usr/bin/env bash
# Builds the MIDlet and starts it in MicroEmulator.
#   ./run.sh                 the emulator's window (under Xvfb: DISPLAY=:99 ./run.sh)
#   ./run.sh --headless      no display; the JVM ends when the MIDlet ends
# Further arguments go to the emulator (e.g. --resizableDevice 240 320). JAD=path picks another .jad.
set -e
cd "$(dirname "$0")"
mvn -q -B package -DskipTests
mvn -q -B dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
cp="target/classes:$(cat target/classpath.txt)"
jad=${JAD:-src/main/jad/GameShell.jad}
if [ "$1" = --headless ]; then
    shift
    exec java -cp "$cp" org.microemu.app.Headless --logCallLocation false --quit "$@" com.dorrenix.smartbunny.Main --propertiesjad "$jad"
fi
exec java -cp "$cp" org.microemu.app.Main "$@" com.dorrenix.smartbunny.Main --propertiesjad "$jad"
