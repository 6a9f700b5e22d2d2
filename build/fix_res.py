"""Rewrites the three things in AAR resources (compiled for aapt2) that aapt v1 rejects."""
import os
import re
import sys

ID = re.compile(r'<id name="([^"]+)"\s*/>')
STYLEABLE = re.compile(r'(<declare-styleable[^>]*>)(.*?)(</declare-styleable>)', re.S)
ATTR = re.compile(r'<attr\b[^>]*?\bname="([^"]+)"[^>]*?(/>|>.*?</attr>)', re.S)
REF = re.compile(r'"@id/([A-Za-z0-9_]+)"')


def fix_styleable(m):
    seen = set()

    def attr(a):
        name = a.group(1)
        if name in seen:
            return ''
        seen.add(name)
        if name.startswith('android:'):
            return re.sub(r'\s*format="[^"]*"', '', a.group(0))
        return a.group(0)
    return m.group(1) + ATTR.sub(attr, m.group(2)) + m.group(3)


for root, _, files in os.walk(sys.argv[1]):
    if '/res/' not in root + '/':
        continue
    for f in files:
        if not f.endswith('.xml'):
            continue
        p = os.path.join(root, f)
        text = open(p, encoding='utf-8').read()
        if '/values' in root:
            new = STYLEABLE.sub(fix_styleable, ID.sub(r'<item type="id" name="\1"/>', text))
        elif '/layout' in root:
            new = REF.sub(r'"@+id/\1"', text)
        else:
            continue
        if new != text:
            open(p, 'w', encoding='utf-8').write(new)
