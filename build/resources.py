#!/usr/bin/env python3
"""Puts the AARs' classes on the class paths and generates the R classes and Robolectric's resource configuration
(run by Maven in initialize, after the AARs are copied to target/aar/<artifact>.aar).

- Each AAR's classes.jar is extracted into target/classes, or target/test-classes for the test libraries.
- Each AAR gets an R class for its package, built from its R.txt. Ids are given anew,
  one per (type, name) across all libraries, under package id 0x7e, so that two libraries' view-tag ids never collide.
- The app's manifest and resources are compiled with Debian's aapt into com.renrodex.hmc_app.R and target/app-res.apk.
- target/test-classes/com/android/tools/test_config.properties points Robolectric at them.
"""
import io
import os
import re
import subprocess
import sys
import zipfile

base = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
target = os.path.join(base, "target")
gen = os.path.join(target, "generated-sources", "r")
framework = "/usr/share/android-framework-res/framework-res.apk"

TEST_LIBRARIES = {"monitor", "espresso-idling-resource"}

type_ids = {}
ids = {}


def new_id(rtype, name):
    key = (rtype, name)
    if key not in ids:
        t = type_ids.setdefault(rtype, len(type_ids) + 1)
        n = sum(1 for k in ids if k[0] == rtype)
        ids[key] = 0x7E000000 | (t << 16) | n
    return ids[key]


def library_classes(aar, name):
    if "classes.jar" not in aar.namelist():
        return
    out = os.path.join(target, "test-classes" if name in TEST_LIBRARIES else "classes")
    with zipfile.ZipFile(io.BytesIO(aar.read("classes.jar"))) as z:
        # Kotlin finds top-level functions through the META-INF/*.kotlin_module files (one name per library).
        z.extractall(out, [n for n in z.namelist() if n.endswith((".class", ".kotlin_module"))
                           and not n.startswith("META-INF/versions/")])


def library_r(aar):
    if "R.txt" not in aar.namelist():
        return
    package = re.search(r'package="([^"]+)"', aar.read("AndroidManifest.xml").decode("utf-8")).group(1)
    entries = [line.split(None, 3) for line in aar.read("R.txt").decode("utf-8").splitlines() if line.strip()]
    if not entries:
        return
    old_attrs = {}
    for kind, rtype, name, value in entries:
        if kind == "int" and rtype == "attr":
            old_attrs[int(value, 16)] = name
    classes = {}
    for kind, rtype, name, value in entries:
        if kind == "int[]":
            olds = [int(v, 16) for v in re.findall(r"0x[0-9a-fA-F]+", value)]
            news = [new_id("attr", old_attrs[v]) if v in old_attrs else v for v in olds]
            line = "public static int[] %s = { %s };" % (name, ", ".join("0x%08x" % v for v in news))
        elif rtype == "styleable":
            line = "public static int %s = %s;" % (name, value.strip())
        else:
            line = "public static int %s = 0x%08x;" % (name, new_id(rtype, name))
        classes.setdefault(rtype, []).append(line)
    out = os.path.join(gen, *package.split("."))
    os.makedirs(out, exist_ok=True)
    with open(os.path.join(out, "R.java"), "w", encoding="utf-8") as f:
        f.write("package %s;\n\n/** Generated from the AAR's R.txt by build/resources.py. */\npublic final class R {\n" % package)
        for rtype, lines in classes.items():
            f.write("  public static final class %s {\n" % rtype)
            f.writelines("    %s\n" % line for line in lines)
            f.write("  }\n")
        f.write("}\n")


def app_resources():
    manifest = os.path.join(base, "src", "main", "AndroidManifest.xml")
    res = os.path.join(base, "src", "main", "res")
    apk = os.path.join(target, "app-res.apk")
    # As Gradle merges it: the manifest's package is the namespace (R's package), the merged manifest carries the
    # application id (BuildConfig.APPLICATION_ID).
    application_id = re.search(r'APPLICATION_ID = "([^"]+)"', open(os.path.join(
        base, "src", "main", "java", "com", "renrodex", "hmc_app", "BuildConfig.java"), encoding="utf-8").read()).group(1)
    merged = os.path.join(target, "AndroidManifest.xml")
    with open(merged, "w", encoding="utf-8") as f:
        f.write(re.sub(r'package="[^"]+"', 'package="%s"' % application_id, open(manifest, encoding="utf-8").read(), 1))
    cmd = ["aapt", "package", "-f", "-m", "-J", gen, "-M", merged, "-I", framework, "-F", apk, "--auto-add-overlay",
           "--custom-package", "com.renrodex.hmc_app"]
    if os.path.isdir(res):
        cmd += ["-S", res]
    subprocess.run(cmd, check=True)
    props = os.path.join(target, "test-classes", "com", "android", "tools")
    os.makedirs(props, exist_ok=True)
    with open(os.path.join(props, "test_config.properties"), "w", encoding="utf-8") as f:
        f.write("android_merged_manifest=%s\n" % merged)
        f.write("android_merged_resources=%s\n" % res)
        f.write("android_merged_assets=%s\n" % os.path.join(base, "src", "main", "assets"))
        f.write("android_resource_apk=%s\n" % apk)
        f.write("android_custom_package=com.renrodex.hmc_app\n")


if __name__ == "__main__":
    aars = os.path.join(target, "aar")
    for name in sorted(n for n in os.listdir(aars) if n.endswith(".aar")):
        with zipfile.ZipFile(os.path.join(aars, name)) as aar:
            library_classes(aar, name[:-len(".aar")])
            library_r(aar)
    app_resources()
    sys.exit(0)
