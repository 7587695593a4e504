#!/bin/sh
# Links the app's resources with those of the AndroidX AARs that Maven copied to target/aar: makes R
# for the app and for each AAR package, and target/app.apk, the resources that Robolectric loads.
# The AARs' classes go to target/classes, the class path of the build and the tests.
set -e
cd target
res= packages=
for aar in aar/*.aar; do
  dir=${aar%.aar}
  unzip -qo $aar -d $dir
  unzip -qo $dir/classes.jar -d classes -x 'META-INF/*'
  if [ -d $dir/res ]; then
    # aapt 1 reads no <id name="..."/> shorthand
    find $dir/res -name values.xml -exec sed -i 's/<id name=/<item type="id" name=/' {} +
    res="$res -S $dir/res"
    packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $dir/AndroidManifest.xml)"
  fi
done
mkdir -p r
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res $res \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages ${packages#:} -J r -F app.apk
javac -nowarn -d classes $(find r -name R.java)
