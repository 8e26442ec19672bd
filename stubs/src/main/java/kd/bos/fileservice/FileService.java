// Stand-in for the host platform API (kd.bos), written from the project's calls.
package kd.bos.fileservice;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

/**
 * Files kept in a local folder and addressed by URL: a URL is a path under the folder
 * ("/cim/import/rows.xlsx"); a URL naming an existing local file is read from there.
 */
public class FileService {

    private final Path root;

    public FileService(Path root) {
        this.root = root;
    }

    public InputStream getInputStream(String url) {
        try {
            return Files.newInputStream(resolve(url));
        } catch (IOException e) {
            throw new UncheckedIOException("file " + url + " cannot be read", e);
        }
    }

    /** Stores the stream under the URL and gives the URL back. */
    public String upload(String url, InputStream in) {
        Path target = root.resolve(strip(url)).normalize();
        try {
            Files.createDirectories(target.getParent());
            Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new UncheckedIOException("file " + url + " cannot be written", e);
        }
        return url;
    }

    private Path resolve(String url) {
        Path local = Path.of(url);
        if (Files.isRegularFile(local)) {
            return local;
        }
        return root.resolve(strip(url)).normalize();
    }

    private static String strip(String url) {
        String path = url;
        int scheme = path.indexOf("://");
        if (scheme >= 0) {
            path = path.substring(scheme + 3);
            int slash = path.indexOf('/');
            path = slash >= 0 ? path.substring(slash) : "";
        }
        while (path.startsWith("/")) {
            path = path.substring(1);
        }
        return path;
    }
}
