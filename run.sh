#!/usr/bin/env bash
# Starts a MIDlet in MicroEmulator's window: ./run.sh max | ./run.sh bikeometer
# Needs a display (DISPLAY, e.g. Xvfb) and `mvn install` first. The phone's file system is the
# folder PHONE_FSROOT (default ./phone); the emulator is stopped after RUN_TIMEOUT seconds.
# Further arguments go to the JVM before the class path (e.g. -Dsome.setting=value).
# The stand-ins jar comes first on the class path: its classes shadow some of MicroEmulator's.
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
case "${1:-}" in
  max) target=$here/002_max/target; name=Max; midlet=com.siemens.ct.max.Max ;;
  bikeometer) target=$here/003_bikeometer/target; name=BikeOMeter; midlet=com.velrerix.bikeometer.BikeOMeter ;;
  *) echo "usage: $0 max|bikeometer [java options]" >&2; exit 2 ;;
esac
shift
exec timeout "${RUN_TIMEOUT:-3600}" java -Dphone.fsroot="${PHONE_FSROOT:-$here/phone}" "$@" \
  -cp "$target/lib/stubs-1.0.jar:$target/lib/*" org.microemu.app.Main --impl stubs.host.PhoneInit --device stubs/device/device.xml \
  --appclasspath "$target/lib/stubs-1.0.jar:$target/$name.jar" $midlet --propertiesjad "$target/$name.jad"
