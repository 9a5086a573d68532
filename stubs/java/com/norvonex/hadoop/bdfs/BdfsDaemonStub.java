/*
 * STAND-IN for the BDFS daemon, which cannot be had here. It serves the mount register and the
 * map files under /sys/kernel/debug/bdfs/<container ID> the way this package's client classes use
 * them (../shared/bdfs-protocol.md gathers that), and keeps each DataTap as plain files: every
 * directory under the data root is a DataTap of that name (dtap://NAME/...), and the empty name
 * (dtap:///...) is the data root itself. What POSIX files lack (owner and group names, replication,
 * block size, encryption keys) is kept beside the data root, in <root>.meta.
 *
 * Settings: bdfs.hosts, bdfs.defaults.*, bdfs.zones and bdfs.kms, bdfs.security=kerberos (see README).
 * Run: BdfsDaemonStub DATA_ROOT [SETTINGS.properties]; stubs/bdfs-env does that for a command.
 */
package com.norvonex.hadoop.bdfs;

import com.norvonex.hadoop.bdfs.BdfsServerMmap.BdfsCmd;
import com.norvonex.hadoop.bdfs.BdfsServerMmap.CmdResp;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.VarHandle;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.AccessDeniedException;
import java.nio.file.DirectoryNotEmptyException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.NotDirectoryException;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.PosixFileAttributes;
import java.nio.file.attribute.PosixFilePermission;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.LockSupport;
import java.util.stream.Stream;

import javax.crypto.SecretKey;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.crypto.key.KeyProviderCryptoExtension;
import org.apache.hadoop.crypto.key.KeyProviderCryptoExtension.EncryptedKeyVersion;
import org.apache.hadoop.crypto.key.kms.KMSClientProvider;
import org.apache.hadoop.hdfs.security.token.delegation.DelegationTokenIdentifier;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.security.token.SecretManager;
import org.apache.hadoop.security.token.Token;

public class BdfsDaemonStub {
    static final int PAGE = 4096, MANIFEST_PAGES = 1, REGISTER_PAGES = 3, MOUNT_PAGES = 2;
    static final int MOUNTS = 16, BUFINFOS = 64, BUFINFO_SIZE = 64, WINDOW = 64 * 1024;
    static final File SHM = new File("/dev/shm");
    static final int REGISTER_SIZE = 9808, REPLY = 2120, R512 = 2632, R768 = 2888, R1K = 3144, R2K = 4168;
    private static final VarHandle INT = MethodHandles.byteBufferViewVarHandle(int[].class, ByteOrder.LITTLE_ENDIAN);

    final File root;
    final Properties settings;
    final File registerDir;
    private final File metaFile;
    private final Properties meta = new Properties();
    private final Map<Integer, Region> regions = new ConcurrentHashMap<Integer, Region>();
    private int nextMapIdx = 0;
    /** Signs the delegation tokens: the password is an HMAC of the identifier. */
    public final SecretManager<DelegationTokenIdentifier> tokenSecrets = new SecretManager<DelegationTokenIdentifier>() {
        private final SecretKey key = generateSecret();

        @Override
        protected byte[] createPassword(DelegationTokenIdentifier id) {
            return createPassword(id.getBytes(), key);
        }

        @Override
        public byte[] retrievePassword(DelegationTokenIdentifier id) {
            // Any identifier gets a password here, whether or not this stub issued it and however
            // old it is. Hadoop's AbstractDelegationTokenSecretManager instead throws InvalidToken
            // when a token is not among those it holds or has passed its expiry.
            return createPassword(id);
        }

        @Override
        public DelegationTokenIdentifier createIdentifier() {
            return new DelegationTokenIdentifier();
        }
    };
    private int tokenSequence = 0;
    private KeyProviderCryptoExtension kms;
    /** One line per mount request (what it brought, and the slot it got) and per close_map_file, newest last. */
    public final List<String> mountLog = new ArrayList<String>();

    /** A mount in a map file's mount slot. */
    static class Mount {
        String name, user, auth, principal, service;
        File dir;
        int mapIdx;
        List<byte[]> pending;
    }

    /** An open file in a bufinfo slot. */
    static class Open {
        FileChannel ch;
        File file;
        boolean write;
        int lastAnswered;
    }

