package com.norvonex.hadoop.bdfs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.net.URI;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Properties;
import java.util.Random;
import java.util.regex.Pattern;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.crypto.key.KeyProvider;
import org.apache.hadoop.crypto.key.kms.KMSClientProvider;
import org.apache.hadoop.crypto.key.kms.server.MiniKMS;
import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.WriterAppender;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Transparent encryption of dtap:// files in an encryption zone, with keys from a real KMS. */
public class BdfsEncryptionTest {
    static MiniKMS kms;
    static BdfsDaemonStub daemon;
    static FileSystem fs;
    static String provider;

    @BeforeClass
    public static void startKms() throws Exception {
        // The KMS configuration and keystore go into a temporary directory under target.
        File kmsDir = Files.createTempDirectory(new File("target").getAbsoluteFile().toPath(), "kms").toFile();
        kms = new MiniKMS.Builder().setKmsConfDir(kmsDir).build();
        kms.start();
        // The provider URI carries the port the KMS actually bound, read back after start.
        provider = "kms://http@localhost:" + kms.getKMSUrl().getPort() + "/kms";
        KeyProvider keys = new KMSClientProvider(URI.create(provider), new Configuration());
        // flush persists the new key so the KMS serves it to later clients.
        keys.createKey("zonekey", new KeyProvider.Options(new Configuration()));
        keys.flush();

        Properties settings = new Properties();
        settings.setProperty("bdfs.kms", provider);
        settings.setProperty("bdfs.zones", "tap1/secure=zonekey");
        daemon = TestSupport.standIn(settings);
        // The zone directory must exist in the daemon's root before the mount;
        // trashRootIsInsideTheZone checks /secure exists.
        new File(daemon.root, "tap1/secure").mkdirs();
        // FileSystem.get caches by scheme, authority and user, so later get calls in this JVM
        // return this instance with its provider setting.
        fs = FileSystem.get(URI.create("dtap://tap1/"), withProvider());
    }

    @AfterClass
    public static void stopKms() {
        kms.stop();
    }

    /**
     * A fresh Configuration carrying only the KMS as key provider path, used for fs and the debug
     * mount.
     */
    static Configuration withProvider() {
        Configuration conf = new Configuration();
        conf.set("hadoop.security.key.provider.path", provider);
        return conf;
    }

    /**
     * Closes the given stream before returning, so the file is complete when the caller reads it,
     * and returns data so one expression both writes and keeps the expected bytes.
     */
    static byte[] write(FSDataOutputStream out, byte[] data) throws IOException {
        try (FSDataOutputStream stream = out) {
            stream.write(data);
        }
        return data;
    }

    static byte[] read(FileSystem from, String path) throws IOException {
        try (FSDataInputStream in = from.open(new Path(path))) {
            return in.readAllBytes();
        }
    }

    /**
     * Maps a dtap path on tap1 to the daemon's file under its root, giving the bytes as stored,
     * with no client decryption.
     */
    static byte[] stored(String path) throws IOException {
        return Files.readAllBytes(new File(daemon.root, "tap1" + path).toPath());
    }

    @Test
    public void zoneFilesAreStoredEncryptedAndReadBackPlain() throws Exception {
        byte[] data = new byte[100_000];
        // Seed 5 gives the same 100,000 bytes on every run.
        new Random(5).nextBytes(data);
        write(fs.create(new Path("/secure/file")), data);
        assertArrayEquals(data, read(fs, "/secure/file"));
        byte[] raw = stored("/secure/file");
        // Stored length equals plain length while content differs, so the zone file is encrypted
        // byte for byte with nothing added.
        assertEquals(data.length, raw.length);
        assertFalse(Arrays.equals(data, raw));

        byte[] more = "appended to the encrypted file".getBytes();
        write(fs.append(new Path("/secure/file")), more);
        // Expected content after the append: data followed by more, e.g. 100,000 + 30 bytes.
        byte[] whole = Arrays.copyOf(data, data.length + more.length);
        System.arraycopy(more, 0, whole, data.length, more.length);
        assertArrayEquals(whole, read(fs, "/secure/file"));

        byte[] plain = "outside every zone".getBytes();
        write(fs.create(new Path("/plain/file")), plain);
        // Outside every zone the stored bytes equal what was written.
        assertArrayEquals(plain, stored("/plain/file"));
    }

    @Test
    public void encryptedFileNeedsAKeyProvider() throws Exception {
        write(fs.create(new Path("/secure/needs-key")), "secret".getBytes());
        // newInstance skips the FileSystem cache; get would return the cached fs that has a
        // provider, defeating the test.
        FileSystem noProvider = FileSystem.newInstance(URI.create("dtap://tap1/"), new Configuration());
        try {
            read(noProvider, "/secure/needs-key");
            fail();
        } catch (IOException expected) {
            assertEquals("No KeyProvider URI is configured, cannot access an encrypted file", expected.getMessage());
        } finally {
            noProvider.close();
        }
    }

    @Test
    public void debugLogShowsNoKeyMaterial() throws Exception {
        write(fs.create(new Path("/secure/logged")), "secret".getBytes());
        // The appender uses pattern %m%n, so only message text reaches log.
        Logger logger = Logger.getLogger(Bdfs.class);
        StringWriter log = new StringWriter();
        WriterAppender appender = new WriterAppender(new PatternLayout("%m%n"), log);
        logger.addAppender(appender);
        logger.setLevel(Level.DEBUG);
        try {
            FileSystem debug = FileSystem.newInstance(URI.create("dtap://tap1/"), withProvider());
            assertArrayEquals("secret".getBytes(), read(debug, "/secure/logged"));
            debug.close();
        } finally {
            // setLevel(null) makes the logger inherit its parent's level again; the finally block
            // restores logging even when the read fails.
            logger.setLevel(null);
            logger.removeAppender(appender);
        }
        // KeyVersion must appear so the check below runs on a log that did reach key handling; the
        // pattern then rejects any run of 16 hex pairs.
        assertTrue(log.toString(), log.toString().contains("KeyVersion"));
        // KeyVersion.toString writes the key as " xx" per byte.
        assertFalse(log.toString(), Pattern.compile("( [0-9a-f]{2}){16}").matcher(log.toString()).find());
    }

    @Test
    public void trashRootIsInsideTheZone() throws Exception {
        String user = System.getProperty("user.name");
        // A file inside the zone gets the zone's own .Trash/USER, while the plain file and the
        // root get the home trash.
        assertEquals(new Path("dtap://tap1/secure/.Trash/" + user), fs.getTrashRoot(new Path("/secure/file")));
        Path home = new Path("dtap://tap1/user/" + user + "/.Trash");
        assertEquals(home, fs.getTrashRoot(new Path("/plain/file")));
        assertEquals(home, fs.getTrashRoot(new Path("/")));
        FileSystem noProvider = FileSystem.newInstance(URI.create("dtap://tap1/"), new Configuration());
        // With no key provider configured the same zone file gets the home trash root, so the zone
        // trash root depends on the provider.
        assertEquals(home, noProvider.getTrashRoot(new Path("/secure/file")));
        noProvider.close();
        // /secure still exists, so the home answer above comes with the zone directory in place.
        assertTrue(fs.exists(new Path("/secure")));
    }
}
