#!/usr/bin/env bash
# Unpacks the support AARs (classes into target/classes), runs aapt to make R and the resource apk,
# and writes the test_config.properties through which Robolectric finds them.
set -euo pipefail
framework=${1:-/usr/share/android-framework-res/framework-res.apk}
t=target
mkdir -p "$t/aar" "$t/classes" "$t/generated-sources/r" "$t/test-classes/com/android/tools"
res=() pkgs=()
for a in "$t"/aars/*.aar; do
	d="$t/aar/$(basename "$a" .aar)"
	if [ ! -d "$d" ]; then
		unzip -q -o "$a" -d "$d"
		for j in "$d"/classes.jar "$d"/libs/*.jar; do
			[ -f "$j" ] && { unzip -q -o "$j" -d "$t/classes" -x "META-INF/*" || [ $? -le 11 ]; }
		done
	fi
	if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
		res+=(-S "$d/res")
		pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
	fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
	-I "$framework" ${extra:+--extra-packages "$extra"} -J "$t/generated-sources/r" -F "$t/resources.ap_"
base=$(pwd)
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_resources=$base/src/main/res
android_merged_assets=$base/src/main/assets
android_resource_apk=$base/$t/resources.ap_
android_custom_package=net.us.goldrushgo
PROPS
