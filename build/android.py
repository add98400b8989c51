#!/usr/bin/env python3
"""Brings the Android libraries into the plain Maven build (run by exec-maven-plugin).

Each AAR that target/aars.txt lists has its classes.jar (and libs/*.jar) unpacked into
target/classes and its res/ copied with the rewrites that Debian's aapt (aapt1) needs. aapt then
links src/main/res with them into R for app.quadetix, app.quadetix.sdk and
studio.beldavan.updater and into target/resources.ap_, which Robolectric loads. Every library
package gets an R class from its R.txt with the final ids (0 where the symbol has no resource).
The AARs in target/test-aars.txt that the main code does not use go into target/test-classes.
"""
import os
import re
import shutil
import subprocess
import sys
import zipfile

TARGET = "target"
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
PACKAGES = ["app.quadetix.sdk", "studio.beldavan.updater"]


def listed(name):
    path = os.path.join(TARGET, name)
    if not os.path.exists(path):
        return []
    return [p for p in open(path).read().strip().split(os.pathsep) if p.endswith(".aar")]


def unpack_classes(aar, destination):
    with zipfile.ZipFile(aar) as archive:
        for entry in archive.namelist():
            if entry == "classes.jar" or entry.startswith("libs/") and entry.endswith(".jar"):
                with zipfile.ZipFile(archive.open(entry)) as jar:
                    for name in jar.namelist():
                        if not name.endswith("/") and not name.startswith("META-INF/"):
                            jar.extract(name, destination)


def rewrite(folder, text, macros):
    text = re.sub(r"@macro/([\w.]+)", lambda match: macros.get(match.group(1), match.group(0)), text)
    if folder.startswith("values"):
        text = re.sub(r"<id\s+name=", '<item type="id" name=', text)
        text = re.sub(r'(<item type="id" name="[^"]*")\s*>\s*</id>', r"\1/>", text)
        text = re.sub(r'<dimen name="([^"]*)">([^<]*%)</dimen>',
                      r'<item type="dimen" format="fraction" name="\1">\2</item>', text)
        text = re.sub(r'(<attr name="android:[^"]*")\s+format="[^"]*"', r"\1", text)
        text = re.sub(r'<attr format="[^"]*" (name="android:[^"]*")', r"<attr \1", text)
        text = re.sub(r'<macro name="[^"]*">[^<]*</macro>', "", text)
    elif folder.split("-")[0] in ("layout", "menu", "xml", "navigation"):
        text = text.replace('"@id/', '"@+id/')
    return text


def copy_res(aar, destination):
    with zipfile.ZipFile(aar) as archive:
        manifest = archive.read("AndroidManifest.xml").decode()
        package = re.search(r'package="([^"]+)"', manifest).group(1)
        symbols = archive.read("R.txt").decode() if "R.txt" in archive.namelist() else ""
        macros = {}
        for entry in archive.namelist():
            if entry.startswith("res/values") and entry.endswith(".xml"):
                macros.update(re.findall(r'<macro name="([^"]*)">([^<]*)</macro>', archive.read(entry).decode("utf-8")))
        for entry in archive.namelist():
            parts = entry.split("/")
            if parts[0] != "res" or len(parts) != 3 or not parts[2]:
                continue
            version = re.search(r"-v(\d+)$", parts[1])
            if version and int(version.group(1)) > 29:
                continue
            data = archive.read(entry)
            if entry.endswith(".xml"):
                data = rewrite(parts[1], data.decode("utf-8"), macros).encode("utf-8")
            path = os.path.join(destination, parts[1], parts[2])
            os.makedirs(os.path.dirname(path), exist_ok=True)
            with open(path, "wb") as handle:
                handle.write(data)
    return package, symbols


def symbol_table(text):
    table = {}
    for line in text.splitlines():
        parts = line.split(" ", 3)
        if len(parts) == 4:
            table[(parts[1], parts[2])] = (parts[0], parts[3])
    return table


def write_r(package, symbols, final, sources):
    classes = {}
    for line in symbols.splitlines():
        parts = line.split(" ", 3)
        if len(parts) != 4:
            continue
        kind, group, name, _ = parts
        value = final.get((group, name), (kind, "{ }" if kind == "int[]" else "0"))[1]
        classes.setdefault(group, []).append(f"    public static {kind} {name} = {value};")
    body = "".join(f"  public static final class {group} {{\n" + "\n".join(fields) + "\n  }\n"
                   for group, fields in classes.items())
    path = os.path.join(sources, *package.split("."), "R.java")
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, "w") as handle:
        handle.write(f"package {package};\n\npublic final class R {{\n{body}}}\n")


def main():
    aars = listed("aars.txt")
    res_root = os.path.join(TARGET, "aar-res")
    sources = os.path.join(TARGET, "generated-sources", "r")
    shutil.rmtree(res_root, ignore_errors=True)
    shutil.rmtree(sources, ignore_errors=True)
    os.makedirs(sources)
    os.makedirs(os.path.join(TARGET, "aapt"), exist_ok=True)
    libraries = []
    command = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "-M", "src/main/AndroidManifest.xml",
               "-I", FRAMEWORK, "-S", "src/main/res"]
    for index, aar in enumerate(aars):
        unpack_classes(aar, os.path.join(TARGET, "classes"))
        destination = os.path.join(res_root, str(index))
        package, symbols = copy_res(aar, destination)
        if os.path.isdir(destination):
            command += ["-S", destination]
        if symbols:
            libraries.append((package, symbols))
    for aar in listed("test-aars.txt"):
        if aar not in aars:
            unpack_classes(aar, os.path.join(TARGET, "test-classes"))
    command += ["-J", sources, "--output-text-symbols", os.path.join(TARGET, "aapt"),
                "-F", os.path.join(TARGET, "resources.ap_"), "--extra-packages", ":".join(PACKAGES)]
    subprocess.run(command, check=True)
    final = symbol_table(open(os.path.join(TARGET, "aapt", "R.txt")).read())
    for package, symbols in libraries:
        if package not in PACKAGES and package != "app.quadetix":
            write_r(package, symbols, final, sources)


if __name__ == "__main__":
    sys.exit(main())
