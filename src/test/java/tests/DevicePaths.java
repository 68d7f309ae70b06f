package tests;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.Deque;

/** Makes files at the device's own paths (tests run as root) and removes what it made. */
final class DevicePaths {
    private final Deque<File> made = new ArrayDeque<>();

    /** Writes the file, making the folders it needs. */
    File write(String path, byte[] content) throws IOException {
        File file = new File(path);
        mkdirs(file.getParentFile());
        if (!file.exists()) {
            made.push(file);
        }
        Files.write(file.toPath(), content);
        return file;
    }

    File write(String path, String content) throws IOException {
        return write(path, content.getBytes(StandardCharsets.UTF_8));
    }

    /** Makes the folder and the ones above it that are missing; all are removed by cleanUp. */
    void mkdirs(File dir) {
        Deque<File> missing = new ArrayDeque<>();
        for (File d = dir.getAbsoluteFile(); d != null && !d.exists(); d = d.getParentFile()) {
            missing.push(d);
        }
        for (File d : missing) {
            d.mkdir();
            made.push(d);
        }
    }

    /** Removes what was made, with whatever the code under test left in it. */
    void cleanUp() {
        while (!made.isEmpty()) {
            delete(made.pop());
        }
    }

    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }
}
