package com.norvonex.hadoop.bdfs;

import static com.norvonex.hadoop.bdfs.TestSupport.shell;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.EOFException;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Properties;
import java.util.Random;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.permission.FsPermission;
import org.apache.hadoop.security.UserGroupInformation;
import org.junit.BeforeClass;
import org.junit.Test;

/** The dtap:// file jobs through Hadoop's FileSystem API and FsShell, against the BDFS stand-in. */
public class BdfsTest {
    /**
     * Shared by every test and started at most once per JVM, so other test classes in the same JVM
     * see the same data root and mount log.
     */
    static BdfsDaemonStub daemon;
    static FileSystem fs;
    static File tap1;
    /**
     * The short user name that the mount log, the activeMounts entries and the file owners are
     * compared against.
     */
    static String user;

    @BeforeClass
    public static void mount() throws Exception {
        daemon = TestSupport.standIn(new Properties());
        tap1 = new File(daemon.root, "tap1");
        fs = FileSystem.get(URI.create("dtap://tap1/"), new Configuration());
        user = UserGroupInformation.getCurrentUser().getShortUserName();
    }

    /**
     * Returns the same array it wrote, so a caller can keep it for a later comparison. Closing the
     * stream in try-with-resources is what ends the write.
     */
    static byte[] write(Path path, byte[] data) throws IOException {
        try (FSDataOutputStream out = fs.create(path)) {
            out.write(data);
        }
        return data;
    }

    static byte[] read(Path path) throws IOException {
        try (FSDataInputStream in = fs.open(path)) {
            return in.readAllBytes();
        }
    }

    @Test
    public void mountsAndReleasesDataTaps() throws Exception {
        // newInstance bypasses the FileSystem cache, so closing tap2 below releases this mount
        // alone.
        FileSystem tap2 = FileSystem.newInstance(URI.create("dtap://tap2/"), new Configuration());
        // activeMounts gives "NAME user" entries, and List.contains compares whole strings, so
        // this checks the exact DataTap and user pair.
        assertTrue(daemon.activeMounts().contains("tap2 " + user));
        // Mount requests are appended newest last, so the last line is this mount's. The space
        // after SIMPLE makes the auth field match exactly rather than as a prefix.
        String mount = daemon.mountLog.get(daemon.mountLog.size() - 1);
        assertTrue(mount, mount.startsWith("mount name=tap2 user=" + user + " auth=SIMPLE "));
        tap2.close();
        assertFalse(daemon.activeMounts().contains("tap2 " + user));

        FileSystem root = FileSystem.newInstance(URI.create("dtap:///"), new Configuration());
        assertTrue(root.getFileStatus(new Path("/tap1")).isDirectory());
        assertTrue(daemon.activeMounts().contains(" " + user));
        root.close();
        assertFalse(daemon.activeMounts().contains(" " + user));

        try {
            // A name with no directory under the data root is refused when the file system is
            // opened. The daemon's response name must reach the exception message.
            FileSystem.newInstance(URI.create("dtap://nosuch/"), new Configuration());
            fail();
        } catch (IOException expected) {
            assertTrue(expected.getMessage(), expected.getMessage().contains("bdfs_invalid_dco_name"));
        }
    }

    @Test
    public void statusAndListing() throws Exception {
        Path file = new Path("/status/file");
        write(file, new byte[10]);
        FileStatus status = fs.getFileStatus(file);
        File local = new File(tap1, "status/file");
        assertEquals(10, status.getLen());
        assertTrue(status.isFile());
        // Times come straight from the local file, so the status must match what the disk reports.
        assertEquals(local.lastModified(), status.getModificationTime());
        assertEquals(new FsPermission((short) 0644), status.getPermission());
        assertEquals(user, status.getOwner());
        // The expected group is read from the local file's POSIX attributes, so the check holds
        // for whatever group the machine gives new files.
        assertEquals(Files.readAttributes(local.toPath(), java.nio.file.attribute.PosixFileAttributes.class).group().getName(), status.getGroup());
        // The status path is qualified with scheme and authority, not left as the /status/file
        // that was asked for.
        assertEquals(new Path("dtap://tap1/status/file"), status.getPath());
        assertTrue(fs.getFileStatus(new Path("/status")).isDirectory());
        try {
            fs.getFileStatus(new Path("/status/missing"));
            fail();
        } catch (FileNotFoundException expected) {
            // Beyond the exception type, the message must name the command that failed.
            assertTrue(expected.getMessage(), expected.getMessage().contains("bdfs_get_filestatus"));
        }

        File many = new File(tap1, "many");
        many.mkdir();
        // Names are created in descending order, so the checks on the first and last entries show
        // the listing comes back sorted by name. With its terminating zero each name takes 28
        // bytes. The daemon's reply area holds 8192 minus 2120 = 6072 bytes, about 216 names, so
        // 400 names need a continued reply.
        for (int i = 0; i < 400; i++) new File(many, String.format("entry-with-a-long-name-%04d", 399 - i)).createNewFile();
        FileStatus[] listed = fs.listStatus(new Path("/many"));
        assertEquals(400, listed.length);
        assertEquals("entry-with-a-long-name-0000", listed[0].getPath().getName());
        assertEquals("entry-with-a-long-name-0399", listed[399].getPath().getName());
    }

