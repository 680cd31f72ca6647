#!/usr/bin/env python3
"""Writes src/main/res/values/public.xml: pins each resource under src/main/res whose name
fa/R.java holds to fa/R.java's id, plus the pins in EXTRA (numbers the code reads that
fa/R.java lacks). Run from the project's root after adding resources."""
import re, pathlib, xml.etree.ElementTree as ET

EXTRA = {("string", "hint_first"): 0x7f07008f, ("string", "hint_second"): 0x7f070090}  # (type, name) -> id
fa, kind = {}, None
for line in pathlib.Path("src/main/java/com/oblaren/gbime/alph/fa/R.java").read_text().splitlines():
    m = re.search(r"class (\w+)", line)
    if m: kind = m.group(1)
    m = re.search(r"int (\w+)\s*=\s*(0x[0-9a-fA-F]+|\d+)\s*;", line)
    if m and kind: fa[(kind, m.group(1))] = int(m.group(2), 0)
fa.update(EXTRA)
VALUES = {"string": "string", "string-array": "array", "array": "array", "integer-array": "array",
          "color": "color", "dimen": "dimen", "integer": "integer", "style": "style", "bool": "bool"}
have = set()
res = pathlib.Path("src/main/res")
for f in sorted(res.rglob("*.xml")):
    folder = f.parent.name.split("-")[0]
    if folder == "values":
        if f.name == "public.xml": continue
        for e in ET.parse(f).getroot():
            t = e.get("type") if e.tag == "item" else VALUES.get(e.tag)
            if t: have.add((t, e.get("name")))
    else:
        have.add((folder, f.stem))
        have.update(("id", i) for i in re.findall(r"@\+id/(\w+)", f.read_text()))
for f in res.rglob("*"):
    if f.is_file() and f.suffix != ".xml":
        have.add((f.parent.name.split("-")[0], f.name.split(".")[0]))
pinned = [(t, n) for t, n in sorted(have) if (t, n) in fa]
# aapt wants a pinned id defined in values, not only by a layout's @+id.
lines = [f'    <item type="id" name="{n}" />' for t, n in pinned if t == "id"]
lines += [f'    <public type="{t}" name="{n}" id="0x{fa[(t, n)]:08x}" />' for t, n in pinned]
pathlib.Path("src/main/res/values/public.xml").write_text(
    '<?xml version="1.0" encoding="utf-8"?>\n<resources>\n' + "\n".join(lines) + "\n</resources>\n")
print(len(pinned), "pinned of", len(have))
