#!/usr/bin/env python3
"""What Gradle and the Android SDK would do, done with Debian's aapt (run by Maven, generate-sources).

- Unpacks each AAR's classes into target/classes (test-only AARs into target/test-classes).
- Copies the AARs' res/ into target/libres/<name>, rewritten so that aapt v1 reads them.
- Builds the stand-ins from stubs/: the natives with gcc into target/natives (the app's
  nativeLibraryDir in the tests), the kit and the game profiles as assets.
- Runs aapt: target/resources.ap_ (resources, assets), and each library's R class from its
  R.txt with the merged ids. The app's own R is src/main/java/.../R.java, its ids pinned in
  res/values/public.xml.
- Writes Robolectric's test_config.properties.
"""
import os
import re
import shutil
import subprocess
import sys
import zipfile

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
T = os.path.join(ROOT, "target")
JAVA_HOME = sys.argv[1] if len(sys.argv) > 1 else os.environ.get("JAVA_HOME", "")
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
APP_PACKAGE = "com.zalvatia.xdroid360"


def extract_classes(aar, into):
    with zipfile.ZipFile(aar) as z:
        for name in z.namelist():
            if name == "classes.jar" or (name.startswith("libs/") and name.endswith(".jar")):
                jar = os.path.join(T, "tmp.jar")
                with open(jar, "wb") as out:
                    out.write(z.read(name))
                with zipfile.ZipFile(jar) as j:
                    for entry in j.namelist():
                        if entry.endswith(".class"):
                            j.extract(entry, into)
                os.remove(jar)


def rewrite_values(text, macros):
    text = re.sub(r"<macro name=\"[^\"]+\">[^<]*</macro>\s*", "", text)
    text = re.sub(r"<id name=", "<item type=\"id\" name=", text)
    text = re.sub(r"<dimen name=\"([^\"]+)\">([^<]*%)</dimen>",
                  r'<item type="dimen" name="\1">\2</item>', text)
    text = re.sub(r"<attr[^>]*name=\"(android:translation[XYZ])\"[^>]*/>", r'<attr name="\1"/>', text)
    text = text.replace("<attr name=\"android:lStar\"/>", "<attr name=\"android_lStar\" format=\"float\"/>")

    def styleable(match):
        seen, out = set(), []
        for line in match.group(0).split("\n"):
            attr = re.search(r"<attr name=\"([^\"]+)\"", line)
            if attr and attr.group(1) in seen and "/>" in line:
                continue
            if attr:
                seen.add(attr.group(1))
            out.append(line)
        return "\n".join(out)
    text = re.sub(r"<declare-styleable[^>]*>.*?</declare-styleable>", styleable, text, flags=re.S)
    return inline_macros(text, macros)


def inline_macros(text, macros):
    return re.sub(r"@macro/([A-Za-z0-9_.]+)", lambda m: macros.get(m.group(1), m.group(0)), text)


def copy_res(aar, into):
    """The AAR's res/ for aapt v1; returns the res dir, the R.txt text and the package."""
    with zipfile.ZipFile(aar) as z:
        names = z.namelist()
        res = [n for n in names if n.startswith("res/") and not n.endswith("/")]
        rtxt = z.read("R.txt").decode() if "R.txt" in names else ""
        manifest = z.read("AndroidManifest.xml").decode() if "AndroidManifest.xml" in names else ""
        package = re.search(r"package=\"([^\"]+)\"", manifest)
        if not res:
            return None, rtxt, package and package.group(1)
        macros = {}
        for n in res:
            if n.endswith(".xml") and "/values" in n:
                for m in re.finditer(r"<macro name=\"([^\"]+)\">([^<]*)</macro>", z.read(n).decode()):
                    macros[m.group(1)] = m.group(2).strip()
        for n in res:
            folder = n.split("/")[1]
            api = re.search(r"-v(\d+)", folder)
            if api and int(api.group(1)) >= 30:
                continue
            out = os.path.join(into, n[4:])
            os.makedirs(os.path.dirname(out), exist_ok=True)
            data = z.read(n)
            if n.endswith(".xml"):
                text = data.decode()
                if folder.startswith("values"):
                    text = rewrite_values(text, macros)
                else:
                    text = inline_macros(text.replace("@id/", "@+id/"), macros)
                data = text.encode()
            with open(out, "wb") as f:
                f.write(data)
        return into, rtxt, package and package.group(1)


def symbols(text):
    """R.txt lines keyed by (type, name)."""
    out = {}
    for line in text.splitlines():
        parts = line.split(" ", 3)
        if len(parts) == 4:
            out[(parts[1], parts[2])] = (parts[0], parts[3])
    return out