    @Test
    public void mkdirsMakesEachLevelWithThePermission() throws Exception {
        // mkdirs must create all three missing levels, and each must get the requested 0750.
        assertTrue(fs.mkdirs(new Path("/m/a/b"), new FsPermission((short) 0750)));
        for (String level : new String[]{"/m", "/m/a", "/m/a/b"}) {
            FileStatus status = fs.getFileStatus(new Path(level));
            assertTrue(status.isDirectory());
            assertEquals(level, new FsPermission((short) 0750), status.getPermission());
        }
    }

    @Test
    public void createRules() throws Exception {
        Path file = new Path("/c/d/file");
        // Replication 3 and a 1 MiB block size are passed at creation. POSIX files have no such
        // fields, so reading them back shows the daemon kept them beside the data.
        fs.create(file, new FsPermission((short) 0600), true, 4096, (short) 3, 1024 * 1024, null).close();
        FileStatus status = fs.getFileStatus(file);
        assertEquals(new FsPermission((short) 0600), status.getPermission());
        assertEquals(3, status.getReplication());
        assertEquals(1024 * 1024, status.getBlockSize());
        try {
            // Without overwrite, an existing file is an error, told apart from other IOExceptions
            // by its message prefix.
            fs.create(file, false);
            fail();
        } catch (IOException expected) {
            assertTrue(expected.getMessage(), expected.getMessage().startsWith("File exists"));
        }
        try {
            // createNonRecursive must not create the missing /nodir parent, and the missing parent
            // surfaces as FileNotFoundException.
            fs.createNonRecursive(new Path("/nodir/file"), true, 4096, (short) 1, 1024, null);
            fail();
        } catch (FileNotFoundException expected) {
        }
    }

    @Test
    public void readsSeeksAndPositionalReads() throws Exception {
        byte[] data = new byte[200_000];
        // Seed 1 makes the 200000 bytes the same on every run, so a failure can be reproduced.
        new Random(1).nextBytes(data);
        Path file = new Path("/read/file");
        write(file, data);
        // Confirms the bytes reached the local file before any read goes through the client.
        assertArrayEquals(data, Files.readAllBytes(new File(tap1, "read/file").toPath()));
        try (FSDataInputStream in = fs.open(file)) {
            byte[] chunk = new byte[7000];
            int at = 0;
            // A read may return fewer than 7000 bytes, so each chunk is compared at the running
            // offset for its actual length n. 200000 bytes take at least 29 reads, since 28 full
            // chunks make only 196000.
            for (int n; (n = in.read(chunk)) > 0; at += n)
                assertArrayEquals(Arrays.copyOfRange(data, at, at + n), Arrays.copyOf(chunk, n));
            assertEquals(data.length, at);
            assertEquals(-1, in.read());
            in.seek(150_000);
            // read() returns the byte as 0 to 255, so the expected signed byte is masked.
            assertEquals(data[150_000] & 0xff, in.read());
            byte[] positioned = new byte[90_000];
            // This positional read covers 100000 to 190000. That is longer than the 65536 bytes
            // the daemon returns for one read, so the result must be assembled from several
            // replies.
            in.readFully(100_000, positioned);
            assertArrayEquals(Arrays.copyOfRange(data, 100_000, 190_000), positioned);
            in.seek(10);
            ByteBuffer buffer = ByteBuffer.allocate(1000);
            // Reading from offset 10 must fill all 1000 bytes of the heap buffer, so its backing
            // array holds bytes 10 to 1009.
            assertEquals(1000, in.read(buffer));
            assertArrayEquals(Arrays.copyOfRange(data, 10, 1010), buffer.array());
            in.seek(data.length);
            assertEquals(-1, in.read(ByteBuffer.allocate(10)));
            try {
                // Only 10 bytes remain after length minus 10, so asking for 20 must throw
                // EOFException rather than return a short read.
                in.readFully(data.length - 10, new byte[20]);
                fail();
            } catch (EOFException expected) {
            }
        }
    }

    @Test
    public void onlyAZeroPortIsStrippedFromTheUri() throws Exception {
        // Hadoop's Path keeps 12:00 as a file name because the colon comes after a slash, and the
        // file lands on disk under that exact name.
        write(new Path("/colon/12:00"), "noon".getBytes());
        assertEquals("noon", new String(Files.readAllBytes(new File(tap1, "colon/12:00").toPath())));
        // An authority with port 0 still opens DataTap tap1, so the bytes written through the
        // portless instance read back unchanged.
        FileSystem portZero = FileSystem.newInstance(URI.create("dtap://tap1:0/"), new Configuration());
        try (FSDataInputStream in = portZero.open(new Path("dtap://tap1:0/colon/12:00"))) {
            assertEquals("noon", new String(in.readAllBytes()));
        }
        portZero.close();
    }

