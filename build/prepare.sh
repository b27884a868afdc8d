#!/usr/bin/env bash
# Build steps Maven has no plugin for: AAR classes onto the class path, resources through aapt
# (R and the resource APK Robolectric reads), merged assets, and the native stand-ins.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
mkdir -p $T/classes $T/test-classes $T/generated-sources/r $T/native

# AAR classes: Maven leaves them off the class path, the output folders are on it.
extra=()
res=()
for file in $T/aar/*.aar; do
  name=$(basename "${file%.aar}")
  aar=$T/aar/$name
  if [ "$file" -nt "$aar/.done" ]; then
    rm -rf "$aar" && mkdir -p "$aar" && unzip -qo "$file" -d "$aar"
  fi
  if [ -f "$aar/classes.jar" ] && [ "$aar/classes.jar" -nt "$aar/.done" ]; then
    dest=$T/classes; [ "$name" = monitor ] || [ "$name" = espresso-idling-resource ] && dest=$T/test-classes
    (cd "$dest" && unzip -qo "$OLDPWD/$aar/classes.jar")
  fi
  touch "$aar/.done"
  [ -d "$aar/res" ] && [ -n "$(ls -A "$aar/res")" ] && res+=(-S "$aar/res")
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -1)
  [ -n "$pkg" ] && extra+=("$pkg")
done

# Assets: the app's own, and the stand-in executables from stubs/assets.
rm -rf $T/assets && mkdir -p $T/assets
cp -r src/main/assets/. $T/assets/
[ -d stubs/assets ] && cp -r stubs/assets/. $T/assets/

# The zipped iptables stand-in that IptablesManager extracts from R.raw (first zip entry).
rm -rf $T/stub-res && mkdir -p $T/stub-res/raw
if [ -f stubs/raw/iptables ]; then
  (cd stubs/raw && zip -qX "$OLDPWD/$T/stub-res/raw/iptables_arm7.zip" iptables)
  cp $T/stub-res/raw/iptables_arm7.zip $T/stub-res/raw/iptables_x86.zip
fi

aapt package -f -m --auto-add-overlay \
  --extra-packages "$(IFS=:; echo "${extra[*]}")" \
  -M src/main/AndroidManifest.xml -S src/main/res -S $T/stub-res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -A $T/assets -J $T/generated-sources/r -F $T/resources.apk

# Native stand-ins (stubs/native/lib<name>.c), loaded through java.library.path.
jh=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
for c in stubs/native/*.c; do
  [ -e "$c" ] || continue
  lib=$T/native/$(basename "${c%.c}").so
  [ "$lib" -nt "$c" ] || gcc -shared -fPIC -O2 -I"$jh/include" -I"$jh/include/linux" -o "$lib" "$c" -lpthread
done

# Where Robolectric finds the manifest, resources and assets.
mkdir -p $T/test-classes/com/android/tools
cat > $T/test-classes/com/android/tools/test_config.properties <<P
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.apk
android_merged_assets=$PWD/$T/assets
android_custom_package=app.dalnelia
P
