package org.example.launcher;

import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

/**
 * The launcher's log: every line goes to stderr and, once {@link #to} has named
 * one, to the log file as well.
 */
public final class Log {

    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");

    private static PrintWriter file;

    private Log() {}

    /** Sends the log to {@code path} from now on; the file is started anew each run. */
    public static synchronized void to(Path path) {
        try {
            Files.createDirectories(path.getParent());
            file = new PrintWriter(Files.newBufferedWriter(path, StandardCharsets.UTF_8), true);
        } catch (IOException e) {
            warn("cannot write the log to " + path + ": " + e);
        }
    }

    public static void info(String message) {
        line("INFO", message, null);
    }

    public static void warn(String message) {
        line("WARN", message, null);
    }

    public static void error(String message, Throwable cause) {
        line("ERROR", message, cause);
    }

    private static synchronized void line(String level, String message, Throwable cause) {
        String text = LocalDateTime.now().format(TIME) + " " + level + " [" + Thread.currentThread().getName()
                + "] " + message;
        System.err.println(text);
        if (cause != null) cause.printStackTrace(System.err);
        if (file != null) {
            file.println(text);
            if (cause != null) cause.printStackTrace(file);
        }
    }
}
