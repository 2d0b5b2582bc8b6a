#!/usr/bin/env python3
"""Edits a copy of a library's res folder so that Debian's aapt (API 29) reads it.

Usage: fix-res.py RES_DIR LIBRARY_NAME
"""
import os
import re
import sys

res, lib = sys.argv[1], sys.argv[2]

files = []
for root, _, names in os.walk(res):
    for n in names:
        if n.endswith(".xml"):
            files.append(os.path.join(root, n))

# <macro> values are inlined where @macro/ names them, and the tags dropped
macros = {}
for f in files:
    for name, value in re.findall(r'<macro name="([^"]+)">([^<]*)</macro>', open(f, encoding="utf-8").read()):
        macros[name] = value

for f in files:
    text = open(f, encoding="utf-8").read()
    new = re.sub(r'\s*<macro name="[^"]+">[^<]*</macro>', "", text)
    new = re.sub(r"@macro/([A-Za-z0-9_.]+)", lambda m: macros[m.group(1)], new)
    new = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', new)
    # android:lStar is API 31: drop its uses
    new = re.sub(r'\s*android:lStar="[^"]*"', "", new)
    new = re.sub(r'\s*<item name="android:lStar">[^<]*</item>', "", new)
    if lib == "core":
        new = new.replace('<attr name="android:lStar"/>', '<attr name="android_lStar" format="float"/>')
        new = re.sub(r'<attr format="float" name="android:lStar"\s*/>', '<attr name="android_lStar" format="float"/>', new)
    new = re.sub(r'\s*<attr name="android:lStar"\s*/>', "", new)
    # a styleable's android: attributes take the framework's format
    new = re.sub(r'(<attr name="android:[^"]+") format="[^"]*"', r"\1", new)
    new = re.sub(r'(<attr) format="[^"]*" (name="android:[^"]+")', r"\1 \2", new)
    if "/layout" in f:
        new = new.replace('"@id/', '"@+id/')
    new = re.sub(r'<dimen name="([^"]+)">([0-9.]+%)</dimen>', r'<item type="dimen" format="fraction" name="\1">\2</item>', new)
    if new != text:
        open(f, "w", encoding="utf-8").write(new)
