#!/usr/bin/env python3
"""The app's resource step, run by Maven before the compilers:
1. links every source of src/main/java and stubs/java that build/not-in-build.txt doesn't name into one tree
   (paths relative to src/main/java, or starting with stubs/java/);
2. copies each AAR's res/, rewriting what Debian's aapt v1 rejects;
3. runs aapt over the app's res and the libraries' res into resources.ap_ and R.java;
4. writes R for the app's other R packages and for each library, from its R.txt, with aapt's ids;
5. writes Robolectric's test_config.properties."""
import argparse, glob, os, re, shutil, subprocess, sys
import xml.etree.ElementTree as ET

p = argparse.ArgumentParser()
for a in ("root", "list", "aar_res", "android_jar", "out", "test_classes"):
    p.add_argument("--" + a.replace("_", "-"), dest=a, required=True)
args = p.parse_args()
ROOT = os.path.abspath(args.root)
OUT = os.path.abspath(args.out)
APP_PACKAGE = "com.velvador.photostudiopro"
APP_R_ALIASES = ["com.velvador.photostudio", "com.velvador.stickers"]
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"


def link_sources():
    excluded = set()
    for line in open(args.list, encoding="utf-8"):
        line = line.split("#", 1)[0].strip()
        if line:
            excluded.add(line)
    tree = os.path.join(OUT, "generated-sources", "included")
    shutil.rmtree(tree, ignore_errors=True)
    count = 0
    stubs_out = set(e[len("stubs/java/"):] for e in excluded if e.startswith("stubs/java/"))
    for base, skip in ((os.path.join(ROOT, "src", "main", "java"), excluded), (os.path.join(ROOT, "stubs", "java"), stubs_out)):
        for path in glob.glob(os.path.join(base, "**", "*.*"), recursive=True):
            rel = os.path.relpath(path, base)
            if not rel.endswith((".java", ".kt")) or rel in skip:
                continue
            if any(rel.startswith(e) for e in skip if e.endswith("/")):
                continue
            dest = os.path.join(tree, rel)
            os.makedirs(os.path.dirname(dest), exist_ok=True)
            os.symlink(path, dest)
            count += 1
    print(f"resources.py: {count} sources in the build, {len(excluded)} listed out")


def framework_attrs():
    out = subprocess.run(["aapt", "dump", "resources", FRAMEWORK], capture_output=True, text=True).stdout
    return set(re.findall(r"android:attr/(\w+):", out))


def android_attr_ids():
    out = subprocess.run(["javap", "-constants", "-cp", args.android_jar, "android.R$attr"], capture_output=True, text=True).stdout
    return {m.group(1): int(m.group(2)) for m in re.finditer(r"int (\w+) = (-?\d+);", out)}


AAPT_NS = "{http://schemas.android.com/aapt}"
ANDROID_NS = "http://schemas.android.com/apk/res/android"


def split_inline_attrs(path, known):
    """Moves each inline <aapt:attr> into a file of its own and points the parent at it."""
    ET.register_namespace("android", ANDROID_NS)
    ET.register_namespace("aapt", AAPT_NS[1:-1])
    ET.register_namespace("app", "http://schemas.android.com/apk/res-auto")
    tree = ET.parse(path)
    base = os.path.splitext(os.path.basename(path))[0]
    folder = os.path.dirname(path)
    n = [0]

    def walk(el):
        for child in list(el):
            if child.tag == AAPT_NS + "attr":
                attr = child.get("name")
                inner = list(child)[0]
                walk(inner)
                n[0] += 1
                name = f"{base}__{n[0]}"
                ET.ElementTree(inner).write(os.path.join(folder, name + ".xml"), encoding="utf-8", xml_declaration=True)
                prefix, local = attr.split(":") if ":" in attr else ("", attr)
                key = "{%s}%s" % (ANDROID_NS, local) if prefix == "android" else "{http://schemas.android.com/apk/res-auto}" + local
                el.set(key, "@drawable/" + name)
                el.remove(child)
            else:
                walk(child)
    walk(tree.getroot())
    tree.write(path, encoding="utf-8", xml_declaration=True)


SYSTEM_PALETTES = {"neutral1": "neutral", "neutral2": "neutral_variant", "accent1": "primary", "accent2": "secondary", "accent3": "tertiary"}


