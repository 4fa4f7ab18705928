// Stands in for the Mirotro account server's resource package endpoints (part of the MirotroServer
// stand-in): package check and download of a zip built here.
package stubs.server;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The Mirotro account server's resource package endpoints (part of the {@link MirotroServer}
 * stand-in): the check answers the newest package of a kind ("sdk", "xinyoushe") against the
 * client's version, the download serves that package's zip.
 */
public final class MirotroResourceRoutes {
    public static final String CHECK = "/service_user/api/v3/client/sdk/resource/check";
    public static final String DOWNLOAD = "/service_user/api/v3/client/sdk/resource/download";

    private MirotroResourceRoutes() {
    }

    /** Builds a real zip of the given files (path to text), as a package to publish. */
    public static byte[] zip(Map<String, String> files) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (Map.Entry<String, String> file : files.entrySet()) {
                zip.putNextEntry(new ZipEntry(file.getKey()));
                zip.write(file.getValue().getBytes(StandardCharsets.UTF_8));
                zip.closeEntry();
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return bytes.toByteArray();
    }

    /** {resVersion, size, url}: the newest package when it is newer than the client's, else none. */
    static MirotroServer.Answer check(MirotroServer server, MirotroServer.Call call) throws JSONException {
        String appId = call.body.optString("appId");
        String kind = call.body.optString("type");
        if (!"POST".equals(call.method) || appId.isEmpty() || kind.isEmpty()) {
            return MirotroServer.Answer.json(400, "appId and type are required", null);
        }
        MirotroServer.Package pkg = server.newest(kind);
        int clientVersion = call.body.optInt("resVersion", 0);
        JSONObject data = new JSONObject().put("resVersion", clientVersion).put("size", 0).put("url", "");
        if (pkg != null && pkg.version > clientVersion) {
            data.put("resVersion", pkg.version).put("size", pkg.zip.length)
                    .put("url", DOWNLOAD + "?type=" + kind + "&resVersion=" + pkg.version);
        }
        return MirotroServer.Answer.json(0, "success", data);
    }

    /** The zip of the asked kind and version; 404 when that version is not the one published. */
    static MirotroServer.Answer download(MirotroServer server, MirotroServer.Call call) {
        MirotroServer.Package pkg = server.newest(call.query.getOrDefault("type", ""));
        if (!"GET".equals(call.method) || pkg == null
                || !String.valueOf(pkg.version).equals(call.query.get("resVersion"))) {
            return MirotroServer.Answer.status(404);
        }
        return MirotroServer.Answer.bytes(pkg.zip);
    }
}
