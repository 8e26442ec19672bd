// Stand-in for the host platform API (kd.bos), written from the project's calls.
package kd.bos.host;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.JarURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.TreeSet;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * The app's metadata texts of one kind (entities, operations, conversions, forms): every
 * metadata/KIND.json and every metadata/KIND/*.json on the classpath, folders and jars alike.
 */
public final class MetadataFiles {

    private MetadataFiles() {
    }

    public static List<String> texts(String kind) {
        List<String> texts = new ArrayList<>();
        try {
            ClassLoader loader = Thread.currentThread().getContextClassLoader();
            if (loader == null) {
                loader = MetadataFiles.class.getClassLoader();
            }
            Enumeration<URL> files = loader.getResources("metadata/" + kind + ".json");
            while (files.hasMoreElements()) {
                add(texts, files.nextElement().openStream());
            }
            Enumeration<URL> folders = loader.getResources("metadata/" + kind);
            while (folders.hasMoreElements()) {
                readFolder(texts, folders.nextElement());
            }
        } catch (IOException | java.net.URISyntaxException e) {
            throw new UncheckedIOException("cannot read metadata " + kind, e instanceof IOException
                    ? (IOException) e : new IOException(e));
        }
        return texts;
    }

    private static void readFolder(List<String> texts, URL folder) throws IOException, java.net.URISyntaxException {
        if ("file".equals(folder.getProtocol())) {
            TreeSet<Path> paths = new TreeSet<>();
            try (DirectoryStream<Path> dir = Files.newDirectoryStream(Paths.get(folder.toURI()), "*.json")) {
                dir.forEach(paths::add);
            }
            for (Path path : paths) {
                add(texts, Files.newInputStream(path));
            }
            return;
        }
        URLConnection connection = folder.openConnection();
        if (connection instanceof JarURLConnection) {
            JarURLConnection jarConnection = (JarURLConnection) connection;
            String prefix = jarConnection.getEntryName() + "/";
            JarFile jar = jarConnection.getJarFile();
            TreeSet<String> names = new TreeSet<>();
            for (Enumeration<JarEntry> entries = jar.entries(); entries.hasMoreElements(); ) {
                String name = entries.nextElement().getName();
                if (name.startsWith(prefix) && name.endsWith(".json") && name.indexOf('/', prefix.length()) < 0) {
                    names.add(name);
                }
            }
            for (String name : names) {
                add(texts, jar.getInputStream(jar.getEntry(name)));
            }
        }
    }

    private static void add(List<String> texts, InputStream in) throws IOException {
        try (in) {
            String text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            if (!text.isBlank()) {
                texts.add(text);
            }
        }
    }
}