def system_colour(m):
    """The framework's system colours (API 31+, not in API 29's framework-res) as Material's static tones:
    system_accent1_600 is tone 40 of the primary palette, system_primary_light the light scheme's primary."""
    name = m.group(1)
    shade = re.fullmatch(r"((?:neutral|accent)\d)_(\d+)", name)
    if shade:
        return f"@color/m3_ref_palette_{SYSTEM_PALETTES[shade.group(1)]}{100 - int(shade.group(2)) // 10}"
    scheme = re.fullmatch(r"(\w+)_(light|dark)", name)
    if scheme:
        return f"@color/m3_sys_color_{scheme.group(2)}_{scheme.group(1)}"
    return f"@color/m3_sys_color_{name}"


def filter_library_res(fw_attrs):
    dirs = []
    dest_root = os.path.join(OUT, "lib-res")
    shutil.rmtree(dest_root, ignore_errors=True)
    macros = {}
    libs = sorted(d for d in os.listdir(args.aar_res) if os.path.isdir(os.path.join(args.aar_res, d, "res")))
    for lib in libs:
        for vf in glob.glob(os.path.join(args.aar_res, lib, "res", "values*", "*.xml")):
            for m in re.finditer(r'<macro name="([^"]+)">([^<]*)</macro>', open(vf, encoding="utf-8").read()):
                macros[m.group(1)] = m.group(2)

    def drop_unknown_android(text):
        def attr_sub(m):
            return m.group(0) if m.group(1) in fw_attrs else ""
        text = re.sub(r'\s+android:(\w+)="[^"]*"', attr_sub, text)
        text = re.sub(r'<item name="android:(\w+)"[^>]*>[^<]*</item>', attr_sub, text)
        text = re.sub(r'<attr name="android:(\w+)"\s*/>', attr_sub, text)
        return text

    for lib in libs:
        src = os.path.join(args.aar_res, lib, "res")
        dest = os.path.join(dest_root, lib, "res")
        shutil.copytree(src, dest)
        for path in glob.glob(os.path.join(dest, "**", "*.xml"), recursive=True):
            text = open(path, encoding="utf-8").read()
            orig = text
            folder = os.path.basename(os.path.dirname(path))
            if folder.startswith("values"):
                text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
                text = re.sub(r'<id name="([^"]+)">\s*</id>', r'<item type="id" name="\1"/>', text)
                text = re.sub(r'<macro name="[^"]+">[^<]*</macro>', "", text)
                text = re.sub(r'<attr\s+format="[^"]*"\s+(name="android:\w+")', r"<attr \1", text)
                text = re.sub(r'(<attr name="android:\w+")\s+format="[^"]*"', r"\1", text)
                text = re.sub(r'<dimen name="([^"]+)">([\d.]+%)</dimen>', r'<item type="dimen" format="fraction" name="\1">\2</item>', text)
            if folder.startswith("layout"):
                text = text.replace('"@id/', '"@+id/')
            text = re.sub(r"@macro/(\w+)", lambda m: macros[m.group(1)], text)
            text = re.sub(r"@android:color/system_(\w+)", system_colour, text)
            text = drop_unknown_android(text)
            if text != orig:
                open(path, "w", encoding="utf-8").write(text)
            if "aapt:attr" in text:
                split_inline_attrs(path, fw_attrs)
        dirs.append((lib, dest))
    return dirs


def parse_r_txt(path):
    entries = {}
    for line in open(path, encoding="utf-8"):
        parts = line.split(None, 3)
        if len(parts) == 4:
            entries[(parts[1], parts[2])] = (parts[0], parts[3].strip())
    return entries


