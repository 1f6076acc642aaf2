#!/usr/bin/env bash
# Android resources + AAR classes for a Maven build, with Debian's aapt (v1) and framework-res (API 29).
# Called by exec-maven-plugin in phase generate-sources:
#   android-res.sh BASEDIR TARGETDIR APP_PACKAGE FRAMEWORK_RES_APK [APP_EXTRA_PACKAGES a:b:c]
# 1. unpacks every AAR listed in TARGETDIR/aar.classpath (written by dependency:build-classpath,
#    includeTypes=aar: direct + transitive, all scopes) into TARGETDIR/aar/N-name/,
# 2. unzips their classes.jar and libs/*.jar into TARGETDIR/classes (on javac/kotlinc/test classpath),
# 3. rewrites the AAR res that aapt v1 / API-29 framework-res reject (see the perl below),
# 4. runs aapt once over src/main/res + every AAR's res: R.java for APP_PACKAGE and, through
#    --extra-packages, for each AAR's package (taken from its AndroidManifest.xml), plus resources.ap_,
# 5. turns the library R classes into tiny subclasses of the app's R classes (same ids, much less javac),
# 6. writes test-classes/com/android/tools/test_config.properties for Robolectric.
# Needs bash, unzip (or the JDK's jar), perl (perl-base), aapt, android-framework-res.
set -euo pipefail
B=$1 T=$2 PKG=$3 FW=$4 APPX=${5:-}
X="$T/aar"; R="$T/generated-sources/r"; TC="$T/test-classes/com/android/tools"
if ! command -v aapt >/dev/null || [ ! -f "$FW" ]; then   # a fresh Debian machine: install the two packages
  if [ "$(id -u)" = 0 ] && command -v apt-get >/dev/null; then
    echo "android-res.sh: apt-get install aapt android-framework-res unzip" >&2
    apt-get update -qq && DEBIAN_FRONTEND=noninteractive apt-get install -y -qq aapt android-framework-res unzip >/dev/null
  else echo "android-res.sh: needs aapt and $FW (Debian: apt-get install aapt android-framework-res)" >&2; exit 1; fi
fi
rm -rf "$X" "$R"; mkdir -p "$X" "$R" "$T/classes" "$TC"
unz() { if command -v unzip >/dev/null; then unzip -qo "$1" -d "$2"; else (cd "$2" && jar xf "$1"); fi; }
RES=(-S "$B/src/main/res"); ASSETS=(); PKGS=()
# public android:attr names this framework-res knows (API 29); newer ones (lStar, ...) get neutralised
aapt dump resources "$FW" | sed -n 's#.* android:attr/\([A-Za-z0-9_]*\): .*#\1#p' > "$X/fw-attrs.txt"
# AAR res are aapt2 output for a newer SDK: rewrite what aapt v1 + the API-29 framework-res reject
read -r -d '' FIX <<'PERL' || true
use strict; use File::Path;
my ($attrs, $dir) = @ARGV; my (%k, %macro);
open my $f, '<', $attrs or die; chomp(my @a = <$f>); %k = map { $_ => 1 } @a;
opendir my $dh, $dir or die;                                          # res for API >= 30 only: drop
for (grep /-v(3\d|[4-9]\d|\d{3})(-|$)/, readdir $dh) { File::Path::rmtree("$dir/$_") }
my @files = glob("$dir/*/*.xml");
local $/; my %text = map { open my $h, '<', $_ or die; ($_ => scalar <$h>) } @files;
for (grep m{/values[^/]*/}, @files) { $macro{$1} = $2 while $text{$_} =~ m{<macro name="([^"]+)">(.*?)</macro>}gs }
for (1 .. 5) { s{\@macro/([\w.]+)}{$macro{$1} // $&}ge for values %macro }
for my $file (@files) {
  my $s = $text{$file}; my $values = $file =~ m{/values[^/]*/};
  $s =~ s{\s*<macro name="[^"]+">.*?</macro>}{}gs;                   # aapt2-only <macro>: inline it
  $s =~ s{\@macro/([\w.]+)}{$macro{$1} // $&}ge;
  $s =~ s{<id (name="[^"]*") */>}{<item type="id" $1/>}g;               # aapt2-only <id name=".."/>
  $s =~ s{<dimen (name="[^"]*")>([-\d.]+%p?)</dimen>}{<item $1 type="dimen" format="fraction">$2</item>}g;
  $s =~ s{<attr format="[^"]*" (name="android:\w+")}{<attr $1}g;      # "attribute already defined"
  $s =~ s{<attr name="android:(\w+)" */>}{$k{$1} ? $& : qq(<attr name="android_$1" format="float|integer|boolean|color|dimension|reference|string"/>)}ge;  # keeps R.styleable.X_android_lStar
  $s =~ s{^[^\n]*<item name="android:(\w+)"[^\n]*\n}{$k{$1} ? $& : ""}gme;  # style items for newer attrs
  $s =~ s{ android:(\w+)="[^"]*"}{$k{$1} ? $& : ""}ge;                 # newer attrs in layouts/drawables
  $s =~ s{"\@id/}{"\@+id/}g unless $values;                         # aapt2 allows forward @id refs
  if ($s ne $text{$file}) { open my $w, '>', $file or die; print $w $s }
}
PERL
if [ -d "$B/src/main/assets" ]; then ASSETS=(-A "$B/src/main/assets"); fi
IFS=: read -ra AARS < "$T/aar.classpath" || true; i=0   # file has no final newline
for aar in "${AARS[@]}"; do
  i=$((i+1)); d="$X/$i-$(basename "$aar" .aar)"; mkdir -p "$d"; unz "$aar" "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do if [ -f "$j" ]; then unz "$j" "$T/classes"; fi; done
  if [ -d "$d/res" ]; then RES+=(-S "$d/res"); perl -e "$FIX" "$X/fw-attrs.txt" "$d/res"; fi
  PKGS+=("$(tr '\n' ' ' < "$d/AndroidManifest.xml" | sed -n 's/.*[[:space:]]package="\([^"]*\)".*/\1/p')")
done
EXTRA=$(printf '%s\n' "${PKGS[@]}" ${APPX//:/ } | grep -vxF -e "$PKG" -e '' | sort -u | paste -sd: - || true)
aapt package -f -m --auto-add-overlay \
  -M "$B/src/main/AndroidManifest.xml" "${RES[@]}" "${ASSETS[@]}" -I "$FW" \
  -J "$R" ${EXTRA:+--extra-packages "$EXTRA"} -F "$T/resources.ap_"
# aapt v1 writes the FULL R (every resource) once per --extra-packages package; replace those copies by
# subclasses of the app's R classes: the JVM resolves getstatic lib/R$styleable.X through the superclass
APPR="$R/${PKG//.//}/R.java"; sed -i 's/public static final class/public static class/' "$APPR"
INNER=$(sed -n 's/^ *public static class \([a-z_]*\) {.*/\1/p' "$APPR")
for f in $(find "$R" -name R.java ! -path "$APPR"); do
  p=$(sed -n 's/^package \(.*\);/\1/p' "$f")
  { echo "package $p;"; echo "public final class R {"
    for c in $INNER; do echo "  public static final class $c extends $PKG.R.$c {}"; done; echo "}"; } > "$f"
done
printf '%s\n' "android_merged_manifest=$B/src/main/AndroidManifest.xml" \
  "android_resource_apk=$T/resources.ap_" "android_custom_package=$PKG" > "$TC/test_config.properties"
