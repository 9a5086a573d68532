package com.norvonex.hadoop.fs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.BlockLocation;
import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FileContext;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hdfs.MiniDFSCluster;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import static com.norvonex.hadoop.bdfs.TestSupport.capture;
import static com.norvonex.hadoop.bdfs.TestSupport.shell;

import com.norvonex.hadoop.bdfs.TestSupport;

/**
 * device:/// through Hadoop's FileSystem, FileContext and FsShell, as core-site.xml registers it.
 * Needs root: a loop device over a file of known bytes is the block device.
 */
public class BDSFileSystemTest {
    /**
     * 3145728 bytes, a whole number of 4096-byte pages and of 512-byte sectors.
     */
    static final int DEVICE_SIZE = 3 * 1024 * 1024;
    static File work, backing;
    static String loop;
    static byte[] content = new byte[DEVICE_SIZE];

    @BeforeClass
    public static void loopDevice() throws Exception {
        work = Files.createTempDirectory("bds").toFile();
        backing = new File(work, "backing");
        // Each byte is i*31 plus the page number i/4096, cut to a byte. content[0] is 0 while
        // content[4096] is (126976 + 1) mod 256 = 1, so reading from the wrong page shows up.
        for (int i = 0; i < content.length; i++) content[i] = (byte) (i * 31 + i / 4096);
        Files.write(backing.toPath(), content);
        // losetup -f --show attaches the first free loop device and prints its path. trim drops
        // the trailing newline.
        loop = run("losetup", "-f", "--show", backing.getPath()).trim();
    }

    @AfterClass
    public static void detach() throws Exception {
        run("losetup", "-d", loop);
        org.apache.commons.io.FileUtils.deleteDirectory(work);
    }