    /** A failed command: the CmdResp code and the POSIX errno. */
    static class Fail extends Exception {
        final int resp, errno;
        Fail(CmdResp resp, int errno) {
            super(resp.toString());
            this.resp = resp.getValue();
            this.errno = errno;
        }
    }

    /** One shared-memory layout: the header, mount slots, bufinfo slots and the cache windows. */
    static class Region {
        final int mountBase, bufInfoBase, cacheBase, size;
        final MappedByteBuffer buf;
        final Mount[] mounts = new Mount[MOUNTS];
        final Open[] opens = new Open[BUFINFOS];

        Region(File file, boolean afterRegister) throws IOException {
            mountBase = (MANIFEST_PAGES + (afterRegister ? REGISTER_PAGES : 0)) * PAGE;
            bufInfoBase = mountBase + MOUNTS * MOUNT_PAGES * PAGE;
            cacheBase = bufInfoBase + BUFINFOS * BUFINFO_SIZE;
            size = cacheBase + BUFINFOS * WINDOW;
            try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
                raf.setLength(size);
                buf = raf.getChannel().map(FileChannel.MapMode.READ_WRITE, 0, size);
            }
            buf.order(ByteOrder.LITTLE_ENDIAN);
            int[] header = {0, 0, 0, 0, REGISTER_PAGES, MOUNT_PAGES, 0, MANIFEST_PAGES,
                    BUFINFOS * WINDOW / PAGE, PAGE, BUFINFOS, MOUNTS, BUFINFO_SIZE};
            for (int i = 0; i < header.length; i++) buf.putInt(i * 4, header[i]);
        }

        int mount(int slot) {
            return mountBase + slot * MOUNT_PAGES * PAGE;
        }

