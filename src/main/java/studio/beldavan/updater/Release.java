/*
 * Holds one chosen update build and picks it from a JSON catalogue. select finds the release named
 * as latest and derives its version code from that id. It then builds candidate file names in
 * preference order and returns the first matching asset, with a URL pinned to the fixed host, a
 * checksum and a size. requireTrustedUrl checks each URL before Transfer connects to it.
 */
package studio.beldavan.updater;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Release {
    public final String version;
    public final long code;
    public final String url;
    public final String sha256;
    public final long size;

    public Release(String version, long code, String url, String sha256, long size) {
        this.version = version;
        this.code = code;
        this.url = url;
        this.sha256 = sha256;
        this.size = size;
    }

    public static Release select(JSONObject root, String expectedApp, String edition, String channel, List<String> abis, long installed) throws JSONException {
        if (!expectedApp.equals(root.getString("id"))) throw new IllegalArgumentException("Wrong app");
        JSONObject latestByPlatform = root.optJSONObject("latestByPlatform");
        // A latestByPlatform object overrides the top-level latest; without an android entry,
        // latest is empty and select ends up returning null.
        String latest = latestByPlatform == null ? root.getString("latest") : latestByPlatform.optString("android", "");
        JSONArray releases = root.getJSONArray("releases");
        for (int index = 0; index < releases.length(); index++) {
            JSONObject release = releases.getJSONObject(index);
            if (!latest.equals(release.getString("id"))) continue;
            String version = release.getString("version");
            // The id must be the version, a hyphen and digits: version 2.1.0 with id 2.1.0-57
            // gives code 57, while 2.1.0-beta returns null. A digit run too long for a long throws
            // NumberFormatException.
            if (!latest.matches(Pattern.quote(version) + "-[0-9]+")) return null;
            long code = Long.parseLong(latest.substring(version.length() + 1));
            if (code <= installed) return null;
            // With an empty edition, abis [arm64-v8a] and channel stable, the names tried in order
            // are android-arm64-stable.apk, android-universal-stable.apk and android-stable.apk.
            String prefix = "android-" + (edition.isEmpty() ? "" : edition + "-");
            ArrayList<String> names = new ArrayList<>();
            // Entries of abis are tried in their given order, so earlier ones are preferred;
            // entries other than arm64-v8a and x86_64 add no name.
            for (String target : abis) {
                if ("arm64-v8a".equals(target)) names.add(prefix + "arm64-" + channel + ".apk");
                else if ("x86_64".equals(target)) names.add(prefix + "x64-" + channel + ".apk");
            }
            names.add(prefix + "universal-" + channel + ".apk");
            if (edition.isEmpty()) names.add(prefix + channel + ".apk");
            JSONArray assets = release.getJSONArray("assets");
            for (String name : names) {
                for (int assetIndex = 0; assetIndex < assets.length(); assetIndex++) {
                    JSONObject asset = assets.getJSONObject(assetIndex);
                    if (!name.equals(asset.getString("name")) || !"android".equals(asset.getString("platform")) || !channel.equals(asset.getString("channel"))) continue;
                    String path = "/apps/" + expectedApp + "/" + latest + "/" + name;
                    String url = asset.getString("url");
                    // The asset URL may be relative or absolute on the fixed host, but it must
                    // name exactly this app, release id and file; any other URL aborts the whole
                    // selection instead of trying the next asset.
                    if (!url.equals(path) && !url.equals("https://cdn.vendor.example" + path)) throw new IllegalArgumentException("Untrusted URL");
                    String sha256 = asset.getString("sha256");
                    long size = asset.getLong("size");
                    // The checksum must be 64 hex digits, and the size must be from 1 byte up to 1
                    // GiB (1073741824 bytes).
                    if (!sha256.matches("[a-fA-F0-9]{64}") || size <= 0 || size > 1073741824L) throw new IllegalArgumentException("Invalid integrity metadata");
                    return new Release(version, code, "https://cdn.vendor.example" + path, sha256, size);
                }
            }
            // Only the first release carrying the latest id is examined; if none of its assets
            // match, select returns null.
            break;
        }
        return null;
    }

    public static void requireTrustedUrl(String value) {
        URI uri = URI.create(value);
        // Besides requiring https on the fixed host, it rejects user info, any explicit port (even
        // 443) and fragments; the path and query are not checked here.
        if (!"https".equals(uri.getScheme()) || !"cdn.vendor.example".equals(uri.getHost()) || uri.getRawUserInfo() != null
                || uri.getPort() != -1 || uri.getRawFragment() != null) throw new IllegalArgumentException("Untrusted endpoint");
    }
}
