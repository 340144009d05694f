#!/usr/bin/env bash
# Unpacks each AAR of TARGET/aars into TARGET/aar/NAME, then builds the resources file (TARGET/evdato.ap_)
# and R.java (into GEN) for com.evdato and every library package with Debian's aapt 1,
# from src/main/res and the res/ of each AAR.
set -euo pipefail
target=$1 gen=$2
rm -rf "$target/aar" "$gen"
for aar in "$target"/aars/*.aar; do
  python3 -m zipfile -e "$aar" "$target/aar/$(basename "$aar" .aar)"
done
framework=/usr/share/android-framework-res/framework-res.apk
args=(-S src/main/res) packages=()
for lib in "$target"/aar/*/; do
  [ -f "$lib/AndroidManifest.xml" ] || continue
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$lib/AndroidManifest.xml" | head -n 1)
  [ -n "$pkg" ] && packages+=("$pkg")
  if [ -d "$lib/res" ]; then
    # aapt 1 rejects <id name="x"/> in values files.
    find "$lib/res" -path '*/values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
    args+=(-S "$lib/res")
  fi
done
mkdir -p "$gen" "$target/assets"
extra=$(printf '%s\n' "${packages[@]}" | sort -u | grep -vx com.evdato | paste -sd: -)
aapt package -f -m -J "$gen" -M src/main/AndroidManifest.xml "${args[@]}" --auto-add-overlay \
  --extra-packages "$extra" -I "$framework" -A "$target/assets" -F "$target/evdato.ap_"
