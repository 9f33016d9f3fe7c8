#!/usr/bin/env bash
# Starts an Eclipse IDE workbench with this plug-in, on the bundles that the test run lists in
# target/work/configuration/config.ini less the test bundles (the build runs first if it never ran).
set -e
cd "$(dirname "$0")"
[ -f target/work/configuration/config.ini ] || ./mvnw -B -q verify
conf=target/ide/configuration
mkdir -p "$conf"
grep -vE '^osgi\.(dev|install\.area)=' target/work/configuration/config.ini \
  | sed -E 's/(=|,)reference\\:file\\:[^,]*(surefire|junit|opentest4j|-test-)[^,]*/\1/g; s/=,/=/; s/,,+/,/g; s/,$//' \
  > "$conf/config.ini"
exec java -jar ~/.m2/repository/org/eclipse/platform/org.eclipse.equinox.launcher/1.7.100/org.eclipse.equinox.launcher-1.7.100.jar \
  -clean -configuration "$conf" -data "${WORKSPACE:-$HOME/sdk-terminal-workspace}" \
  -application org.eclipse.ui.ide.workbench -consoleLog "$@"
