#!/bin/bash
# Starts the program against the stand-ins: builds if needed, lays out the working folder run/,
# starts the stand-in API server and the v2ray node on 127.0.0.1 (unless already up), then the
# program; the stand-ins this script started stop when the program quits.
set -e
cd "$(dirname "$0")"
ROOT=$PWD
PORT=${API_PORT:-8090}
if [ ! -f vpn/target/cp.txt ] || [ -n "$(find vpn/src stubs/src -newer vpn/target/cp.txt -type f | head -1)" ]; then
    mvn -q -DskipTests package dependency:build-classpath -Dmdep.outputFile=target/cp.txt
fi
mkdir -p run/bin
for f in v2ray v2ctl; do [ -x run/bin/$f ] || cp /usr/bin/$f run/bin/; done
[ -f run/bin/geoip.dat ] || bash stubs/v2ray/make-geo.sh run/bin
up() { (exec 3<>/dev/tcp/127.0.0.1/$1) 2>/dev/null; }
pids=()
if ! up "$PORT"; then
    java -cp stubs/target/classes com.lorvezo.stub.ApiServer 127.0.0.1 "$PORT" &
    pids+=($!)
    # The node runs from a copy whose path names no program that the client kills on start.
    mkdir -p run/node && cp -f /usr/bin/v2ray run/node/vnode && cp -f stubs/v2ray/node.json run/node/
    run/node/vnode -config="$ROOT/run/node/node.json" > run/node/node.log 2>&1 &
    pids+=($!)
    for i in $(seq 50); do up "$PORT" && break; sleep 0.2; done
fi
trap '[ ${#pids[@]} -gt 0 ] && kill "${pids[@]}" 2>/dev/null' EXIT
cd run
# The app name (Settings.Constant.appDomain) on the command line lets LockGui's force exit find it.
java -cp "$ROOT/vpn/target/classes:$(cat "$ROOT/vpn/target/cp.txt")" -Dvpn.server="http://127.0.0.1:$PORT" \
    -Dapp=MeiDaJS com.lorvezo.vpn.Main "$@"
