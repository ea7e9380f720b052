#!/usr/bin/env bash
# Builds the plug-ins and starts the Eclipse IDE workbench (release 2024-12) with them on $DISPLAY.
#   ./eclipse.sh [launcher arguments...]     e.g. ./eclipse.sh -data /tmp/ws
# The workspace is target/workspace unless -data is given; the launcher's -consoleLog is always on.
# EXTRA_BUNDLES (space-separated jar paths) adds bundles to the platform; SKIP_BUILD=1 skips Maven.
set -euo pipefail
top=$(cd "$(dirname "$0")" && pwd)
[ -n "${SKIP_BUILD:-}" ] || mvn -q -f "$top/pom.xml" package -DskipTests
plugins=$top/platform/target/plugins
conf=$top/target/eclipse/configuration
rm -rf "$conf"  # a fresh configuration area: no cached bundles or extension registry
mkdir -p "$conf" "$top/target/workspace"

# org.w3c.css.sac 1.3.0: Maven's xml-apis-ext classes with the manifest the platform resolves.
sac=$top/target/eclipse/org.w3c.css.sac.jar
if [ ! -f "$sac" ]; then
  printf '%s\n' 'Bundle-ManifestVersion: 2' 'Bundle-SymbolicName: org.w3c.css.sac' 'Bundle-Version: 1.3.0' \
    'Export-Package: org.w3c.css.sac;version="1.3.0",org.w3c.css.sac.helpers;version="1.3.0",org.w3c.dom.smil,org.w3c.dom.svg' \
    > "$top/target/eclipse/sac.mf"
  jar cfm "$sac" "$top/target/eclipse/sac.mf" -C "$top/platform/target/sac" .
fi

# Debian's OSGi builds of batik and commons-jxpath stand in for Maven's jars without headers.
debian=$(for j in /usr/share/java/batik-*[a-z].jar /usr/share/java/commons-jxpath.jar; do
  unzip -p "$j" META-INF/MANIFEST.MF 2>/dev/null | grep -q '^Bundle-SymbolicName' && echo "$j"; done)

bundles=""
for j in "$plugins"/*.jar $debian "$sac" "$top"/00*/target/uk.ac.tordavel.neon.*.jar ${EXTRA_BUNDLES:-}; do
  case $(basename "$j") in
    org.eclipse.osgi-[0-9]*) framework=$j; continue ;;
    org.eclipse.equinox.launcher-*) launcher=$j; continue ;;
    org.eclipse.equinox.common-*|org.apache.felix.scr-*|org.eclipse.equinox.event-*) start=@2:start ;;
    org.eclipse.core.runtime-*) start=@start ;;
    *) start= ;;
  esac
  bundles="$bundles${bundles:+,}reference:file:$j$start"
done
cat > "$conf/config.ini" <<INI
osgi.framework=file:$framework
osgi.bundles=$bundles
osgi.bundles.defaultStartLevel=4
INI

args=("$@")
[[ " $* " == *" -data "* ]] || args+=(-data "$top/target/workspace")
exec java ${VMARGS:-} -jar "$launcher" -configuration "$conf" -application org.eclipse.ui.ide.workbench \
  -consoleLog \
  -pluginCustomization "$top/platform/plugin_customization.ini" "${args[@]}"
