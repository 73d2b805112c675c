#!/usr/bin/env bash
# Android build steps that Maven has no plug-in for here.
#   aapt.sh unpack <aar files dir> <aars dir>   unpacks each AAR into a folder of its own
#   aapt.sh <aars dir> <R source dir> <apk>     makes R for the app and for each AAR's package
#                                               and links the resources that Robolectric reads
set -euo pipefail
cd "$(dirname "$0")"
if [ "$1" = unpack ]; then
  for f in "$2"/*.aar; do
    d="$3/$(basename "$f" .aar)"
    [ -d "$d" ] || { mkdir -p "$d"; (cd "$d" && jar xf "$f"); }
  done
  exit 0
fi
aars=$1; gen=$2; apk=$3
args=(); pkgs=()
for d in "$aars"/*/; do
  [ -d "$d/res" ] && args+=(-S "$d/res")
  m="$d/AndroidManifest.xml"
  [ -f "$m" ] && pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$m" | head -1)")
done
mkdir -p "$gen"
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${args[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$gen" -F "$apk" \
  ${extra:+--extra-packages "$extra"}
