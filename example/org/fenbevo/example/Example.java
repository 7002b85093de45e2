/*
 * Runs a local SeawindService, points system properties at its host and port, then builds a
 * one-sheet workbook in memory and round-trips it through SeawindClient. run() prints the topic
 * tree and writes a preview image into a ByteArrayStorage. It uploads the workbook JSON with the
 * sheet's files under the id "trip", lists the workbooks, and downloads the workbook to read the
 * sheet's content hash. That hash is then used to fetch content.json into a second storage. The
 * service is stopped in a finally block, so it stops even when run() throws.
 */
package org.fenbevo.example;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.OutputStream;

import javax.imageio.ImageIO;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.fenbevo.core.IPlainNotesContent;
import org.fenbevo.core.IRelationship;
import org.fenbevo.core.ISheet;
import org.fenbevo.core.ITopic;
import org.fenbevo.core.IWorkbook;
import org.fenbevo.core.io.ByteArrayStorage;
import org.fenbevo.core.net.FieldSet;
import org.fenbevo.core.net.http.JSONEntity;
import org.fenbevo.core.plain.Workbook;
import org.fenbevo.seawind.internal.core.SeawindClient;
import org.fenbevo.seawind.internal.core.SeawindWorkbook;
import org.fenbevo.seawind.internal.core.StorageEntryEntity;
import org.fenbevo.seawind.stub.SeawindService;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The library's short example: builds a workbook in memory, uploads one sheet of it to the
 * service stand-in from stubs/, and downloads it again.
 */
public class Example {

    public static void main(String[] args) throws Exception {
        SeawindService service = new SeawindService(0);
        service.start();
        System.setProperty("seawind.https", "false");
        System.setProperty("seawind.host", "127.0.0.1");
        // The port is read with getPort only after start, and all three properties are set before
        // run() creates the client.
        System.setProperty("seawind.port", String.valueOf(service.getPort()));
        try {
            run();
        } finally {
            service.stop();
        }
    }

    private static void run() throws Exception {
        // A workbook in memory: a root topic with two children, a note and a relationship.
        IWorkbook workbook = new Workbook();
        ISheet sheet = workbook.getPrimarySheet();
        ITopic root = sheet.getRootTopic();
        root.setTitleText("Trip");
        ITopic packing = workbook.createTopic();
        packing.setTitleText("Packing");
        ITopic route = workbook.createTopic();
        route.setTitleText("Route");
        root.add(packing);
        root.add(route);
        // The cast holds only if createNotesContent returns an IPlainNotesContent for "plain";
        // otherwise it throws ClassCastException. The same format key is used when the note is set
        // on the root's notes below.
        IPlainNotesContent note = (IPlainNotesContent) workbook.createNotesContent("plain");
        note.setTextContent("Leave on Friday");
        root.getNotes().setContent("plain", note);
        IRelationship relationship = workbook.createRelationship(packing, route);
        sheet.addRelationship(relationship);

        System.out.println(root.getTitleText() + " (note: " + note.getTextContent() + ")");
        // Collects the root title first, then each child in getChildren("attached") order, for
        // example ["Trip","Packing","Route"] if both children are listed under that type.
        JSONArray titles = new JSONArray().put(root.getTitleText());
        for (ITopic child : root.getChildren("attached")) {
            System.out.println("  - " + child.getTitleText());
            titles.put(child.getTitleText());
        }
        System.out.println("relationship Packing -> Route available: "
                + relationship.checkAvailable());

        // The sheet's files: its titles as content.json and a small preview.png.
        ByteArrayStorage files = new ByteArrayStorage();
        // The 24x8 rectangle at (4,4) leaves a 4-pixel margin on every side of the 32x16 image:
        // 4+24+4=32 and 4+8+4=16.
        BufferedImage image = new BufferedImage(32, 16, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.ORANGE);
        g.fillRect(4, 4, 24, 8);
        g.dispose();
        // ByteArrayStorage stores an entry only when its stream is closed, so preview.png exists
        // only after this try block ends, which is before StorageEntryEntity reads it.
        try (OutputStream out = files.getOutputTarget().openEntryStream("preview.png")) {
            ImageIO.write(image, "png", out);
        }

        SeawindClient client = new SeawindClient();
        client.grantAuthorization("reader", "token");
        NullProgressMonitor monitor = new NullProgressMonitor();
        // Builds, for example, {"title":"Trip","sheets":[{"id":<sheet id>,"title":"Trip"}]}. The
        // sheet id is the same one passed to addSheetFiles and downloadSheetContent.
        JSONObject workbookObject = new JSONObject().put("title", root.getTitleText())
                .put("sheets", new JSONArray().put(new JSONObject().put("id", sheet.getId())
                        .put("title", root.getTitleText())));
        FieldSet sheetFiles = client.addSheetFiles(new FieldSet(), sheet.getId(),
                new JSONEntity(new JSONObject().put("titles", titles), false),
                new StorageEntryEntity(files.getInputSource(), "preview.png"));
        // The id "trip" is used again by downloadWorkbook and downloadSheetContent.
        client.uploadWorkbook(monitor, "trip", workbookObject, sheetFiles);

        for (Object listed : client.downloadWorkbookList(monitor).getJSONArray("workbooks")) {
            // Each listed element is cast to JSONObject; an element of any other type throws
            // ClassCastException.
            System.out.println("listed: " + ((JSONObject) listed).getString("title"));
        }
        SeawindWorkbook downloaded = new SeawindWorkbook(client.downloadWorkbook(monitor, "trip"));
        // Takes the first sheet, since one was uploaded; its hash is passed on to
        // downloadSheetContent.
        String hash = downloaded.getSheets().get(0).getHash();
        System.out.println("downloaded workbook " + downloaded.getId() + " with "
                + downloaded.getSheets().size() + " sheet, content hash " + hash);

        ByteArrayStorage target = new ByteArrayStorage();
        client.downloadSheetContent(monitor, "trip", sheet.getId(), target.getOutputTarget(),
                "content.json", hash);
        // content.json is readable from target only if downloadSheetContent closed the stream it
        // wrote to, since ByteArrayStorage keeps an entry only on close.
        System.out.println("content.json: "
                + SeawindClient.readText(target.getInputSource(), "content.json"));
        System.out.println("file hash (SHA-256): "
                + SeawindClient.getFileHash(target.getInputSource(), "content.json"));
    }

}
