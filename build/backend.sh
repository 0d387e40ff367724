#!/bin/bash
# Starts the backend stand-in (stubs/server/BackendServer.java) on 127.0.0.1:80 and :443 unless
# it already runs; its log, with the SMS codes it sends, is target/backend/backend.log.
cd "$(dirname "$0")/.."
mkdir -p target/backend
if ! (exec 3<>/dev/tcp/127.0.0.1/443) 2>/dev/null; then
    nohup java stubs/server/BackendServer.java target/backend >> target/backend/backend.log 2>&1 &
    for i in $(seq 1 150); do
        grep -q "BACKEND READY" target/backend/backend.log 2>/dev/null && break
        sleep 0.4
    done
fi
