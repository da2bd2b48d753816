#!/usr/bin/env bash
# Stand-in for the vMon launcher: starts com.vmware.sca.Main for a host made by setup-host.sh,
# with every system property the code reads pointing into HOSTDIR.
# Usage: stubs/start-sca.sh HOSTDIR [java options, e.g. -Dsca.port=8099]
set -euo pipefail
[ $# -ge 1 ] || { echo "usage: $0 HOSTDIR [java options]" >&2; exit 2; }
host=$(cd "$1" && pwd)
shift
top=$(cd "$(dirname "$0")/.." && pwd)
jar=$(ls "$top"/target/sca-*.jar)

# The deployed copy of the deployment properties (the built-in one is inside the jar)
[ -f "$host/sca.properties" ] || (cd "$host" && jar xf "$jar" sca.properties)

export VMWARE_PYTHON_BIN=${VMWARE_PYTHON_BIN:-/usr/bin/python3}
cd "$host"
exec java -cp "$jar:$top/target/lib/*" \
    -Djava.security.properties="$top/stubs/java.security" \
    -Dvecs.dir="$host/vecs" \
    -Dvmafd.config="$host/vmafd.properties" \
    -Dscadeployconfigpath="$host/sca.properties" \
    -Dxml.config=sca-spring.xml \
    -Dservicereg.dir="$host/cfg-sca/services" \
    -DscriptDir="$host/scripts" \
    -DhealthDir="$host/health" \
    -DresourceBundleDir="$host/bundles" \
    -Dsca.scriptservlet.config="$host/scriptservlet.properties" \
    "$@" com.vmware.sca.Main
