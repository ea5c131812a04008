#!/usr/bin/env bash
# Maven puts no AAR on a class path: this unpacks each AAR that the dependency plugin listed
# (target/aars-main.txt, target/aars-test.txt), puts its classes into target/classes (test-only
# AARs into target/test-classes), then runs aapt over the app's resources and the AARs' resources
# into target/resources.ap_ and the R classes under target/generated-sources/r.
# $1: the framework-res.apk that aapt links against.
set -euo pipefail
cd "$(dirname "$0")/../.."
framework="$1"
out=target/aars
rm -rf "$out"
mkdir -p "$out" target/classes target/test-classes target/generated-sources/r

# Project packages whose code imports an R of its own.
packages="ch.nth.android.apload.blog:ch.nth.android.apload.calendar:ch.nth.android.apload.common"
packages="$packages:ch.nth.android.apload.contact:ch.nth.android.apload.gallery"
packages="$packages:ch.nth.android.pdf:ch.nth.android.support.v14.widget"

main_list=$(cat target/aars-main.txt 2>/dev/null || true)
test_list=$(cat target/aars-test.txt 2>/dev/null || true)
res_args=()
n=0
unpack() { # $1 aar, $2 classes folder
    n=$((n + 1))
    local dir="$out/$n"
    mkdir -p "$dir"
    unzip -qo "$1" -d "$dir"
    if [ -f "$dir/classes.jar" ]; then unzip -qo "$dir/classes.jar" -d "$2" -x 'META-INF/*' 2>/dev/null || [ $? = 11 ]; fi
    for jar in "$dir"/libs/*.jar; do
        [ -f "$jar" ] && { unzip -qo "$jar" -d "$2" -x 'META-INF/*' 2>/dev/null || [ $? = 11 ]; }
    done
    local pkg
    pkg=$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
    # The androidx AARs are here for FlexboxLayout's classes only; their resources repeat the
    # support library's attributes in other formats, which aapt refuses.
    case "$pkg" in androidx.*) return 0;; esac
    if [ -s "$dir/R.txt" ] && [ -d "$dir/res" ]; then
        res_args+=(-S "$dir/res")
        packages="$packages:$pkg"
    fi
}
IFS=':' read -r -a mains <<< "$main_list"
for aar in "${mains[@]}"; do [ -n "$aar" ] && unpack "$aar" target/classes; done
IFS=':' read -r -a tests <<< "$test_list"
for aar in "${tests[@]}"; do
    [ -n "$aar" ] || continue
    case ":$main_list:" in *":$aar:"*) continue;; esac
    unpack "$aar" target/test-classes
done

aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" -A src/main/assets \
    -I "$framework" --extra-packages "$packages" \
    -J target/generated-sources/r -F target/resources.ap_
