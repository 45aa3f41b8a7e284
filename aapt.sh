#!/usr/bin/env bash
# Run by Maven at generate-sources: unpacks the AndroidX .aar files that copy-dependencies left in
# target/aar-main and target/aar-test, and runs Debian's aapt on the app's and their resources.
set -euo pipefail
cd target
rm -rf aar r && mkdir -p aar r classes test-classes
res=() packages=()
for aar in aar-main/*.aar aar-test/*.aar; do
  name=$(basename "$aar" .aar)
  out=classes
  if [[ $aar == aar-test/* ]]; then
    [ -f "aar-main/$name.aar" ] && continue
    out=test-classes
  fi
  unzip -qo "$aar" -d "aar/$name"
  [ -f "aar/$name/classes.jar" ] && unzip -qo "aar/$name/classes.jar" -d "$out"
  if [ "$out" = classes ] && [ -d "aar/$name/res" ]; then
    # This aapt doesn't know the <id name=…/> shorthand.
    find "aar/$name/res" -path '*/values*' -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
    res+=(-S "aar/$name/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "aar/$name/AndroidManifest.xml" | head -n 1)")
  fi
done
aapt package -f -m --auto-add-overlay --non-constant-id -M ../src/main/AndroidManifest.xml -S ../src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -J r -F classes/resources.ap_
# The committed R.java is the app's own R.
rm r/icu/moonframe/tv/R.java
javac -nowarn -d classes $(find r -name R.java)
