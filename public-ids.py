# Writes res/values/public.xml for android-step.sh: every resource that exists keeps the id that
# R.java gives it. aapt v1 wants attr to be the first type that holds entries, while R.java numbers
# attr 0x04 and anim 0x01: anim (which no Java code reads through R) and every other type that
# R.java does not pin get a free type id after attr, so that types 0x01-0x03 stay empty.
# Usage: python3 public-ids.py R.java app-res [library-res ...] > public.xml
import glob, os, re, sys

VALUE_TYPES = {"attr", "string", "color", "dimen", "style", "id", "array", "bool", "integer",
               "plurals", "fraction", "drawable"}


def defined(res):
    """Maps (type, R field name) to the resource's own name for all that a res folder holds."""
    have = {}
    for path in sorted(glob.glob(os.path.join(res, "*", "*"))):
        folder = os.path.basename(os.path.dirname(path)).split("-")[0]
        name = os.path.basename(path).split(".")[0]
        if folder != "values":
            have.setdefault((folder, name), name)
        if not path.endswith(".xml") or os.path.basename(path) == "public.xml":
            continue
        text = open(path, encoding="utf-8").read()
        for found in re.findall(r'@\+id/([\w.]+)', text):
            have.setdefault(("id", found.replace(".", "_")), found)
        if folder != "values":
            continue
        for tag, attrs in re.findall(r'<([\w-]+)\s([^>]*?name="[^"]*"[^>]*)>', text):
            name = re.search(r'name="([^"]*)"', attrs).group(1)
            kind = re.search(r'type="([^"]*)"', attrs)
            kind = kind.group(1) if tag == "item" and kind else tag
            kind = {"string-array": "array", "integer-array": "array"}.get(kind, kind)
            if kind in VALUE_TYPES and not name.startswith("android:"):
                have.setdefault((kind, name.replace(".", "_")), name)
    return have


r_java, app_res, libraries = sys.argv[1], sys.argv[2], sys.argv[3:]
pins = []
kind = None
for line in open(r_java, encoding="utf-8"):
    m = re.search(r'static final class (\w+)', line)
    if m:
        kind = m.group(1)
    m = re.search(r'public static int (\w+) = (\d+);', line)
    if m and kind != "styleable":
        pins.append((kind, m.group(1), int(m.group(2))))
attr_type = next(rid >> 16 & 0xff for kind, _, rid in pins if kind == "attr")
r_types = {kind: rid >> 16 & 0xff for kind, _, rid in pins}
have = defined(app_res)
everywhere = dict(have)
for res in libraries:
    for key, name in defined(res).items():
        everywhere.setdefault(key, name)

print('<?xml version="1.0" encoding="utf-8"?>\n<resources>')
pinned = set()
for kind, field, rid in pins:
    if (kind, field) in have and r_types[kind] >= attr_type:
        if kind == "id":
            # aapt v1 checks public ids before it reads the @+id/ of the layouts.
            print('    <item type="id" name="%s"/>' % have[(kind, field)])
        print('    <public type="%s" name="%s" id="0x%08x"/>' % (kind, have[(kind, field)], rid))
        pinned.add(kind)
free = (t for t in range(attr_type + 1, 0x100) if t not in r_types.values())
for kind in sorted({kind for kind, _ in everywhere} - pinned):
    name = min(name for (k, _), name in everywhere.items() if k == kind)
    if r_types.get(kind, 0) >= attr_type:
        last = max(rid & 0xffff for k, _, rid in pins if k == kind)
        rid = 0x7f000000 | r_types[kind] << 16 | last + 1
    else:
        rid = 0x7f000000 | next(free) << 16
    print('    <public type="%s" name="%s" id="0x%08x"/>' % (kind, name, rid))
print('</resources>')
