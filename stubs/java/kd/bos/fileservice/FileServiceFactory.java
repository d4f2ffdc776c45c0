// Stand-in for the platform class of the same name (the host is not part of this module).
package kd.bos.fileservice;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

/** The attachment file service: the folder named by ctbotp.files.dir, else a temporary folder. */
public class FileServiceFactory {

    private static volatile FileService attachmentFileService;

    public static FileService getAttachmentFileService() {
        if (attachmentFileService == null) {
            synchronized (FileServiceFactory.class) {
                if (attachmentFileService == null) {
                    attachmentFileService = new FileService(folder());
                }
            }
        }
        return attachmentFileService;
    }

    private static Path folder() {
        try {
            String dir = System.getProperty("ctbotp.files.dir");
            if (dir == null || dir.isBlank()) {
                return Files.createTempDirectory("ctbotp-files");
            }
            return Files.createDirectories(Path.of(dir));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
