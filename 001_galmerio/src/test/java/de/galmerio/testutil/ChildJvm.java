package de.galmerio.testutil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Starts a main class in a child JVM with the test class path, for programs that end in
 * System.exit. Standard output and error are read together.
 */
public class ChildJvm {

    public final int exitCode;
    public final String output;

    private ChildJvm(int exitCode, String output) {
        this.exitCode = exitCode;
        this.output = output;
    }

    public static ChildJvm run(File workDir, String mainClass, String... args) throws Exception {
        return run(workDir, new String[0], mainClass, args);
    }

    /** jvmOptions such as "-Dname=value" go before the main class. */
    public static ChildJvm run(File workDir, String[] jvmOptions, String mainClass, String... args) throws Exception {
        List<String> cmd = new ArrayList<>();
        cmd.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
        cmd.add("-cp");
        cmd.add(System.getProperty("java.class.path"));
        cmd.addAll(Arrays.asList(jvmOptions));
        cmd.add(mainClass);
        cmd.addAll(Arrays.asList(args));
        Process p = new ProcessBuilder(cmd).directory(workDir).redirectErrorStream(true).start();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = p.getInputStream()) {
            in.transferTo(out);
        }
        return new ChildJvm(p.waitFor(), out.toString());
    }
}
