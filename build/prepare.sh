#!/usr/bin/env bash
# Does what Gradle's Android plugin would: unpacks the AARs that Maven copied into target/aars,
# puts their classes on the class path (target/classes, or target/test-classes for test-only
# ones), links the app's and the libraries' resources with Debian's aapt into
# target/resources.ap_, writes the libraries' R classes, merges the assets and tells Robolectric
# where all of it is.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
CAP=node_modules/@capacitor/android/capacitor/src/main
[ -d "$CAP" ] || npm ci --no-audit --no-fund >&2
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk

rm -rf "$T/aar" "$T/aar-res" "$T/generated-sources/r" "$T/merged-assets"
mkdir -p "$T/aar" "$T/aar-res" "$T/generated-sources/r" "$T/classes" "$T/test-classes" "$T/merged-assets"

packages=com.getcapacitor.android
res_args=(-S src/main/res -S "$CAP/res")
unpack() { # $1 = aar, $2 = where its classes go
    local name; name=$(basename "$1" .aar)
    local dir="$T/aar/$name"
    unzip -q -o "$1" -d "$dir"
    if [ -f "$dir/classes.jar" ]; then unzip -q -o "$dir/classes.jar" -d "$2"; fi
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        cp -r "$dir/res" "$T/aar-res/$name"
        res_args+=(-S "$T/aar-res/$name")
        packages+=":$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)"
    fi
}
for aar in "$T"/aars/main/*.aar; do unpack "$aar" "$T/classes"; done
for aar in "$T"/aars/test/*.aar; do
    [ -f "$T/aars/main/$(basename "$aar")" ] || unpack "$aar" "$T/test-classes"
done

# aapt1 quirks: <id name="x"/> is written <item type="id" .../>; core-splashscreen's values-v31
# needs framework attributes newer than API 29; core's android:lStar gets a local attribute of
# the same field name.
find "$T/aar-res" -path '*/values*/*.xml' -exec sed -i -E \
    -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
    -e 's#<attr name="android:lStar"[[:space:]]*/>#<attr name="android_lStar" format="float"/>#g' {} +
rm -rf "$T"/aar-res/*core-splashscreen*/values-v31

cp -r src/main/assets/. "$T/merged-assets/"
cp "$CAP/assets/native-bridge.js" "$T/merged-assets/"

aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M src/main/AndroidManifest.xml "${res_args[@]}" -A "$T/merged-assets" \
    -I "$FRAMEWORK" --extra-packages "$packages" \
    -J "$T/generated-sources/r" -F "$T/resources.ap_"
# The app's own R.java is in src/main/java, its ids pinned by res/values/public.xml.
rm -f "$T/generated-sources/r/app/myagent/mobile/R.java"

mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$PWD/$T/resources.ap_
android_merged_assets=$PWD/$T/merged-assets
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=app.myagent.mobile
PROPS

# Tests resolve host names through this file (surefire's -Djdk.net.hosts.file): the machine's own
# entries (with localhost and its own name), and the release and token hosts on loopback, where
# stubs' ReleaseServer answers for them.
{ cat /etc/hosts 2>/dev/null || true
  for n in localhost "$(uname -n)"; do grep -qw -- "$n" /etc/hosts 2>/dev/null || echo "127.0.0.1 $n"; done
  echo "127.0.0.1 github.com objects.githubusercontent.com release-assets.githubusercontent.com oauth2.googleapis.com"
} > "$T/hosts"
