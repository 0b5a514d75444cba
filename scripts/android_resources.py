#!/usr/bin/env python3
"""Build step (no Android Gradle plugin here): puts the classes of the AAR dependencies on the
class path, rewrites their resources into forms Debian's aapt 1 reads, runs aapt to make R for the
app and every library plus the resources apk, and writes Robolectric's test_config.properties.

Usage: android_resources.py BASEDIR FRAMEWORK_RES_APK
"""
import glob, os, re, shutil, subprocess, sys, zipfile

base, framework = sys.argv[1], sys.argv[2]
target = os.path.join(base, "target")
classes = os.path.join(target, "classes")
work = os.path.join(target, "android")
shutil.rmtree(work, ignore_errors=True)
os.makedirs(classes, exist_ok=True)

dump = subprocess.run(["aapt", "d", "resources", framework], capture_output=True, text=True).stdout
known_attrs = set(re.findall(r"android:attr/(\w+):", dump))
NEW_QUALIFIER = re.compile(r"-v(3\d|[4-9]\d)\b")
ANDROID_ATTR = re.compile(r'\s+android:(\w+)="[^"]*"')


def unknown(name):
    return name not in known_attrs


def rewrite_values(text, dropped):
    text = re.sub(r"<macro name=\"[^\"]+\">[^<]*</macro>", "", text)
    text = re.sub(r"<id name=\"([^\"]+)\"\s*/>", r'<item type="id" name="\1"/>', text)
    text = re.sub(r"<id name=\"([^\"]+)\"\s*>\s*</id>", r'<item type="id" name="\1"/>', text)
    text = re.sub(r"<dimen name=\"([^\"]+)\">([-\d.]+%)</dimen>", r'<item name="\1" type="fraction">\2</item>', text)
    text = re.sub(r"<attr format=\"[^\"]*\" (name=\"android:\w+\")", r"<attr \1", text)
    text = re.sub(r"(<attr name=\"android:\w+\")\s+format=\"[^\"]*\"", r"\1", text)

    def drop_unknown_attrs(block):
        def drop(m):
            dropped.append((block.group(1), m.group(1)))
            return ""
        return re.sub(r"<attr name=\"android:(\w+)\"\s*/>",
                      lambda m: drop(m) if unknown(m.group(1)) else m.group(0), block.group(0))
    text = re.sub(r"<declare-styleable name=\"(\w+)\">.*?</declare-styleable>", drop_unknown_attrs, text, flags=re.S)
    text = re.sub(r"<item name=\"android:(\w+)\">[^<]*</item>",
                  lambda m: "" if unknown(m.group(1)) else m.group(0), text)
    return text


def copy_res(src, dest, macros, dropped):
    for root, _, files in os.walk(src):
        folder = os.path.basename(root)
        if NEW_QUALIFIER.search(folder):
            continue
        for name in files:
            path = os.path.join(root, name)
            out = os.path.join(dest, os.path.relpath(path, src))
            os.makedirs(os.path.dirname(out), exist_ok=True)
            if not name.endswith(".xml"):
                shutil.copy(path, out)
                continue
            text = open(path, encoding="utf-8").read()
            while "@macro/" in text:
                text = re.sub(r"@macro/([\w.]+)", lambda m: macros[m.group(1)], text)
            text = re.sub(r"@dimen/[\w.]+", lambda m: macros.get(m.group(0), m.group(0)), text)
            if folder.startswith("values"):
                text = rewrite_values(text, dropped)
            else:
                text = ANDROID_ATTR.sub(lambda m: "" if unknown(m.group(1)) else m.group(0), text)
                text = text.replace('"@id/', '"@+id/')
            open(out, "w", encoding="utf-8").write(text)


