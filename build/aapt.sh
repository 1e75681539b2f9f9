#!/usr/bin/env bash
# Run by the build (antrun, generate-sources) in target/: unpacks each AAR that copy-dependencies
# left in aar/, puts its classes on the class path (androidx.test's monitor on the test class path
# only), and links src/main/res with every AAR's res through Debian's aapt into the R sources
# (gen-r/) and the resources .ap_ that Robolectric reads.
# Usage: aapt.sh PROJECT_DIR FRAMEWORK_RES_APK
set -eu
base=$1; framework=$2
rm -rf aar-x gen-r; mkdir -p aar-x gen-r classes test-classes
res=(); pkgs=()
for d in aar/*/; do
  n=$(basename "$d"); mkdir -p "aar-x/$n"; unzip -qo "$d"*.aar -d "aar-x/$n"
  dest=classes; case $n in monitor*) dest=test-classes;; esac
  [ -f "aar-x/$n/classes.jar" ] && unzip -qo "aar-x/$n/classes.jar" -d "$dest"
  if [ -d "aar-x/$n/res" ] && [ -n "$(ls "aar-x/$n/res")" ]; then
    # aapt 1 reads only <item type="id" name=…/>, not aapt2's <id name=…/>.
    grep -rl '<id name=' "aar-x/$n/res" | xargs -r sed -i 's/<id name=/<item type="id" name=/g'
    res+=(-S "aar-x/$n/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "aar-x/$n/AndroidManifest.xml" | head -1)")
  fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" \
  "${res[@]}" --extra-packages "$extra" -I "$framework" -J gen-r -F resources.ap_
