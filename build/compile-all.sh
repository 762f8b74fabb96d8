#!/usr/bin/env bash
# Compiles the whole target set (every source but the files kept out for good, pending ones
# included) into a scratch folder and prints the error count per file, most first.
# Needs one `mvn -q initialize generate-sources` first (AARs unpacked, class path written).
#   build/compile-all.sh            error count per file, then the total
#   build/compile-all.sh -v [FILE]  the errors themselves (of FILE only, if given)
set -uo pipefail
top=$(cd "$(dirname "$0")/.." && pwd); cd "$top"
tmp=$(mktemp -d); trap 'rm -rf "$tmp"' EXIT
# The out-for-good patterns from the pom.
sed -n '/OUT-FOR-GOOD-BEGIN/,/OUT-FOR-GOOD-END/s#.*<exclude>\(.*\)</exclude>.*#\1#p' pom.xml > "$tmp/out"
python3 - "$tmp/out" > "$tmp/files" <<'PY'
import os, re, sys
pats = [re.compile('^' + re.escape(p).replace(r'\*\*/', '(.*/)?').replace(r'\*', '[^/]*') + '$')
        for p in open(sys.argv[1]).read().split()]
for root in ('src/main/java', 'stubs'):
    for d, _, fs in sorted(os.walk(root)):
        for f in sorted(fs):
            rel = os.path.relpath(os.path.join(d, f), root)
            if f.endswith('.java') and not any(p.match(rel) for p in pats):
                print(os.path.join(d, f))
PY
bash build/android.sh r "$tmp/r" "$tmp/res.ap_" >/dev/null || exit 1
find "$tmp/r" -name '*.java' >> "$tmp/files"
cp=$(cat target/classpath.txt):target/classes
javac -nowarn -proc:none -encoding UTF-8 -Xmaxerrs 100000 -d "$tmp/out.d" -cp "$cp" @"$tmp/files" > "$tmp/log" 2>&1
if [ "${1:-}" = -v ]; then
  if [ -n "${2:-}" ]; then grep -A3 -F "$2:" "$tmp/log"; else cat "$tmp/log"; fi
  exit 0
fi
grep -oE '^[^ :]+\.java:[0-9]+: error' "$tmp/log" | sed 's/:[0-9]*: error//' | sort | uniq -c | sort -rn
echo "total: $(grep -c ': error' "$tmp/log") errors in $(grep -oE '^[^ :]+\.java:[0-9]+: error' "$tmp/log" | sed 's/:[0-9]*: error//' | sort -u | wc -l) files"
