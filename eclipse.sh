#!/usr/bin/env bash
# Builds the plug-in (mvn package) and starts the Eclipse 4.32 IDE workbench, from Maven Central's
# jars, with it installed.
#
# usage: ./eclipse.sh [start]   the IDE with the plug-in; its workspace run/workspace is kept
#        ./eclipse.sh test      the tests inside a started workbench, on a new workspace: prints
#                               'N passed, N failed' and exits 1 on any failure
# env:   DISPLAY                use that X server; when unset an Xvfb is started (and stopped)
#        SHOT=<file.png> SHOT_AFTER=<s>  take a screenshot of the X screen after s seconds
#        JAVA_OPTS              extra JVM options
set -euo pipefail
HERE=$(cd "$(dirname "$0")" && pwd)
T=$HERE/target; P=$T/plugins; W=$T/wrapped
(cd "$HERE" && mvn -B -q package)
BUNDLES=("$T/io.toro.coder.tracker.ui.jar")
case "${1:-start}" in
  start) RUN=$HERE/run; APP=org.eclipse.ui.ide.workbench ;;
  test)  RUN=$T/run-tests; APP=io.toro.coder.tracker.ui.uitest; rm -rf "$RUN"
         BUNDLES+=("$T/io.toro.coder.tracker.ui-tests.jar") ;;
  *)     echo "usage: $0 [start|test]" >&2; exit 2 ;;
esac
CONF=$RUN/configuration; WS=$RUN/workspace

# jars with no OSGi manifest, wrapped under the names Eclipse requires
mkdir -p "$W"
wrap() { # jar bsn version
  local out=$W/$2_$3.jar
  [ -f "$out" ] && return 0
  printf 'Export-Package: *;version=%s\nImport-Package: *;resolution:=optional\n' "$3" > "$W/$2.bnd"
  java -jar "$T/tools/biz.aQute.bnd-7.0.0.jar" wrap -b "$2" -v "$3" -p "$W/$2.bnd" -o "$out" "$P/$1" >/dev/null
}
wrap batik-css-1.17.jar           org.apache.batik.css        1.17.0
wrap batik-util-1.17.jar          org.apache.batik.util       1.17.0
wrap batik-i18n-1.17.jar          org.apache.batik.i18n       1.17.0
wrap batik-constants-1.17.jar     org.apache.batik.constants  1.17.0
wrap xmlgraphics-commons-2.9.jar  org.apache.xmlgraphics      2.9.0
wrap xml-apis-ext-1.3.04.jar      org.w3c.css.sac             1.3.4
wrap commons-logging-1.0.4.jar    org.apache.commons.logging  1.0.4
# commons-jxpath 1.3 imports javax.servlet, jdom and beanutils as mandatory: re-wrapped with optional imports
wrap commons-jxpath-1.3.jar       org.apache.commons.jxpath   1.3.0
SKIP=" commons-jxpath-1.3.jar "

# configuration/config.ini: every bundle jar, by reference
bsn() { unzip -p "$1" META-INF/MANIFEST.MF 2>/dev/null | tr -d '\r' | sed -e ':a' -e 'N' -e '$!ba' -e 's/\n //g' \
        | sed -n 's/^Bundle-SymbolicName: *\([^;]*\).*/\1/p' | head -1; }
rm -rf "$CONF"; mkdir -p "$CONF" "$WS"
entries=()
for j in "$P"/*.jar "$W"/*.jar "${BUNDLES[@]}"; do
  case "$SKIP" in *" $(basename "$j") "*) continue ;; esac
  b=$(bsn "$j")
  case "$b" in
    ""|org.eclipse.osgi|org.eclipse.equinox.launcher) ;;
    org.eclipse.equinox.common|org.apache.felix.scr|org.eclipse.equinox.event) entries+=("reference:file:$j@2:start") ;;
    org.eclipse.core.runtime) entries+=("reference:file:$j@4:start") ;;
    *) entries+=("reference:file:$j") ;;
  esac
done
cat > "$CONF/config.ini" <<INI
osgi.bundles=$(IFS=,; echo "${entries[*]}")
osgi.bundles.defaultStartLevel=4
osgi.startLevel=6
eclipse.application=$APP
osgi.instance.area=file:$WS/
eclipse.consoleLog=true
INI

# X server
XPID=; SPID=
if [ -z "${DISPLAY:-}" ]; then
  for n in $(seq 90 120); do [ -e /tmp/.X11-unix/X$n ] || [ -e /tmp/.X$n-lock ] || break; done
  Xvfb ":$n" -screen 0 1440x900x24 -nolisten tcp >"$RUN/xvfb.log" 2>&1 &
  XPID=$!; export DISPLAY=":$n"
  for _ in $(seq 50); do [ -e "/tmp/.X11-unix/X$n" ] && break; sleep 0.1; done
fi
if [ -n "${SHOT:-}" ]; then
  ( sleep "${SHOT_AFTER:-40}"; import -display "$DISPLAY" -window root "$SHOT" && echo "screenshot: $SHOT" >&2 ) &
  SPID=$!
fi
cleanup() { set +e; [ -n "$SPID" ] && kill "$SPID" 2>/dev/null; [ -n "$XPID" ] && kill "$XPID" 2>/dev/null; return 0; }
trap cleanup EXIT

# the launcher's Main shuts the framework down and exits with the application's exit code
export NO_AT_BRIDGE=1 GDK_BACKEND=x11
set +e
java --add-modules=ALL-SYSTEM -Xmx1g -Dosgi.framework="file:$P/org.eclipse.osgi-3.20.0.jar" ${JAVA_OPTS:-} \
     -jar "$P/org.eclipse.equinox.launcher-1.6.800.jar" -install "file:$T/" \
     -configuration "file:$CONF/" -data "$WS" -application "$APP" -consoleLog
rc=$?
set -e
exit $rc
