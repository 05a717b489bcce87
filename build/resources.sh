#!/usr/bin/env bash
# Does what the Android build would: turns src/main/sql into the asset database, puts the classes
# of each AAR on the class path, and has aapt make R and target/resources.ap_ (assets inside).
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
rm -rf $t/assets $t/aars/unpacked
mkdir -p $t/assets $t/classes $t/test-classes $t/generated-sources/r
sqlite3 $t/assets/hongkong3 < src/main/sql/hongkong3.sql
res=()
pkgs=()
for scope in main test; do
	out=$t/classes
	[ $scope = test ] && out=$t/test-classes
	for aar in $t/aars/$scope/*.aar; do
		d=$t/aars/unpacked/$(basename "$aar" .aar)
		mkdir -p "$d"
		unzip -qo "$aar" -d "$d"
		[ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $out
		[ $scope = main ] || continue
		[ -d "$d/res" ] && res+=(-S "$d/res")
		[ -s "$d/R.txt" ] && pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")")
	done
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
	-A $t/assets -I /usr/share/android-framework-res/framework-res.apk -J $t/generated-sources/r \
	--extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F $t/resources.ap_
