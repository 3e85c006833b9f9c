/*
 * Keeps a session byte array in one file as a four-byte prefix followed by either a DPAPI-sealed
 * blob or the raw bytes. save seals through the nested Dpapi class when it passes its round-trip
 * test and stores plaintext otherwise. It writes an owner-restricted temporary file and then moves
 * it over the target. load uses the prefix to choose between returning the body and unsealing it,
 * and answers null for any unreadable state.
 */
package org.example.launcher;

import java.io.IOException;
import java.lang.foreign.Arena;
import java.lang.foreign.FunctionDescriptor;
import java.lang.foreign.Linker;
import java.lang.foreign.MemoryLayout;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.StructLayout;
import java.lang.foreign.SymbolLookup;
import java.lang.foreign.ValueLayout;
import java.lang.invoke.MethodHandle;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.AclEntry;
import java.nio.file.attribute.AclEntryPermission;
import java.nio.file.attribute.AclEntryType;
import java.nio.file.attribute.AclFileAttributeView;
import java.nio.file.attribute.PosixFilePermissions;
import java.nio.file.attribute.UserPrincipal;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;

/**
 * The keep-me-logged-in session on disk.
 *
 * <p>On Windows it is sealed through DPAPI via the Foreign Function interface;
 * elsewhere (and always with -Dlauncher.noDpapi=true) it stays plaintext in a
 * file restricted to its owner.
 */
public final class SecureStore
{
    /**
     * Four-byte markers at the start of the file, one for a sealed body and one for a plain body;
     * load and sealed compare only these first four bytes.
     */
    private static final byte[] DPAPI = {'C', 'R', 'G', 'D'};
    private static final byte[] PLAIN = {'C', 'R', 'G', 'P'};
    /** Binds the blob to this application in addition to the Windows account. */
    private static final byte[] ENTROPY =
            "Cragnarok launcher session v1".getBytes(StandardCharsets.US_ASCII);
    /**
     * Passed as the dwFlags argument so a DPAPI call fails instead of prompting the user.
     */
    private static final int CRYPTPROTECT_UI_FORBIDDEN = 1;

    private final Path file;

    public SecureStore(Path file)
    {
        this.file = file;
    }

