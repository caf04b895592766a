"""Rewrites unpacked library resources so that Debian's aapt (API 29) accepts them:
inlines every @macro/ reference with the macro's value and drops the <macro> entries, and drops
android:lStar (API 31), which the API 29 framework-res does not hold; writes the bare <id> tag as
the <item type="id"> that aapt reads, and drops the format that some styleables give to an
android: attribute, which aapt takes for a second definition; declares with @+id/ the ids that a
library layout names before it defines them; and removes the folders for API 30 and up (Material's
dynamic colours), whose values name framework colours and attributes that API 29 lacks, so the
baseline colours serve every API level; and writes a fraction <dimen> as the <item type="dimen">
that aapt takes. With --r <folder> after aapt, gives each styleable that lost android:lStar its
entry back in the generated R classes (the id API 31 gives it), since androidx code reads
R.styleable.<name>_android_lStar and the runtime framework holds the attribute. Run by
scripts/resources.sh."""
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
STYLEABLE = re.compile(r'<declare-styleable name="([^"]+)">(.*?)</declare-styleable>', re.S)
LSTAR_ID = 0x01010647
LSTAR_LIST = pathlib.Path("target/lstar-styleables.txt")


def restore_lstar(folder):
    names = LSTAR_LIST.read_text().split()
    for r in pathlib.Path(folder).rglob("R.java"):
        text = r.read_text(encoding="utf-8")
        for name in names:
            array = re.search(r"(int\[\] %s = \{)([^}]*)(\};)" % name, text)
            if not array:
                continue
            ids = [int(i, 16) for i in re.findall(r"0x[0-9a-f]+", array.group(2))]
            pos = sum(1 for i in ids if i < LSTAR_ID)
            ids.insert(pos, LSTAR_ID)
            fields = re.compile(r"(public static int %s_\w+ = )(\d+);" % name)
            text = fields.sub(lambda m: m.group(1) + str(int(m.group(2)) + (int(m.group(2)) >= pos)) + ";", text)
            text = text.replace(array.group(0), "%s%s%s\n        public static int %s_android_lStar = %d;" % (
                array.group(1), ", ".join("0x%08x" % i for i in ids), array.group(3), name, pos))
        r.write_text(text, encoding="utf-8")


if sys.argv[1] == "--r":
    restore_lstar(sys.argv[2])
    sys.exit()

for d in sys.argv[1:]:
    for folder in pathlib.Path(d).iterdir():
        version = re.search(r"-v(\d+)$", folder.name)
        if version and int(version.group(1)) >= 30:
            shutil.rmtree(folder)

files = [f for d in sys.argv[1:] for f in pathlib.Path(d).rglob("*.xml")]
texts = {f: f.read_text(encoding="utf-8") for f in files}
LSTAR_LIST.write_text("\n".join(sorted({m.group(1) for t in texts.values() for m in STYLEABLE.finditer(t)
                                           if 'name="android:lStar"' in m.group(2)})))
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
