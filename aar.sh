#!/usr/bin/env bash
# Run by the pom (generate-sources) with the local repository as $1. Maven cannot resolve the
# Gradle-made POMs of the Android libraries, so their graph is listed here flat (each artifact once,
# highest version asked for; of Kotlin-multiplatform ones only the -android part, which holds the
# classes): this fetches them, unpacks their classes into target/classes (test ones
# into target/test-classes), links all resources with aapt into target/app.apk with R classes for
# the libraries (the app keeps its own R.java) and tells Robolectric where the apk is.
set -e
cd "$(dirname "$0")"
T=$PWD/target
MAIN="androidx.activity:activity:1.9.3:aar androidx.activity:activity-compose:1.9.3:aar
androidx.annotation:annotation-experimental:1.4.1:aar androidx.annotation:annotation-jvm:1.8.1:jar
androidx.arch.core:core-common:2.2.0:jar androidx.arch.core:core-runtime:2.2.0:aar
androidx.autofill:autofill:1.0.0:aar androidx.collection:collection-jvm:1.4.4:jar
androidx.collection:collection-ktx:1.4.4:jar androidx.concurrent:concurrent-futures:1.1.0:jar
androidx.core:core:1.13.1:aar androidx.core:core-ktx:1.13.0:aar
androidx.customview:customview:1.0.0:aar androidx.customview:customview-poolingcontainer:1.0.0:aar
androidx.emoji2:emoji2:1.3.0:aar androidx.fragment:fragment:1.1.0:aar
androidx.graphics:graphics-path:1.0.1:aar androidx.interpolator:interpolator:1.0.0:aar
androidx.loader:loader:1.0.0:aar androidx.profileinstaller:profileinstaller:1.3.1:aar
androidx.savedstate:savedstate:1.2.1:aar androidx.savedstate:savedstate-ktx:1.2.1:aar
androidx.startup:startup-runtime:1.1.1:aar androidx.tracing:tracing:1.1.0:aar
androidx.versionedparcelable:versionedparcelable:1.1.1:aar androidx.viewpager:viewpager:1.0.0:aar
com.google.android.gms:play-services-basement:18.4.0:aar com.google.android.gms:play-services-tasks:18.2.0:aar
com.google.errorprone:error_prone_annotations:2.26.0:jar com.google.guava:listenablefuture:1.0:jar
com.google.firebase:firebase-annotations:16.2.0:jar com.google.firebase:firebase-common:21.0.0:aar
com.google.firebase:firebase-components:18.0.0:aar javax.inject:javax.inject:1:jar
org.jetbrains.kotlinx:atomicfu-jvm:0.17.0:jar"
for a in common-java8:2.6.1:jar common-jvm:2.8.7:jar livedata:2.0.0:aar livedata-core:2.8.7:aar process:2.4.1:aar \
  runtime-android:2.8.7:aar runtime-compose-android:2.8.7:aar viewmodel-android:2.8.7:aar \
  viewmodel-compose-android:2.8.7:aar viewmodel-ktx:2.8.7:aar viewmodel-savedstate:2.8.7:aar; do
  MAIN+=" androidx.lifecycle:lifecycle-$a"; done
for a in animation:animation animation:animation-core foundation:foundation foundation:foundation-layout \
  material:material-icons-core material:material-ripple runtime:runtime runtime:runtime-saveable ui:ui \
  ui:ui-geometry ui:ui-graphics ui:ui-text ui:ui-unit ui:ui-util; do
  MAIN+=" androidx.compose.$a-android:1.7.6:aar"; done
MAIN+=" androidx.compose.material3:material3-android:1.3.1:aar"
TEST="androidx.compose.ui:ui-test-android:1.7.6:aar androidx.compose.ui:ui-test-junit4-android:1.7.6:aar
androidx.test:annotation:1.0.1:aar androidx.test:core:1.5.0:aar androidx.test:monitor:1.8.0:aar
androidx.test:runner:1.5.0:aar androidx.test.ext:junit:1.1.5:aar androidx.test.services:storage:1.4.2:aar
androidx.test.espresso:espresso-core:3.5.0:aar androidx.test.espresso:espresso-idling-resource:3.7.0:aar"
PLUGIN=org.jetbrains.kotlin:kotlin-compose-compiler-plugin:2.1.0:jar
mkdir -p $T/lib $T/classes $T/test-classes/com/android/tools
{ echo '<project xmlns="http://maven.apache.org/POM/4.0.0"><modelVersion>4.0.0</modelVersion><groupId>x</groupId><artifactId>x</artifactId><version>1</version><dependencies>'
  for c in $MAIN $TEST $PLUGIN; do IFS=: read g a v t <<<"$c"
    echo "<dependency><groupId>$g</groupId><artifactId>$a</artifactId><version>$v</version><type>$t</type><exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>"
  done; echo '</dependencies></project>'; } > $T/lib/pom.xml
mvn -q -B -f $T/lib/pom.xml ${1:+-Dmaven.repo.local=$1} org.apache.maven.plugins:maven-dependency-plugin:3.8.1:copy-dependencies -DoutputDirectory=$T/lib
rm -rf $T/aar $T/r; mkdir $T/aar $T/r
S= P=
unpack() { # $1: where the classes go, then the coordinates
  local d=$1 c g a v t x j; shift
  for c; do IFS=: read g a v t <<<"$c"; x=$T/aar/$g.$a
    if [ $t = jar ]; then unzip -qo $T/lib/$a-$v.jar -d $d; continue; fi
    unzip -qo $T/lib/$a-$v.aar -d $x
    for j in $x/classes.jar $x/libs/*.jar; do [ ! -f $j ] || unzip -qo $j -d $d; done
    if [ $d = $T/classes ]; then
      [ ! -d $x/res ] || S+=" -S $x/res"
      [ ! -s $x/R.txt ] || P+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $x/AndroidManifest.xml)
    fi
  done
}
unpack $T/classes $MAIN
unpack $T/test-classes $TEST
# Debian's aapt rejects the AARs' <id name=".."/> shorthand, and the framework-res.apk (API 29) it
# links against lacks android:lStar (API 31): rewrite the one, drop the other.
find $T/aar -path '*/res/*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/g' \
  -e 's/ android:lStar="[^"]*"//g' -e '/<attr name="android:lStar"\/>/d' {} +
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $S \
  -I /usr/share/android-framework-res/framework-res.apk -J $T/r --extra-packages ${P#:} -F $T/app.apk
rm $T/r/com/milaria/parent/R.java
javac -nowarn -d $T/classes $(find $T/r -name R.java)
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.milaria.parent\n' \
  $PWD/src/main/AndroidManifest.xml $T/app.apk > $T/test-classes/com/android/tools/test_config.properties
