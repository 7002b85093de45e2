/*
 * Runs SeawindClient against an in-memory SeawindService that is started once on a free loopback
 * port and shared by every test. The client is pointed at the service through the seawind.https,
 * seawind.host and seawind.port system properties, which are set before the first test and cleared
 * after the last. Each test that talks to the service builds its client with its own user name.
 * The service keeps one account per Basic user name, so each such test starts from an empty store.
 * The helpers turn entities and storage entries into bytes, hash them, draw real PNGs and capture
 * System.out, so a test can compare what it sent with what comes back and can read the client's
 * debug lines.
 */
package org.fenbevo.seawind.internal.core;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.Set;

import javax.imageio.ImageIO;

import org.fenbevo.core.io.ByteArrayStorage;
import org.fenbevo.core.io.IInputSource;
import org.fenbevo.core.net.Entity;
import org.fenbevo.core.net.FieldSet;
import org.fenbevo.core.net.http.HttpEntity;
import org.fenbevo.core.net.http.HttpException;
import org.fenbevo.core.net.http.JSONEntity;
import org.fenbevo.seawind.internal.core.SeawindClient.MissingFileException;
import org.fenbevo.seawind.stub.SeawindService;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class SeawindClientTest {

    /**
     * Its accounts live as long as the service does, so data left by one test stays visible to any
     * later test that uses the same user name.
     */
    private static SeawindService service;

    /**
     * Like Runnable, but may throw checked exceptions, so captureOut can run client calls and
     * assertThrows blocks that declare them.
     */
    private interface Call {
        void run() throws Exception;
    }

    @BeforeAll
    static void startService() throws IOException {
        // Port 0 lets the service take a free port. getPort asks the running server for its
        // address, so it can only be read after start.
        service = new SeawindService(0);
        service.start();
        System.setProperty("seawind.https", "false");
        System.setProperty("seawind.host", "127.0.0.1");
        System.setProperty("seawind.port", String.valueOf(service.getPort()));
    }

    @AfterAll
    static void stopService() {
        // Cleared so that later test classes in the same JVM do not inherit an address that will
        // stop answering once the service is stopped.
        System.clearProperty("seawind.https");
        System.clearProperty("seawind.host");
        System.clearProperty("seawind.port");
        service.stop();
    }

    /**
     * The service takes the part of the Basic credential before the colon as the account name and
     * never checks the token, so "token" works for every user and only the name selects the
     * account.
     */
    private static SeawindClient client(String user) {
        SeawindClient client = new SeawindClient();
        client.grantAuthorization(user, "token");
        return client;
    }

    /**
     * Serializes the entity exactly as it would be sent, so a test can hash it or compare it with
     * the bytes the service stored and returned.
     */
    private static byte[] bytes(Entity entity) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        entity.writeTo(out);
        return out.toByteArray();
    }

    private static byte[] bytes(IInputSource source, String entry) throws IOException {
        try (InputStream in = source.openEntryStream(entry)) {
            return in.readAllBytes();
        }
    }

    /**
     * HexFormat.of() gives lowercase hex, the same form the service computes, so the hashes can be
     * compared as plain strings.
     */
    private static String hex(String algorithm, byte[] data) throws Exception {
        return HexFormat.of().formatHex(MessageDigest.getInstance(algorithm).digest(data));
    }

    /**
     * Draws a real image so the service can decode it to scale a thumbnail. The left half, width /
     * 2 pixels (10 of 20), is orange; the rest keeps the black of a fresh TYPE_INT_RGB image.
     */
    private static byte[] png(int width, int height) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.ORANGE);
        g.fillRect(0, 0, width / 2, height);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /** A PNG kept in a ByteArrayStorage, sent through a StorageEntryEntity. */
    private static HttpEntity pngEntity(byte[] png) throws IOException {
        ByteArrayStorage storage = new ByteArrayStorage();
        // The try block closes the output stream before an entity is made over the same entry
        // name.
        try (var out = storage.getOutputTarget().openEntryStream("preview.png")) {
            out.write(png);
        }
        return new StorageEntryEntity(storage.getInputSource(), "preview.png");
    }

    private static JSONEntity json(String key, Object value) {
        return new JSONEntity(new JSONObject().put(key, value), false);
    }

    /**
     * System.out is swapped for a UTF-8 stream and put back in the finally block, so a failing
     * call cannot leave the rest of the run printing into the buffer.
     */
    private static String captureOut(Call call) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream old = System.out;
        System.setOut(new PrintStream(out, true, StandardCharsets.UTF_8));
        try {
            call.run();
        } finally {
            System.setOut(old);
        }
        return out.toString(StandardCharsets.UTF_8);
    }

    @Test
    void unauthorizedCallFailsWith401WithoutNetworkAndGrantedGetsThrough() throws Exception {
        int deadPort;
        // Binding to port 0 and closing at once yields a loopback port that is free, so nothing is
        // listening on it during the calls below.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            deadPort = socket.getLocalPort();
        }
        SeawindClient never = new SeawindClient();
        SeawindClient revoked = client("carl");
        revoked.revokeAuthorization();
        // Nothing listens there: a request sent would fail to connect (code -1, with a cause).
        System.setProperty("seawind.port", String.valueOf(deadPort));
        try {
            // One client was never granted and one was granted, then revoked; both must be refused
            // the same way.
            for (SeawindClient client : new SeawindClient[] { never, revoked }) {
                HttpException e = assertThrows(HttpException.class,
                        () -> client.downloadFolderList(null));
                assertEquals(401, e.getCode());
                // A 401 with no cause shows that the refusal was made before any connection; a
                // real attempt on the dead port would have carried a connection failure as its
                // cause.
                assertNull(e.getCause());
            }
        } finally {
            // Restored in the finally block so that a failed assertion above does not send later
            // tests to the dead port.
            System.setProperty("seawind.port", String.valueOf(service.getPort()));
        }
        revoked.grantAuthorization("carl", "token");
        // Granting again is enough to get through. The "carl" account is created on this first
        // accepted request, so it has no workbooks.
        assertEquals(0, revoked.downloadWorkbookList(null).getJSONArray("workbooks").length());
    }

    @Test
    void userInfoNamesTheCredentialsUser() throws Exception {
        assertEquals("ada", client("ada").downloadUserInfo(null).getString("userName"));
    }

    // The only error answer of this class; it costs the 0 + 10 + 20 s of retries.
    @Test
    void refusedActivationIsSeawindHttpExceptionAfterCodedRetries() throws Exception {
        SeawindClient client = client("lic");
        // Debug mode prints request lines ("> ") and answer lines ("< "), which captureOut
        // collects so the attempts can be counted.
        client.debug();
        // A lambda can only capture effectively final locals, so the exception is passed out
        // through this one-element array.
        SeawindHttpException[] thrown = new SeawindHttpException[1];
        long start = System.nanoTime();
        String out = captureOut(() -> thrown[0] = assertThrows(SeawindHttpException.class,
                () -> client.activate(null, "A@B.C",
                        "---begin license key---\nab-12 cd\n---end license key---", "u-1")));
        // Integer division truncates to whole seconds, which can only lower the count, so the
        // bound below still holds only if the waits really happened.
        long seconds = (System.nanoTime() - start) / 1_000_000_000L;
        SeawindHttpException e = thrown[0];
        assertEquals(403, e.getCode());
        // The service builds sub-codes as status * 10 + n, so 403 with n = 1 gives 4031.
        assertEquals(4031, e.getSubCode());
        assertEquals("license_refused", e.getErrorName());
        assertEquals("This stand-in of the service accepts no licence key.",
                e.getErrorDescription());
        // One first attempt and three retries, each answered by the service.
        assertEquals(4, out.split("< 403", -1).length - 1, out);
        assertTrue(seconds >= 30, seconds + " s");
    }

    @Test
    void folderListRoundTripsIntoSeawindFolder() throws Exception {
        SeawindClient client = client("folders");
        SeawindFolder root = new SeawindFolder("Root");
        SeawindFolder docs = new SeawindFolder("My Docs & Co");
        root.addFolder(docs);
        docs.addFile(new SeawindFile("wb1"));
        // The service stores the folder JSON as sent on PUT, so the download returns the same
        // tree.
        client.uploadFolderList(null, root.toJSON());

        SeawindFolder copy = new SeawindFolder(client.downloadFolderList(null));

        assertEquals("Root", copy.getTitle());
        assertEquals(1, copy.getFolders().size());
        SeawindFolder copyDocs = copy.getFolders().iterator().next();
        assertEquals("My Docs & Co", copyDocs.getTitle());
        // A path joins the titles from the root down to the file id. Titles are form-encoded: a
        // space becomes "+" and "&" becomes "%26".
        assertEquals("/Root/My+Docs+%26+Co/wb1", copyDocs.getFiles().iterator().next().getPath());
    }

    // The non-ASCII title makes the UTF-8 answers longer in bytes than in characters.
    @Test
    void workbookUploadListDownloadDeleteAndMissingPreviewOfSecondSheet() throws Exception {
        SeawindClient client = client("books");
        JSONEntity c1 = json("topic", "one");
        JSONEntity c2 = json("topic", "two");
        byte[] png = png(20, 10);
        JSONObject meta = new JSONObject().put("title", "Caf\u00e9 S\u00fcd").put("sheets",
                new JSONArray().put(new JSONObject().put("id", "s1"))
                        .put(new JSONObject().put("id", "s2")));

        // The s1 preview is given, but s2 has null for its preview, so this field set lacks a file
        // that the metadata lists.
        FieldSet partial = client.addSheetFiles(new FieldSet(), "s1", c1, pngEntity(png));
        client.addSheetFiles(partial, "s2", c2, null);
        assertThrows(MissingFileException.class,
                () -> client.uploadWorkbook(null, "w-missing", new JSONObject(meta.toString()),
                        partial));

        FieldSet files = client.addSheetFiles(new FieldSet(), "s1", c1, pngEntity(png));
        client.addSheetFiles(files, "s2", c2, pngEntity(png));
        // The title has two non-ASCII characters, so its UTF-8 form is two bytes longer than its
        // character count.
        client.uploadWorkbook(null, "w5", meta, files);

        JSONArray list = client.downloadWorkbookList(null).getJSONArray("workbooks");
        assertEquals(1, list.length()); // the refused upload sent nothing
        assertEquals("w5", list.getJSONObject(0).getString("id"));
        JSONObject book = client.downloadWorkbook(null, "w5");
        assertEquals("Caf\u00e9 S\u00fcd", book.getString("title"));
        JSONArray sheets = book.getJSONArray("sheets");
        assertEquals("s1", sheets.getJSONObject(0).getString("id"));
        // The service reports the SHA-1 of the content bytes it received. This equals the SHA-1 of
        // the serialized entity only if the client sent exactly those bytes.
        assertEquals(hex("SHA-1", bytes(c1)), sheets.getJSONObject(0).getString("hash"));
        assertEquals("s2", sheets.getJSONObject(1).getString("id"));
        assertEquals(hex("SHA-1", bytes(c2)), sheets.getJSONObject(1).getString("hash"));

        assertTrue(client.deleteWorkbook(null, "w5").getBoolean("deleted"));
        assertTrue(client.downloadWorkbookList(null).getJSONArray("workbooks").isEmpty());
    }

    @Test
    void sheetUploadDownloadsWithHashesAndDeleteByRev() throws Exception {
        SeawindClient client = client("sheets");
        // The metadata lists no sheets, so the service accepts an empty field set and creates the
        // workbook with no sheets.
        client.uploadWorkbook(null, "w6", new JSONObject().put("title", "B"), new FieldSet());
        JSONEntity content = json("topic", "Trip");
        // Larger than the service's 64-pixel thumbnail width, so the thumbnail is really scaled:
        // width min(128, 64) = 64, height round(64 * 64 / 128) = 32.
        byte[] png = png(128, 64);
        String rev = client.uploadSheet(null, "w6", "s1", new JSONObject().put("title", "S"),
                content, pngEntity(png)).getString("rev");

        JSONObject sheet = client.downloadSheet(null, "w6", "s1");
        assertEquals(rev, sheet.getString("rev"));
        assertEquals("S", sheet.getString("title"));
        ByteArrayStorage storage = new ByteArrayStorage();
        IInputSource in = storage.getInputSource();
        // The call is given the content hash that the service reported for the sheet.
        client.downloadSheetContent(null, "w6", "s1", storage.getOutputTarget(),
                "s1/content.json", sheet.getString("hash"));
        assertArrayEquals(bytes(content), bytes(in, "s1/content.json"));

        client.downloadSheetPreviewImage(null, "w6", "s1", storage.getOutputTarget(),
                "s1/preview.png");
        client.downloadSheetThumbnailImage(null, "w6", "s1", storage.getOutputTarget(),
                "s1/thumbnail.png");
        assertArrayEquals(png, bytes(in, "s1/preview.png"));
        // Each download also left a ".sha256" entry next to the file, holding the SHA-256 hex of
        // the bytes written.
        for (String path : new String[] { "s1/preview.png", "s1/thumbnail.png" }) {
            assertEquals(hex("SHA-256", bytes(in, path)),
                    SeawindClient.readText(in, path + ".sha256"));
        }
        BufferedImage thumbnail = ImageIO.read(new ByteArrayInputStream(
                bytes(in, "s1/thumbnail.png")));
        assertNotNull(thumbnail);
        assertEquals(64, thumbnail.getWidth());
        assertEquals(32, thumbnail.getHeight());

        // The service refuses a delete whose rev is not the sheet's current one (409). The rev
        // from the upload is still current because nothing was uploaded since.
        assertTrue(client.deleteSheet(null, "w6", "s1", rev).getBoolean("deleted"));
        assertTrue(client.downloadWorkbook(null, "w6").getJSONArray("sheets").isEmpty());
    }

    @Test
    void resourcesUploadByHashAndDownloadIntoAnotherStorage() throws Exception {
        SeawindClient client = client("res");
        byte[] a = "first resource".getBytes(StandardCharsets.UTF_8);
        byte[] b = png(3, 3);
        String ha = hex("SHA-256", a);
        String hb = hex("SHA-256", b);
        ByteArrayStorage source = new ByteArrayStorage();
        // Entries are named by their SHA-256, because the service keeps a part only if its file
        // name equals the hash of its content; otherwise it refuses the upload with 400.
        SeawindClient.writeText("first resource", source.getOutputTarget(), ha);
        try (var out = source.getOutputTarget().openEntryStream(hb)) {
            out.write(b);
        }

        client.uploadResources(null, Set.of(ha, hb), source.getInputSource());

        ByteArrayStorage target = new ByteArrayStorage();
        // A second, empty storage, so the bytes checked below can only have come from the service.
        client.downloadResource(null, ha, target.getOutputTarget());
        client.downloadResource(null, hb, target.getOutputTarget());
        assertArrayEquals(a, bytes(target.getInputSource(), ha));
        assertArrayEquals(b, bytes(target.getInputSource(), hb));
    }

    @Test
    void workbookExtensionsDownloadCheckedAgainstServiceHash() throws Exception {
        SeawindClient client = client("ext");
        JSONEntity extensions = json("providers", new JSONArray().put("org.example.tasks"));
        // The service looks for the extensions file under this exact part name.
        FieldSet files = new FieldSet().add("extensions.json", extensions);
        JSONObject book = client.uploadWorkbook(null, "w8",
                new JSONObject().put("title", "E").put("extensions", new JSONObject()), files);
        String hash = book.getJSONObject("extensions").getString("hash");
        // The service reports the SHA-1 of the extensions bytes it stored, so this shows the
        // client sent the entity unchanged.
        assertEquals(hex("SHA-1", bytes(extensions)), hash);

        ByteArrayStorage storage = new ByteArrayStorage();
        client.downloadWorkbookExtensions(null, "w8", storage.getOutputTarget(),
                "w8/extensions.json", hash);

        assertArrayEquals(bytes(extensions), bytes(storage.getInputSource(),
                "w8/extensions.json"));
    }

    @Test
    void fileHelpersWriteHashCheckAndDebugPrintsRequests() throws Exception {
        ByteArrayStorage storage = new ByteArrayStorage();
        IInputSource in = storage.getInputSource();
        JSONEntity entity = json("k", "v");
        byte[] data = bytes(entity);
        String sha256 = hex("SHA-256", data);
        assertEquals("a/b.json.sha256", SeawindClient.toHashPath("a/b.json"));

        // Writes the data and also a ".sha256" sidecar holding its SHA-256 hex.
        SeawindClient.writeEntityTo(entity, storage.getOutputTarget(), "a/b.json");
        assertArrayEquals(data, bytes(in, "a/b.json"));
        assertEquals(sha256, SeawindClient.readText(in, "a/b.json.sha256"));

        // The expected hash is that of a single zero byte, so it cannot match. The call must fail,
        // and the two checks below show it leaves neither the file nor its sidecar behind.
        assertThrows(IOException.class, () -> SeawindClient.writeEntityToWithHashCheck(entity,
                storage.getOutputTarget(), "c.json", "SHA-1", hex("SHA-1", new byte[1])));
        assertFalse(in.hasEntry("c.json"));
        assertFalse(in.hasEntry("c.json.sha256"));
        SeawindClient.writeEntityToWithHashCheck(entity, storage.getOutputTarget(), "c.json",
                "SHA-1", hex("SHA-1", data));
        assertArrayEquals(data, bytes(in, "c.json"));
        // The sidecar holds SHA-256 even though the check used SHA-1.
        assertEquals(sha256, SeawindClient.readText(in, "c.json.sha256"));

        SeawindClient.writeText("n\u00e9", storage.getOutputTarget(), "plain.txt");
        assertEquals("n\u00e9", SeawindClient.readText(in, "plain.txt"));
        // With no sidecar, getFileHash computes the SHA-256 of the entry itself.
        assertEquals(hex("SHA-256", "n\u00e9".getBytes(StandardCharsets.UTF_8)),
                SeawindClient.getFileHash(in, "plain.txt"));
        SeawindClient.writeText("given", storage.getOutputTarget(), "plain.txt.sha256");
        // A sidecar, when present, wins over computing, even when its text is not a real hash.
        assertEquals("given", SeawindClient.getFileHash(in, "plain.txt"));
        assertNull(SeawindClient.getFileHash(in, "absent"));

        SeawindClient client = client("dbg");
        client.debug();
        String out = captureOut(() -> client.downloadUserInfo(null));
        String url = "http://127.0.0.1:" + service.getPort() + "/seawind/user";
        assertTrue(out.contains("> GET " + url), out);
        // The debug output prints request headers, and the Authorization header appears in it in
        // full.
        assertTrue(out.contains("> Authorization: Basic ZGJnOnRva2Vu"), out);
        assertTrue(out.contains("< 200"), out);
    }
}
