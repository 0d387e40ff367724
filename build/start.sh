#!/bin/bash
# Starts the backend stand-in, then the app from its launcher under Robolectric (its host here),
# printing each screen it reaches.
set -euo pipefail
cd "$(dirname "$0")/.."
bash build/backend.sh
mvn -B -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
