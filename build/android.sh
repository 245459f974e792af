#!/usr/bin/env bash
# Bước Android của bản build Maven (thay Gradle): bung lớp của các AAR vào target/classes và
# target/test-classes, rồi dùng aapt của Debian làm R.java (app + từng thư viện có res) và
# target/resources.ap_ (res + assets) cho Robolectric nạp.
# Gọi từ pom.xml (generate-sources): bash build/android.sh <thư mục src/main của Capacitor>
set -euo pipefail
cap="$1"
t=target
fw=/usr/share/android-framework-res/framework-res.apk
out=$t/resources.ap_

# Không đổi gì thì bỏ qua, kẻo lần build nào cũng dịch lại hết
if [ -f "$out" ] && [ -z "$(find src/main/AndroidManifest.xml src/main/res src/main/assets $t/aar $t/aar-test -newer "$out" 2>/dev/null | head -1)" ]; then
  exit 0
fi
rm -rf $t/aar-x $t/aar-res $t/assets $t/generated-sources/r
mkdir -p $t/aar-x $t/aar-res $t/assets $t/generated-sources/r $t/classes $t/test-classes

# Lớp của AAR: classes.jar và libs/*.jar
bung() { # <thư mục aar> <đích>
  for a in "$1"/*.aar; do
    [ -e "$a" ] || continue
    x=$t/aar-x/$(basename "$a" .aar)
    unzip -qo "$a" -d "$x"
    for j in "$x"/classes.jar "$x"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$2" -x 'META-INF/*'; done
  done
  return 0
}
bung $t/aar $t/classes
bung $t/aar-test $t/test-classes

# Res của AAR: aapt v1 không đọc <id name="x"/> → <item type="id" name="x"/>
resArgs=() goi=()
for x in $t/aar-x/*; do
  [ -d "$x/res" ] && [ -n "$(ls -A "$x/res")" ] || continue
  r=$t/aar-res/$(basename "$x")
  cp -r "$x/res" "$r"
  find "$r" -path '*/values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' {} +
  resArgs+=(-S "$r")
  goi+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$x/AndroidManifest.xml" | head -1)")
done
for x in $t/aar-x/*; do [ -d "$x/assets" ] && cp -r "$x/assets/." $t/assets/; done
cp -r "$cap/assets/." $t/assets/
[ -d src/main/assets ] && cp -r src/main/assets/. $t/assets/

# Thuộc tính mới hơn API 29 mà res của AAR dùng: một gói framework phụ rất nhỏ
mkdir -p $t/fw-phu/res/values
cat > $t/fw-phu/AndroidManifest.xml <<'M'
<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>
M
cat > $t/fw-phu/res/values/attrs.xml <<'A'
<resources>
  <attr name="lStar" format="float"/><public type="attr" name="lStar" id="0x01010647"/>
  <attr name="windowSplashScreenBackground" format="color"/><public type="attr" name="windowSplashScreenBackground" id="0x0101062c"/>
  <attr name="windowSplashScreenAnimatedIcon" format="reference"/><public type="attr" name="windowSplashScreenAnimatedIcon" id="0x0101062d"/>
  <attr name="windowSplashScreenAnimationDuration" format="integer"/><public type="attr" name="windowSplashScreenAnimationDuration" id="0x0101062e"/>
  <attr name="windowSplashScreenIconBackgroundColor" format="color"/><public type="attr" name="windowSplashScreenIconBackgroundColor" id="0x01010630"/>
</resources>
A
aapt package -f -x -M $t/fw-phu/AndroidManifest.xml -S $t/fw-phu/res -I $fw -F $t/fw-phu.apk

extra=$(IFS=:; echo "com.getcapacitor.android:${goi[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res -S "$cap/res" "${resArgs[@]}" \
  -I $fw -I $t/fw-phu.apk -J $t/generated-sources/r --extra-packages "$extra" -A $t/assets -0 tflite -F $out
[ -f $out ] && [ -f $t/generated-sources/r/com/eldaza/assist/R.java ] || { echo "aapt hỏng"; exit 1; }