    @Test
    public void appendFollowsTheOldBytes() throws Exception {
        Path file = new Path("/append/file");
        write(file, "abc".getBytes());
        try (FSDataOutputStream out = fs.append(file)) {
            out.write("def".getBytes());
        }
        assertEquals("abcdef", new String(read(file)));
    }

    @Test
    public void positionsPastFourGigabytesSplitIntoTwoWords() throws Exception {
        // 5 GiB plus 7 is 5368709127, which is past 32 bits. For example, size minus 1 is
        // 0x140000006: high word 1, low word 0x40000006. Reads and appends there only land
        // correctly if the high word is carried too.
        long size = 5L * 1024 * 1024 * 1024 + 7;
        try (java.io.RandomAccessFile sparse = new java.io.RandomAccessFile(new File(tap1, "sparse"), "rw")) {
            // setLength extends the file without writing data, so on a file system with holes the
            // 5 GiB of zeros takes little space.
            sparse.setLength(size);
        }
        // The append must start at offset 5368709127, beyond the 4 GiB boundary.
        try (FSDataOutputStream out = fs.append(new Path("/sparse"))) {
            out.write("tail".getBytes());
        }
        assertEquals(size + 4, fs.getFileStatus(new Path("/sparse")).getLen());
        try (FSDataInputStream in = fs.open(new Path("/sparse"))) {
            in.seek(size - 1);
            byte[] tail = new byte[5];
            in.readFully(tail);
            // The expected bytes are the last zero of the extended part followed by the four
            // appended bytes.
            assertEquals("\0tail", new String(tail));
        }
        // Removed so the multi-gigabyte file does not stay in the data root.
        fs.delete(new Path("/sparse"), false);
    }

    @Test
    public void renameRules() throws Exception {
        write(new Path("/rename/a"), "a".getBytes());
        write(new Path("/rename/b"), "b".getBytes());
        assertTrue(fs.rename(new Path("/rename/a"), new Path("/rename/c")));
        assertEquals("a", new String(read(new Path("/rename/c"))));
        assertFalse(fs.exists(new Path("/rename/a")));
        // The source is already gone, so renaming it returns false rather than throwing.
        assertFalse(fs.rename(new Path("/rename/a"), new Path("/rename/d")));
        // Rename does not replace an existing target: b exists, so the rename returns false.
        assertFalse(fs.rename(new Path("/rename/c"), new Path("/rename/b")));
    }

    @Test
    public void deleteRules() throws Exception {
        write(new Path("/delete/file"), "x".getBytes());
        write(new Path("/delete/tree/sub/file"), "x".getBytes());
        fs.mkdirs(new Path("/delete/empty"));
        assertTrue(fs.delete(new Path("/delete/file"), false));
        assertTrue(fs.delete(new Path("/delete/empty"), false));
        assertTrue(fs.delete(new Path("/delete/tree"), true));
        assertFalse(new File(tap1, "delete/tree").exists());
        // After the three deletes the directory holds nothing, which also shows the recursive
        // delete left no part of tree behind.
        assertEquals(0, new File(tap1, "delete").list().length);
        // A missing path yields false instead of FileNotFoundException, even with recursive set.
        assertFalse(fs.delete(new Path("/delete/missing"), true));
    }

    @Test
    public void shellFileJobs() throws Exception {
        // shell() fails the test on any nonzero exit code, so every command below must succeed, in
        // this order.
        File local = File.createTempFile("local", ".txt");
        Files.write(local.toPath(), "hello\n".getBytes());
        shell("-mkdir", "-p", "dtap://tap1/shell/dir");
        shell("-put", local.getPath(), "dtap://tap1/shell/dir/hello.txt");
        // The same 6 bytes are appended again, which is why -cat expects hello twice.
        shell("-appendToFile", local.getPath(), "dtap://tap1/shell/dir/hello.txt");
        shell("-touchz", "dtap://tap1/shell/empty");
        shell("-mv", "dtap://tap1/shell/empty", "dtap://tap1/shell/moved");
        shell("-test", "-e", "dtap://tap1/shell/moved");
        assertEquals("hello\nhello\n", shell("-cat", "dtap://tap1/shell/dir/hello.txt"));
        String listing = shell("-ls", "dtap://tap1/shell");
        // /shell holds dir and moved, because empty was renamed away.
        assertTrue(listing, listing.contains("Found 2 items"));
        assertTrue(listing, listing.contains(" dtap://tap1/shell/moved\n"));
        File got = new File(local.getPath() + ".got");
        shell("-get", "dtap://tap1/shell/dir/hello.txt", got.getPath());
        assertEquals("hello\nhello\n", new String(Files.readAllBytes(got.toPath())));
        shell("-rm", "dtap://tap1/shell/moved");
        shell("-rm", "-r", "dtap://tap1/shell/dir");
        // -rmdir succeeds only on an empty directory, so it also shows that both removals above
        // took effect.
        shell("-rmdir", "dtap://tap1/shell");
        assertFalse(new File(tap1, "shell").exists());
        local.delete();
        got.delete();
    }
}
