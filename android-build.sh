#!/usr/bin/env bash
# Build step run by Maven in generate-sources (see ANDROID notes in README.md):
# unzips the classes of every AAR into the class folders javac and surefire use,
# then runs aapt over the app's resources and the AARs' resources to make R and resources.ap_.
set -euo pipefail
cd "$(dirname "$0")/target"
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk

unpack() { # list-file class-folder
  tr ':' '\n' < "$1" | while read -r aar; do
    [ -n "$aar" ] || continue
    dir="aars/$(basename "$aar" .aar)"
    mkdir -p "$dir" "$2"
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
      if [ -f "$jar" ]; then unzip -qo "$jar" -d "$2"; fi
    done
  done
  rm -f "$2/module-info.class"
}

inputs="$(cat main-aars.txt test-aars.txt)"
if [ "$(cat aars.stamp 2>/dev/null)" != "$inputs" ]; then
  rm -rf aars classes test-classes
  unpack main-aars.txt classes
  unpack test-aars.txt test-classes
  echo "$inputs" > aars.stamp
fi

# the packages whose R some library's bytecode refers to
used=" $(grep -rhoa '[A-Za-z0-9_/]*/R\$' classes test-classes | sort -u | tr '/' '.' | tr '\n' ' ') "
res=(-S ../src/main/res)
pkgs=""
for dir in aars/*/; do
  [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ] && res+=(-S "$dir/res")
  pkg=$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
  case "$used" in *"$pkg.R\$ "*) pkgs="$pkgs:$pkg";; esac
done
pkgs=$(echo "${pkgs#:}" | tr ':' '\n' | sort -u | paste -sd:)
mkdir -p generated-sources/r
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml "${res[@]}" \
  --extra-packages "$pkgs" -I "$FRAMEWORK" \
  -J generated-sources/r -F resources.ap_
