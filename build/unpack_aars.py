#!/usr/bin/env python3
"""Unpacks every AAR listed in AARS_TXT (a class path as maven-dependency-plugin writes it):
classes.jar and libs/*.jar are merged into CLASSES_DIR (with Kotlin module files and joined service files), and res/, R.txt and the manifest's
package go to RES_DIR/<artifact>/ for the app's aapt step."""
import io, os, re, shutil, sys, zipfile

aars_txt, classes_dir, res_dir = sys.argv[1:4]
paths = [p for p in open(aars_txt).read().strip().split(os.pathsep) if p.endswith(".aar")]
shutil.rmtree(os.path.join(classes_dir, "META-INF", "services"), ignore_errors=True)
os.makedirs(classes_dir, exist_ok=True)
shutil.rmtree(res_dir, ignore_errors=True)
for aar in paths:
    name = os.path.basename(aar)[:-4]
    out = os.path.join(res_dir, name)
    os.makedirs(out)
    with zipfile.ZipFile(aar) as z:
        for entry in z.namelist():
            if entry == "classes.jar" or (entry.startswith("libs/") and entry.endswith(".jar")):
                with zipfile.ZipFile(io.BytesIO(z.read(entry))) as jar:
                    for member in jar.namelist():
                        if member.startswith("META-INF/services/") and not member.endswith("/"):
                            os.makedirs(os.path.join(classes_dir, "META-INF", "services"), exist_ok=True)
                            with open(os.path.join(classes_dir, member), "ab") as f:
                                f.write(jar.read(member).rstrip(b"\n") + b"\n")
                        elif member.endswith((".class", ".kotlin_module")) or (
                                not member.endswith("/") and not member.startswith("META-INF/")):
                            jar.extract(member, classes_dir)
            elif entry.startswith("res/") or entry in ("R.txt", "AndroidManifest.xml"):
                z.extract(entry, out)
    manifest = os.path.join(out, "AndroidManifest.xml")
    if os.path.exists(manifest):
        m = re.search(r'package="([^"]+)"', open(manifest, encoding="utf-8").read())
        if m:
            open(os.path.join(out, "package.txt"), "w").write(m.group(1))
print(f"unpacked {len(paths)} AARs")
