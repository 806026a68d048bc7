#!/usr/bin/env bash
# Builds the game, starts the community server stand-in on this machine (port 8642, as wrc3d.jad says)
# and runs the MIDlet in MicroEmulator's window. Extra arguments go to MicroEmulator (e.g. --rms memory); JAD=file picks another .jad.
set -e
cd "$(dirname "$0")"
mvn -q compile dependency:build-classpath -Dmdep.outputFile=target/cp.txt
CP="target/classes:$(cat target/cp.txt)"
java -cp "$CP" community.CommunityServer 8642 & server=$!
trap 'kill $server' EXIT
java -cp "$CP" org.microemu.app.Main "$@" com.ixtatec.wrc3d.WRC3D --propertiesjad "${JAD:-wrc3d.jad}"
