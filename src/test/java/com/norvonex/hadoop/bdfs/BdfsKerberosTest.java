package com.norvonex.hadoop.bdfs;

import static com.norvonex.hadoop.bdfs.TestSupport.lastMount;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.security.PrivilegedExceptionAction;
import java.util.Properties;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hdfs.security.token.delegation.DelegationTokenIdentifier;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.minikdc.MiniKdc;
import org.apache.hadoop.security.UserGroupInformation;
import org.apache.hadoop.security.token.Token;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Mounts under hadoop.security.authentication=kerberos against a real KDC (MiniKdc): a keytab
 * login, a ticket-cache login, an HDFS delegation token, and a user with no usable credentials.
 * Each case mounts a DataTap of its own, since a JVM shares one mount per DataTap.
 */
public class BdfsKerberosTest {
    static MiniKdc kdc;
    static File keytab;
    static String principal;
    static BdfsDaemonStub daemon;
    static Configuration conf;
    /**
     * The keytab mount and kinit are both expected to leave a ticket cache at this file, which
     * stopKdc deletes.
     */
    static final File ROOT_CACHE = new File("/tmp/krb5cc_0");

    @BeforeClass
    public static void startKdc() throws Exception {
        File work = Files.createTempDirectory(new File("target").getAbsoluteFile().toPath(), "kdc").toFile();
        kdc = new MiniKdc(MiniKdc.createConf(), work);
        kdc.start();
        // KRB5_CONFIG must name a writable file; kinit reads it, so it then finds the MiniKdc
        // realm.
        Files.copy(kdc.getKrb5conf().toPath(), new File(System.getenv("KRB5_CONFIG")).toPath(),
                java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        keytab = new File(work, "root.keytab");
        kdc.createPrincipal(keytab, "root");
        principal = "root@" + kdc.getRealm();

        Properties settings = new Properties();
        settings.setProperty("bdfs.security", "kerberos");
        daemon = TestSupport.standIn(settings);
        // Each DataTap's directory must exist in the daemon's root before it is mounted.
        for (String tap : new String[]{"ticket", "token", "nocred", "othertoken"}) new File(daemon.root, tap).mkdir();
        conf = new Configuration();
        conf.set("hadoop.security.authentication", "kerberos");
        // UserGroupInformation takes kerberos authentication from here before any login below.
        UserGroupInformation.setConfiguration(conf);
    }

    @AfterClass
    public static void stopKdc() {
        ROOT_CACHE.delete();
        kdc.stop();
    }

    /**
     * doAs runs newInstance as the given user, so the mount carries that user's ticket or tokens;
     * newInstance also avoids the FileSystem cache.
     */
    static FileSystem mountAs(UserGroupInformation ugi, String tap) throws Exception {
        return ugi.doAs((PrivilegedExceptionAction<FileSystem>) () -> FileSystem.newInstance(URI.create("dtap://" + tap + "/"), conf));
    }

    @Test
    public void kerberosTokenAndRefusedMounts() throws Exception {
        // Makes root, logged in from the keytab, the login user, which the plain newInstance call
        // on the next line mounts as.
        UserGroupInformation.loginUserFromKeytab(principal, keytab.getPath());
        FileSystem fs = FileSystem.newInstance(URI.create("dtap://tap1/"), conf);
        // No token is used yet, so service is empty; ticketCache must equal the cache file's
        // current size.
        assertTrue(lastMount("tap1"), lastMount("tap1").startsWith("mount name=tap1 user=root auth=KERBEROS principal=" + principal
                + " service= identifier=256 password=256 ticketCache=" + ROOT_CACHE.length() + " map="));
        assertTrue(ROOT_CACHE.length() > 0);
        try (FSDataOutputStream out = fs.create(new Path("/kerberos/file"))) {
            out.write("by a keytab login".getBytes());
        }
        assertEquals("root", fs.getFileStatus(new Path("/kerberos/file")).getOwner());
        // The cast gives getDelegationToken its typed Token result, reused by the token cases
        // below.
        Token<DelegationTokenIdentifier> token = ((Bdfs) fs).getDelegationToken("yarn");

        // kinit is an external process writing the ticket cache; exit code 0 is required before
        // the cache is read.
        Process kinit = new ProcessBuilder("kinit", "-kt", keytab.getPath(), principal).inheritIO().start();
        assertEquals(0, kinit.waitFor());
        UserGroupInformation fromCache = UserGroupInformation.getUGIFromTicketCache(ROOT_CACHE.getPath(), principal);
        mountAs(fromCache, "ticket").close();
        assertTrue(lastMount("ticket"), lastMount("ticket").matches(".* auth=KERBEROS .* ticketCache=" + ROOT_CACHE.length() + " map=.*"));

        // The login user becomes nobody, with no credentials, so later mounts cannot fall back to
        // root's keytab login.
        UserGroupInformation.setLoginUser(UserGroupInformation.createRemoteUser("nobody"));
        UserGroupInformation alice = UserGroupInformation.createRemoteUser("alice");
        alice.addToken(new Token<DelegationTokenIdentifier>(token.getIdentifier(), token.getPassword(), token.getKind(), new Text("dtap://token")));
        FileSystem byToken = mountAs(alice, "token");
        // auth=TOKEN with principal=root: alice mounts with a token owned by root, and the lengths
        // must match the copied token.
        assertTrue(lastMount("token"), lastMount("token").startsWith(String.format(
                "mount name=token user=alice auth=TOKEN principal=root service=dtap://token identifier=%d password=%d ticketCache=8192 map=",
                token.getIdentifier().length, token.getPassword().length)));
        byToken.create(new Path("/made-by-alice")).close();
        // The new file's owner is alice, the mounting user, not the token's owner.
        assertEquals("alice", byToken.getFileStatus(new Path("/made-by-alice")).getOwner());
        byToken.close();

        String refused = "Failed to access kerberos passthrough datatap. Your virtual cluster must be configured with Kerberos";
        try {
            // nobody holds neither a ticket nor a token, so the mount must fail with the refusal
            // message.
            mountAs(UserGroupInformation.createRemoteUser("nobody"), "nocred");
            fail();
        } catch (IOException expected) {
            assertTrue(expected.getMessage(), expected.getMessage().startsWith(refused));
        }
        UserGroupInformation bob = UserGroupInformation.createRemoteUser("bob");
        bob.addToken(token);
        try {
            mountAs(bob, "othertoken");
            fail();
        } catch (IOException expected) {
            assertTrue(expected.getMessage(), expected.getMessage().startsWith(refused));
        }
        synchronized (daemon.mountLog) {
            assertTrue(daemon.mountLog.toString(), daemon.mountLog.stream().anyMatch(
                    line -> line.startsWith("mount name=othertoken user=bob auth=TOKEN principal=root service=dtap://tap1 ")));
        }
        fs.close();
    }
}
