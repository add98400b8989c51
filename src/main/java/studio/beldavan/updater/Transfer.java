/*
 * Performs HTTPS fetches restricted to the trusted host. open checks the URL and returns a
 * connection only on a 200 response, catalogue reads a JSON file of at most 1 MiB into a string,
 * and download streams a release to a file and then checks its size and SHA-256. copy enforces a
 * byte limit, a ten-minute deadline and an exact length while reporting percent changes.
 * Connections from open must be disconnected, which catalogue and download do in finally blocks.
 */
package studio.beldavan.updater;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

public abstract class Transfer {
    public interface Progress {
        void update(int percent);
    }

    public static HttpsURLConnection open(String value) throws IOException {
        Release.requireTrustedUrl(value);
        HttpsURLConnection connection = (HttpsURLConnection) new URL(value).openConnection();
        // Redirects are not followed, so a redirect status fails the 200 check below instead of
        // leading to another host.
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(20000);
        // Asking for identity encoding keeps the bytes read equal to the declared size that copy
        // checks.
        connection.setRequestProperty("Accept-Encoding", "identity");
        connection.setUseCaches(false);
        try {
            // getResponseCode sends the request; on any failure the connection is released before
            // the exception is rethrown.
            if (connection.getResponseCode() != HttpsURLConnection.HTTP_OK) throw new IOException("Unexpected HTTP status");
            return connection;
        } catch (IOException exception) {
            connection.disconnect();
            throw exception;
        }
    }

    public static String catalogue(String name) throws IOException {
        HttpsURLConnection connection = open("https://cdn.vendor.example/api/v1/" + name + ".json");
        try (InputStream input = connection.getInputStream(); ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            // A limit of 1 MiB with expected -1 skips the exact-length check, and percent stays 0.
            copy(input, output, 1048576, -1, null);
            return output.toString("UTF-8");
        } finally {
            connection.disconnect();
        }
    }

    public static void download(Release release, File destination, Progress progress) throws IOException, NoSuchAlgorithmException {
        HttpsURLConnection connection = open(release.url);
        try (InputStream input = connection.getInputStream(); OutputStream output = new FileOutputStream(destination)) {
            // Limit and expected both equal release.size, so extra bytes abort the transfer early
            // and missing bytes fail as truncated.
            copy(input, output, release.size, release.size, progress);
        } finally {
            connection.disconnect();
        }
        // The hash is checked only after the streams close, so it covers the complete file.
        verify(destination, release.size, release.sha256);
    }

    public static void copy(InputStream input, OutputStream output, long limit, long expected, Progress progress) throws IOException {
        byte[] buffer = new byte[32768];
        long total = 0;
        int last = -1;
        // The whole transfer is aborted after ten minutes.
        long deadline = System.nanoTime() + 600_000_000_000L;
        for (int read; (read = input.read(buffer)) != -1; ) {
            total += read;
            // The check runs after counting a chunk but before writing it, so bytes past the limit
            // are never written; the deadline is only tested when a read returns.
            if (total > limit || System.nanoTime() > deadline) throw new IOException("Transfer limit exceeded");
            output.write(buffer, 0, read);
            // For example, 5 MB of 20 MB gives 25; progress fires only when this integer changes,
            // so it sees at most 101 distinct values.
            int percent = expected > 0 ? (int) (total * 100 / expected) : 0;
            if (progress != null && percent != last) {
                last = percent;
                progress.update(percent);
            }
        }
        // An expected value of 0 or more demands an exact byte count, while a negative value
        // disables the check.
        if (expected >= 0 && total != expected) throw new IOException("Truncated download");
    }

    public static void verify(File file, long expectedSize, String sha256) throws IOException, NoSuchAlgorithmException {
        if (file.length() != expectedSize) throw new IOException("Wrong size");
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream input = new FileInputStream(file)) {
            byte[] buffer = new byte[32768];
            for (int read; (read = input.read(buffer)) != -1; ) digest.update(buffer, 0, read);
        }
        StringBuilder actual = new StringBuilder();
        // value & 255 turns each signed byte into 0 to 255 so it prints as two lowercase hex
        // digits; the case-insensitive comparison still accepts uppercase catalogue checksums.
        for (byte value : digest.digest()) actual.append(String.format(Locale.ROOT, "%02x", value & 255));
        if (!actual.toString().equalsIgnoreCase(sha256)) throw new IOException("Checksum mismatch");
    }
}
