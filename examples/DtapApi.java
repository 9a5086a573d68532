/*
 * Parses Hadoop generic options into a Configuration, optionally logs in from a keytab, then opens
 * the file system named by the first remaining argument. With a mode word it runs that one job and
 * returns; with none it runs a tour of server defaults, an hflushed write, block locations, a
 * delegation token and FileContext calls. Every mode reads its path from args[2], except trash,
 * which takes every argument from args[2] on. The tour writes only under /api-demo and deletes
 * that tree recursively near its end. The one FileSystem from FileSystem.get serves every
 * FileSystem call and is closed only when the tour finishes.
 */
import java.net.URI;
import java.util.Arrays;
import java.util.EnumSet;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.BlockLocation;
import org.apache.hadoop.fs.CreateFlag;
import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileContext;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.FsServerDefaults;
import org.apache.hadoop.fs.Options;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.permission.FsPermission;
import org.apache.hadoop.hdfs.security.token.delegation.DelegationTokenIdentifier;
import org.apache.hadoop.security.Credentials;
import org.apache.hadoop.security.UserGroupInformation;
import org.apache.hadoop.security.token.Token;
import org.apache.hadoop.util.GenericOptionsParser;

/**
 * The README's example: the dtap:// jobs that Hadoop's shell has no command for, through the
 * FileSystem and FileContext API. Run:
 *   java -cp "$CP" examples/DtapApi.java [-D KEY=VALUE...] [--keytab FILE PRINCIPAL] dtap://NAME/ [MODE]
 * MODE: nothing for the whole tour; "trash PATH..." for trash roots; "token FILE" to write a
 * delegation token to a token file; "ls" to list the root; "blocks PATH" for block locations;
 * "context PATH" for a FileContext status and read. --keytab logs in from a keytab first.
 * The modes work on any file system URI, device:/// too.
 */
