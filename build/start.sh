#!/bin/bash
# README's start: the content server's stand-in on the sample catalog, then the app in Robolectric.
# Steps for the launcher go in $1, e.g.: bash build/start.sh "click:跑跑听,wait:2000"
cd "$(dirname "$0")/.."
port=8089
mkdir -p target
java stubs/server/ContentServer.java stubs/server/catalog/catalog.json $port > target/server.log 2>&1 &
server=$!
trap 'kill $server 2>/dev/null' EXIT
sleep 3
mvn -B -q test -Dtest=AppLauncher -Dsurefire.failIfNoSpecifiedTests=false -Dapp.steps="$1" -DtrimStackTrace=false
