#!/usr/bin/env python3
"""Writes src/main/res/values/public.xml and values/ids.xml from the hand-written R.java.

Each resource that src/main/res defines is pinned to the number R.java gives it, so that aapt's
apk and R.java agree. Every id of R.java is declared (ids.xml) and pinned. R.anim is left out:
aapt v1 puts attr at type 0x01, where R.java has anim. Run it after adding a resource.
"""
import os
import re

ROOT = os.path.dirname(os.path.abspath(__file__))
RES = os.path.join(ROOT, "src/main/res")
R_JAVA = os.path.join(ROOT, "src/main/java/com/example/pdfreader/R.java")
VALUE_TAGS = {"string", "color", "dimen", "style", "array", "string-array", "integer-array", "bool", "integer"}


def r_numbers():
    out, kind = {}, None
    for line in open(R_JAVA):
        m = re.search(r"class (\w+) \{", line)
        if m:
            kind = m.group(1)
        m = re.search(r"int (\w+) = (\d+);", line)
        if m and kind:
            out[(kind, m.group(1))] = int(m.group(2))
    return out


def defined():
    found = set()
    for folder in os.listdir(RES):
        kind = folder.split("-")[0]
        for f in os.listdir(os.path.join(RES, folder)):
            if kind != "values":
                found.add((kind, f.split(".")[0]))
                continue
            if f in ("public.xml", "ids.xml"):
                continue
            text = open(os.path.join(RES, folder, f)).read()
            for tag, name in re.findall(r"<([\w-]+) name=\"([^\"]+)\"", text):
                if tag in VALUE_TAGS:
                    found.add(({"string-array": "array", "integer-array": "array"}.get(tag, tag), name.replace(".", "_")))
    return found


def main():
    nums = r_numbers()
    names = {}
    for folder in os.listdir(RES):
        if folder.startswith("values"):
            for f in os.listdir(os.path.join(RES, folder)):
                for tag, name in re.findall(r"<(style) name=\"([^\"]+)\"", open(os.path.join(RES, folder, f)).read()):
                    names[("style", name.replace(".", "_"))] = name
    have = defined() | {k for k in nums if k[0] == "id"}
    pins = sorted((k, v) for k, v in nums.items() if k in have and k[0] != "anim")
    with open(os.path.join(RES, "values/public.xml"), "w") as out:
        out.write('<?xml version="1.0" encoding="utf-8"?>\n<!-- written by res-pins.py: each resource at its number in R.java -->\n<resources>\n')
        for (kind, name), num in pins:
            out.write(f'    <public type="{kind}" name="{names.get((kind, name), name)}" id="0x{num:08x}" />\n')
        out.write("</resources>\n")
    with open(os.path.join(RES, "values/ids.xml"), "w") as out:
        out.write('<?xml version="1.0" encoding="utf-8"?>\n<!-- written by res-pins.py: the ids of R.java -->\n<resources>\n')
        for kind, name in sorted(k for k in nums if k[0] == "id"):
            out.write(f'    <item type="id" name="{name}" />\n')
        out.write("</resources>\n")


if __name__ == "__main__":
    main()
