/*
 * Copies a library built into target/native to the path Utils.getSoLibraryFile gives, after which
 * Utils.isKubernetes() must report true, and starts a daemon with empty settings. Tests drive
 * FsShell through TestSupport.shell, check that a parent JVM and a child JVM get different map and
 * slot values in their mount lines, and check that the shared BdfsMemoryMappedFile maps a new file
 * after being closed. The library is deleted after the class.
 */
package com.norvonex.hadoop.bdfs;

import static com.norvonex.hadoop.bdfs.TestSupport.shell;
import static com.norvonex.hadoop.bdfs.TestSupport.lastMount;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Properties;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The dtap jobs over the shared-memory transport: the JNI library's stand-in is put at
 * Utils.SO_LIBRARY_PATH before anything asks Utils.isKubernetes(), for this JVM and its children.
 */
public class BdfsKubernetesTest {
    static final File LIBRARY = new File(Utils.getSoLibraryFile());
    static BdfsDaemonStub daemon;

    @BeforeClass
    public static void sharedMemory() throws Exception {
        // REPLACE_EXISTING overwrites a library left at that path from an earlier run.
        Files.copy(new File("target/native/libjni_memq_cnode.so").toPath(), LIBRARY.toPath(), StandardCopyOption.REPLACE_EXISTING);
        assertTrue(Utils.isKubernetes());
        daemon = TestSupport.standIn(new Properties());
    }

    @AfterClass
    public static void removeLibrary() {
        LIBRARY.delete();
    }

    @Test
    public void shellJobsOverSharedMemory() throws Exception {
        File local = File.createTempFile("k8s", ".txt");
        Files.write(local.toPath(), "over shared memory\n".getBytes());
        // -p creates k8s and dir in one call.
        shell("-mkdir", "-p", "dtap://tap1/k8s/dir");
        shell("-put", local.getPath(), "dtap://tap1/k8s/dir/file");
        // Appending the same local file doubles its line, which the -cat check expects.
        shell("-appendToFile", local.getPath(), "dtap://tap1/k8s/dir/file");
        assertEquals("over shared memory\nover shared memory\n", shell("-cat", "dtap://tap1/k8s/dir/file"));
        shell("-mv", "dtap://tap1/k8s/dir/file", "dtap://tap1/k8s/moved");
        // This URI has an empty authority and names the tap as the first path segment; the listing
        // must print paths in that same form.
        String listing = shell("-ls", "dtap:///tap1/k8s");
        assertTrue(listing, listing.contains("dtap:///tap1/k8s/moved\n"));
        shell("-rm", "-r", "dtap://tap1/k8s");
        // Checking the daemon's root directly shows the recursive -rm removed the tree on disk.
        assertFalse(new File(daemon.root, "tap1/k8s").exists());
        local.delete();
    }

    @Test
    public void twoProcessesGetTheirOwnSlots() throws Exception {
        // newInstance gives this test a mount of its own, not the cached one.
        FileSystem fs = FileSystem.newInstance(URI.create("dtap://tap2/"), new Configuration());
        // The parent's mount line is read before the child process mounts tap2.
        String parent = lastMount("tap2");
        try (FSDataOutputStream out = fs.create(new Path("/parent"))) {
            out.write("parent before ".getBytes());
            // hflush and the open stream keep the parent's mount active while the child runs, so
            // both processes hold mounts at the same time.
            out.hflush();
            // The child is a separate JVM on the same class path, running FsShell -put of pom.xml
            // to tap2.
            Process child = new ProcessBuilder("java", "-cp", System.getProperty("java.class.path"),
                    "org.apache.hadoop.fs.FsShell", "-put", "pom.xml", "dtap://tap2/child").inheritIO().start();
            assertEquals(0, child.waitFor());
            out.write("and after the child".getBytes());
        }
        // The last tap2 line now belongs to the child.
        String child = lastMount("tap2");
        // The greedy ".* map=" strips up to the last " map=", leaving the map value and what
        // follows; the slot check strips to " slot=" the same way.
        assertNotEquals(parent.replaceAll(".* map=", ""), child.replaceAll(".* map=", ""));
        assertNotEquals(parent.replaceAll(".* slot=", ""), child.replaceAll(".* slot=", ""));
        assertEquals("parent before and after the child", new String(Files.readAllBytes(new File(daemon.root, "tap2/parent").toPath())));
        assertEquals(new String(Files.readAllBytes(new File("pom.xml").toPath())),
                new String(Files.readAllBytes(new File(daemon.root, "tap2/child").toPath())));

        fs.close();
        // Closing fs must log close_map_file with the current mapped file's index; contains
        // matches a whole log line.
        assertTrue(daemon.mountLog.toString(), daemon.mountLog.contains("close_map_file " + BdfsMemoryMappedFile.getInstance().getMmapFileIndex()));
    }

    @Test
    public void theMappedFileIsMappedAgainAfterItsClose() throws Exception {
        new File(daemon.root, "remap").mkdir();
        // Mounting and closing once makes sure the shared mapped file exists before it is closed.
        FileSystem.newInstance(URI.create("dtap://remap/"), new Configuration()).close();
        int closed = BdfsMemoryMappedFile.getInstance().getMmapFileIndex();
        // Closing the mapped file directly forces the next mount to map a file again.
        BdfsMemoryMappedFile.getInstance().close();
        FileSystem fs = FileSystem.newInstance(URI.create("dtap://remap/"), new Configuration());
        // A working getFileStatus shows the new mount works; the index check then shows a
        // different file was mapped.
        assertTrue(fs.getFileStatus(new Path("/")).isDirectory());
        assertNotEquals(closed, BdfsMemoryMappedFile.getInstance().getMmapFileIndex());
        fs.close();
    }
}
