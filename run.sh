#!/usr/bin/env bash
# Starts the Eclipse runtime that `./mvnw verify` materializes, with the plug-in installed.
#   ./run.sh headless <workspace> [-Dagent.…=…]   the headless application (de.zalnonor.eclipseagent.headless)
#   ./run.sh ide      <workspace> [-Dagent.…=…]   the IDE workbench (under Xvfb when DISPLAY is unset)
set -euo pipefail
mode=${1:-}; ws=${2:-}
if [ -z "$mode" ] || [ -z "$ws" ]; then echo "usage: $0 headless|ide <workspace> [-Dkey=value ...]" >&2; exit 2; fi
shift 2
here=$(cd "$(dirname "$0")" && pwd)
product=$(ls -d "$here"/de.zalnonor.eclipseagent.product/target/products/*/linux/gtk/* | head -1)
java="${JAVA_HOME:-$(ls -d /usr/lib/jvm/temurin-25-jdk-* | head -1)}/bin/java"
mkdir -p "$ws"; ws=$(cd "$ws" && pwd)
app=()
[ "$mode" = headless ] && app=(-application de.zalnonor.eclipseagent.headless)
if [ "$mode" = ide ] && [ -z "${DISPLAY:-}" ]; then
  Xvfb :97 -screen 0 1600x1000x24 -nolisten tcp & xvfb=$!; trap 'kill $xvfb' EXIT
  export DISPLAY=:97; sleep 1
fi
cd "$product"
"$java" "$@" -jar plugins/org.eclipse.equinox.launcher_*.jar "${app[@]}" -data "$ws" -consoleLog -nosplash
