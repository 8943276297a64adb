package biservices.host;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

/**
 * Test helper: starts web applications with the program's start command ({@code host/start}), the way a user does,
 * and stops them again.
 */
public final class RunningProgram implements AutoCloseable {

    public static final String BASE = "http://localhost:9300";

    private final Process process;

    private RunningProgram(Process process) {
        this.process = process;
    }

    /**
     * Starts the named web applications (names as in host/start) with the runtime folder target/run of the caller
     * module (see {@link #clearRun()}), and waits until {@code readyPath} answers with a status below 500.
     */
    public static RunningProgram start(String services, String readyPath) throws Exception {
        if (status("/") >= 0) {
            throw new IllegalStateException("another program already listens on " + BASE);
        }
        File module = new File("").getAbsoluteFile();
        File root = module;
        while (!new File(root, "host/start").exists()) {
            root = root.getParentFile();
        }
        File run = new File(module, "target/run");
        ProcessBuilder pb = new ProcessBuilder("bash", new File(root, "host/start").getPath());
        pb.environment().put("BI_SERVICES", services);
        pb.environment().put("BI_RUN_DIR", run.getPath());
        run.mkdirs();
        pb.redirectErrorStream(true).redirectOutput(new File(run, "program.log"));
        RunningProgram program = new RunningProgram(pb.start());
        long deadline = System.currentTimeMillis() + 180_000;
        for (int s = status(readyPath); s < 0 || s >= 500; s = status(readyPath)) {
            if (!program.process.isAlive() || System.currentTimeMillis() > deadline) {
                program.close();
                throw new IllegalStateException("the program did not start; see " + run + "/program.log");
            }
            Thread.sleep(500);
        }
        return program;
    }

    /** Deletes the caller module's runtime folder target/run, so that the next start begins from a fresh install. */
    public static void clearRun() throws IOException {
        Path run = new File("target/run").getAbsoluteFile().toPath();
        if (Files.exists(run)) {
            try (Stream<Path> files = Files.walk(run)) {
                files.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
            }
        }
    }

    private static int status(String path) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(BASE + path).openConnection();
            c.setConnectTimeout(1000);
            c.setReadTimeout(60_000);
            return c.getResponseCode();
        } catch (IOException e) {
            return -1;
        }
    }

    @Override
    public void close() throws InterruptedException {
        process.destroy();
        if (!process.waitFor(30, java.util.concurrent.TimeUnit.SECONDS)) {
            process.destroyForcibly().waitFor();
        }
    }
}
