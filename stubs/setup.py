#!/usr/bin/env python3
"""Build step for the stub servers (see README), run by Maven at generate-test-resources.

Makes, once per build folder, the stub servers' self-signed certificate for cdn.vendor.example,
localhost and 127.0.0.1 (server.p12) and the trust store that the test and start runs give the
JVM (trust.p12). Then, for the update stub server, the app's signing key (signing.p12, its
certificate app.cer is what the host reports as the installed app's signer), a real update APK of
app.quadetix built by aapt and signed by jarsigner, and the catalogue naming it, in the folder
update/ that the server serves. Usage: setup.py STUB_DIR
"""
import hashlib
import json
import os
import subprocess
import sys

PASSWORD = "changeit"
APP = "app.quadetix"
VERSION, CODE = "1.1", 2
# Robolectric's build reports the ABI armeabi-v7a and the manifest is not debuggable, so
# Release.select looks for this name first (channel "release", no edition).
ASSET = "android-universal-release.apk"
MANIFEST = """<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="%s"
    android:versionCode="%d" android:versionName="%s">
  <uses-sdk android:minSdkVersion="24" android:targetSdkVersion="34" />
  <application android:label="Quadetix" android:hasCode="false" />
</manifest>
"""


def keytool(*args):
    subprocess.run(["keytool", *args], check=True, stdout=subprocess.DEVNULL)


def certificates(folder):
    server = os.path.join(folder, "server.p12")
    trust = os.path.join(folder, "trust.p12")
    if os.path.exists(trust):
        return
    keytool("-genkeypair", "-alias", "stub", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
            "-dname", "CN=cdn.vendor.example", "-ext", "SAN=dns:cdn.vendor.example,dns:localhost,ip:127.0.0.1",
            "-storetype", "PKCS12", "-keystore", server, "-storepass", PASSWORD)
    cert = os.path.join(folder, "server.cer")
    keytool("-exportcert", "-alias", "stub", "-keystore", server, "-storepass", PASSWORD, "-file", cert)
    keytool("-importcert", "-noprompt", "-alias", "stub", "-file", cert, "-storetype", "PKCS12",
            "-keystore", trust, "-storepass", PASSWORD)


def update(folder):
    served = os.path.join(folder, "update")
    catalogue = os.path.join(served, "api", "v1", APP + ".json")
    if os.path.exists(catalogue):
        return
    keys = os.path.join(folder, "signing.p12")
    if os.path.exists(keys):
        os.remove(keys)
    keytool("-genkeypair", "-alias", "app", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
            "-dname", "CN=Quadetix", "-storetype", "PKCS12", "-keystore", keys, "-storepass", PASSWORD)
    keytool("-exportcert", "-alias", "app", "-keystore", keys, "-storepass", PASSWORD,
            "-file", os.path.join(folder, "app.cer"))
    build = os.path.join(folder, "apk")
    os.makedirs(build, exist_ok=True)
    with open(os.path.join(build, "AndroidManifest.xml"), "w") as out:
        out.write(MANIFEST % (APP, CODE, VERSION))
    unsigned = os.path.join(build, "unsigned.apk")
    subprocess.run(["aapt", "package", "-f", "-M", os.path.join(build, "AndroidManifest.xml"),
                    "-I", "/usr/share/android-framework-res/framework-res.apk", "-F", unsigned], check=True)
    release = "%s-%d" % (VERSION, CODE)
    path = "/apps/%s/%s/%s" % (APP, release, ASSET)
    apk = served + path
    os.makedirs(os.path.dirname(apk), exist_ok=True)
    subprocess.run(["jarsigner", "-keystore", keys, "-storetype", "PKCS12", "-storepass", PASSWORD,
                    "-signedjar", apk, unsigned, "app"], check=True, stdout=subprocess.DEVNULL)
    with open(apk, "rb") as data:
        digest = hashlib.sha256(data.read()).hexdigest()
    asset = {"name": ASSET, "platform": "android", "channel": "release", "url": path,
             "sha256": digest, "size": os.path.getsize(apk)}
    os.makedirs(os.path.dirname(catalogue), exist_ok=True)
    with open(catalogue, "w") as out:
        json.dump({"id": APP, "latest": release,
                   "releases": [{"id": release, "version": VERSION, "assets": [asset]}]}, out)


def main(folder):
    os.makedirs(folder, exist_ok=True)
    certificates(folder)
    update(folder)


if __name__ == "__main__":
    main(sys.argv[1])
