#!/usr/bin/env bash
# The README start command: builds the app and launches it under Robolectric, with the stand-ins
# of stubs/servers on 127.0.0.1, for a person at the terminal (start/AppConsole.kt).
# Java options may follow, e.g. -Dpitwall.google.account=ana@example.com
set -euo pipefail
cd "$(dirname "$0")"
mvn -B -q test-compile dependency:build-classpath -Dmdep.outputFile=target/console.cp -Dmdep.includeScope=test
cd app
# Robolectric closes a content stream's file descriptor through java.io's private fields.
exec java -Drobolectric.usePreinstrumentedJars=false --add-opens java.base/java.io=ALL-UNNAMED "$@" \
  -cp "target/test-classes:target/classes:$(cat target/console.cp)" \
  org.junit.runner.JUnitCore com.elbevo.coach.start.AppConsole
