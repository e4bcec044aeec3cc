#!/usr/bin/env python3
"""Packages src/main/res and src/main/assets with Debian's aapt into the resource apk.

The committed R.java files are what the code compiles against, so every resource written here
gets the id that com/mitavia/icemmobile/R.java gives it: this script writes values/public.xml
(with an <item type="id"> for each id) into a copy of res before aapt runs. aapt's own R is not made.
Usage: package-resources.py <build dir> <framework-res.apk> <output .ap_>
"""
import os, re, shutil, subprocess, sys
import xml.etree.ElementTree as ET

build_dir, framework, out_apk = sys.argv[1:4]
main = os.path.join("src", "main")
res = os.path.join(build_dir, "res")

ids = {}  # type -> {name: id}
kind = None
for line in open(os.path.join(main, "java/com/mitavia/icemmobile/R.java"), encoding="utf-8"):
    m = re.match(r"\s*public static final class (\w+)", line)
    if m:
        kind = m.group(1)
        continue
    m = re.match(r"\s*public static final int (\w+)\s*=\s*(0x[0-9a-fA-F]+);", line)
    if m and kind != "styleable":
        ids.setdefault(kind, {})[m.group(1)] = m.group(2)

VALUE_TYPES = {"string": "string", "color": "color", "dimen": "dimen", "bool": "bool", "integer": "integer",
               "array": "array", "string-array": "array", "integer-array": "array", "style": "style",
               "attr": "attr", "plurals": "plurals"}
defined = {}
shutil.rmtree(res, ignore_errors=True)
shutil.copytree(os.path.join(main, "res"), res)
for folder in sorted(os.listdir(res)):
    kind = folder.split("-")[0]
    for name in sorted(os.listdir(os.path.join(res, folder))):
        path = os.path.join(res, folder, name)
        if kind != "values":
            defined.setdefault(kind, set()).add(name.split(".")[0])
            continue
        for el in ET.parse(path).getroot().iter():
            tag = "attr" if el.tag == "attr" else VALUE_TYPES.get(el.tag) or el.get("type")
            if tag and el.get("name") and not el.get("name").startswith("android:"):
                defined.setdefault(tag, set()).add(el.get("name"))

lines = ['<?xml version="1.0" encoding="utf-8"?>', "<resources>"]
lines += ['    <item type="id" name="%s"/>' % n for n in sorted(ids["id"])]
defined["id"] = set(ids["id"])
for kind in sorted(defined):
    for name in sorted(defined[kind]):
        if name not in ids.get(kind, {}):
            sys.exit("package-resources: %s/%s has no id in R.java" % (kind, name))
        lines.append('    <public type="%s" name="%s" id="%s"/>' % (kind, name, ids[kind][name]))
lines.append("</resources>")
os.makedirs(os.path.join(res, "values"), exist_ok=True)
with open(os.path.join(res, "values", "public.xml"), "w", encoding="utf-8") as f:
    f.write("\n".join(lines) + "\n")

cmd = ["aapt", "package", "-f", "-M", os.path.join(main, "AndroidManifest.xml"), "-S", res,
       "-I", framework, "-F", out_apk]
if os.path.isdir(os.path.join(main, "assets")):
    cmd += ["-A", os.path.join(main, "assets")]
subprocess.run(cmd, check=True)