public class DtapApi {
    public static void main(String[] args) throws Exception {
        Configuration conf = new Configuration();
        // GenericOptionsParser moves -D and similar options into conf and returns the rest, so at
        // least one word must remain: args[0] is then either --keytab or the URI.
        args = new GenericOptionsParser(conf, args).getRemainingArgs();
        // UserGroupInformation reads its security settings from conf here, so this must come
        // before the keytab login and before any file system is opened.
        UserGroupInformation.setConfiguration(conf);
        if (args[0].equals("--keytab")) {
            // The command line gives FILE then PRINCIPAL, but loginUserFromKeytab takes the
            // principal first, hence args[2] before args[1].
            UserGroupInformation.loginUserFromKeytab(args[2], args[1]);
            // Drops the three words just used so the URI is again args[0], as it is without
            // --keytab.
            args = Arrays.copyOfRange(args, 3, args.length);
        }
        FileSystem fs = FileSystem.get(URI.create(args[0]), conf);
        // With only the URI, mode is "" and matches no branch, so control falls through to the
        // tour.
        String mode = args.length > 1 ? args[1] : "";
        if (mode.equals("trash")) {
            for (String path : Arrays.copyOfRange(args, 2, args.length))
                System.out.println("trash root of " + path + ": " + fs.getTrashRoot(new Path(path)));
            return;
        } else if (mode.equals("token")) {
            Credentials credentials = new Credentials();
            // addDelegationTokens puts the tokens, renewable by "yarn", into credentials and
            // returns the ones it newly fetched, which are printed before the whole set is written
            // below.
            for (Token<?> token : fs.addDelegationTokens("yarn", credentials))
                System.out.println("wrote " + token.getKind() + " for " + token.getService() + " to " + args[2]);
            credentials.writeTokenStorageFile(new Path("file://" + new java.io.File(args[2]).getAbsolutePath()), conf);
            return;
        } else if (mode.equals("blocks")) {
            FileStatus status = fs.getFileStatus(new Path(args[2]));
            // Start 0 and length getLen ask for every block of the file.
            for (BlockLocation block : fs.getFileBlockLocations(status, 0, status.getLen()))
                System.out.println("block " + block.getOffset() + "+" + block.getLength() + " on " + Arrays.toString(block.getHosts()));
            return;
        } else if (mode.equals("context")) {
            FileContext fc = FileContext.getFileContext(URI.create(args[0]), conf);
            System.out.println("FileContext: " + args[2] + " has " + fc.getFileStatus(new Path(args[2])).getLen() + " bytes");
            try (FSDataInputStream in = fc.open(new Path(args[2]))) {
                // readNBytes(8) returns fewer than 8 bytes when the file is shorter.
                System.out.println("FileContext reads: " + Arrays.toString(in.readNBytes(8)));
            }
            return;
        } else if (mode.equals("ls")) {
            for (FileStatus status : fs.listStatus(new Path("/")))
                System.out.println(status.getPath() + " " + status.getOwner());
            return;
        }
        Path root = new Path("/");
        FsServerDefaults defaults = fs.getServerDefaults(root);
        System.out.println("server defaults: blockSize=" + defaults.getBlockSize() + " bytesPerChecksum="
                + defaults.getBytesPerChecksum() + " replication=" + defaults.getReplication());
        System.out.println("default block size " + fs.getDefaultBlockSize(root) + ", default replication " + fs.getDefaultReplication(root));

        Path file = new Path("/api-demo/file");
        // Overwrite on, 4096-byte buffer, replication 1, 1 MiB block size, no progress callback;
        // the 2 MiB + 1000 byte payload therefore fills blocks at offsets 0, 1 MiB and 2 MiB, the
        // last holding 1000 bytes.
        try (FSDataOutputStream out = fs.create(file, FsPermission.getFileDefault(), true, 4096, (short) 1, 1024 * 1024, null)) {
            out.write(new byte[2 * 1024 * 1024 + 1000]);
            // hflush pushes the written bytes out while the stream stays open, so the read below
            // runs against an unclosed file.
            out.hflush();
            // FileSystem itself has no isFileClosed, so it is looked up on the runtime class;
            // getMethod throws NoSuchMethodException when that class has no public
            // isFileClosed(Path).
            System.out.println("isFileClosed while writing: " + fs.getClass().getMethod("isFileClosed", Path.class).invoke(fs, file));
            try (FSDataInputStream in = fs.open(file)) {
                System.out.println("bytes readable after hflush, before close: " + in.readAllBytes().length);
            }
        }
        // The try block above has closed the stream by now, so this call reports on the finished
        // file.
        System.out.println("isFileClosed after close: " + fs.getClass().getMethod("isFileClosed", Path.class).invoke(fs, file));
        FileStatus status = fs.getFileStatus(file);
        for (BlockLocation block : fs.getFileBlockLocations(status, 0, status.getLen()))
            System.out.println("block " + block.getOffset() + "+" + block.getLength() + " on " + Arrays.toString(block.getHosts())
                    + " " + Arrays.toString(block.getNames()));

        @SuppressWarnings("unchecked")
        Token<DelegationTokenIdentifier> token = (Token<DelegationTokenIdentifier>) fs.getDelegationToken("yarn");
        // decodeIdentifier parses the token's identifier bytes into the owner, renewer and dates
        // printed next.
        DelegationTokenIdentifier id = token.decodeIdentifier();
        System.out.println("token " + token.getKind() + " for " + token.getService() + ": owner=" + id.getOwner()
                + " renewer=" + id.getRenewer() + " issued=" + id.getIssueDate() + " max=" + id.getMaxDate());

        // A FileContext separate from fs, bound to the same URI.
        FileContext fc = FileContext.getFileContext(URI.create(args[0]), conf);
        Path made = new Path("/api-demo/context/file");
        // CREATE alone makes a new file; createParent also makes /api-demo/context when it is
        // missing.
        try (FSDataOutputStream out = fc.create(made, EnumSet.of(CreateFlag.CREATE), Options.CreateOpts.createParent())) {
            out.write("through FileContext".getBytes());
        }
        fc.rename(made, new Path("/api-demo/context/renamed"));
        for (FileStatus listed : fc.util().listStatus(new Path("/api-demo/context")))
            System.out.println("FileContext lists " + listed.getPath());
        try (FSDataInputStream in = fc.open(new Path("/api-demo/context/renamed"))) {
            System.out.println("FileContext reads: " + new String(in.readAllBytes()));
        }
        // Recursive delete of /api-demo removes both the tour's file and the FileContext tree.
        fc.delete(new Path("/api-demo"), true);
        try {
            fc.getDefaultFileSystem().checkPath(new Path("dtap://another/path"));
        } catch (Exception e) {
            System.out.println("checkPath: " + e.getMessage());
        }
        fs.close();
    }
}
