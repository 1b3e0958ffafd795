/*
 * The host's package manager part for signed APKs: Robolectric parses an APK archive but cannot read
 * its signatures (the platform's jar natives are missing), so this shadow reads the v1 (jarsigner)
 * signature with the JDK's verifying JarFile, as a device reads it. install gives the installed app
 * the signature of the APK it was built as. Used with @Config(shadows = SignedArchives.class).
 */
package host;

import android.app.ApplicationPackageManager;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.CodeSigner;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import static org.robolectric.Shadows.shadowOf;

@Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
public class SignedArchives extends ShadowApplicationPackageManager {

    @Implementation
    @Override
    protected PackageInfo getPackageArchiveInfo(String archiveFilePath, int flags) {
        PackageInfo info = super.getPackageArchiveInfo(archiveFilePath, flags & ~PackageManager.GET_SIGNATURES);
        if (info != null && (flags & PackageManager.GET_SIGNATURES) != 0) {
            info.signatures = signatures(new File(archiveFilePath));
        }
        return info;
    }

    /**
     * The installed app's package gets the signature of the APK.
     */
    public static void install(File apk) {
        PackageManager packageManager = RuntimeEnvironment.getApplication().getPackageManager();
        shadowOf(packageManager).getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName())
                .signatures = signatures(apk);
    }

    /**
     * The signer certificates of a jar whose every entry verifies; null when it is unsigned or broken.
     */
    static Signature[] signatures(File apk) {
        CodeSigner[] signers = null;
        try (JarFile jar = new JarFile(apk, true)) {
            byte[] buffer = new byte[8192];
            for (Enumeration<JarEntry> entries = jar.entries(); entries.hasMoreElements(); ) {
                JarEntry entry = entries.nextElement();
                try (InputStream in = jar.getInputStream(entry)) {
                    while (in.read(buffer) >= 0) {
                        continue;
                    }
                }
                if (!entry.isDirectory() && !entry.getName().startsWith("META-INF/")) {
                    if (entry.getCodeSigners() == null) {
                        return null;
                    }
                    signers = entry.getCodeSigners();
                }
            }
            if (signers == null) {
                return null;
            }
            Signature[] signatures = new Signature[signers.length];
            for (int i = 0; i < signers.length; i++) {
                signatures[i] = new Signature(signers[i].getSignerCertPath().getCertificates().get(0).getEncoded());
            }
            return signatures;
        } catch (IOException | SecurityException | java.security.cert.CertificateEncodingException e) {
            return null;
        }
    }
}
