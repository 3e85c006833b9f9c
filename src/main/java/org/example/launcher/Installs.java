package org.example.launcher;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * The launcher's own game checkout: {@code <dir>/versions/<n>/}.
 *
 * <p>Layout:
 * <pre>
 *   game/
 *     versions/0.1.1/Cragnarok.exe
 *     versions/0.0.7/...
 *     downloads/            removed on cleanup
 *     current               one line, the version we launch
 *     previous              one line, the version to roll back to
 *     skip                  one line, a version the player chose to keep off
 * </pre>
 *
 * <p>{@code current}, {@code previous} and {@code skip} are plain one-line
 * text files, each written atomically.
 */
public final class Installs {

    public static final String EXE = "Cragnarok.exe";

    private final Path dir;

    public Installs(Path dir) {
        this.dir = dir;
    }

    public Path dir() {
        return dir;
    }

    public Path versions() {
        return dir.resolve("versions");
    }

    public Path downloads() {
        return dir.resolve("downloads");
    }

    public Path folder(String version) {
        return versions().resolve(version);
    }

    public Path exe(String version) {
        return folder(version).resolve(EXE);
    }

    /** Whether a version is installed and complete enough to launch. */
    public boolean complete(String version) {
        // isVersion() also rejects folder names such as "0.1.1.staging", so a staging folder never
        // counts as installed.
        return version != null && isVersion(version) && Files.isRegularFile(exe(version));
    }

    /**
     * The version to launch: the {@code current} pointer, or failing that the
     * newest installed version.
     */
    public String current() {
        String pointed = read("current");
        // A pointer to a missing or incomplete version falls through to the newest installed one;
        // null when none is installed.
        if (complete(pointed)) return pointed;

        List<String> installed = installed();
        return installed.isEmpty() ? null : installed.getFirst();
    }

    /** The version to roll back to, if one is installed. */
    public String previous() {
        String name = read("previous");
        String current = current();
        // Never equal to current(), so a rollback always changes version.
        return complete(name) && !name.equals(current) ? name : null;
    }

    /** Every installed version, newest first. */
    public List<String> installed() {
        List<String> found = new ArrayList<>();
        if (!Files.isDirectory(versions())) return found;

        try (DirectoryStream<Path> dirs = Files.newDirectoryStream(versions())) {
            for (Path folder : dirs) {
                String name = folder.getFileName().toString();
                if (complete(name)) found.add(name);
            }
        } catch (IOException e) {
            Log.warn("cannot list " + versions() + ": " + e);
        }
        found.sort(Comparator.comparing(Versions::key).reversed());
        return found;
    }

    /**
     * Makes a version current, remembering what was current as the rollback
     * target.
     */
    public void switchTo(String version) throws IOException {
        if (!complete(version)) {
            throw new IOException("version " + version + " is not installed");
        }
        // Read before "current" is overwritten; switching to the version already current leaves
        // "previous" untouched.
        String old = current();
        if (old != null && !old.equals(version)) {
            write("previous", old);
        }
        write("current", version);
        Log.info("switched to " + version + (old != null && !old.equals(version) ? " (previous " + old + ")" : ""));
    }

    /** Rolls back to {@code previous}. Returns false when there is none. */
    public boolean rollback() throws IOException {
        // Both pointers are read before any write, because current() changes as soon as "current"
        // is rewritten.
        String target = previous();
        String current = current();
        if (target == null) return false;

        // current and previous trade places, so a second rollback goes forward again.
        write("current", target);
        if (current != null) {
            write("previous", current);
            // the newer version just left is marked as skipped
            if (Versions.newer(current, target)) skip(current);
        }
        Log.info("rolled back from " + current + " to " + target);
        return true;
    }

    /** The version the player asked to be kept off, if any. */
    public String skipped() {
        return read("skip");
    }

    public void skip(String version) throws IOException {
        if (version == null) {
            Files.deleteIfExists(dir.resolve("skip"));
        } else {
            write("skip", version);
        }
    }

    /**
     * Removes every entry in {@code versions/} but {@code current} and
     * {@code previous}, plus the downloads folder.
     */
    public void cleanup() {
        // Read before deleting. Leftover staging folders and stray files are removed too; with
        // nothing current, every entry goes.
        String current = current();
        String previous = previous();
        if (!Files.isDirectory(versions())) return;

        try (DirectoryStream<Path> dirs = Files.newDirectoryStream(versions())) {
            for (Path folder : dirs) {
                String name = folder.getFileName().toString();
                if (!name.equals(current) && !name.equals(previous)) {
                    Log.info("deleting old version folder " + name);
                    deleteTree(folder);
                }
            }
        } catch (IOException e) {
            Log.warn("cleanup: " + e);
        }
        deleteTree(downloads());
    }