# AAR classes go into target/classes, first on both class paths; their resources are rewritten.
macros, dropped, packages, lib_res = {}, [], [], []
aars = sorted(glob.glob(os.path.join(target, "aars", "*.aar")))
for aar in aars:
    with zipfile.ZipFile(aar) as z:
        for value in z.namelist():
            if value.startswith("res/values") and value.endswith(".xml"):
                for m in re.finditer(r"<macro name=\"([^\"]+)\">([^<]*)</macro>", z.read(value).decode()):
                    macros[m.group(1)] = m.group(2)
                for m in re.finditer(r"<dimen name=\"([^\"]+)\">[-\d.]+%</dimen>", z.read(value).decode()):
                    macros["@dimen/" + m.group(1)] = "@fraction/" + m.group(1)
for aar in aars:
    unpacked = os.path.join(work, "aar", os.path.basename(aar)[:-4])
    with zipfile.ZipFile(aar) as z:
        z.extractall(unpacked)
    for jar in [os.path.join(unpacked, "classes.jar")] + glob.glob(os.path.join(unpacked, "libs", "*.jar")):
        if os.path.exists(jar):
            with zipfile.ZipFile(jar) as z:
                z.extractall(classes, [n for n in z.namelist() if not n.endswith("MANIFEST.MF")])
    manifest = open(os.path.join(unpacked, "AndroidManifest.xml"), encoding="utf-8").read()
    package = re.search(r'package="([^"]+)"', manifest).group(1)
    r_txt = os.path.join(unpacked, "R.txt")
    if os.path.exists(r_txt) and os.path.getsize(r_txt) > 0:
        packages.append(package)
    if os.path.isdir(os.path.join(unpacked, "res")):
        res = os.path.join(work, "res", os.path.basename(unpacked))
        copy_res(os.path.join(unpacked, "res"), res, macros, dropped)
        if os.path.isdir(res):
            lib_res.append(res)

# The app's own resources; aapt 1 has no navigation type, so graphs are compiled as xml.
app_res = os.path.join(work, "app-res")
shutil.copytree(os.path.join(base, "src", "main", "res"), app_res)
navigation = os.path.join(app_res, "navigation")
if os.path.isdir(navigation):
    os.makedirs(os.path.join(app_res, "xml"), exist_ok=True)
    for graph in os.listdir(navigation):
        shutil.move(os.path.join(navigation, graph), os.path.join(app_res, "xml", graph))
    os.rmdir(navigation)

generated = os.path.join(target, "generated-sources", "r")
shutil.rmtree(generated, ignore_errors=True)
os.makedirs(generated)
manifest = os.path.join(base, "src", "main", "AndroidManifest.xml")
apk = os.path.join(target, "resources.ap_")
command = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors", "-M", manifest,
           "-S", app_res] + sum([["-S", r] for r in lib_res], []) + \
          ["-I", framework, "--extra-packages", ":".join(sorted(set(packages))), "-J", generated, "-F", apk]
subprocess.run(command, check=True)

# Library code still reads the styleable indexes of attributes dropped above: give them the
# index of the library's own attribute of the same name.
for path in glob.glob(os.path.join(generated, "**", "R.java"), recursive=True):
    text = open(path, encoding="utf-8").read()
    aliases = ""
    for s, a in sorted(set(dropped)):
        index = re.search(rf"int {s}_{a}\s*=\s*(\d+);", text)
        if index and not re.search(rf"int {s}_android_{a}\s*=", text):
            aliases += f"        public static final int {s}_android_{a} = {index.group(1)};\n"
    if aliases:
        text = re.sub(r"(public static final class styleable \{\n)", lambda m: m.group(1) + aliases, text)
        open(path, "w", encoding="utf-8").write(text)

config = os.path.join(target, "test-classes", "com", "android", "tools")
os.makedirs(config, exist_ok=True)
with open(os.path.join(config, "test_config.properties"), "w") as f:
    f.write(f"android_merged_manifest={manifest}\nandroid_resource_apk={apk}\n"
            f"android_custom_package=com.melbera.me\n")
