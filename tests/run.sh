#!/usr/bin/env bash
# Builds the plug-ins and the test bundle, then runs the tests inside the Eclipse workbench on a new
# workspace; starts Xvfb when there is no DISPLAY. Ends with "N passed, N failed"; fails on a failure.
set -euo pipefail
top=$(cd "$(dirname "$0")/.." && pwd)
mvn -q -f "$top/pom.xml" package
if [ -z "${DISPLAY:-}" ]; then
  Xvfb :57 -screen 0 1280x1024x24 -nolisten tcp & xvfb=$!
  trap 'kill $xvfb' EXIT
  export DISPLAY=:57
  sleep 2
fi
result=$top/tests/target/result.txt
rm -f "$result"
EXTRA_BUNDLES="$top/tests/target/uk.ac.tordavel.neon.tests-1.0.0.jar" SKIP_BUILD=1 \
  VMARGS="-Dneon.tests.result=$result -Dneon.stub.server=$top/stubs/mdws-server/target/mdws-server-1.0.0.jar" timeout 1200 "$top/eclipse.sh" -data "$(mktemp -d)" || true
[ -f "$result" ] || { echo "the tests did not run"; exit 1; }
cat "$result"
grep -q ' 0 failed' "$result"
