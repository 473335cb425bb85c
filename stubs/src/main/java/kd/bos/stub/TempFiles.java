// Stand-in for the kd.bos platform API: only what this project calls.
package kd.bos.stub;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.cache.TempFileCache;
import kd.bos.cache.tempfile.TempFileCacheDownloadable;

/**
 * The temp file cache: files kept in memory under an id, named by urls of the form
 * tempfile/download.do?configKey=tempfile&id=…; a download copies one into the downloads folder
 * (system property kd.downloads, default target/downloads).
 */
public final class TempFiles implements TempFileCache, TempFileCacheDownloadable {
    private static final String CONFIG_KEY = "tempfile";
    private static final TempFiles instance = new TempFiles();
    private final Map<String, byte[]> contents = new ConcurrentHashMap<>();
    private final Map<String, String> names = new ConcurrentHashMap<>();

    public static TempFiles get() {
        return instance;
    }

    @Override
    public String saveAsUrl(String fileName, InputStream in, int timeoutSeconds) {
        try {
            return save(fileName, Meta.readBytes(in));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public String save(String fileName, byte[] content) {
        String id = UUID.randomUUID().toString();
        contents.put(id, content);
        names.put(id, fileName);
        return "tempfile/download.do?configKey=" + CONFIG_KEY + "&id=" + id;
    }

    @Override
    public Content get(String configKey, String id) {
        byte[] content = CONFIG_KEY.equals(configKey) ? contents.get(id) : null;
        return content == null ? null : () -> new ByteArrayInputStream(content);
    }

    /** Copies the file of a url into the downloads folder, keeping its name. */
    public Path download(String url) {
        String id = url.substring(url.indexOf("&id=") + 4);
        try {
            Path dir = Paths.get(System.getProperty("kd.downloads", "target/downloads"));
            Files.createDirectories(dir);
            return Files.write(dir.resolve(names.get(id)), contents.get(id));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