    /** @return true if the data was sealed (DPAPI), false if stored in plain. */
    public boolean save(byte[] bytes) throws IOException
    {
        // A null from protect, whether DPAPI is absent or the call failed, selects the plain
        // prefix with the original bytes, so save still succeeds and returns false.
        var sealed = Dpapi.available() ? Dpapi.protect(bytes) : null;
        var stored = concat(sealed != null ? DPAPI : PLAIN, sealed != null ? sealed : bytes);
        Files.createDirectories(file.getParent());
        // Create and restrict a sibling .tmp first, write it, then move it into place atomically.
        // The real name therefore never holds a half-written file, and the .tmp is owner-only
        // before the session is in it: mode 0600 from its creation where POSIX modes exist.
        var tmp = file.resolveSibling(file.getFileName() + ".tmp");
        // A .tmp left over from an interrupted save would make createFile fail, since createFile
        // refuses an existing path.
        Files.deleteIfExists(tmp);
        try
        {
            Files.createFile(tmp, PosixFilePermissions.asFileAttribute(
                    PosixFilePermissions.fromString("rw-------")));
        }
        catch (UnsupportedOperationException e)
        {
            // Reached on file systems without POSIX modes, such as Windows NTFS; the file is
            // created with default rights and restricted by the ACL step next.
            Files.createFile(tmp);
        }
        ownerOnly(tmp);
        Files.write(tmp, stored);
        Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING,
                StandardCopyOption.ATOMIC_MOVE);
        // Only the combined buffer is wiped; the caller's array is left for the caller to clear.
        Arrays.fill(stored, (byte) 0);
        return sealed != null;
    }

    /** @return the stored bytes, or null when there is nothing readable. */
    public byte[] load()
    {
        try
        {
            if (!Files.isRegularFile(file)) return null;
            var raw = Files.readAllBytes(file);
            // A file shorter than the prefix, including an empty one, counts as no session.
            if (raw.length < 4) return null;
            var prefix = Arrays.copyOf(raw, 4);
            var body = Arrays.copyOfRange(raw, 4, raw.length);
            if (Arrays.equals(prefix, PLAIN)) return body;
            // A sealed file read where DPAPI is unavailable yields null, and so does a failed
            // unprotect, which returns null itself.
            if (Arrays.equals(prefix, DPAPI) && Dpapi.available())
                return Dpapi.unprotect(body);
            // Unknown prefix, or sealed while DPAPI is not available here.
            return null;
        }
        catch (Exception e)
        {
            Log.warn("session file unreadable: " + e);
            return null;
        }
    }

    public void delete()
    {
        try { Files.deleteIfExists(file); }
        catch (IOException e) { Log.warn("could not delete " + file + ": " + e); }
    }

    /** True when the stored session is sealed with DPAPI. */
    public boolean sealed()
    {
        try
        {
            // copyOf pads a file shorter than four bytes with zeros, so such a file never matches
            // the sealed prefix.
            return Files.isRegularFile(file)
                    && Arrays.equals(Arrays.copyOf(Files.readAllBytes(file), 4), DPAPI);
        }
        catch (IOException e) { return false; }
    }

    private static byte[] concat(byte[] a, byte[] b)
    {
        var out = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, out, a.length, b.length);
        return out;
    }

    /** Owner-only access: an ACL where supported, mode 0600 otherwise. */
    static void ownerOnly(Path path)
    {
        try
        {
            var acl = Files.getFileAttributeView(path, AclFileAttributeView.class);
            // The ACL view exists mainly on Windows; there the whole list is replaced by one ALLOW
            // entry for the owner, so inherited and group entries no longer apply.
            if (acl != null)
            {
                UserPrincipal owner = acl.getOwner();
                acl.setAcl(List.of(
                        AclEntry.newBuilder()
                                .setType(AclEntryType.ALLOW)
                                .setPrincipal(owner)
                                .setPermissions(EnumSet.of(
                                        AclEntryPermission.READ_DATA,
                                        AclEntryPermission.WRITE_DATA,
                                        AclEntryPermission.APPEND_DATA,
                                        AclEntryPermission.READ_ATTRIBUTES,
                                        AclEntryPermission.WRITE_ATTRIBUTES,
                                        AclEntryPermission.READ_NAMED_ATTRS,
                                        AclEntryPermission.WRITE_NAMED_ATTRS,
                                        AclEntryPermission.READ_ACL,
                                        AclEntryPermission.WRITE_ACL,
                                        AclEntryPermission.DELETE,
                                        AclEntryPermission.SYNCHRONIZE))
                                .build()));
                return;
            }
            // Reached only without an ACL view; a file system that offers neither throws, the
            // error is logged below, and the caller still writes the file.
            Files.setPosixFilePermissions(path, PosixFilePermissions.fromString("rw-------"));
        }
        catch (Exception e)
        {
            Log.warn("could not restrict " + path + ": " + e);
        }
    }

    /** Windows Data Protection API via java.lang.foreign — no native dependency.
     *  Handles follow the crypt32/kernel32 signatures; a round trip at first
     *  use is the self-test. */
    static final class Dpapi
    {
        /** DATA_BLOB: {cbData:int, padding 4, pbData:pointer}. */
        private static final StructLayout BLOB = MemoryLayout.structLayout(
                ValueLayout.JAVA_INT.withName("cbData"),
                MemoryLayout.paddingLayout(4),
                ValueLayout.ADDRESS.withName("pbData"));
        /**
         * Filled in by available(); until it has run they are null, so protect or unprotect then
         * fail inside invokeExact and return null through their catch.
         */
        private static MethodHandle protect, unprotect, localFree;
        /**
         * Null means untested; the first available() call stores the result, and synchronized
         * keeps two threads from linking twice.
         */
        private static Boolean ok;

        static synchronized boolean available()
        {
            if (ok != null) return ok;
            var windows = System.getProperty("os.name", "").toLowerCase().contains("win");
            // The assignment caches the negative answer, so later calls return at once.
            if (!windows || Boolean.getBoolean("launcher.noDpapi")) return ok = false;
            try
            {
                var linker = Linker.nativeLinker();
                // The global arena keeps both libraries loaded for the life of the JVM, which the
                // cached handles rely on.
                var crypt = SymbolLookup.libraryLookup("crypt32", Arena.global());
                var kernel = SymbolLookup.libraryLookup("kernel32", Arena.global());
                // Shared by both functions: input blob, description, entropy blob, reserved,
                // prompt struct, flags and output blob, with a BOOL result returned as int.
                var dpapi = FunctionDescriptor.of(ValueLayout.JAVA_INT,
                        ValueLayout.ADDRESS, ValueLayout.ADDRESS, ValueLayout.ADDRESS,
                        ValueLayout.ADDRESS, ValueLayout.ADDRESS, ValueLayout.JAVA_INT,
                        ValueLayout.ADDRESS);
                protect = linker.downcallHandle(crypt.find("CryptProtectData").orElseThrow(), dpapi);
                unprotect = linker.downcallHandle(crypt.find("CryptUnprotectData").orElseThrow(), dpapi);
                localFree = linker.downcallHandle(kernel.find("LocalFree").orElseThrow(),
                        FunctionDescriptor.of(ValueLayout.ADDRESS, ValueLayout.ADDRESS));
                // Self-test: a layout mistake must fail here, not corrupt a session.
                var probe = new byte[] {1, 2, 3};
                // Unprotecting the sealed probe must give back exactly {1, 2, 3}; the result is
                // cached like the negative answers.
                ok = Arrays.equals(probe, call(unprotect, call(protect, probe)));
            }
            catch (Throwable t)
            {
                Log.warn("DPAPI unavailable: " + t);
                ok = false;
            }
            return ok;
        }

        static byte[] protect(byte[] data)
        {
            try { return call(protect, data); }
            catch (Throwable t) { Log.warn("DPAPI protect failed: " + t); return null; }
        }

        static byte[] unprotect(byte[] data)
        {
            try { return call(unprotect, data); }
            catch (Throwable t) { Log.warn("DPAPI unprotect failed: " + t); return null; }
        }

        /**
         * The input and entropy blobs live in the confined arena and are freed when the try block
         * ends; the output buffer is allocated by Windows, so it is copied into a Java array first
         * and then released with LocalFree.
         */
        private static byte[] call(MethodHandle fn, byte[] data) throws Throwable
        {
            try (var arena = Arena.ofConfined())
            {
                var in = blob(arena, data);
                var entropy = blob(arena, ENTROPY);
                var out = arena.allocate(BLOB);
                // invokeExact needs the exact signature, hence the int cast and the MemorySegment
                // arguments; description, reserved and prompt are passed as NULL.
                int ok = (int) fn.invokeExact(in, MemorySegment.NULL, entropy,
                        MemorySegment.NULL, MemorySegment.NULL, CRYPTPROTECT_UI_FORBIDDEN, out);
                if (ok == 0) throw new IOException("DPAPI call failed");
                int size = out.get(ValueLayout.JAVA_INT, 0);
                var buffer = out.get(ValueLayout.ADDRESS, 8);
                // The returned address segment has length zero, so it is reinterpreted to size
                // before the bytes are copied.
                try { return buffer.reinterpret(size).toArray(ValueLayout.JAVA_BYTE); }
                finally { var freed = (MemorySegment) localFree.invokeExact(buffer); }
            }
        }

        private static MemorySegment blob(Arena arena, byte[] data)
        {
            // At least one byte is allocated so empty data still gets a valid pointer, while
            // cbData records 0.
            var array = arena.allocate(Math.max(1, data.length));
            MemorySegment.copy(data, 0, array, ValueLayout.JAVA_BYTE, 0, data.length);
            var blob = arena.allocate(BLOB);
            blob.set(ValueLayout.JAVA_INT, 0, data.length);
            blob.set(ValueLayout.ADDRESS, 8, array);
            return blob;
        }
    }
}
