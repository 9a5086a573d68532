package com.norvonex.hadoop.bdfs;

import static com.norvonex.hadoop.bdfs.TestSupport.shell;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.norvonex.hadoop.bdfs.statistics.StatsLogWriter;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.EnumSet;
import java.util.Properties;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.BlockLocation;
import org.apache.hadoop.fs.CreateFlag;
import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileContext;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.FsServerDefaults;
import org.apache.hadoop.fs.InvalidPathException;
import org.apache.hadoop.fs.Options;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.permission.FsPermission;
import org.apache.hadoop.hdfs.security.token.delegation.DelegationTokenIdentifier;
import org.apache.hadoop.security.token.Token;
import org.junit.BeforeClass;
import org.junit.Test;

/** dtap:// permissions, defaults, block locations, sync, tokens, statistics and FileContext. */
public class BdfsServicesTest {
    static BdfsDaemonStub daemon;
    static Bdfs fs;

    @BeforeClass
    public static void mount() throws Exception {
        Properties settings = new Properties();
        settings.setProperty("bdfs.hosts", "dn1,dn2:127.0.0.2");
        settings.setProperty("bdfs.defaults.blockSize", String.valueOf(2 * 1024 * 1024));
        settings.setProperty("bdfs.defaults.replication", "2");
        daemon = TestSupport.standIn(settings);
        // The cast to Bdfs exposes isFileClosed and the typed getDelegationToken used below.
        fs = (Bdfs) FileSystem.get(URI.create("dtap://tap1/"), new Configuration());
    }

    /**
     * Writes size zero bytes, closes the file and returns its Path.
     */
    static Path write(String path, int size) throws Exception {
        try (FSDataOutputStream out = fs.create(new Path(path))) {
            out.write(new byte[size]);
        }
        return new Path(path);
    }

    @Test
    public void permissionOwnerAndReplicationShowInTheStatus() throws Exception {
        Path file = write("/attributes/file", 1);
        // Shell changes go through a separate FsShell client; the status read afterwards must show
        // them.
        shell("-chmod", "640", "dtap://tap1/attributes/file");
        assertEquals(new FsPermission((short) 0640), fs.getFileStatus(file).getPermission());
        shell("-chown", "alice", "dtap://tap1/attributes/file");
        // ":staff" changes only the group, so the owner stays alice.
        shell("-chown", ":staff", "dtap://tap1/attributes/file");
        assertEquals("alice", fs.getFileStatus(file).getOwner());
        assertEquals("staff", fs.getFileStatus(file).getGroup());
        fs.setOwner(file, "bob", "wheel");
        assertEquals("bob", fs.getFileStatus(file).getOwner());
        assertEquals("wheel", fs.getFileStatus(file).getGroup());
        // -setrep 5 must replace the replication reported by getFileStatus.
        shell("-setrep", "5", "dtap://tap1/attributes/file");
        assertEquals(5, fs.getFileStatus(file).getReplication());
        try {
            // Setting the permission of a missing path must throw FileNotFoundException, not fail
            // quietly.
            fs.setPermission(new Path("/attributes/missing"), new FsPermission((short) 0600));
            fail();
        } catch (FileNotFoundException expected) {
        }
    }

    @Test
    public void serverDefaultsFillInTheClientDefaults() throws Exception {
        Path path = new Path("/");
        FsServerDefaults defaults = fs.getServerDefaults(path);
        assertEquals(2 * 1024 * 1024, defaults.getBlockSize());
        // bytesPerChecksum is not among the daemon settings, yet 512 is expected.
        assertEquals(512, defaults.getBytesPerChecksum());
        assertEquals(2, defaults.getReplication());
        assertEquals(2 * 1024 * 1024, fs.getDefaultBlockSize(path));
        // With dfs.replication unset the server's 2 is used; once the client sets 4, the client
        // value wins, and it stays set on the shared conf.
        fs.getConf().unset("dfs.replication");
        assertEquals(2, fs.getDefaultReplication(path));
        fs.getConf().setInt("dfs.replication", 4);
        assertEquals(4, fs.getDefaultReplication(path));
    }

