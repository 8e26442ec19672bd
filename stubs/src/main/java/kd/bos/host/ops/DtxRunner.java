// Stand-in for the host platform API (kd.bos), written from the project's calls.
package kd.bos.host.ops;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.stream.Stream;

import kd.bos.db.tx.TXHandle;
import kd.bos.host.Transactions;
import kd.bos.kdtx.common.invoke.DtxBranch;
import kd.bos.kdtx.common.invoke.DtxResponse;
import kd.bos.kdtx.common.invoke.DtxResult;
import kd.bos.kdtx.sdk.api.DTXCallback;
import kd.bos.kdtx.sdk.api.EventualConsistencyService;

/**
 * Runs a committed distributed transaction in line: each registered branch's service runs in a
 * transaction of its own, in order, each given the previous response; when all succeed the
 * callbacks get the branches' responses. A transaction whose branch fails is rolled back and
 * kept as failed under its business ids, which is what the unfinished-transaction check reports.
 */
public final class DtxRunner {
    /** A registered branch: the service by name and its parameter. */
    public record Branch(String cloudId, String appId, String serviceName, Object param) {
    }

    /** A transaction that failed: its business type, ids and error. */
    public record Failed(String businessType, List<String> businessIds, String error) {
    }

    private static final List<Failed> FAILED = new ArrayList<>();
    private static final Map<String, Class<?>> SERVICES = new HashMap<>();

    static {
        kd.bos.host.Store.onReset(DtxRunner::clear);
    }

    private DtxRunner() {
    }

    public static void run(String businessType, List<String> businessIds, List<Branch> branches,
            List<DTXCallback> callbacks) {
        List<DtxBranch> done = new ArrayList<>();
        Object lastReturn = null;
        for (Branch branch : branches) {
            RuntimeException failure = null;
            OpFrame frame = OpFrame.begin();
            try (TXHandle tx = new TXHandle(Transactions.beginNested())) {
                try {
                    EventualConsistencyService service = createService(branch.serviceName());
                    DtxResponse response = service.execute(branch.param(), lastReturn);
                    done.add(new DtxBranch(branch.serviceName(), response));
                    lastReturn = response;
                } catch (RuntimeException e) {
                    tx.markRollback();
                    failure = e;
                }
            }
            frame.end(failure == null);
            if (failure != null) {
                Failed failed = new Failed(businessType, List.copyOf(businessIds),
                        branch.serviceName() + ": " + OperationEngine.messageOf(failure));
                synchronized (FAILED) {
                    FAILED.add(failed);
                }
                OpFrame.recordUndo(() -> {
                    synchronized (FAILED) {
                        FAILED.remove(failed);
                    }
                });
                return;
            }
        }
        DtxResult result = new DtxResult(businessType, done);
        for (DTXCallback callback : callbacks) {
            callback.callback(result);
        }
    }

    /** The given business ids that belong to a failed transaction. */
    public static List<String> unfinished(List<String> ids) {
        Set<String> found = new LinkedHashSet<>();
        synchronized (FAILED) {
            for (Failed failed : FAILED) {
                for (String id : ids) {
                    if (failed.businessIds().contains(id)) {
                        found.add(id);
                    }
                }
            }
        }
        return new ArrayList<>(found);
    }

    public static List<Failed> failed() {
        synchronized (FAILED) {
            return new ArrayList<>(FAILED);
        }
    }

    /** Forgets the failed transactions, e.g. when the start loads a fresh data file. */
    public static void clear() {
        synchronized (FAILED) {
            FAILED.clear();
        }
    }

    /** Creates the service registered under the name: the class of that simple name, first letter upper-case. */
    private static EventualConsistencyService createService(String serviceName) {
        Class<?> cls;
        synchronized (SERVICES) {
            cls = SERVICES.get(serviceName);
            if (cls == null) {
                cls = findClass(Character.toUpperCase(serviceName.charAt(0)) + serviceName.substring(1));
                SERVICES.put(serviceName, cls);
            }
        }
        return OpsMetadata.newInstance(cls.getName(), EventualConsistencyService.class);
    }

    private static Class<?> findClass(String simpleName) {
        String fileName = simpleName + ".class";
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        for (String entry : classPath()) {
            for (String className : classesNamed(new File(entry), fileName)) {
                try {
                    Class<?> cls = Class.forName(className, false, loader == null ? DtxRunner.class.getClassLoader() : loader);
                    if (EventualConsistencyService.class.isAssignableFrom(cls)) {
                        return cls;
                    }
                } catch (ClassNotFoundException | LinkageError e) {
                    // not loadable from here: look further
                }
            }
        }
        throw new IllegalStateException("no consistency service named " + simpleName + " on the class path");
    }

    /**
     * The class path entries, with the entries named by jar manifests and the file entries of the
     * context class loader (a program run in a build tool's own class loader, like the start).
     */
    private static List<String> classPath() {
        List<String> entries = new ArrayList<>();
        List<String> given = new ArrayList<>(List.of(System.getProperty("java.class.path", "").split(File.pathSeparator)));
        if (Thread.currentThread().getContextClassLoader() instanceof java.net.URLClassLoader urls) {
            for (java.net.URL url : urls.getURLs()) {
                if ("file".equals(url.getProtocol())) {
                    given.add(new File(java.net.URI.create(url.toString())).getPath());
                }
            }
        }
        for (String entry : given) {
            if (entry.isBlank()) {
                continue;
            }
            entries.add(entry);
            File file = new File(entry);
            if (file.isFile() && entry.endsWith(".jar")) {
                try (JarFile jar = new JarFile(file)) {
                    Manifest manifest = jar.getManifest();
                    String more = manifest == null ? null : manifest.getMainAttributes().getValue("Class-Path");
                    if (more != null) {
                        for (String url : more.trim().split("\\s+")) {
                            File next = url.startsWith("file:") ? new File(java.net.URI.create(url)) : new File(file.getParentFile(), url);
                            entries.add(next.getPath());
                        }
                    }
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            }
        }
        return entries;
    }

    private static List<String> classesNamed(File entry, String fileName) {
        List<String> names = new ArrayList<>();
        if (entry.isDirectory()) {
            Path root = entry.toPath();
            try (Stream<Path> files = Files.walk(root)) {
                files.filter(p -> p.getFileName().toString().equals(fileName))
                        .forEach(p -> names.add(toClassName(root.relativize(p).toString().replace(File.separatorChar, '/'))));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        } else if (entry.isFile() && entry.getName().endsWith(".jar")) {
            try (JarFile jar = new JarFile(entry)) {
                Enumeration<JarEntry> jarEntries = jar.entries();
                while (jarEntries.hasMoreElements()) {
                    String name = jarEntries.nextElement().getName();
                    if (name.equals(fileName) || name.endsWith("/" + fileName)) {
                        names.add(toClassName(name));
                    }
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return names;
    }

    private static String toClassName(String path) {
        return path.substring(0, path.length() - ".class".length()).replace('/', '.');
    }
}
