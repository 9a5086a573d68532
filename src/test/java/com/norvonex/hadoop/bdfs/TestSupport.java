package com.norvonex.hadoop.bdfs;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Properties;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FsShell;
import org.apache.hadoop.util.ToolRunner;

/** Starts the BDFS daemon's stand-in once per JVM, and runs Hadoop's shell with its output caught. */
public class TestSupport {
    private static BdfsDaemonStub daemon;

    /** The stand-in on a new data root under target/ that holds the DataTaps tap1 and tap2. */
    public static synchronized BdfsDaemonStub standIn(Properties settings) throws Exception {
        if (daemon == null) {
            File root = Files.createTempDirectory(new File("target").getAbsoluteFile().toPath(), "bdfs-data").toFile();
            new File(root, "tap1").mkdir();
            new File(root, "tap2").mkdir();
            daemon = new BdfsDaemonStub(root, settings).start();
        }
        return daemon;
    }

    /** The stand-in's newest log line for a mount of the DataTap name. */
    public static String lastMount(String name) {
        synchronized (daemon.mountLog) {
            for (int i = daemon.mountLog.size() - 1; i >= 0; i--)
                if (daemon.mountLog.get(i).startsWith("mount name=" + name + " ")) return daemon.mountLog.get(i);
        }
        return "";
    }

    public interface Main {
        void run() throws Exception;
    }

    /** What main printed on System.out. */
    public static String capture(Main main) throws Exception {
        PrintStream stdout = System.out;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        System.setOut(new PrintStream(captured, true));
        try {
            main.run();
        } finally {
            System.setOut(stdout);
        }
        return captured.toString();
    }

    /** Runs FsShell with core-site.xml's settings and asks for exit code 0. */
    public static String shell(String... args) throws Exception {
        return capture(() -> assertEquals(String.join(" ", args), 0, ToolRunner.run(new FsShell(new Configuration()), args)));
    }
}