        int bufInfo(int slot) {
            return bufInfoBase + slot * BUFINFO_SIZE;
        }
    }

    public BdfsDaemonStub(File root, Properties settings) throws IOException {
        this.root = root.getAbsoluteFile();
        this.settings = settings;
        this.root.mkdirs();
        metaFile = new File(this.root.getParentFile(), this.root.getName() + ".meta");
        if (metaFile.exists()) {
            try (InputStream in = new FileInputStream(metaFile)) {
                meta.load(in);
            }
        }
        registerDir = new File("/sys/kernel/debug/bdfs/" + Utils.getContainerID());
    }

    /** Makes the mount register and starts serving it and the map files. */
    public BdfsDaemonStub start() throws IOException, InterruptedException {
        if (Utils.isKubernetes()) {
            // The shared-memory transport: one region for every client, its register after the header.
            File memory = new File(SHM, "dtap_shared_memory");
            memory.delete();
            Region shared = new Region(memory, true);
            regions.put(-1, shared);
            thread("bdfs-register", () -> serveSharedRegister(shared));
            thread("bdfs-slots", this::serveSlots);
            return this;
        }
        registerDir.mkdirs();
        File register = new File(registerDir, "mount_register");
        register.delete();
        if (new ProcessBuilder("mkfifo", register.getPath()).inheritIO().start().waitFor() != 0)
            throw new IOException("mkfifo failed: " + register);
        thread("bdfs-register", () -> serveRegister(register));
        thread("bdfs-slots", this::serveSlots);
        return this;
    }

    private static void thread(String name, Runnable body) {
        Thread t = new Thread(body, name);
        t.setDaemon(true);
        t.start();
    }

    public static void main(String[] args) throws Exception {
        Properties settings = new Properties();
        if (args.length > 1) {
            try (InputStream in = new FileInputStream(args[1])) {
                settings.load(in);
            }
        }
        BdfsDaemonStub daemon = new BdfsDaemonStub(new File(args.length > 0 ? args[0] : "target/bdfs-data"), settings);
        daemon.start();
        System.out.println("BDFS stand-in serving " + daemon.root + " at " + daemon.registerDir);
        Thread.currentThread().join();
    }

    // ---------------------------------------------------------------- the mount register

    private void serveRegister(File register) {
        while (true) {
            try {
                java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
                try (InputStream in = new FileInputStream(register)) {
                    in.transferTo(bytes);
                }
                byte[] request = bytes.toByteArray();
                if (request.length < REGISTER_SIZE) continue;
                ByteBuffer reply = ByteBuffer.wrap(request).order(ByteOrder.LITTLE_ENDIAN);
                register(reply);
                try (OutputStream out = new FileOutputStream(register)) {
                    out.write(request);
                }
            } catch (IOException e) {
                System.err.println("BDFS stand-in register: " + e);
            }
        }
    }

    /** The tagged exchange: a new tag in cmd_valid asks, resp_valid set to that tag answers. */
    private void serveSharedRegister(Region shared) {
        int base = MANIFEST_PAGES * PAGE, answered = 0;
        byte[] request = new byte[REGISTER_SIZE];
        while (true) {
            if ((int) INT.getAcquire(shared.buf, base + 4) == answered) {
                LockSupport.parkNanos(200_000);
                continue;
            }
            shared.buf.get(base, request);
            ByteBuffer reply = ByteBuffer.wrap(request).order(ByteOrder.LITTLE_ENDIAN);
            answered = reply.getInt(4);
            try {
                register(reply);
            } catch (IOException e) {
                reply.putInt(12, CmdResp.cmd_error_other.getValue());
            }
            shared.buf.put(base + 12, request, 12, REGISTER_SIZE - 12);
            INT.setRelease(shared.buf, base + 8, answered);
        }
    }

    /** Answers one register request in place: resp at 12, mountIdx/offset/size at 16..27. */
    synchronized void register(ByteBuffer r) throws IOException {
        int resp = CmdResp.cmd_resp_ok.getValue();
        BdfsCmd cmd = BdfsCmd.fromValue(r.getInt(0));
        Region shared = regions.get(-1);
        if (cmd == BdfsCmd.bdfs_get_map_file) {
            int idx = nextMapIdx++;
            if (shared != null) {
                // Each client also maps "the_map<N>" of its own.
                try (RandomAccessFile map = new RandomAccessFile(new File(SHM, "the_map" + idx), "rw")) {
                    map.setLength(PAGE);
                }
            }
            Region region = shared != null ? shared : new Region(new File(registerDir, "the_map" + idx), false);
            if (shared == null) regions.put(idx, region);
            r.putInt(16, idx).putInt(20, 0).putInt(24, region.size);
        } else if (cmd == BdfsCmd.bdfs_close_map_file) {
            synchronized (mountLog) {
                mountLog.add("close_map_file " + r.getInt(16));
            }
            System.out.println("BDFS stand-in close_map_file " + r.getInt(16));
            new File(SHM, "the_map" + r.getInt(16)).delete();
            closeMap(r.getInt(16));
        } else if (cmd == BdfsCmd.bdfs_mount_fs) {
            try {
                r.putInt(16, mount(r));
            } catch (Fail f) {
                resp = f.resp;
            }
        } else {
            resp = CmdResp.invalid_mr_command.getValue();
        }
        r.putInt(12, resp).putInt(8, r.getInt(4));
    }

    private void closeMap(int idx) {
        Region region = regions.remove(idx);
        if (region == null) return;
        for (int j = 0; j < BUFINFOS; j++) release(region, j);
    }

    private int mount(ByteBuffer r) throws Fail {
        Mount m = new Mount();
        m.name = text(r, 32, 256);
        m.user = text(r, 288, 256);
        m.auth = text(r, 560, 32);
        m.service = text(r, 592, 256);
        m.principal = text(r, 9552, 256);
        m.mapIdx = r.getInt(28);
        int idLen = r.getInt(548), pwLen = r.getInt(552), ccLen = r.getInt(556), slot = -1;
        String line = String.format("mount name=%s user=%s auth=%s principal=%s service=%s identifier=%d password=%d ticketCache=%d",
                m.name, m.user, m.auth, m.principal, m.service, idLen, pwLen, ccLen);
        try {
            slot = mountSlot(m, ccLen);
            return slot;
        } finally {
            line += slot < 0 ? "" : " map=" + m.mapIdx + " slot=" + slot;
            synchronized (mountLog) {
                mountLog.add(line);
            }
            System.out.println("BDFS stand-in " + line);
        }
    }

    private int mountSlot(Mount m, int ccLen) throws Fail {
        m.dir = m.name.isEmpty() ? root : new File(root, m.name);
        if (m.name.contains("/") || !m.dir.isDirectory()) throw new Fail(CmdResp.bdfs_invalid_dco_name, 0);
        if ("kerberos".equals(settings.getProperty("bdfs.security"))) {
            // The KDC is the sign-in service: a mount is taken on what it brings, not checked with it.
            if (m.auth.equals("TOKEN") && !m.service.equals(service(m.name)))
                throw new Fail(CmdResp.hdfs_use_token_not_match_service, 0);
            if (!m.auth.equals("TOKEN") && !(m.auth.equals("KERBEROS") && ccLen > 0))
                throw new Fail(CmdResp.hdfs_enable_security_no_credential_token, 0);
        }
        // Over shared memory every client's mounts live in the one region, kept under -1.
        Region region = regions.containsKey(-1) ? regions.get(-1) : regions.get(m.mapIdx);
        if (region == null) throw new Fail(CmdResp.bdfs_bad_manifest_offset, 0);
        for (int i = 0; i < MOUNTS; i++) {
            if (region.mounts[i] == null) {
                region.mounts[i] = m;
                region.buf.putInt(region.mount(i) + 12, 0);
                return i;
            }
        }
        throw new Fail(CmdResp.bdfs_no_free_mount_points, 0);
    }

    /** The mounts now held in the map files, "NAME user" each. */
    public synchronized List<String> activeMounts() {
        List<String> out = new ArrayList<String>();
        for (Region region : regions.values())
            for (Mount m : region.mounts)
                if (m != null) out.add(m.name + " " + m.user);
        return out;
    }

    /** The service of a DataTap's tokens: the canonical service name of its file system. */
    static String service(String name) {
        return "dtap://" + (name.isEmpty() ? "/" : name);
    }

    /** The encryption zone that holds f, {zone directory, key name}, from bdfs.zones (DIR=KEY,...). */
    private String[] zone(File f) {
        for (String spec : settings.getProperty("bdfs.zones", "").split(",")) {
            String[] zone = spec.split("=");
            File dir = new File(root, zone[0].trim());
            if (zone.length == 2 && f.toPath().normalize().startsWith(dir.toPath())) return new String[]{dir.getPath(), zone[1].trim()};
        }
        return null;
    }

    /** The KMS that bdfs.kms names (kms://http@HOST:PORT/kms), made on first use. */
    private KeyProviderCryptoExtension kms() throws IOException {
        if (kms == null)
            kms = KeyProviderCryptoExtension.createKeyProviderCryptoExtension(
                    new KMSClientProvider(java.net.URI.create(settings.getProperty("bdfs.kms")), new Configuration()));
        return kms;
    }

    // ---------------------------------------------------------------- the map files

    private void serveSlots() {
        while (true) {
            boolean worked = false;
            for (Region region : regions.values()) {
                synchronized (this) {
                    for (int i = 0; i < MOUNTS; i++) {
                        if (region.mounts[i] != null && (int) INT.getAcquire(region.buf, region.mount(i) + 12) == 1) {
                            mountCommand(region, i);
                            worked = true;
                        }
                    }
                    for (int j = 0; j < BUFINFOS; j++) {
                        Open o = region.opens[j];
                        if (o != null && (int) INT.getAcquire(region.buf, region.bufInfo(j) + 16) != o.lastAnswered) {
                            streamCommand(region, j, o);
                            worked = true;
                        }
                    }
                }
            }
            if (!worked) LockSupport.parkNanos(200_000);
        }
    }

    private void mountCommand(Region region, int slot) {
        ByteBuffer b = region.buf.duplicate().order(ByteOrder.LITTLE_ENDIAN);
        int base = region.mount(slot);
        b.position(base);
        b = b.slice().order(ByteOrder.LITTLE_ENDIAN);
        b.putInt(12, 0);
        Mount m = region.mounts[slot];
        int resp = CmdResp.cmd_resp_ok.getValue(), errno = 0;
        try {
            resp = mountCommand(region, slot, m, BdfsCmd.fromValue(b.getInt(8)), b);
        } catch (Fail f) {
            resp = f.resp;
            errno = f.errno;
        } catch (RuntimeException | IOException e) {
            resp = CmdResp.cmd_error_other.getValue();
            errno = 5;
            e.printStackTrace();
        }
        b.putInt(20, resp).putInt(24, errno);
        INT.setRelease(b, 16, 1);
    }

    private int mountCommand(Region region, int slot, Mount m, BdfsCmd cmd, ByteBuffer b) throws Fail, IOException {
        File f = new File(m.dir, text(b, 72, 1024));
        switch (cmd) {
            case bdfs_get_filestatus:
                PosixFileAttributes a = attributes(f);
                String[] md = meta(f);
                b.position(REPLY);
                b.putLong(a.isDirectory() ? 0 : a.size()).putLong(a.isDirectory() ? 1 : 0)
                        .putLong(a.lastModifiedTime().toMillis()).putLong(a.lastAccessTime().toMillis())
                        .putLong(mode(a.permissions())).putLong(Long.parseLong(md[3])).putLong(Long.parseLong(md[2]));
                putText(b, R1K, md[0].isEmpty() ? a.owner().getName() : md[0]);
                putText(b, R2K, md[1].isEmpty() ? a.group().getName() : md[1]);
                return 0;
            case bdfs_list_filestatus:
                if (m.pending == null) {
                    m.pending = new ArrayList<byte[]>();
                    String[] names = f.list();
                    if (names == null) throw fail(CmdResp.localfile_scandir_failed, f);
                    for (String name : names) m.pending.add((name + "\0").getBytes(StandardCharsets.UTF_8));
                }
                return batch(b, m);
            case bdfs_rename:
                File dst = new File(m.dir, text(b, 1096, 1024));
                try {
                    Files.move(f.toPath(), dst.toPath());
                } catch (IOException e) {
                    throw fail(CmdResp.localfile_rename_failed, e);
                }
                moveMeta(f, dst);
                return 0;
            case bdfs_delete_file:
                try {
                    Files.delete(f.toPath());
                } catch (IOException e) {
                    throw fail(f.isDirectory() ? CmdResp.localfile_rmdir_failed : CmdResp.localfile_unlink_failed, e);
                }
                moveMeta(f, null);
                return 0;
            case bdfs_delete_dir:
                try (Stream<Path> tree = Files.walk(f.toPath())) {
                    for (Path p : (Iterable<Path>) tree.sorted(Comparator.reverseOrder())::iterator) Files.delete(p);
                } catch (IOException e) {
                    throw fail(CmdResp.localfile_rmdir_failed, e);
                }
                moveMeta(f, null);
                return 0;
            case bdfs_make_dir:
                try {
                    Files.createDirectory(f.toPath());
                    Files.setPosixFilePermissions(f.toPath(), permissions(b.getInt(48)));
                } catch (FileAlreadyExistsException e) {
                    if (!f.isDirectory()) throw fail(CmdResp.localfile_mkdir_failed, e);
                    return 0;
                } catch (IOException e) {
                    throw fail(CmdResp.localfile_mkdir_failed, e);
                }
                setMeta(f, m.user, parentGroup(f), "0", "0");
                return 0;
            case bdfs_open_ro:
            case bdfs_open_wo:
                return open(region, m, f, cmd == BdfsCmd.bdfs_open_wo, b);
            case bdfs_close:
                region.mounts[slot] = null;
                System.out.println("BDFS stand-in released mount name=" + m.name + " map=" + m.mapIdx + " slot=" + slot);
                return 0;
            case bdfs_get_block_locations:
                return blockLocations(m, f, b);
            case bdfs_is_file_closed:
                for (Region r : regions.values())
                    for (Open o : r.opens)
                        if (o != null && o.write && o.file.equals(f)) return CmdResp.hdfs_is_file_closed_false.getValue();
                return 0;
            case bdfs_set_permission:
                try {
                    Files.setPosixFilePermissions(attributesPath(f), permissions(b.getInt(48)));
                } catch (IOException e) {
                    throw fail(CmdResp.localfile_set_permission_failed, e);
                }
                return 0;
            case bdfs_set_owner:
                attributes(f);
                String[] owner = meta(f);
                String user = text(b, REPLY, 1024), group = text(b, R1K, 1024);
                setMeta(f, user.isEmpty() ? owner[0] : user, group.isEmpty() ? owner[1] : group, owner[2], owner[3]);
                return 0;
            case bdfs_get_server_defaults:
                b.position(REPLY);
                for (String key : new String[]{"blockSize", "bytesPerChecksum", "writePacketSize", "replication", "fileBufferSize"})
                    b.putLong(Long.parseLong(settings.getProperty("bdfs.defaults." + key, "0")));
                return 0;
            case bdfs_get_delegation_token:
                DelegationTokenIdentifier id = new DelegationTokenIdentifier(new Text(m.user), new Text(text(b, 72, 1024)), null);
                long now = System.currentTimeMillis();
                id.setIssueDate(now);
                id.setMaxDate(now + 7L * 24 * 3600 * 1000);
                id.setSequenceNumber(++tokenSequence);
                // The master key id is fixed at 1, and tokenSecrets keeps its one key for the
                // stub's whole life. Hadoop's AbstractDelegationTokenSecretManager instead stamps
                // each token with the id of its current master key and rolls that key over at an
                // interval.
                id.setMasterKeyId(1);
                Token<DelegationTokenIdentifier> token = new Token<DelegationTokenIdentifier>(id, tokenSecrets);
                token.setService(new Text(service(m.name)));
                byte[][] parts = {token.getIdentifier(), token.getPassword(), token.getKind().copyBytes(), token.getService().copyBytes()};
                int[] at = {R1K, R2K, R512, R768};
                for (int i = 0; i < parts.length; i++) {
                    b.putLong(REPLY + 8 * i, parts[i].length);
                    b.position(at[i]);
                    b.put(parts[i]);
                }
                return 0;
            case bdfs_get_ez_for_path:
                String[] zone = zone(f);
                byte[] zonePath = zone == null ? new byte[0]
                        : ("/" + m.dir.toPath().relativize(new File(zone[0]).toPath())).getBytes(StandardCharsets.UTF_8);
                b.putLong(REPLY, zonePath.length);
                b.position(R512);
                b.put(zonePath);
                return 0;
            case bdfs_set_replication:
                attributes(f);
                String[] r = meta(f);
                setMeta(f, r[0], r[1], String.valueOf(b.getInt(48)), r[3]);
                return 0;
            default:
                return CmdResp.bdfs_ops_unimplemented_command.getValue();
        }
    }

    /** Sends as many pending items as fit in the reply area; resp 1 while more remain. */
    private static int batch(ByteBuffer b, Mount m) {
        int pos = REPLY, count = 0;
        while (!m.pending.isEmpty() && pos + m.pending.get(0).length <= MOUNT_PAGES * PAGE) {
            byte[] item = m.pending.remove(0);
            b.position(pos);
            b.put(item);
            pos += item.length;
            count++;
        }
        b.putInt(44, count);
        if (!m.pending.isEmpty()) return CmdResp.cmd_resp_ok_continue.getValue();
        m.pending = null;
        return 0;
    }

    private int blockLocations(Mount m, File f, ByteBuffer b) throws Fail {
        if (m.pending == null) {
            long length = attributes(f).size(), start = b.getLong(48), end = Math.min(length, start + b.getLong(56));
            long blockSize = Long.parseLong(meta(f)[3]);
            if (blockSize == 0) blockSize = Long.parseLong(settings.getProperty("bdfs.defaults.blockSize", "134217728"));
            String[] hosts = settings.getProperty("bdfs.hosts", "localhost").split(",");
            m.pending = new ArrayList<byte[]>();
            for (long off = start - start % blockSize; off < end; off += blockSize) {
                ByteBuffer item = ByteBuffer.allocate(24 + 256 * hosts.length).order(ByteOrder.LITTLE_ENDIAN);
                item.putLong(hosts.length).putLong(off).putLong(Math.min(blockSize, length - off));
                for (String host : hosts) item.put((host.trim() + "\0").getBytes(StandardCharsets.UTF_8));
                m.pending.add(Arrays.copyOf(item.array(), item.position()));
            }
        }
        return batch(b, m);
    }

    private int open(Region region, Mount m, File f, boolean write, ByteBuffer b) throws Fail {
        int slot = 0;
        while (slot < BUFINFOS && region.opens[slot] != null) slot++;
        if (slot == BUFINFOS) throw new Fail(CmdResp.bdfs_no_free_bufinfo, 0);
        Open o = new Open();
        o.file = f;
        o.write = write;
        boolean create = write && (b.getInt(48) | b.getInt(52) | b.getInt(56) | b.getInt(60) | b.getInt(64)) != 0;
        try {
            if (create) {
                o.ch = FileChannel.open(f.toPath(), StandardOpenOption.CREATE, StandardOpenOption.WRITE, StandardOpenOption.TRUNCATE_EXISTING);
                Files.setPosixFilePermissions(f.toPath(), permissions(b.getInt(48) & 0xFFFF));
                setMeta(f, m.user, parentGroup(f), String.valueOf(b.getInt(52)), String.valueOf(b.getLong(56)));
                String[] zone = zone(f);
                if (zone != null) {
                    EncryptedKeyVersion key = kms().generateEncryptedKey(zone[1]);
                    setMeta(f, m.user, meta(f)[1], meta(f)[2], meta(f)[3], key.getEncryptionKeyName(), key.getEncryptionKeyVersionName(),
                            HexFormat.of().formatHex(key.getEncryptedKeyVersion().getMaterial()), HexFormat.of().formatHex(key.getEncryptedKeyIv()));
                }
            } else {
                o.ch = FileChannel.open(f.toPath(), write ? StandardOpenOption.WRITE : StandardOpenOption.READ);
            }
        } catch (IOException | GeneralSecurityException e) {
            throw fail(create ? CmdResp.localfile_create_failed : CmdResp.localfile_open_failed, e);
        }
        region.opens[slot] = o;
        int bi = region.bufInfo(slot);
        region.buf.putInt(bi + 16, 0).putInt(bi + 24, 0).putInt(bi + 28, slot * WINDOW).putInt(bi + 32, WINDOW);
        b.putInt(32, slot);
        String[] md = meta(f);
        byte[][] key = md[6].isEmpty() ? new byte[4][0] : new byte[][]{HexFormat.of().parseHex(md[6]), HexFormat.of().parseHex(md[7]),
                md[4].getBytes(StandardCharsets.UTF_8), md[5].getBytes(StandardCharsets.UTF_8)};
        int[] at = {R512, R768, R1K, R2K};
        for (int i = 0; i < key.length; i++) {
            b.putLong(REPLY + 8 * i, key[i].length);
            b.position(at[i]);
            b.put(key[i]);
        }
        return 0;
    }

    private void release(Region region, int slot) {
        Open o = region.opens[slot];
        region.opens[slot] = null;
        if (o != null) {
            try {
                o.ch.close();
            } catch (IOException ignore) {
            }
        }
    }

    private void streamCommand(Region region, int slot, Open o) {
        int bi = region.bufInfo(slot);
        ByteBuffer b = region.buf.duplicate().order(ByteOrder.LITTLE_ENDIAN);
        int value = b.getInt(bi + 16), resp = 0, errno = 0;
        o.lastAnswered = value;
        BdfsCmd cmd = BdfsCmd.fromValue(b.getInt(bi + 12));
        long pos = Utils.convertToLong(b.getInt(bi + 44), b.getInt(bi + 48));
        int len = b.getInt(bi + 52), window = region.cacheBase + slot * WINDOW;
        try {
            if (cmd == BdfsCmd.bdfs_read) {
                long start = pos - pos % PAGE;
                b.limit(window + WINDOW).position(window);
                int n = o.ch.read(b, start);
                if (n <= pos - start) n = 0;
                b.limit(b.capacity());
                b.putInt(bi + 36, (int) start).putInt(bi + 40, (int) (start >>> 32))
                        .putInt(bi + 28, slot * WINDOW).putInt(bi + 32, n);
            } else if (cmd == BdfsCmd.bdfs_write) {
                int from = region.cacheBase + b.getInt(bi + 28);
                b.limit(from + len).position(from);
                while (b.hasRemaining()) pos += o.ch.write(b, pos);
                b.limit(b.capacity());
                b.putInt(bi + 28, slot * WINDOW).putInt(bi + 32, WINDOW);
            } else if (cmd == BdfsCmd.bdfs_sync) {
                o.ch.force(true);
            } else if (cmd == BdfsCmd.bdfs_close) {
                release(region, slot);
            } else if (cmd != BdfsCmd.bdfs_flush) {
                resp = CmdResp.bdfs_cache_cmd_not_supported.getValue();
            }
        } catch (IOException | RuntimeException e) {
            resp = (cmd == BdfsCmd.bdfs_read ? CmdResp.localfile_read_failed : CmdResp.localfile_write_failed).getValue();
            errno = 5;
            e.printStackTrace();
        }
        b.putInt(bi + 20, resp).putInt(bi + 56, errno);
        INT.setRelease(b, bi + 24, value);
    }

    // ---------------------------------------------------------------- files and their metadata

    private static Fail fail(CmdResp resp, Object cause) {
        if (cause instanceof NoSuchFileException || cause instanceof File)
            return new Fail(CmdResp.cmd_file_or_directory_not_found, 2);
        int errno = cause instanceof FileAlreadyExistsException ? 17 : cause instanceof DirectoryNotEmptyException ? 39
                : cause instanceof NotDirectoryException ? 20 : cause instanceof AccessDeniedException ? 13 : 5;
        return new Fail(resp, errno);
    }

    private static PosixFileAttributes attributes(File f) throws Fail {
        try {
            return Files.readAttributes(f.toPath(), PosixFileAttributes.class);
        } catch (IOException e) {
            throw fail(CmdResp.localfile_stat_failed, e);
        }
    }

    private static Path attributesPath(File f) throws Fail {
        attributes(f);
        return f.toPath();
    }

    /** A new file's group, as HDFS gives it: its parent directory's. */
    private String parentGroup(File f) throws Fail {
        String group = meta(f.getParentFile())[1];
        return group.isEmpty() ? attributes(f.getParentFile()).group().getName() : group;
    }

    private static int mode(Set<PosixFilePermission> perms) {
        int mode = 0;
        for (PosixFilePermission p : perms) mode |= 0400 >> p.ordinal();
        return mode;
    }

    private static Set<PosixFilePermission> permissions(int mode) {
        Set<PosixFilePermission> perms = java.util.EnumSet.noneOf(PosixFilePermission.class);
        for (PosixFilePermission p : PosixFilePermission.values())
            if ((mode & (0400 >> p.ordinal())) != 0) perms.add(p);
        return perms;
    }

    private String key(File f) {
        return root.toPath().relativize(f.toPath().normalize()).toString();
    }

    /** owner, group, replication, block size, then the encryption fields; "" and "0" where unset. */
    synchronized String[] meta(File f) {
        String[] md = Arrays.copyOf(meta.getProperty(key(f), "\t\t0\t0").split("\t", -1), 8);
        for (int i = 0; i < md.length; i++) if (md[i] == null) md[i] = "";
        return md;
    }

    synchronized void setMeta(File f, String... fields) {
        String[] md = meta(f);
        System.arraycopy(fields, 0, md, 0, fields.length);
        meta.setProperty(key(f), String.join("\t", md));
        saveMeta();
    }

    /** Moves the entries of f and all below it to dst, or drops them when dst is null. */
    private synchronized void moveMeta(File f, File dst) {
        String from = key(f);
        for (Object k : new ArrayList<Object>(meta.keySet())) {
            String name = (String) k;
            if (name.equals(from) || name.startsWith(from + "/")) {
                String value = (String) meta.remove(name);
                if (dst != null) meta.setProperty(key(dst) + name.substring(from.length()), value);
            }
        }
        saveMeta();
    }

    private void saveMeta() {
        try (OutputStream out = new FileOutputStream(metaFile)) {
            meta.store(out, "BDFS stand-in: what POSIX files lack, by path under " + root);
        } catch (IOException e) {
            System.err.println("BDFS stand-in cannot save " + metaFile + ": " + e);
        }
    }

    static String text(ByteBuffer b, int at, int max) {
        int end = at;
        while (end < at + max && b.get(end) != 0) end++;
        byte[] bytes = new byte[end - at];
        for (int i = 0; i < bytes.length; i++) bytes[i] = b.get(at + i);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    static void putText(ByteBuffer b, int at, String s) {
        b.position(at);
        b.put(s.getBytes(StandardCharsets.UTF_8)).put((byte) 0);
    }
}
