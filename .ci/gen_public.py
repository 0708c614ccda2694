#!/usr/bin/env python3
"""Pin every resource to the id the committed R.java gives it.

Usage: python3 .ci/gen_public.py [EXTRA_RES_DIR ...]   (e.g. the crop AAR's unpacked res folder)

Scans src/main/res and the extra res folders, then rewrites src/main/res/values/public.xml
(a <public> line per resource) and src/main/res/values/ids.xml (aapt 1 wants every pinned id
declared). A name R.java lacks keeps the id public.xml already gave it, or gets the next free
one of its type, so it never takes an id R.java gives another name. Rerun after adding resources.
"""
import os, re, sys
import xml.etree.ElementTree as ET

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
RES = os.path.join(ROOT, 'src/main/res')
RJAVA = os.path.join(ROOT, 'src/main/java/com/dorlevio/youpinyouke/R.java')
PUBLIC = os.path.join(RES, 'values/public.xml')
IDS = os.path.join(RES, 'values/ids.xml')
ARRAYS = {'string-array': 'array', 'integer-array': 'array', 'array': 'array'}


def r_java():
    ids, kind = {}, None
    for line in open(RJAVA, encoding='utf-8'):
        m = re.search(r'static final class (\w+)', line)
        if m:
            kind = m.group(1)
        m = re.search(r'static final int (\w+)\s*=\s*0x([0-9a-fA-F]+);', line)
        if m and kind != 'styleable':
            ids.setdefault(kind, {})[m.group(1)] = int(m.group(2), 16)
    return ids


def scan(res_dirs):
    found = set()  # (type, name as written in res)
    for res in res_dirs:
        for sub in sorted(os.listdir(res)):
            folder, base = os.path.join(res, sub), sub.split('-')[0]
            for f in sorted(os.listdir(folder)):
                path = os.path.join(folder, f)
                if base != 'values':
                    found.add((base, f.split('.')[0]))
                    if f.endswith('.xml'):
                        for i in re.findall(r'@\+id/(\w+)', open(path, encoding='utf-8').read()):
                            found.add(('id', i))
                    continue
                if path in (PUBLIC, IDS):
                    continue
                for el in ET.parse(path).getroot():
                    if not isinstance(el.tag, str) or el.tag == 'eat-comment':
                        continue
                    name = el.get('name')
                    # aapt 1 gives each enum/flag value of an attr an id of the same name
                    found.update(('id', e.get('name')) for e in el.iter() if e.tag in ('enum', 'flag'))
                    if el.tag == 'declare-styleable':
                        found.update(('attr', a.get('name')) for a in el.findall('attr')
                                     if not a.get('name').startswith('android:'))
                    elif el.tag == 'item':
                        found.add((el.get('type'), name))
                    else:
                        found.add((ARRAYS.get(el.tag, el.tag), name))
    return found


def main():
    known = r_java()
    old = {}
    if os.path.exists(PUBLIC):
        for t, n, i in re.findall(r'type="(\w+)" name="([\w.]+)" id="0x([0-9a-f]+)"', open(PUBLIC).read()):
            old[(t, n)] = int(i, 16)
    types = {t: next(iter(v.values())) >> 16 & 0xff for t, v in known.items() if v}
    pins, used = {}, {}
    for t, v in known.items():
        used.setdefault(t, set()).update(v.values())
    found = sorted(scan([RES] + sys.argv[1:]))
    for t, n in found:  # R.java names first
        if n.replace('.', '_') in known.get(t, {}):
            pins[(t, n)] = known[t][n.replace('.', '_')]
    for t, n in found:  # then names R.java lacks: keep the old pin or take the next free id
        if (t, n) in pins:
            continue
        if t not in types:
            types[t] = max(types.values()) + 1
        taken = used.setdefault(t, set())
        i = old.get((t, n))
        if i is None or i in taken or i >> 16 & 0xff != types[t]:
            i = max(taken) + 1 if taken else (0x7f00 | types[t]) << 16
        taken.add(i)
        pins[(t, n)] = i
        print('not in R.java: %s/%s -> 0x%08x' % (t, n, i))
    with open(PUBLIC, 'w', encoding='utf-8') as f:
        f.write('<?xml version="1.0" encoding="utf-8"?>\n<!-- Written by .ci/gen_public.py from R.java:'
                ' do not edit, rerun it. -->\n<resources>\n')
        for (t, n), i in sorted(pins.items(), key=lambda p: p[1]):
            f.write('    <public type="%s" name="%s" id="0x%08x" />\n' % (t, n, i))
        f.write('</resources>\n')
    with open(IDS, 'w', encoding='utf-8') as f:
        f.write('<?xml version="1.0" encoding="utf-8"?>\n<!-- Written by .ci/gen_public.py: the ids'
                ' public.xml pins. -->\n<resources>\n')
        for t, n in sorted(k for k in pins if k[0] == 'id'):
            f.write('    <item type="id" name="%s" />\n' % n)
        f.write('</resources>\n')
    print('%d resources pinned, %d ids declared' % (len(pins), sum(1 for k in pins if k[0] == 'id')))


if __name__ == '__main__':
    main()
