"""Rewrites unpacked library resources so that Debian's aapt (API 29) accepts them:
inlines every @macro/ reference with the macro's value and drops the <macro> entries, and drops
android:lStar (API 31), which the API 29 framework-res does not hold; writes the bare <id> tag as
the <item type="id"> that aapt reads, and drops the format that some styleables give to an
android: attribute, which aapt takes for a second definition; declares with @+id/ the ids that a
library layout names before it defines them; and removes the folders for API 30 and up (Material's
dynamic colours), whose values name framework colours and attributes that API 29 lacks, so the
baseline colours serve every API level; and writes a fraction <dimen> as the <item type="dimen">
that aapt takes. Run by scripts/resources.sh."""
import pathlib
import re
import shutil
import sys

MACRO = re.compile(r'<macro name="([^"]+)">([^<]*)</macro>\s*')
LSTAR_ITEM = re.compile(r'\s*<item name="android:lStar">[^<]*</item>')
LSTAR_ATTR = re.compile(r'\s*<attr name="android:lStar"\s*/>|\s+android:lStar="[^"]*"')
BARE_ID = re.compile(r'<id name="([^"]+)"\s*/>')
FRACTION_DIMEN = re.compile(r'<dimen name="([^"]+)">([^<]*%)</dimen>')
ANDROID_FORMAT = re.compile(r'<attr format="[^"]*" name="(android:[^"]+)"')

for d in sys.argv[1:]:
    for folder in pathlib.Path(d).iterdir():
        version = re.search(r"-v(\d+)$", folder.name)
        if version and int(version.group(1)) >= 30:
            shutil.rmtree(folder)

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
    new = ANDROID_FORMAT.sub(r'<attr name="\1"', BARE_ID.sub(r'<item type="id" name="\1"/>', new))
    new = FRACTION_DIMEN.sub(r'<item name="\1" type="dimen">\2</item>', new)
    if f.parent.name.startswith("layout"):
        new = new.replace('"@id/', '"@+id/')
    if new != f.read_text(encoding="utf-8"):
        f.write_text(new, encoding="utf-8")
