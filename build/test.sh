#!/bin/bash
# Builds the app and runs every test, with the backend stand-in answering the app's host names.
set -euo pipefail
cd "$(dirname "$0")/.."
command -v mvn >/dev/null || { apt-get update -qq && apt-get install -y -qq maven >/dev/null; }
bash build/backend.sh
mvn -B test "$@"
