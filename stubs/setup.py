#!/usr/bin/env python3
"""Build step for the stub servers (see README), run by Maven at generate-test-resources.

Makes, once per build folder, the stub servers' self-signed certificate for cdn.vendor.example,
localhost and 127.0.0.1 (server.p12) and the trust store that the test and start runs give the
JVM (trust.p12). Usage: setup.py STUB_DIR
"""
import os
import subprocess
import sys

PASSWORD = "changeit"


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


def main(folder):
    os.makedirs(folder, exist_ok=True)
    certificates(folder)


if __name__ == "__main__":
    main(sys.argv[1])
