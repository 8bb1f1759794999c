#!/usr/bin/env python3
"""Keeps aapt's resource ids equal to the first commit's R.java.

  res_ids.py public R.java RES_DIR   writes RES_DIR/values/public.xml: each resource that RES_DIR
                                      defines, pinned to its R.java id, and each @+id declared
  res_ids.py check R.java AAPT_J_DIR   fails when aapt gave a resource another id than R.java
"""
import os, re, sys
import xml.etree.ElementTree as ET

FIELD = re.compile(r'public static final int (\w+)\s*=\s*(0x[0-9a-fA-F]+);')
VALUE_TAGS = {'string': 'string', 'color': 'color', 'dimen': 'dimen', 'style': 'style',
              'integer': 'integer', 'bool': 'bool', 'string-array': 'array', 'array': 'array',
              'integer-array': 'array', 'attr': 'attr', 'plurals': 'plurals'}


def r_ids(path):
    ids, kind = {}, None
    for line in open(path, encoding='utf-8'):
        m = re.search(r'public static final class (\w+)', line)
        if m:
            kind = m.group(1)
            continue
        m = FIELD.search(line)
        if m and kind != 'styleable':
            ids[(kind, m.group(1))] = int(m.group(2), 16)
    return ids


def defined(res):
    found, new_ids = {}, set()
    for folder in sorted(os.listdir(res)):
        kind = folder.split('-')[0]
        for name in sorted(os.listdir(os.path.join(res, folder))):
            path = os.path.join(res, folder, name)
            if name.endswith('.xml'):
                new_ids.update(re.findall(r'@\+id/(\w+)', open(path, encoding='utf-8').read()))
            if kind != 'values':
                found[(kind, name.split('.')[0])] = name.split('.')[0]
                continue
            if name == 'public.xml':
                continue
            for el in ET.parse(path).getroot().iter():
                tag, xml_name = el.tag, el.get('name')
                if tag == 'item' and el.get('type'):
                    tag = el.get('type')
                kind_of = VALUE_TAGS.get(tag, tag if tag in ('id',) else None)
                if xml_name and kind_of and not xml_name.startswith('android:'):
                    found[(kind_of, xml_name.replace('.', '_'))] = xml_name
    return found, new_ids


def public(r_java, res):
    ids = r_ids(r_java)
    found, new_ids = defined(res)
    declared = {n for (k, n) in found if k == 'id'}
    lines = ['<?xml version="1.0" encoding="utf-8"?>', '<resources>']
    lines += ['    <item type="id" name="%s"/>' % n for n in sorted(new_ids - declared)]
    for kind, name in sorted(found):
        found_ids = ids.get((kind, name))
        if found_ids is not None:
            lines.append('    <public type="%s" name="%s" id="0x%08x"/>' % (kind, found[(kind, name)], found_ids))
    for n in sorted(new_ids - declared):
        if ('id', n) in ids:
            lines.append('    <public type="id" name="%s" id="0x%08x"/>' % (n, ids[('id', n)]))
    lines.append('</resources>')
    os.makedirs(os.path.join(res, 'values'), exist_ok=True)
    with open(os.path.join(res, 'values', 'public.xml'), 'w', encoding='utf-8') as f:
        f.write('\n'.join(lines) + '\n')


def check(r_java, aapt_dir):
    aapt_r = [os.path.join(d, 'R.java') for d, _, names in os.walk(aapt_dir) if 'R.java' in names][0]
    want, got = r_ids(r_java), r_ids(aapt_r)
    wrong = ['%s.%s: R.java 0x%08x, aapt 0x%08x' % (k[0], k[1], want[k], v)
             for k, v in sorted(got.items()) if want.get(k, v) != v]
    extra = ['%s.%s' % k for k in sorted(got) if k not in want]
    for line in wrong:
        print('id differs: ' + line)
    for line in extra:
        print('not in R.java: ' + line)
    if wrong or extra:
        sys.exit(1)


if __name__ == '__main__':
    {'public': public, 'check': check}[sys.argv[1]](sys.argv[2], sys.argv[3])
