/*
 * Helpers shared by the tests. run starts a main class in a separate java process with this JVM's
 * java.home and class path, optionally writes stdin, and returns the exit code and stdout.
 * runChain runs DefaultDriver in this JVM on fixed file names, and read and write handle UTF-8
 * files.
 */
package com.caltarix.cascade;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Runs a main class in a child JVM with the test class path, for drivers that call System.exit. */
public final class ChildJvm {
    public final int exitCode;
    public final String out;

    private ChildJvm(int exitCode, String out) {
        this.exitCode = exitCode;
        this.out = out;
    }

    public static ChildJvm run(File dir, String stdin, String mainClass, String... args) throws Exception {
        List<String> cmd = new ArrayList<>();
        cmd.add(System.getProperty("java.home") + "/bin/java");
        cmd.add("-cp");
        cmd.add(System.getProperty("java.class.path"));
        cmd.add(mainClass);
        cmd.addAll(Arrays.asList(args));
        ProcessBuilder pb = new ProcessBuilder(cmd).directory(dir);
        // stderr goes to a temp file rather than a pipe, so a child that writes a lot of errors
        // cannot block; the file is deleted afterwards, so its content is never returned.
        File err = File.createTempFile("child", ".err");
        pb.redirectError(err);
        Process p = pb.start();
        if (stdin != null) {
            p.getOutputStream().write(stdin.getBytes(StandardCharsets.UTF_8));
        }
        // stdin is closed even when nothing was written, so a child that reads input sees end of
        // stream instead of waiting.
        p.getOutputStream().close();
        // stdout is read to the end before waitFor, so a child with a lot of output is never stuck
        // on a full pipe.
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        int code = p.waitFor();
        err.delete();
        return new ChildJvm(code, out);
    }

    /** Runs the input through a chain of the given filter elements with DefaultDriver, in this JVM, in dir. */
    public static String runChain(File dir, String input, String filters) throws Exception {
        // The fixed names in.xml, chain.cascade and out.xml are overwritten by each call in the
        // same dir.
        File in = write(new File(dir, "in.xml"), input);
        File config = write(new File(dir, "chain.cascade"), "<filterchain>" + filters + "</filterchain>");
        File out = new File(dir, "out.xml");
        com.caltarix.cascade.drivers.DefaultDriver.main(new String[] {in.getPath(), out.getPath(), config.getPath()});
        return read(out);
    }

    public static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    public static File write(File f, String text) throws Exception {
        // f must have a parent directory in its path; missing folders are created before writing.
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return f;
    }
}
