// Stand-in for the host platform API (kd.bos), written from the project's calls.
package kd.bos.fileservice;

import java.nio.file.Path;

/**
 * Gives the file services. Attachments live in the folder named by the system property
 * "fileservice.root", or in "fileservice" under the temporary folder.
 */
public final class FileServiceFactory {

    private FileServiceFactory() {
    }

    public static FileService getAttachmentFileService() {
        String root = System.getProperty("fileservice.root",
                Path.of(System.getProperty("java.io.tmpdir"), "fileservice").toString());
        return new FileService(Path.of(root));
    }
}