def write_r(package, rtxt, merged, into):
    classes = {}
    for (kind, name), (java, _) in symbols(rtxt).items():
        if (kind, name) not in merged:
            continue   # a resource dropped for aapt v1: nothing reads it
        value = merged[(kind, name)][1]
        if java == "int[]":
            line = "public static final int[] %s = %s;" % (name, value)
        else:
            line = "public static final int %s = %s;" % (name, value)
        classes.setdefault(kind, []).append(line)
    path = os.path.join(into, *package.split("."), "R.java")
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, "w") as f:
        f.write("package %s;\n\npublic final class R {\n" % package)
        for kind, lines in sorted(classes.items()):
            f.write("  public static final class %s {\n    %s\n  }\n" % (kind, "\n    ".join(sorted(lines))))
        f.write("}\n")


def run(*command, **kw):
    subprocess.run(command, check=True, **kw)


def natives():
    """The stand-ins for what the APK ships: see stubs/README in the project README."""
    out = os.path.join(T, "natives")
    os.makedirs(out, exist_ok=True)
    include = ["-I" + os.path.join(JAVA_HOME, "include"), "-I" + os.path.join(JAVA_HOME, "include", "linux")]
    native = os.path.join(ROOT, "stubs", "native")
    for source in sorted(os.listdir(native)) if os.path.isdir(native) else []:
        if source.endswith(".c"):
            lib = os.path.join(out, "lib" + source[:-2] + ".so")
            run("gcc", "-shared", "-fPIC", "-O2", *include, "-Wl,-soname,lib" + source[:-2] + ".so", "-o", lib, os.path.join(native, source), "-ldl", "-lpthread")
    tools = os.path.join(ROOT, "stubs", "tools")
    for tool in sorted(os.listdir(tools)) if os.path.isdir(tools) else []:
        with open(os.path.join(tools, tool)) as f:
            script = f.read().replace("@JAVA_HOME@", JAVA_HOME)
        target = os.path.join(out, "lib" + tool + ".so")
        with open(target, "w") as f:
            f.write(script)
        os.chmod(target, 0o755)


def zip_dir(folder, target):
    os.makedirs(os.path.dirname(target), exist_ok=True)
    with zipfile.ZipFile(target, "w", zipfile.ZIP_DEFLATED) as z:
        for base, _, files in sorted(os.walk(folder)):
            for name in sorted(files):
                path = os.path.join(base, name)
                z.write(path, os.path.relpath(path, folder))


def assets():
    out = os.path.join(T, "assets")
    shutil.rmtree(out, ignore_errors=True)
    os.makedirs(out)
    kit = os.path.join(ROOT, "stubs", "kit")
    if os.path.isdir(kit):
        zip_dir(kit, os.path.join(out, "kit.zip"))
    games = os.path.join(ROOT, "stubs", "games")
    for profile in sorted(os.listdir(games)) if os.path.isdir(games) else []:
        zip_dir(os.path.join(games, profile), os.path.join(out, "games", profile + ".zip"))
    return out


def main():
    classes = os.path.join(T, "classes")
    test_classes = os.path.join(T, "test-classes")
    libres = os.path.join(T, "libres")
    gen = os.path.join(T, "generated-sources", "aapt")
    rdir = os.path.join(T, "generated-sources", "r")
    for d in (libres, gen, rdir):
        shutil.rmtree(d, ignore_errors=True)
        os.makedirs(d)
    main_aars = sorted(os.listdir(os.path.join(T, "aar", "main")))
    libs = []
    for aar in main_aars:
        path = os.path.join(T, "aar", "main", aar)
        extract_classes(path, classes)
        res, rtxt, package = copy_res(path, os.path.join(libres, aar[:-4]))
        libs.append((res, rtxt, package))
    for aar in sorted(os.listdir(os.path.join(T, "aar", "test"))):
        if aar not in main_aars:
            extract_classes(os.path.join(T, "aar", "test", aar), test_classes)

    natives()
    command = ["aapt", "package", "-f", "-m", "--auto-add-overlay",
               "-M", os.path.join(ROOT, "src", "main", "AndroidManifest.xml"),
               "-I", FRAMEWORK, "-S", os.path.join(ROOT, "src", "main", "res")]
    for res, _, _ in libs:
        if res:
            command += ["-S", res]
    command += ["-A", assets(), "-F", os.path.join(T, "resources.ap_"), "-J", gen,
                "--output-text-symbols", gen]
    run(*command)

    with open(os.path.join(gen, "R.txt")) as f:
        merged = symbols(f.read())
    written = set()
    for _, rtxt, package in libs:
        if rtxt and package and package != APP_PACKAGE and package not in written:
            write_r(package, rtxt, merged, rdir)
            written.add(package)

    config = os.path.join(test_classes, "com", "android", "tools")
    os.makedirs(config, exist_ok=True)
    with open(os.path.join(config, "test_config.properties"), "w") as f:
        f.write("android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=%s\n" % (
            os.path.join(ROOT, "src", "main", "AndroidManifest.xml"),
            os.path.join(T, "resources.ap_"), APP_PACKAGE))


if __name__ == "__main__":
    main()
