#!/usr/bin/env bash
# The start: builds the app, starts the API stand-in and, under Robolectric, the app's launcher.
# Steps come from standard input (tap TEXT, type HINT=VALUE, back, wait, screen, shot FILE.png).
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -B -q test-compile dependency:build-classpath -Dmdep.outputFile=target/cp.txt -Dmdep.includeScope=test </dev/null >&2
exec java -Drobolectric.usePreinstrumentedJars=false -Xmx3g \
  -cp "target/test-classes:target/classes:target/aar/classes.jar:$(cat target/cp.txt)" \
  org.junit.runner.JUnitCore com.talvivia.stub.StartApp
