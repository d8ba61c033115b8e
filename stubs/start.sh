#!/usr/bin/env bash
# Starts a run on this machine from target/run: the MQTT broker (mosquitto on 127.0.0.1:1883), the
# console stand-in, three reader stand-ins (127.0.0.11 llrp, 127.0.0.12 rest, 127.0.0.13 rest whose
# password in the sample settings is wrong), then the connector jar with the systemctl and sudo
# stand-ins on PATH, trusting the console stand-in's certificate. Stand-in output goes to
# target/run/stand-ins/. Ctrl-C ends it all.
# Build first: mvn -q package -DskipTests
set -e
cd "$(dirname "$0")/.."
root=$PWD
run=$root/target/run
mkdir -p "$run/stand-ins"
cp target/SureMDMimpinj.jar "$run/"
settings='C:\Program Files\ExampleVendor\MdmImpinjConnector\MdmSettings.conf'
[ -e "$run/$settings" ] || cp stubs/sample-settings.conf "$run/$settings"
cp="target/test-classes:target/classes:$(cat target/test-classpath.txt)"
pids=()
trap 'kill "${pids[@]}" 2>/dev/null' EXIT
mosquitto -p 1883 > "$run/stand-ins/mosquitto.log" 2>&1 & pids+=($!)
sleep 1
java -cp "$cp" -Dstandin.keystore="$run/stand-ins/console.p12" standins.ConsoleStandIn stubs/console.properties > "$run/stand-ins/console.log" 2>&1 & pids+=($!)
java -cp "$cp" standins.ReaderStandIn 127.0.0.11 reader-one 370000011 llrp > "$run/stand-ins/reader-11.log" 2>&1 & pids+=($!)
java -cp "$cp" standins.ReaderStandIn 127.0.0.12 reader-two 370000012 rest > "$run/stand-ins/reader-12.log" 2>&1 & pids+=($!)
java -cp "$cp" standins.ReaderStandIn 127.0.0.13 reader-three 370000013 rest > "$run/stand-ins/reader-13.log" 2>&1 & pids+=($!)
sleep 4
cd "$run"
PATH="$root/stubs/bin:$PATH" STANDIN_DIR="$run/stand-ins" java -Djavax.net.ssl.trustStore="$run/stand-ins/console.p12" \
  -Djavax.net.ssl.trustStorePassword=stand-in -jar SureMDMimpinj.jar