def write_library_r(package, lib, merged, android_ids, gen):
    by_type = {}
    for (typ, name), (kind, value) in lib.items():
        by_type.setdefault(typ, []).append((name, kind, value))
    lines = [f"package {package};", "", "public final class R {"]
    for typ in sorted(by_type):
        lines.append(f"  public static final class {typ} {{")
        if typ != "styleable":
            for name, kind, value in sorted(by_type[typ]):
                v = merged.get((typ, name), ("int", "0"))[1]
                lines.append(f"    public static int {name} = {v};")
        else:
            arrays = [n for n, k, v in by_type[typ] if k == "int[]"]
            owned = {arr: [] for arr in arrays}
            for n, k, v in by_type[typ]:
                owners = [arr for arr in arrays if k == "int" and n.startswith(arr + "_")]
                if owners:
                    arr = max(owners, key=len)
                    owned[arr].append((int(v), n[len(arr) + 1:]))
            for arr in sorted(arrays):
                attrs = owned[arr]
                resolved = []
                for index, attr in attrs:
                    if attr.startswith("android_"):
                        ident = android_ids.get(attr[8:], 0)
                    else:
                        ident = int(merged.get(("attr", attr), ("int", "0"))[1], 0)
                    resolved.append((ident & 0xFFFFFFFF, attr))
                resolved.sort()
                lines.append(f"    public static int[] {arr} = {{ " + ", ".join(hex(i) for i, _ in resolved) + " };")
                for pos, (_, attr) in enumerate(resolved):
                    lines.append(f"    public static int {arr}_{attr} = {pos};")
        lines.append("  }")
    lines.append("}")
    folder = os.path.join(gen, *package.split("."))
    os.makedirs(folder, exist_ok=True)
    open(os.path.join(folder, "R.java"), "w", encoding="utf-8").write("\n".join(lines) + "\n")


def main():
    link_sources()
    fw_attrs = framework_attrs()
    android_ids = android_attr_ids()
    lib_dirs = filter_library_res(fw_attrs)
    gen = os.path.join(OUT, "generated-sources", "r")
    shutil.rmtree(gen, ignore_errors=True)
    os.makedirs(gen)
    app_res = os.path.join(ROOT, "src", "main", "res")
    assets = os.path.join(ROOT, "src", "main", "assets")
    manifest = os.path.join(ROOT, "src", "main", "AndroidManifest.xml")
    apk = os.path.join(OUT, "resources.ap_")
    cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "-M", manifest, "-I", FRAMEWORK,
           "-F", apk, "-J", gen, "--output-text-symbols", OUT]
    if os.path.isdir(assets):
        cmd += ["-A", assets]
    cmd += ["-S", app_res] + sum((["-S", d] for _, d in lib_dirs), [])
    res = subprocess.run(cmd, capture_output=True, text=True)
    if res.returncode != 0:
        sys.stderr.write(res.stdout + res.stderr)
        sys.exit("resources.py: aapt failed")
    merged = parse_r_txt(os.path.join(OUT, "R.txt"))
    app_r = open(os.path.join(gen, *APP_PACKAGE.split("."), "R.java"), encoding="utf-8").read()
    for alias in APP_R_ALIASES:
        folder = os.path.join(gen, *alias.split("."))
        os.makedirs(folder, exist_ok=True)
        open(os.path.join(folder, "R.java"), "w", encoding="utf-8").write(
            app_r.replace(f"package {APP_PACKAGE};", f"package {alias};", 1))
    by_package = {}
    for lib in os.listdir(args.aar_res):
        pkg_file = os.path.join(args.aar_res, lib, "package.txt")
        r_txt = os.path.join(args.aar_res, lib, "R.txt")
        if os.path.exists(pkg_file) and os.path.exists(r_txt):
            pkg = open(pkg_file).read().strip()
            if pkg not in [APP_PACKAGE] + APP_R_ALIASES:
                by_package.setdefault(pkg, {}).update(parse_r_txt(r_txt))
    for pkg, entries in by_package.items():
        if entries:
            write_library_r(pkg, entries, merged, android_ids, gen)
    packages = [APP_PACKAGE] + APP_R_ALIASES + list(by_package)
    conf = os.path.join(args.test_classes, "com", "android", "tools")
    os.makedirs(conf, exist_ok=True)
    with open(os.path.join(conf, "test_config.properties"), "w") as f:
        f.write(f"android_merged_manifest={manifest}\n")
        f.write(f"android_merged_assets={assets}\n")
        f.write(f"android_resource_apk={apk}\n")
        f.write(f"android_custom_package={APP_PACKAGE}\n")
    print(f"resources.py: resources.ap_ and R for {len(packages)} packages written")


main()
