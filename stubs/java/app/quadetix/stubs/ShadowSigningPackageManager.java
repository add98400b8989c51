/*
 * Package manager stand-in (see README): Robolectric cannot read an APK's signatures, and the
 * device's package manager is the host's part here. This shadow reads an archive's signer
 * certificates itself (v1 JAR signatures) and reports the installed app's signing certificate as
 * the host state the run sets: the certificate file app.cer under stub.dir.
 */
package app.quadetix.stubs;

import android.app.ApplicationPackageManager;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.security.CodeSigner;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplicationPackageManager;
import org.robolectric.shadows.ShadowSigningInfo;

@Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
public class ShadowSigningPackageManager extends ShadowApplicationPackageManager {
  @Implementation
  @Override
  protected PackageInfo getPackageArchiveInfo(String path, int flags) {
    PackageInfo info = super.getPackageArchiveInfo(path, flags & ~PackageManager.GET_SIGNING_CERTIFICATES);
    if (info == null || (flags & PackageManager.GET_SIGNING_CERTIFICATES) == 0) {
      return info;
    }
    Set<Signature> signers = signers(path);
    // As on a device, an archive that is unsigned or whose signatures do not verify is not parsed.
    if (signers == null) {
      return null;
    }
    info.signingInfo = signing(signers);
    return info;
  }

  @Implementation
  @Override
  protected PackageInfo getPackageInfo(String name, int flags) throws PackageManager.NameNotFoundException {
    PackageInfo info = super.getPackageInfo(name, flags);
    if ((flags & PackageManager.GET_SIGNING_CERTIFICATES) != 0
        && name.equals(RuntimeEnvironment.getApplication().getPackageName())) {
      try {
        File certificate = new File(System.getProperty("stub.dir"), "app.cer");
        info.signingInfo = signing(List.of(new Signature(Files.readAllBytes(certificate.toPath()))));
      } catch (Exception unreadable) {
        throw new IllegalStateException("No app.cer under stub.dir", unreadable);
      }
    }
    return info;
  }

  private static SigningInfo signing(Collection<Signature> signers) {
    SigningInfo signing = new SigningInfo();
    ((ShadowSigningInfo) Shadow.extract(signing)).setSignatures(signers.toArray(new Signature[0]));
    return signing;
  }

  /** The signers of every entry outside META-INF/, which must all be signed by the same set. */
  private static Set<Signature> signers(String path) {
    Set<Signature> signers = null;
    try (JarFile jar = new JarFile(path, true)) {
      for (JarEntry entry : Collections.list(jar.entries())) {
        if (entry.isDirectory() || entry.getName().startsWith("META-INF/")) {
          continue;
        }
        // A JAR entry's signers are known only once the entry has been read to its end.
        try (InputStream input = jar.getInputStream(entry)) {
          input.transferTo(OutputStream.nullOutputStream());
        }
        CodeSigner[] codeSigners = entry.getCodeSigners();
        if (codeSigners == null) {
          return null;
        }
        Set<Signature> entrySigners = new HashSet<>();
        for (CodeSigner signer : codeSigners) {
          entrySigners.add(new Signature(signer.getSignerCertPath().getCertificates().get(0).getEncoded()));
        }
        if (signers != null && !signers.equals(entrySigners)) {
          return null;
        }
        signers = entrySigners;
      }
    } catch (Exception unreadable) {
      return null;
    }
    return signers;
  }
}
