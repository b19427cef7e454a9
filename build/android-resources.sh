#!/usr/bin/env bash
# Does for the Maven build what Android's Gradle plugin does (run by pom.xml in generate-sources):
# puts each AAR's classes on the class paths, links the AARs', Capacitor's and the app's resources
# and assets with Debian's aapt2 into target/resources.ap_, generates the libraries' R classes with
# the ids of the two committed R.java files (checked), and tells Robolectric where all of it is.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
CAP=node_modules/@capacitor/android/capacitor/src/main
W=$T/aapt
rm -rf "$W/aar" "$W/compiled" "$W/assets" "$T/generated-sources/aapt" "$T/resources.ap_"
mkdir -p "$W/aar" "$W/compiled" "$W/assets" "$T/generated-sources/aapt" "$T/classes" \
    "$T/test-classes/com/android/tools"

# Classes: each AAR's classes.jar and libs/*.jar, without META-INF, into the output folder.
unpack_classes() { # aar, destination
    local d
    d=$(mktemp -d)
    (cd "$d" && jar xf "$OLDPWD/$1")
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
        [ -f "$j" ] || continue
        (cd "$2" && jar xf "$j" && rm -rf META-INF)
    done
    rm -rf "$d"
}
for a in "$T"/aars/test/*.aar; do unpack_classes "$a" "$T/test-classes"; done

packages=com.getcapacitor.android
link_res=()
for a in "$T"/aars/main/*.aar; do
    unpack_classes "$a" "$T/classes"
    n=$(basename "$a" .aar)
    d="$W/aar/$n"
    mkdir -p "$d"
    (cd "$d" && jar xf "$OLDPWD/$a" AndroidManifest.xml res assets 2>/dev/null || true)
    [ -d "$d/assets" ] && cp -r "$d/assets/." "$W/assets/"
    if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
        aapt2 compile --dir "$d/res" -o "$W/compiled/$n.zip"
        link_res+=(-R "$W/compiled/$n.zip")
        pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)
        packages="$packages:$pkg"
    fi
done
aapt2 compile --dir "$CAP/res" -o "$W/compiled/capacitor.zip"
aapt2 compile --dir src/main/res -o "$W/compiled/app.zip"
cp -r "$CAP/assets/." "$W/assets/"
cp -r src/main/assets/. "$W/assets/"

# Stable ids: every resource of the committed R.java files, under the app's package.
python3 - "$W/stable-ids.txt" <<'EOF'
import re, sys
out = []
for f in ('src/main/java/com/valvozo/arabamcebimde/R.java',
          'src/main/java/androidx/coordinatorlayout/R.java'):
    kind = None
    for line in open(f):
        m = re.match(r'\s*public static final class (\w+)', line)
        if m:
            kind = m.group(1)
            continue
        m = re.match(r'\s*public static int (\w+) = (\d+);', line)
        if m and kind != 'styleable':
            name = m.group(1).replace('_', '.') if kind == 'style' else m.group(1)
            out.append('com.valvozo.arabamcebimde:%s/%s = 0x%08x' % (kind, name, int(m.group(2))))
open(sys.argv[1], 'w').write('\n'.join(out) + '\n')
EOF

aapt2 link -I "$W/android-framework.jar" --manifest src/main/AndroidManifest.xml \
    --min-sdk-version 23 --target-sdk-version 34 --auto-add-overlay \
    "${link_res[@]}" -R "$W/compiled/capacitor.zip" -R "$W/compiled/app.zip" \
    -A "$W/assets" --stable-ids "$W/stable-ids.txt" \
    --java "$T/generated-sources/aapt" --extra-packages "$packages" -o "$T/resources.ap_"

# The committed R files stay the compiled ones; their ids and arrays must be the linked ones.
python3 - "$T/generated-sources/aapt" <<'EOF'
import os, re, sys
gen = sys.argv[1]
def fields(text):
    out, kind = {}, None
    for m in re.finditer(r'public static final class (\w+)|public static (?:final )?int(\[\])? (\w+) ?= ?(\{[^}]*\}|[^;]+);', text):
        if m.group(1):
            kind = m.group(1)
        else:
            out[(kind, m.group(3))] = [int(v, 0) for v in re.findall(r'0x[0-9a-fA-F]+|\d+', m.group(4))]
    return out
bad = []
for rel in ('com/valvozo/arabamcebimde/R.java', 'androidx/coordinatorlayout/R.java'):
    mine = fields(open('src/main/java/' + rel).read())
    linked = fields(open(os.path.join(gen, rel)).read())
    bad += ['%s %s.%s' % (rel, k[0], k[1]) for k, v in mine.items() if linked.get(k) != v]
    os.remove(os.path.join(gen, rel))
if bad:
    sys.exit('committed R ids differ from the linked ones: ' + ', '.join(bad))
EOF

cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.valvozo.arabamcebimde
EOF
