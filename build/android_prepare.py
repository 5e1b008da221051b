#!/usr/bin/env python3
"""Build step run by Maven (generate-sources): unpacks the AARs that maven-dependency-plugin copied,
puts their classes on the class path, rewrites the few resource forms Debian's aapt v1 rejects, and
runs aapt to write R.java (app and each library that reads its own R) and the
resource APK that Robolectric loads.

usage: android_prepare.py BUILD_DIR FRAMEWORK_RES_APK
"""
import os, re, shutil, subprocess, sys, zipfile

build, framework = sys.argv[1], sys.argv[2]
root = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
classes = os.path.join(build, "classes")
unpacked = os.path.join(build, "aar")
os.makedirs(classes, exist_ok=True)
os.makedirs(os.path.join(build, "tmp"), exist_ok=True)  # the tests' java.io.tmpdir

# the order of the artifact items in pom.xml: dependents first, so their resources take priority
order = re.findall(r"<artifactId>([^<]+)</artifactId><version>([^<]+)</version><type>aar</type>",
                   open(os.path.join(root, "pom.xml")).read())


def fix_values(text):
    text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
    text = re.sub(r'(<attr name="android:[^"]+")\s+format="[^"]*"', r"\1", text)
    text = re.sub(r'<attr format="[^"]*" (name="android:)', r"<attr \1", text)
    return re.sub(r'<dimen name="([^"]+)">([0-9.]+%)</dimen>',
                  r'<item name="\1" type="dimen" format="fraction">\2</item>', text)


def unpack(aar, dest, pkgs):
    with zipfile.ZipFile(aar) as z:
        z.extractall(dest)
    jars = [os.path.join(dest, "classes.jar")]
    libs = os.path.join(dest, "libs")
    if os.path.isdir(libs):
        jars += [os.path.join(libs, j) for j in os.listdir(libs) if j.endswith(".jar")]
    manifest = open(os.path.join(dest, "AndroidManifest.xml")).read()
    pkg = re.search(r'package="([^"]+)"', manifest).group(1)
    needle = (pkg.replace(".", "/") + "/R$").encode()
    reads_r = False
    for jar in jars:
        if not os.path.exists(jar):
            continue
        with zipfile.ZipFile(jar) as z:
            for name in z.namelist():
                if name.endswith(".class") and needle in z.read(name):
                    reads_r = True
                    break
            z.extractall(classes)
    res = os.path.join(dest, "res")
    if not os.path.isdir(res):
        return None
    if reads_r:
        pkgs.append(pkg)
        open(os.path.join(dest, "reads_r"), "w").write(pkg)
    for folder in list(os.listdir(res)):
        m = re.search(r"-v(\d+)$", folder)
        if m and int(m.group(1)) >= 30:
            shutil.rmtree(os.path.join(res, folder))
    declared = set()
    for folder in os.listdir(res):
        if folder.startswith("values"):
            for f in os.listdir(os.path.join(res, folder)):
                p = os.path.join(res, folder, f)
                text = fix_values(open(p, encoding="utf-8").read())
                open(p, "w", encoding="utf-8").write(text)
                declared |= set(re.findall(r'<item type="id" name="([^"]+)"', text))
                declared |= set(re.findall(r'<item name="([^"]+)" type="id"', text))
    rtxt = os.path.join(dest, "R.txt")
    if os.path.exists(rtxt):
        ids = sorted(set(re.findall(r"^int id (\S+) ", open(rtxt).read(), re.M)) - declared)
        if ids:
            os.makedirs(os.path.join(res, "values"), exist_ok=True)
            with open(os.path.join(res, "values", "zz_generated_ids.xml"), "w") as f:
                f.write("<resources>\n" + "".join('<item type="id" name="%s"/>\n' % i for i in ids) + "</resources>\n")
    return res


stamp = os.path.join(unpacked, "done")
resdirs, pkgs = [], []
if not os.path.exists(stamp):
    shutil.rmtree(unpacked, ignore_errors=True)
for artifact, version in order:
    name = "%s-%s" % (artifact, version)
    src_dir = os.path.join(build, "aars")
    if not os.path.exists(os.path.join(src_dir, name + ".aar")):
        test_libs = os.path.join(build, "test-libs")
        os.makedirs(test_libs, exist_ok=True)
        with zipfile.ZipFile(os.path.join(build, "aars-test", name + ".aar")) as z:
            open(os.path.join(test_libs, artifact + ".jar"), "wb").write(z.read("classes.jar"))
        continue
    dest = os.path.join(unpacked, name)
    if os.path.exists(stamp):
        if os.path.isdir(os.path.join(dest, "res")):
            resdirs.append(os.path.join(dest, "res"))
            if os.path.exists(os.path.join(dest, "reads_r")):
                pkgs.append(open(os.path.join(dest, "reads_r")).read())
        continue
    res = unpack(os.path.join(src_dir, name + ".aar"), dest, pkgs)
    if res:
        resdirs.append(res)
open(stamp, "w").close()

pkgs = sorted(set(pkgs))
gen = os.path.join(build, "generated-sources", "r")
shutil.rmtree(gen, ignore_errors=True)
os.makedirs(gen)
cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay",
       "-M", os.path.join(root, "src/main/AndroidManifest.xml"), "-I", framework,
       "-S", os.path.join(root, "src/main/res")]
for r in resdirs:
    cmd += ["-S", r]
assets = os.path.join(root, "src/main/assets")
if os.path.isdir(assets):
    cmd += ["-A", assets]
cmd += ["--extra-packages", ":".join(pkgs), "-J", gen, "-F", os.path.join(build, "resources.ap_")]
sys.exit(subprocess.call(cmd))