    /**
     * Unpacks a release zip into {@code versions/<version>/}. When the zip
     * wraps everything in one top-level folder, that folder is stripped so
     * {@code Cragnarok.exe} sits directly in the version folder.
     *
     * <p>Extracted into a sibling staging folder first and moved into place, so
     * an interrupted unpack never leaves a half version that looks installed.
     */
    public void unpack(Path archive, String version, Portal.Progress progress) throws IOException {
        if (!isVersion(version)) throw new IOException("bad version " + version);

        Path staging = versions().resolve(version + ".staging");
        // Clears what an earlier interrupted unpack left behind.
        deleteTree(staging);
        Files.createDirectories(staging);

        long total = Files.size(archive);
        long reported = 0;
        // A separate pass over the archive, before extraction starts.
        String stripped = topFolder(archive);

        try (InputStream in = Files.newInputStream(archive);
             var counting = new CountingInput(in);
             var zip = new ZipInputStream(counting, StandardCharsets.UTF_8)) {
            ZipEntry entry;
            byte[] buf = new byte[65536];
            while ((entry = zip.getNextEntry()) != null) {
                String name = entry.getName().replace('\\', '/');
                // For example "game/Cragnarok.exe" becomes "Cragnarok.exe", and the folder's own
                // entry "game/" becomes empty and is skipped.
                if (stripped != null && name.startsWith(stripped + "/")) {
                    name = name.substring(stripped.length() + 1);
                }
                if (name.isEmpty()) continue;
                Path out = staging.resolve(name).normalize();
                // An entry whose normalized path leaves the staging folder, such as "../x", aborts
                // the whole unpack.
                if (!out.startsWith(staging)) throw new IOException("bad zip entry " + entry.getName());

                if (entry.isDirectory() || name.endsWith("/")) {
                    Files.createDirectories(out);
                    continue;
                }
                Files.createDirectories(out.getParent());
                try (OutputStream fos = Files.newOutputStream(out)) {
                    int n;
                    while ((n = zip.read(buf)) > 0) fos.write(buf, 0, n);
                }
                // Reports about every 1 << 20 = 1,048,576 bytes; count and total both measure
                // compressed archive bytes.
                if (counting.count - reported > 1 << 20) {
                    reported = counting.count;
                    progress.update(reported, total);
                }
            }
        }
        progress.update(total, total);

        // The exe must sit directly in the version folder once the top folder is stripped.
        if (!Files.isRegularFile(staging.resolve(EXE))) {
            deleteTree(staging);
            throw new IOException("the download has no " + EXE);
        }
        staging.resolve(EXE).toFile().setExecutable(true);
        Path dest = folder(version);
        // The old folder is removed first, since a move onto a folder that still has content
        // fails.
        if (Files.exists(dest)) deleteTree(dest);
        Files.move(staging, dest, StandardCopyOption.ATOMIC_MOVE);
    }

    /** The single top-level folder to strip, or null when the zip is flat. */
    private static String topFolder(Path archive) throws IOException {
        String top = null;
        try (var zip = new ZipInputStream(Files.newInputStream(archive), StandardCharsets.UTF_8)) {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                String name = entry.getName().replace('\\', '/');
                int slash = name.indexOf('/');
                if (slash < 0) return null;     // a file at the root: nothing to strip
                String head = name.substring(0, slash);
                if (top == null) top = head;
                else if (!top.equals(head)) return null;
            }
        }
        return top;
    }

    public static boolean isVersion(String version) {
        return version != null && version.matches("\\d{1,4}(\\.\\d{1,6}){1,3}");
    }

    // --- the small text pointers -------------------------------

    private String read(String name) {
        try {
            // Trimmed so a trailing newline does not change the value; a missing file reads as
            // null.
            return Files.readString(dir.resolve(name), StandardCharsets.UTF_8).trim();
        } catch (IOException e) {
            return null;
        }
    }

    private void write(String name, String value) throws IOException {
        Files.createDirectories(dir);
        var tmp = dir.resolve(name + ".tmp");
        // Written through a temp file and moved atomically, so a reader never sees a half-written
        // pointer.
        Files.writeString(tmp, value, StandardCharsets.UTF_8);
        Files.move(tmp, dir.resolve(name), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }

    /** Best effort: a file that cannot be deleted is skipped. */
    public static void deleteTree(Path path) {
        if (!Files.exists(path)) return;
        try {
            Files.walkFileTree(path, new SimpleFileVisitor<>() {
                @Override
                public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) {
                    try {
                        Files.delete(file);
                    } catch (IOException ignored) {
                        // best effort, as above
                    }
                    return FileVisitResult.CONTINUE;
                }

                @Override
                public FileVisitResult postVisitDirectory(Path dirPath, IOException exc) {
                    try {
                        // A folder still holding an undeletable file stays, without a warning.
                        Files.delete(dirPath);
                    } catch (IOException ignored) {
                        // best effort, as above
                    }
                    return FileVisitResult.CONTINUE;
                }
            });
        } catch (IOException e) {
            Log.warn("could not delete " + path + ": " + e);
        }
    }

    private static final class CountingInput extends FilterInputStream {
        long count;

        CountingInput(InputStream in) {
            super(in);
        }

        @Override
        public int read() throws IOException {
            int b = super.read();
            if (b >= 0) count++;
            return b;
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            int n = super.read(b, off, len);
            // Counts bytes taken from the archive stream; the -1 at end of stream adds nothing.
            if (n > 0) count += n;
            return n;
        }
    }
}
