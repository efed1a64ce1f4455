#!/usr/bin/env bash
# Called by pom.xml before compiling: unpacks the AARs of target/libs (classes onto the class path,
# res beside them), mends the library resources that Debian's aapt (v1) cannot read, builds
# target/resources.ap_ and compiles the libraries' R classes. The app's own R.java is committed.
set -e
cd "$(dirname "$0")"
t=target
rm -rf $t/aar $t/r
mkdir -p $t/aar $t/r $t/classes $t/test-classes
for a in $t/libs/*.aar; do
  d=$t/aar/$(basename "$a" .aar)
  unzip -qo "$a" -d "$d"
  case $a in *monitor*) out=$t/test-classes ;; *) out=$t/classes ;; esac
  unzip -qo "$d/classes.jar" -d $out
done
rm -rf $t/aar/*/res/*-v3?
res=$(ls -d $t/aar/*/res)
find $res -name '*.xml' | xargs sed -i -E \
  -e 's/<id name=/<item type="id" name=/g' \
  -e 's/(<attr) format="[^"]*" (name="android:)/\1 \2/g' \
  -e 's/<dimen ([^>]*)>([0-9.]+%)<\/dimen>/<item type="dimen" \1>\2<\/item>/'
find $t/aar/material*/res/layout* -name '*.xml' | xargs sed -i 's/"@id\//"@+id\//g'
aapt package -f -m --auto-add-overlay -I /usr/share/android-framework-res/framework-res.apk \
  -M src/main/AndroidManifest.xml -S src/main/res $(printf -- '-S %s ' $res) -J $t/r -F $t/resources.ap_ \
  --extra-packages androidx.appcompat:androidx.appcompat.resources:androidx.cardview:androidx.constraintlayout.widget:androidx.coordinatorlayout:androidx.core:androidx.drawerlayout:androidx.lifecycle.runtime:androidx.lifecycle.viewmodel:androidx.recyclerview:androidx.savedstate:androidx.transition:androidx.viewpager2:com.google.android.material
rm $t/r/galralix/cerradura/R.java
javac -nowarn -d $t/classes $(find $t/r -name R.java)