    @Test
    public void blockLocationsFollowTheFileBlocks() throws Exception {
        Path file = new Path("/blocks/file");
        // The file is created empty with a 1 MiB block size, so the appended 2,098,152 bytes split
        // at that size, not the 2 MiB server default: blocks start at 0, 1 MiB and 2 MiB, the last
        // 1000 bytes long.
        fs.create(file, FsPermission.getFileDefault(), true, 4096, (short) 1, 1024 * 1024, null).close();
        try (FSDataOutputStream out = fs.append(file)) {
            out.write(new byte[2 * 1024 * 1024 + 1000]);
        }
        FileStatus status = fs.getFileStatus(file);
        // The range starts 5 bytes into the second block and runs past the end, so only the blocks
        // at 1 MiB and 2 MiB overlap it.
        BlockLocation[] blocks = fs.getFileBlockLocations(status, 1024 * 1024 + 5, 10 * 1024 * 1024);
        assertEquals(2, blocks.length);
        assertEquals(1024 * 1024, blocks[0].getOffset());
        assertEquals(1024 * 1024, blocks[0].getLength());
        assertEquals(2 * 1024 * 1024, blocks[1].getOffset());
        assertEquals(1000, blocks[1].getLength());
        assertArrayEquals(new String[]{"dn1", "dn2"}, blocks[1].getHosts());
        // getHosts gives the host names alone, while getNames gives each address with port 50010,
        // dn2's being 127.0.0.2.
        assertArrayEquals(new String[]{"dn1:50010", "127.0.0.2:50010"}, blocks[1].getNames());
    }

    @Test
    public void flushedBytesAreReadableBeforeClose() throws Exception {
        Path file = new Path("/sync/file");
        FSDataOutputStream out = fs.create(file);
        out.write("first".getBytes());
        // After hflush the file is still open but "first" is already readable.
        out.hflush();
        assertFalse(fs.isFileClosed(file));
        try (FSDataInputStream in = fs.open(file)) {
            assertEquals("first", new String(in.readAllBytes()));
        }
        out.write("second".getBytes());
        // Both hsync and a plain flush leave the later bytes readable: the read below sees all
        // three writes, the last only flushed.
        out.hsync();
        out.write("third".getBytes());
        out.flush();
        try (FSDataInputStream in = fs.open(file)) {
            assertEquals("firstsecondthird", new String(in.readAllBytes()));
        }
        out.close();
        assertTrue(fs.isFileClosed(file));
    }

    @Test
    public void delegationTokenIsSignedByTheStandIn() throws Exception {
        // Lower bound for the issue date checked below.
        long before = System.currentTimeMillis();
        Token<DelegationTokenIdentifier> token = fs.getDelegationToken("yarn");
        assertEquals("HDFS_DELEGATION_TOKEN", token.getKind().toString());
        assertEquals("dtap://tap1", token.getService().toString());
        DelegationTokenIdentifier id = token.decodeIdentifier();
        assertEquals(System.getProperty("user.name"), id.getOwner().toString());
        assertEquals("yarn", id.getRenewer().toString());
        assertTrue(id.getIssueDate() >= before && id.getMaxDate() > id.getIssueDate());
        // The password must equal what the daemon's tokenSecrets computes for the decoded
        // identifier.
        assertArrayEquals(daemon.tokenSecrets.retrievePassword(id), token.getPassword());
    }

