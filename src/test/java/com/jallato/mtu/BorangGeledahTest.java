/*
 * Tests the search-form screen reached from MainActivity. Clicking create builds sk23.pdf in the
 * app folder, and the PrintFramework shadow captures the print adapter so the printed bytes can be
 * compared with the file. Text is extracted with the lowagie reader, and whitespace is collapsed
 * before phrases are searched. Other tests call the private table builder through reflection,
 * repeat the click to check that the file is replaced, and deny storage permission to check that
 * nothing is written or printed.
 */
package com.jallato.mtu;

import static com.jallato.mtu.MainActivityTest.started;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import com.itextpdf.kernel.pdf.PdfDocument;
import com.itextpdf.kernel.pdf.PdfWriter;
import com.itextpdf.layout.Document;
import com.lowagie.text.pdf.PdfName;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PrintFramework.class)
public class BorangGeledahTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private BorangGeledah borang;
    private File pdf;

    @Before
    public void setUp() {
        Handheld.install();
        // Cleared so that a print started by an earlier test cannot satisfy the checks here.
        PrintFramework.adapter = null;
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        main.onClickCetakGeledah(null);
        borang = started(main, BorangGeledah.class).get();
        // getAppPath ends with a separator, so the file name is appended directly.
        pdf = new File(Common.getAppPath(borang) + "sk23.pdf");
    }

    private static String normalized(String text) {
        // Extracted text can split a phrase over lines; collapsing each run of whitespace to one
        // space lets "USJ\n8" match "USJ 8".
        return text.replaceAll("\\s+", " ");
    }

    @Test
    public void createsTheSearchFormAndPrintsIt() throws Exception {
        borang.findViewById(R.id.btn_create_pdf).performClick();

        PdfReader reader = new PdfReader(pdf.getPath());
        assertEquals(2, reader.getNumberOfPages());
        PdfTextExtractor extractor = new PdfTextExtractor(reader);
        String page1 = normalized(extractor.getTextFromPage(1));
        for (String text : new String[]{"JPN.SK23", "JABATAN PENDAFTARAN NEGARA MALAYSIA", "BORANG GELEDAH", "RUJUKAN FAIL",
                "0001", "USJ 8", "16/06/2021 08:00 A.M", "XYZ RESOURCES", "2.1 AHMAD FAUZI (123456654378)",
                "2.4 PUAN LINDA", "Bil.", "Tempat dijumpai", "Barang-barang bukti (Exhibits)"}) {
            assertTrue(text, page1.contains(text));
        }
        for (int row = 1; row <= 4; row++) {
            assertTrue(page1.contains(row + " test test test"));
        }
        // The signature caption must appear on page 2 only.
        assertFalse(page1.contains("Tandatangan"));
        assertTrue(normalized(extractor.getTextFromPage(2)).contains("(Tandatangan Pemilik/Penghuni Premis)"));
        // Page 1's resources must hold exactly two XObjects.
        assertEquals(2, reader.getPageN(1).getAsDict(PdfName.RESOURCES).getAsDict(PdfName.XOBJECT).size());

        File printed = tmp.newFile("printed.pdf");
        assertTrue(PrintFramework.printTo(printed));
        // printTo runs the adapter's write, which must copy the file byte for byte.
        assertArrayEquals(Files.readAllBytes(pdf.toPath()), Files.readAllBytes(printed.toPath()));
    }

    @Test
    public void tableRowsFollowTheHeaderColumns() throws Exception {
        File out = tmp.newFile("table.pdf");
        Document document = new Document(new PdfDocument(new PdfWriter(new FileOutputStream(out))));
        // addTable is private, so it is reached by reflection using its exact parameter types.
        Method addTable = BorangGeledah.class.getDeclaredMethod("addTable", Document.class, JSONArray.class);
        addTable.setAccessible(true);
        addTable.invoke(borang, document, new JSONArray().put(new JSONObject().put("butir", "PISAU").put("tempat", "DAPUR").put("barang", "B1")));
        document.close();
        String text = normalized(new PdfTextExtractor(new PdfReader(out.getPath())).getTextFromPage(1));
        // Each row starts with its number, followed by butir, tempat and barang in header order.
        assertTrue(text, text.contains("Butir-butir barang / dokumen yang diambil Tempat dijumpai") && text.contains("1 PISAU DAPUR B1"));
    }

    @Test
    public void aSecondClickReplacesTheFile() throws Exception {
        borang.findViewById(R.id.btn_create_pdf).performClick();
        // Overwriting the file with junk shows that the second click writes a fresh PDF rather
        // than leaving the old file in place.
        Files.write(pdf.toPath(), "old".getBytes());
        borang.findViewById(R.id.btn_create_pdf).performClick();
        assertEquals(2, new PdfReader(pdf.getPath()).getNumberOfPages());
    }

    @Test
    public void withoutTheWritePermissionNoPdfAndThePermissionIsAsked() {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        borang.findViewById(R.id.btn_create_pdf).performClick();
        assertFalse(pdf.exists());
        // Request code 1 is the one the form uses for the storage permission, and no print adapter
        // was set.
        assertEquals(1, shadowOf(borang).getLastRequestedPermission().requestCode);
        assertEquals(null, PrintFramework.adapter);
    }
}
