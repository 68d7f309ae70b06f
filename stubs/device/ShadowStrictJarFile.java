/*
 * Opens each jar by name as a java.util.zip.ZipFile, ignoring fd, and hands out counter handles,
 * shared by files and iterations, as keys into two static maps; getZipInputStream finds the file
 * through the real object's nativeHandle.
 */
package device;

import android.util.jar.StrictJarFile;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Stand-in for the framework's native zip reading behind StrictJarFile (libziparchive), over
 * java.util.zip.ZipFile, so that PackageParser can read and verify a v1-signed APK on the JVM.
 */
@Implements(value = StrictJarFile.class, isInAndroidSdk = false)
public class ShadowStrictJarFile {
    private static final Map<Long, ZipFile> FILES = new HashMap<>();
    private static final Map<Long, Iterator<? extends ZipEntry>> ITERATIONS = new HashMap<>();
    private static long nextHandle = 1;

    @RealObject
    private StrictJarFile realObject;

    @Implementation
    protected static synchronized long nativeOpenJarFile(String name, int fd) throws IOException {
        FILES.put(nextHandle, new ZipFile(name));
        return nextHandle++;
    }

    @Implementation
    protected static synchronized long nativeStartIteration(long nativeHandle, String prefix) {
        ZipFile zip = FILES.get(nativeHandle);
        Iterator<? extends ZipEntry> entries = zip == null ? Collections.emptyIterator()
                : zip.stream().filter(e -> prefix == null || e.getName().startsWith(prefix)).iterator();
        ITERATIONS.put(nextHandle, entries);
        return nextHandle++;
    }

    @Implementation
    protected static synchronized ZipEntry nativeNextEntry(long iterationHandle) {
        Iterator<? extends ZipEntry> entries = ITERATIONS.get(iterationHandle);
        if (entries == null || !entries.hasNext()) {
            ITERATIONS.remove(iterationHandle);
            return null;
        }
        return entries.next();
    }

    @Implementation
    protected static synchronized ZipEntry nativeFindEntry(long nativeHandle, String entryName) {
        ZipFile zip = FILES.get(nativeHandle);
        return zip == null ? null : zip.getEntry(entryName);
    }

    @Implementation
    protected static synchronized void nativeClose(long nativeHandle) {
        ZipFile zip = FILES.remove(nativeHandle);
        if (zip != null) {
            try {
                zip.close();
            } catch (IOException ignored) {
                // closing a file only read from
            }
        }
    }

    @Implementation
    protected InputStream getZipInputStream(ZipEntry ze) throws IOException {
        long handle = ReflectionHelpers.getField(realObject, "nativeHandle");
        ZipFile zip;
        synchronized (ShadowStrictJarFile.class) {
            zip = FILES.get(handle);
        }
        return zip.getInputStream(ze);
    }
}
