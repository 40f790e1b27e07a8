#!/bin/sh
# Run by Maven (exec-maven-plugin, generate-sources) after dependency:copy-dependencies put the AARs
# in target/aars. Puts the AARs' classes into target/classes; runs aapt over src/main/res + the AARs'
# res/ to make target/gen/**/R.java (app and library packages) and target/app.ap_ (for Robolectric).
# $1 = JDK home, for the optional JNI part at the end.
set -e
T=target X=target/aars/x
rm -rf $X $T/gen; mkdir -p $X/stub/res/values $T/gen $T/classes
S= P=
for f in $T/aars/*.aar; do
  d=$X/$(basename $f .aar)
  unzip -qo $f -d $d
  for j in $d/classes.jar $d/libs/*.jar; do [ ! -f $j ] || unzip -qo $j -d $T/classes; done
  if [ -d $d/res ]; then  # aapt (v1) lacks aapt2's <id name=".."/> shorthand
    grep -rl '<id ' $d/res | xargs -r sed -i 's|<id name="\([^"]*\)"/>|<item type="id" name="\1"/>|g'
    S="$S -S $d/res"
  fi
  [ ! -s $d/R.txt ] || P="$P:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -n1)"
done
# androidx.core declares <attr name="android:lStar"/> (API 31); the API-29 framework-res.apk lacks it,
# so link against a second, tiny "android" package holding just that attr at its public id.
echo '<manifest package="android"/>' > $X/stub/AndroidManifest.xml
echo '<resources><attr name="lStar" format="float"/><public type="attr" name="lStar" id="0x01010647"/></resources>' > $X/stub/res/values/attrs.xml
aapt package -f -x -M $X/stub/AndroidManifest.xml -S $X/stub/res -F $X/stub.apk
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $S -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk -I $X/stub.apk --extra-packages ${P#:} \
  -J $T/gen -F $T/app.ap_ 2>$T/aapt.log || { cat $T/aapt.log; exit 1; }
# JNI: the gmrclib stand-in (stubs/gmrclib) built for this host -> $T/jni/libgmrclib.so
mkdir -p $T/jni && gcc -shared -fPIC -I"$1/include" -I"$1/include/linux" -o $T/jni/libgmrclib.so stubs/gmrclib/gmrclib.c
