"""Rewrites unpacked library resources so that Debian's aapt (API 29) accepts them:
inlines every @macro/ reference with the macro's value and drops the <macro> entries, and drops
android:lStar (API 31), which the API 29 framework-res does not hold. Run by scripts/resources.sh."""
import pathlib
import re
import sys

MACRO = re.compile(r'<macro name="([^"]+)">([^<]*)</macro>\s*')
LSTAR_ITEM = re.compile(r'\s*<item name="android:lStar">[^<]*</item>')
LSTAR_ATTR = re.compile(r'\s*<attr name="android:lStar"\s*/>|\s+android:lStar="[^"]*"')

files = [f for d in sys.argv[1:] for f in pathlib.Path(d).rglob("*.xml")]
texts = {f: f.read_text(encoding="utf-8") for f in files}
macros = {}
for f, text in texts.items():
    macros.update(MACRO.findall(text))
    texts[f] = MACRO.sub("", text)


def resolve(value):
    while value.startswith("@macro/"):
        value = macros[value[len("@macro/"):]]
    return value


reference = re.compile(r"@macro/([A-Za-z0-9_.]+)")
for f, text in texts.items():
    new = reference.sub(lambda m: resolve(m.group(0)), text)
    new = LSTAR_ATTR.sub("", LSTAR_ITEM.sub("", new))
    if new != f.read_text(encoding="utf-8"):
        f.write_text(new, encoding="utf-8")