    @Test
    public void statisticsAreLoggedWhileBdfsPropertiesNamesAFile() throws Exception {
        // Statistics logging is on only while this properties file exists.
        File properties = new File("/tmp/bdfs.properties");
        // nanoTime makes the log name unique for each run.
        String name = "stats " + System.nanoTime();
        // Expected log path, in the BDFS subdirectory, even though the name is given as ../NAME;
        // the check on /tmp/stats/NAME confirms nothing lands one level up.
        File log = new File("/tmp/stats/BDFS", name);
        // The name is kept inside the stats directory.
        Files.write(properties.toPath(), ("StatisticsLogFileName=../" + name + "\n").getBytes());
        new File(daemon.root, "statstap").mkdir();
        try {
            // newInstance mounts again after the properties file exists instead of reusing the
            // cached fs.
            FileSystem statsTap = FileSystem.newInstance(URI.create("dtap://statstap/"), new Configuration());
            try (FSDataOutputStream out = statsTap.create(new Path("/stats"))) {
                out.write(new byte[100]);
            }
            try (FSDataInputStream in = statsTap.open(new Path("/stats"))) {
                in.readAllBytes();
            }
            // Records written while another thread flushes are all kept.
            StatsLogWriter writer = StatsLogWriter.getInstance();
            // One thread writes 100,000 records while the main thread keeps closing the writer;
            // the count check below requires every record to survive.
            Thread writing = new Thread(() -> {
                for (int i = 0; i < 100_000; i++) writer.writeStatistics("record");
            });
            writing.start();
            while (writing.isAlive()) writer.close();
            statsTap.close();
        } finally {
            // Deleting the properties file in finally turns logging off for later mounts even if
            // the test fails.
            properties.delete();
        }
        assertFalse(new File("/tmp/stats", name).exists());
        assertEquals("rw-rw-rw-", PosixFilePermissions.toString(Files.getPosixFilePermissions(log.toPath())));
        String lines = new String(Files.readAllBytes(log.toPath()));
        assertTrue(lines, lines.contains("command:bdfs_open_wo"));
        assertTrue(lines, lines.contains("\t write\t"));
        assertTrue(lines, lines.contains("\t read\t"));
        // Split with limit -1 keeps the trailing empty piece, so the piece count minus one equals
        // the number of "\trecord\n" endings: "a\trecord\nb\trecord\n" splits into 3 pieces,
        // giving 2.
        assertEquals(100_000, lines.split("\trecord\n", -1).length - 1);

        // With the properties file gone, a new mount must add nothing to the log, so its length
        // stays the same.
        long length = log.length();
        FileSystem statsTap = FileSystem.newInstance(URI.create("dtap://statstap/"), new Configuration());
        statsTap.getFileStatus(new Path("/stats"));
        statsTap.close();
        assertEquals(length, log.length());
    }

    @Test
    public void fileContextOnADataTap() throws Exception {
        FileContext fc = FileContext.getFileContext(URI.create("dtap://tap1/"), new Configuration());
        Path file = new Path("dtap://tap1/fc/file");
        // createParent makes /fc, which does not exist yet.
        try (FSDataOutputStream out = fc.create(file, EnumSet.of(CreateFlag.CREATE), Options.CreateOpts.createParent())) {
            out.write("context".getBytes());
        }
        try (FSDataInputStream in = fc.open(file)) {
            assertEquals("context", new String(in.readAllBytes()));
        }
        fc.rename(file, new Path("dtap://tap1/fc/renamed"));
        FileStatus[] listed = fc.util().listStatus(new Path("dtap://tap1/fc"));
        // After the rename, only renamed is left in /fc.
        assertEquals(1, listed.length);
        assertEquals("renamed", listed[0].getPath().getName());
        assertTrue(fc.delete(new Path("dtap://tap1/fc"), true));
        assertFalse(fc.util().exists(new Path("dtap://tap1/fc")));
        try {
            // tap2 is a different authority from the context's default tap1, so checkPath must
            // reject it.
            fc.getDefaultFileSystem().checkPath(new Path("dtap://tap2/fc"));
            fail();
        } catch (InvalidPathException expected) {
            assertTrue(expected.getMessage(), expected.getMessage().contains("Wrong FS"));
        }
        try {
            // checkPath rejects a relative path instead of resolving it.
            fc.getDefaultFileSystem().checkPath(new Path("relative"));
            fail();
        } catch (InvalidPathException expected) {
            assertTrue(expected.getMessage(), expected.getMessage().contains("relative paths not allowed"));
        }
    }
}