    static String run(String... cmd) throws Exception {
        // stderr is merged into the captured output, so a nonzero exit fails with the command's
        // whole output as the message.
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes());
        assertEquals(out, 0, p.waitFor());
        return out;
    }

    /**
     * newInstance skips the FileSystem cache, so a changed Configuration takes effect.
     */
    static FileSystem device(Configuration conf) throws Exception {
        return FileSystem.newInstance(URI.create("device:///"), conf);
    }

    @Test
    public void regularFileAndDirectoryStatus() throws Exception {
        FileSystem fs = device(new Configuration());
        FileStatus file = fs.getFileStatus(new Path("device://" + backing.getPath()));
        assertEquals(DEVICE_SIZE, file.getLen());
        assertTrue(file.isFile());
        // A plain file reports the file system's default block size, unlike the block device
        // tested below.
        assertEquals(fs.getDefaultBlockSize(new Path("/")), file.getBlockSize());
        assertEquals(new Path("device://" + backing.getPath()), file.getPath());
        assertTrue(fs.getFileStatus(new Path("device://" + work.getPath())).isDirectory());
        try {
            fs.getFileStatus(new Path("device:///no/such/file"));
            fail();
        } catch (FileNotFoundException expected) {
        }
    }

    @Test
    public void blockDeviceStatusUsesSectorsAndBdsBlockSize() throws Exception {
        Configuration conf = new Configuration();
        // The loop device must report the backing file's 3145728 bytes. With no setting, its block
        // size is 256 MiB.
        FileStatus status = device(conf).getFileStatus(new Path("device://" + loop));
        assertEquals(DEVICE_SIZE, status.getLen());
        assertEquals(256L * 1024 * 1024, status.getBlockSize());
        // fs.bds.block.size replaces the 256 MiB, and a new instance is needed for the setting to
        // be read.
        conf.setLong("fs.bds.block.size", 1024 * 1024);
        assertEquals(1024 * 1024, device(conf).getFileStatus(new Path("device://" + loop)).getBlockSize());
    }

    @Test
    public void characterDeviceSizeComesFromGetChrSize() throws Exception {
        File vcs = new File(work, "vcs");
        // A character device node made for this test must report 2000 bytes, while /dev/null
        // reports 0.
        run("mknod", vcs.getPath(), "c", "7", "1");
        FileSystem fs = device(new Configuration());
        assertEquals(2000, fs.getFileStatus(new Path("device://" + vcs.getPath())).getLen());
        assertEquals(0, fs.getFileStatus(new Path("device:///dev/null")).getLen());
    }

    @Test
    public void readDevice() throws Exception {
        FileSystem fs = device(new Configuration());
        // The statistics are shared per scheme and class, so the test measures only the change
        // across its own reads.
        FileSystem.Statistics stats = FileSystem.getStatistics("device", BDSFileSystem.class);
        long before = stats.getBytesRead();
        try (FSDataInputStream in = fs.open(new Path("device://" + loop))) {
            byte[] buf = new byte[1000];
            in.readFully(buf);
            assertArrayEquals(java.util.Arrays.copyOfRange(content, 0, 1000), buf);
            assertEquals(1000, in.getPos());
            in.seek(DEVICE_SIZE - 10);
            assertEquals(DEVICE_SIZE - 10, in.getPos());
            assertEquals(content[DEVICE_SIZE - 10] & 0xff, in.read());
            byte[] positioned = new byte[100];
            // The positional read fills 100 bytes but leaves the stream position where the
            // single-byte read left it, at DEVICE_SIZE minus 9.
            assertEquals(100, in.read(5000, positioned, 0, 100));
            assertArrayEquals(java.util.Arrays.copyOfRange(content, 5000, 5100), positioned);
            assertEquals(DEVICE_SIZE - 9, in.getPos());
            // Only 9 bytes remain, so skip(50) stops at the end of the device.
            assertEquals(9, in.skip(50));
            assertEquals(-1, in.read());
        }
        // 1000 bytes come from readFully and 1 from read(). The positional read's 100 bytes are
        // not counted.
        assertEquals(1001, stats.getBytesRead() - before);
    }

    @Test
    public void readErrorsAreIOExceptions() throws Exception {
        // Reading the unmapped first page of /proc/self/mem fails with EIO.
        try (FSDataInputStream in = device(new Configuration()).open(new Path("device:///proc/self/mem"))) {
            // The single-byte, array and positional reads must each turn the failed read into an
            // IOException.
            for (TestSupport.Main read : new TestSupport.Main[]{in::read, () -> in.read(new byte[10]), () -> in.read(0, new byte[10], 0, 10)}) {
                try {
                    read.run();
                    fail();
                } catch (IOException expected) {
                }
            }
        }
    }

    @Test
    public void blockLocationsSplitTheRangeOverTheDatanodes() throws Exception {
        Configuration conf = new Configuration();
        // Two datanodes, so each block location is expected to name two hosts.
        MiniDFSCluster cluster = new MiniDFSCluster.Builder(conf).numDataNodes(2).build();
        try {
            cluster.waitActive();
            conf.setLong("fs.bds.block.size", 1024 * 1024);
            FileSystem fs = device(conf);
            FileStatus status = fs.getFileStatus(new Path("device://" + loop));
            // The range from 524288 to 2621540 is cut into 1 MiB pieces counted from the range
            // start, not from block boundaries. That gives 512K to 1.5M, 1.5M to 2.5M, and a last
            // 100-byte piece at 2621440.
            BlockLocation[] locations = fs.getFileBlockLocations(status, 512 * 1024, 2 * 1024 * 1024 + 100);
            assertEquals(3, locations.length);
            assertEquals(512 * 1024 + 2 * 1024 * 1024, locations[2].getOffset());
            assertEquals(100, locations[2].getLength());
            assertEquals(1024 * 1024, locations[1].getLength());
            assertEquals(2, locations[0].getHosts().length);
            assertEquals("127.0.0.1", locations[0].getHosts()[0]);

            // A status built by hand, with a 1024-byte block size, is answered with a single
            // location on localhost instead of the datanodes.
            FileStatus plain = new FileStatus(status.getLen(), false, 1, 1024, 0, status.getPath());
            BlockLocation[] local = fs.getFileBlockLocations(plain, 0, 10);
            assertEquals(1, local.length);
            assertEquals("localhost", local[0].getHosts()[0]);
        } finally {
            cluster.shutdown();
        }
    }

    @Test
    public void fileContextReadsADevice() throws Exception {
        // Reads the same device through FileContext, whose binding for the device scheme comes
        // from the configuration.
        FileContext fc = FileContext.getFileContext(URI.create("device:///"), new Configuration());
        Path device = new Path("device://" + loop);
        assertEquals(DEVICE_SIZE, fc.getFileStatus(device).getLen());
        try (FSDataInputStream in = fc.open(device)) {
            in.seek(4096);
            // content[4096] is 1, the first byte of the second page.
            assertEquals(content[4096] & 0xff, in.read());
        }
    }

    @Test
    public void shellStatsADevice() throws Exception {
        // %b is the length, %o the block size (268435456 is the 256 MiB default) and %F the type,
        // which the device reports as a regular file.
        assertEquals(DEVICE_SIZE + " 268435456 regular file\n", shell("-stat", "%b %o %F", "device://" + loop));
    }

    @Test
    public void mainsPrintWhatTheyFound() throws Exception {
        File bio = new File("/dev/bds_bio");
        // The link at /dev/bds_bio points to the loop device, and the output must report all
        // 3145728 bytes read. The link is removed even if the check fails.
        run("ln", "-sf", loop, bio.getPath());
        try {
            String out = capture(() -> BDSFSFileInputStream.main(new String[0]));
            assertTrue(out, out.startsWith("Total bytes read:" + DEVICE_SIZE + "\n"));
        } finally {
            bio.delete();
        }
        assertEquals(BDSFileSystem.class.getName() + "\n", capture(() -> BDSFileSystem.main(new String[0])));
        String version = capture(() -> com.norvonex.hadoop.bdfs.Version.main(new String[0]));
        // The printed line must be "version number is:1.0.0" followed by a dash and digits.
        assertTrue(version, version.matches("version number is:1\\.0\\.0-\\d+\n"));
    }

}
