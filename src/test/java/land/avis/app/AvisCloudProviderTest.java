package land.avis.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.provider.DocumentsContract.Root;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class AvisCloudProviderTest {
    private static final String AUTHORITY = "land.avis.app.aviscloud";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private final Context context = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = context.getContentResolver();
    private AvisCloudHost host;

    @Before
    public void start() throws Exception {
        host = new AvisCloudHost(folder.getRoot());
    }

    @After
    public void stop() throws Exception {
        host.server.shutdown();
    }

    // Connects the place "anna" and answers its root as the Files app finds it.
    private Uri connect(String key) throws Exception {
        AvisFilesCredentials.write(context, new AvisFilesCredentials(host.address(), AvisCloudHost.USER, key,
            "0b5e7a52-3c1d-4e8f-9a6b-2d4c6e8f0a1b", "anna"));
        AvisCloudProvider.placesChanged(context);
        try (Cursor roots = resolver.query(DocumentsContract.buildRootsUri(AUTHORITY), null, (Bundle) null, null)) {
            roots.moveToFirst();
            assertEquals("anna", roots.getString(roots.getColumnIndexOrThrow(Root.COLUMN_SUMMARY)));
            return DocumentsContract.buildDocumentUri(AUTHORITY,
                roots.getString(roots.getColumnIndexOrThrow(Root.COLUMN_DOCUMENT_ID)));
        }
    }

    private List<String> listing(Uri parent) {
        List<String> names = new ArrayList<>();
        Uri children = DocumentsContract.buildChildDocumentsUri(AUTHORITY, DocumentsContract.getDocumentId(parent));
        try (Cursor cursor = resolver.query(children, null, (Bundle) null, null)) {
            while (cursor.moveToNext()) {
                names.add(cursor.getString(cursor.getColumnIndexOrThrow(Document.COLUMN_DISPLAY_NAME))
                    + (Document.MIME_TYPE_DIR.equals(cursor.getString(cursor.getColumnIndexOrThrow(Document.COLUMN_MIME_TYPE)))
                    ? "/" : " " + cursor.getLong(cursor.getColumnIndexOrThrow(Document.COLUMN_SIZE))));
            }
        }
        names.sort(null);
        return names;
    }

    private void write(Uri file, byte[] bytes) throws Exception {
        try (OutputStream out = resolver.openOutputStream(file)) {
            out.write(bytes);
        }
        sent();
    }

    // Written files go back when the provider's own looper runs their close listeners.
    private static void sent() {
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if ("AvisCloudProvider".equals(looper.getThread().getName())) {
                shadowOf(looper).idle();
            }
        }
    }

    private byte[] read(Uri file) throws Exception {
        try (InputStream in = resolver.openInputStream(file)) {
            return in.readAllBytes();
        }
    }

    @Test
    public void connectedPlaceIsBrowsedWrittenReadRenamedMovedAndDeleted() throws Exception {
        Uri root = connect(AvisCloudHost.KEY);
        assertEquals(DocumentsContract.buildRootsUri(AUTHORITY), shadowOf(resolver).getNotifiedUris().get(0).uri);
        Uri notes = DocumentsContract.createDocument(resolver, root, Document.MIME_TYPE_DIR, "Notes");
        Uri file = DocumentsContract.createDocument(resolver, notes, "text/plain", "ä.txt");
        byte[] bytes = "Hallo AVISCloud".getBytes(StandardCharsets.UTF_8);
        write(file, bytes);
        assertEquals(List.of("Notes/"), listing(root));
        assertEquals(List.of("ä.txt 15"), listing(notes));
        assertArrayEquals(bytes, read(file));

        Uri renamed = DocumentsContract.renameDocument(resolver, file, "b.txt");
        assertEquals(List.of("b.txt 15"), listing(notes));
        Uri moved = DocumentsContract.moveDocument(resolver, renamed, notes, root);
        assertEquals(List.of("Notes/", "b.txt 15"), listing(root));
        DocumentsContract.deleteDocument(resolver, moved);
        assertEquals(List.of("Notes/"), listing(root));
    }

    @Test
    public void fileChangedOnServerAfterOpeningForWritingIsNotOverwritten() throws Exception {
        Uri file = DocumentsContract.createDocument(resolver, connect(AvisCloudHost.KEY), "text/plain", "a.txt");
        File there = new File(folder.getRoot(), "a.txt");
        try (OutputStream out = resolver.openOutputStream(file)) {
            Files.writeString(there.toPath(), "changed there");
            out.write(1);
        }
        sent();
        assertEquals("changed there", Files.readString(there.toPath()));
    }

    @Test
    public void takenNameFails() throws Exception {
        Uri root = connect(AvisCloudHost.KEY);
        Uri file = DocumentsContract.createDocument(resolver, root, "text/plain", "a.txt");
        DocumentsContract.createDocument(resolver, root, Document.MIME_TYPE_DIR, "b");
        assertThrows(IllegalStateException.class, () -> DocumentsContract.createDocument(resolver, root, "text/plain", "a.txt"));
        assertThrows(IllegalStateException.class, () -> DocumentsContract.createDocument(resolver, root, Document.MIME_TYPE_DIR, "b"));
        assertThrows(IllegalStateException.class, () -> DocumentsContract.renameDocument(resolver, file, "b"));
    }

    @Test
    public void bigFileGoesUpInPiecesAndReadsBackWhole() throws Exception {
        Uri file = DocumentsContract.createDocument(resolver, connect(AvisCloudHost.KEY), "application/zip", "big.zip");
        byte[] bytes = new byte[(int) AvisCloudDrive.PIECED_FROM + 5];
        new Random(8).nextBytes(bytes);
        write(file, bytes);
        assertArrayEquals(bytes, read(file));
    }

    @Test
    public void wrongKeyFailsAsAvisCloudRefusingIt() throws Exception {
        Uri root = connect("avd_" + "w".repeat(43));
        IllegalStateException refused = assertThrows(IllegalStateException.class, () -> listing(root));
        assertEquals("AVISCloud did not take this device's key.", refused.getMessage());
    }
}
