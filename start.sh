#!/usr/bin/env bash
# Starts the app as its users would: Prosody and the server stand-in, then the app under
# Robolectric (its phone), whose first screen is drawn to target/screen.png.
set -eu
cd "$(dirname "$0")"
bash stubs/prosody/start.sh
mvn -q test-compile dependency:build-classpath -Dmdep.outputFile=target/cp.txt
java -cp target/test-classes:target/classes:$(cat target/cp.txt) me.sonar.stub.SonarServer &
trap 'kill $!' EXIT
mvn -q surefire:test -Dtest=LaunchTest
echo "The app started; its screen is in target/screen.png"
