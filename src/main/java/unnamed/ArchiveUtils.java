/*
 * Extracts a tar archive into a folder with Apache Commons Compress, recreating each entry in
 * order as a directory, a symbolic link or a regular file.
 */
package unnamed;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

public final class ArchiveUtils {

    /**
     * Unpacks a tar file into the folder: directories, files (keeping the owner's execute bit) and
     * symbolic links.
     */
    public static void untar(String tarPath, String destDir) throws IOException {
        File root = new File(destDir);
        try (TarArchiveInputStream in = new TarArchiveInputStream(new BufferedInputStream(new FileInputStream(tarPath)))) {
            TarArchiveEntry entry;
            while ((entry = in.getNextTarEntry()) != null) {
                File target = new File(root, entry.getName());
                if (entry.isDirectory()) {
                    target.mkdirs();
                    continue;
                }
                // A file entry may come without its own directory entry, so any missing parent
                // folders are made here.
                target.getParentFile().mkdirs();
                if (entry.isSymbolicLink()) {
                    // createSymbolicLink fails when the path already exists, so any file left
                    // there is removed first.
                    target.delete();
                    Files.createSymbolicLink(target.toPath(), Paths.get(entry.getLinkName()));
                    continue;
                }
                try (OutputStream out = new FileOutputStream(target)) {
                    byte[] buffer = new byte[65536];
                    int n;
                    // read returns -1 at the end of the current entry, so only this entry's bytes
                    // are copied.
                    while ((n = in.read(buffer)) != -1) {
                        out.write(buffer, 0, n);
                    }
                }
                // 0100 is octal: the owner's execute bit in the entry's Unix mode.
                if ((entry.getMode() & 0100) != 0) {
                    target.setExecutable(true);
                }
            }
        }
    }
}
