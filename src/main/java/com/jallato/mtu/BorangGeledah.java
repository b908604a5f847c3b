/*
 * Builds a fixed-layout PDF form from hard-coded sample values, saves it under the path returned
 * by Common.getAppPath and hands it to the Android print service. A button click checks the write
 * permission and calls createPDF. createPDF assembles the data, then calls the header, content,
 * table and footer writers in page order on one iText Document, closes it and calls printPDF.
 * addTable and addFooter share countTableRow: addTable counts the item rows and addFooter reads
 * that count to decide on a page break, so addTable must run first. A missing permission means no
 * PDF on that click, and file or JSON errors end in a toast.
 */
package com.jallato.mtu;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.itextpdf.io.image.ImageData;
import com.itextpdf.io.image.ImageDataFactory;
import com.itextpdf.kernel.color.Color;
import com.itextpdf.kernel.pdf.PdfDocument;
import com.itextpdf.kernel.pdf.PdfWriter;
import com.itextpdf.layout.Document;
import com.itextpdf.layout.border.Border;
import com.itextpdf.layout.element.AreaBreak;
import com.itextpdf.layout.element.Cell;
import com.itextpdf.layout.element.Image;
import com.itextpdf.layout.element.Paragraph;
import com.itextpdf.layout.element.Table;
import com.itextpdf.layout.property.HorizontalAlignment;
import com.itextpdf.layout.property.TextAlignment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BorangGeledah extends AppCompatActivity {

    EditText etName, etDocumentNo, etDocumentType, etDob, etBirthPlace, etAddress;
    String nama, noDokumen, jenisDokumen, alamat, tarikhLahir, tempatLahir, masaHadir;
    /**
     * One file name shared by createPDF, which writes the file, and printPDF, which passes its
     * path to the print adapter; each run writes to the same file.
     */
    String pdfName = "sk23.pdf";
    Button btn_serahan, btn_create_pdf, btn_decode;
    /**
     * Number of item rows written by the last addTable call; addFooter reads it, so it only holds
     * a current value after addTable has run in the same createPDF pass.
     */
    int countTableRow;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_borang_geledah);

        // Asks for both storage permissions as soon as the screen opens (request code 0). Nothing
        // in this activity reacts to the answer, so a grant only takes effect on the next button
        // click.
        ActivityCompat.requestPermissions(this, new String[]{ Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE }, 0);
        btn_create_pdf = findViewById(R.id.btn_create_pdf);

        etName = findViewById(R.id.etName);
        etDocumentNo = findViewById(R.id.etDocumentNo);
        etDocumentType = findViewById(R.id.etDocumentType);
        etAddress = findViewById(R.id.etAddress);
        etDob = findViewById(R.id.etDob);
        etBirthPlace = findViewById(R.id.etBirthPlace);

        btn_create_pdf.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                try {
                    // Only the write permission gates generation. Without it, checkNeedPermissions
                    // asks again and no PDF is made on this click, so the user has to tap again
                    // after granting.
                    if (ContextCompat.checkSelfPermission(BorangGeledah.this,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                        createPDF();
                    } else {

                        checkNeedPermissions();
                    }
                } catch (FileNotFoundException | JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(BorangGeledah.this, e.getMessage(), Toast.LENGTH_SHORT).show();
                }

            }
        });
    }

    /**
     * When either permission is missing, it requests write and read together (request code 1), so
     * a user who granted only one is asked for both again. When both are held it does nothing.
     */
    private void checkNeedPermissions() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, 1);
        }
    }

    /**
     * Removes any earlier output and opens the iText writer chain over a FileOutputStream. It then
     * builds the sample data and appends every section. The section calls must keep their order
     * because iText lays out elements in the order they are added.
     */
    private void createPDF() throws FileNotFoundException, JSONException {

        String pdfPath = Common.getAppPath(BorangGeledah.this);

        // Any earlier PDF with the same name is removed first, so each run starts from a new file
        // at the same path.
        if (new File(pdfPath, pdfName).exists()) {
            new File(pdfPath, pdfName).delete();
        }
        File file = new File(pdfPath, pdfName);

        // getAppPath has created the folder; a FileNotFoundException (storage not writable)
        // propagates to the click handler.
        OutputStream outputStream = new FileOutputStream(file);
        // Writer, PdfDocument and Document wrap each other; closing the outer Document at the end
        // also finishes the inner ones and the stream.
        PdfWriter writer = new PdfWriter(outputStream);
        PdfDocument pdfDocument = new PdfDocument(writer);
        Document document = new Document(pdfDocument);

        //Part-1
        ArrayList contentData = new ArrayList();
        // Four positional values. addContentItem2 reads indexes 0 to 3 by position, so a shorter
        // list throws IndexOutOfBoundsException there.
        contentData.add(0,"0001");
        contentData.add(1,"000002");
        contentData.add(2,"USJ 8");
        contentData.add(3,"16/06/2021 08:00 A.M");

        //Part-2
        ArrayList contentData2 = new ArrayList();
        // Index 0 feeds item 1 in addContentItem3, and indexes 1 to 4 feed the four numbered name
        // lines in addContentItem4, so the list needs at least five entries.
        contentData2.add(0,"XYZ RESOURCES / NO. 0 JALAN LURUS SUBANG JAYA 47000 SELANGOR");
        contentData2.add(1,"AHMAD FAUZI (123456654378)");
        contentData2.add(2,"LIM MEI LING (123456654378)");
        contentData2.add(3,"ENCIK AMIN");
        contentData2.add(4,"PUAN LINDA");

        //Part-3
        JSONObject jsontable = new JSONObject();
        // A repeated put with the same key replaces the earlier value. The object therefore ends
        // up with three keys, butir, tempat and barang, which are the three names addTable reads.
        jsontable.put("butir", "test");
        jsontable.put("tempat", "test");
        jsontable.put("barang", "test");
        jsontable.put("butir", "test");
        jsontable.put("tempat", "test");
        jsontable.put("barang", "test");
        JSONArray jsonarray = new JSONArray();
        // The same object is stored at indexes 0 to 3, giving four identical rows. Four rows also
        // meets the threshold in addFooter, so with this data the signature block goes to a new
        // page.
        jsonarray.put(0, jsontable);
        jsonarray.put(1, jsontable);
        jsonarray.put(2, jsontable);
        jsonarray.put(3, jsontable);


        //lepas ni nak create object header , content, table barang, signature
        headerNew(document);
        addContentItem1(document, contentData);
        addContentItem2(document, contentData);
        addContentItem3(document, contentData2);
        addContentItem4(document, contentData2);

        addTable(document, jsonarray);

        addFooter(document);

        Toast.makeText(this, "Pdf Generating ", Toast.LENGTH_SHORT).show();

        // Closing must come before printPDF, because the PDF is only complete on disk after close,
        // and the print adapter reads it from that path.
        document.close();
        printPDF();
    }

    /**
     * Adds a right-aligned bold italic form code, then a three-column table with a logo on each
     * side of two centred heading lines.
     */
    public void headerNew(Document document) {

        // Each drawable is decoded to a Bitmap and re-encoded as PNG bytes because
        // ImageDataFactory.create works from encoded image data, not an Android Bitmap. PNG is
        // lossless, so the quality value of 100 does not change the result.
        Bitmap bm = BitmapFactory.decodeResource(getResources(), R.drawable.jpnlogo1);
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bm.compress(Bitmap.CompressFormat.PNG, 100, stream);
        byte[] byteArray = stream.toByteArray();
        ImageData data = ImageDataFactory.create(byteArray);
        Image image = new Image(data);
        // Width and height are both forced, so a logo that is not square is stretched to 90 by 90
        // points.
        image.setWidth(90f);
        image.setHeight(90f);

        Bitmap bm2 = BitmapFactory.decodeResource(getResources(), R.drawable.jpnlogo2);
        ByteArrayOutputStream stream2 = new ByteArrayOutputStream();
        bm2.compress(Bitmap.CompressFormat.PNG, 100, stream2);
        byte[] byteArray2 = stream2.toByteArray();
        ImageData data2 = ImageDataFactory.create(byteArray2);
        Image image2 = new Image(data2);
        image2.setWidth(70f);
        image2.setHeight(70f);

        String documentType = "JPN.SK23";
        String headerLabel1 = "JABATAN PENDAFTARAN NEGARA MALAYSIA";
        String headerLabel2 = "BAHAGIAN & SIASATAN PENGUATKUASAAN";


        Paragraph p = new Paragraph(documentType);
        p.setTextAlignment(TextAlignment.RIGHT);
        p.setBold().setItalic();
        document.add(p);


        float[] columnWidth4 = {70,800,70};
        Table table2 = new Table(columnWidth4);
        // Cell takes (rowspan, colspan): the logos span two rows and the heading cell spans three,
        // each in one column of the widths 70, 800 and 70. Borders are removed so only the content
        // shows.
        table2.addCell(new Cell(2, 1).add(image).setBorder(Border.NO_BORDER));
        // The leading small blank paragraph pushes the two heading lines down inside the cell.
        table2.addCell(new Cell(3, 1).add(new Paragraph(" \n").setFontSize(9)).add(new Paragraph( headerLabel1).setFontSize(15)).add(new Paragraph( headerLabel2).setBold().setFontSize(14)).setTextAlignment(TextAlignment.CENTER).setBold().setBorder(Border.NO_BORDER).setHorizontalAlignment(HorizontalAlignment.CENTER));
        table2.addCell(new Cell(2,1).add(image2).setBorder(Border.NO_BORDER));

        document.add(table2);
    }

    /**
     * Centres the form title by placing it in the middle of a borderless three-column table whose
     * outer cells hold empty paragraphs. With col 215 the widths work out to 340, 280 and 300.
     */
    private void addContentItem1(Document document, ArrayList contentData) {
        String emptyString = "";
        String documentTitle = "BORANG GELEDAH";
        float col = 215;
        float[] columnWidth3 = {col + 125, col + 65, col + 85};
        Table table2 = new Table(columnWidth3);
        table2.addCell(new Cell().add(new Paragraph(emptyString)).setBorder(Border.NO_BORDER));
        table2.addCell(new Cell().add(new Paragraph(documentTitle)).setBorder(Border.NO_BORDER).setTextAlignment(TextAlignment.CENTER).setBold().setUnderline().setFontSize(14));
        table2.addCell(new Cell().add(new Paragraph(emptyString)).setBorder(Border.NO_BORDER));
        table2.setHorizontalAlignment(HorizontalAlignment.CENTER);
        document.add(table2);
        // The "\n" paragraph adds vertical space before the next section; later sections use the
        // same idiom.
        Paragraph singleSpace = new Paragraph("\n");
        document.add(singleSpace);
    }

    /**
     * Writes four label, colon, value rows in a borderless three-column table. With colFirstBlock
     * 25 the widths are 250, 10 and 750. Cells fill left to right, three per row, so contentData
     * values 0 to 3 land in rows 1 to 4.
     */
    private void addContentItem2(Document document, ArrayList contentData) {
        Paragraph singleSpace = new Paragraph("\n");
        //kiri
        String labelKiri1 = "RUJUKAN FAIL";
        String labelKiri2 = "NO. REPOT";
        String labelKiri3 = "BALAI POLIS";
        String labelKiri4 = "TARIKH/MASA";

        float colFirstBlock = 25;
        float[] columnWidth = {colFirstBlock + 225, colFirstBlock - 15, colFirstBlock + 725};
        Table table3 = new Table(columnWidth);
        table3.addCell(new Cell().add(new Paragraph(labelKiri1)).setBorder(Border.NO_BORDER).setTextAlignment(TextAlignment.LEFT).setFontSize(13).setBold());
        table3.addCell(new Cell().add(new Paragraph(":")).setBorder(Border.NO_BORDER));
        table3.addCell(new Cell().add(new Paragraph(contentData.get(0).toString())).setBorder(Border.NO_BORDER));
        // The first value cell sets no size of its own and takes 13 from this table-level setting;
        // the later cells set 13 themselves.
        table3.setHorizontalAlignment(HorizontalAlignment.CENTER).setFontSize(13);
        table3.addCell(new Cell().add(new Paragraph(labelKiri2)).setBorder(Border.NO_BORDER).setTextAlignment(TextAlignment.LEFT).setFontSize(13).setBold());
        table3.addCell(new Cell().add(new Paragraph(":")).setBorder(Border.NO_BORDER).setFontSize(13));
        table3.addCell(new Cell().add(new Paragraph(contentData.get(1).toString())).setBorder(Border.NO_BORDER).setFontSize(13));
        table3.addCell(new Cell().add(new Paragraph(labelKiri3)).setBorder(Border.NO_BORDER).setTextAlignment(TextAlignment.LEFT).setFontSize(13).setBold());
        table3.addCell(new Cell().add(new Paragraph(":")).setBorder(Border.NO_BORDER).setFontSize(13));
        table3.addCell(new Cell().add(new Paragraph(contentData.get(2).toString())).setBorder(Border.NO_BORDER).setFontSize(13));
        table3.addCell(new Cell().add(new Paragraph(labelKiri4)).setBorder(Border.NO_BORDER).setTextAlignment(TextAlignment.LEFT).setFontSize(13).setBold());
        table3.addCell(new Cell().add(new Paragraph(":")).setBorder(Border.NO_BORDER).setFontSize(13));
        table3.addCell(new Cell().add(new Paragraph(contentData.get(3).toString())).setBorder(Border.NO_BORDER).setFontSize(13));

        document.add(table3);
        document.add(singleSpace);

    }

    /**
     * Writes two numbered items in a two-column table with widths 130 and 870. Item 1 puts its
     * heading and the address from contentData2 index 0 in one paragraph, split by a newline. Item
     * 2 has only its heading; its entries follow in addContentItem4.
     */
    private void addContentItem3(Document document, ArrayList contentData2) {

        float col = 25;
        float[] columnWidth4 = {col + 105, col +845};
        Table table4 = new Table(columnWidth4);
        table4.addCell(new Cell().add(new Paragraph( "1.")).setBorder(Border.NO_BORDER).setTextAlignment(TextAlignment.LEFT).setFontSize(13));
        table4.addCell(new Cell().add(new Paragraph( "Nama dan alamat premis yang digeledah / diperiksa;\n"+contentData2.get(0))).setBorder(Border.NO_BORDER).setFontSize(13));
        table4.addCell(new Cell().add(new Paragraph( "2.")).setBorder(Border.NO_BORDER).setTextAlignment(TextAlignment.LEFT).setFontSize(13));
        table4.addCell(new Cell().add(new Paragraph( "Nama dan nombor Kad Pengenalan pemilik / penghuni premis semasa penggeledahan / pemeriksaan;")).setBorder(Border.NO_BORDER).setFontSize(13));

        document.add(table4);

    }

    /**
     * Emits three tables in sequence: a row with entries 1 and 2 of contentData2, then the item 3
     * heading, then a row with entries 3 and 4. The first of the widths 180, 435 and 435 is an
     * empty indent cell, and the number prefixes are fixed strings paired with those indexes.
     */
    private void addContentItem4(Document document, ArrayList contentData2) {
        Paragraph singleSpace = new Paragraph("\n");

        float col = 25;
        float[] columnWidth5 = {col + 155, col + 410,col + 410};

        Table table41 = new Table(columnWidth5);
        table41.addCell(new Cell().add(new Paragraph( "")).setBorder(Border.NO_BORDER).setTextAlignment(TextAlignment.LEFT).setFontSize(13));
        table41.addCell(new Cell().add(new Paragraph( "2.1  "+contentData2.get(1))).setBorder(Border.NO_BORDER).setFontSize(13));
        table41.addCell(new Cell().add(new Paragraph( "2.3  "+contentData2.get(2))).setBorder(Border.NO_BORDER).setFontSize(13));
        document.add(table41);

        Table contTable4 = new Table(new float[]{130, 870});

        contTable4.addCell(new Cell().add(new Paragraph( "3.")).setBorder(Border.NO_BORDER).setTextAlignment(TextAlignment.LEFT).setFontSize(13));
        contTable4.addCell(new Cell().add(new Paragraph( "Nama pegawai yang menggeledah / memeriksa premis;")).setBorder(Border.NO_BORDER).setFontSize(13));
        document.add(contTable4);

        Table table42 = new Table(columnWidth5);
        table42.addCell(new Cell().add(new Paragraph( "")).setBorder(Border.NO_BORDER).setTextAlignment(TextAlignment.LEFT).setFontSize(13));
        table42.addCell(new Cell().add(new Paragraph( "2.2  "+contentData2.get(3))).setBorder(Border.NO_BORDER).setFontSize(13));
        table42.addCell(new Cell().add(new Paragraph( "2.4  "+contentData2.get(4))).setBorder(Border.NO_BORDER).setFontSize(13));
        document.add(table42);

        document.add(singleSpace);
    }

    /**
     * Builds the item table: a grey header row, then one row per array element holding a running
     * number and the butir, tempat and barang values. Each text column is 315 wide, after a
     * 55-wide number column.
     */
    private void addTable(Document document, JSONArray jsonarray) throws JSONException {
        // The count is reset before counting so that a second createPDF in the same activity does
        // not carry the previous count into addFooter.
        countTableRow = 0;

        Paragraph singleSpace = new Paragraph("\n");
        float col = 25;
        float[] columnWidth5 = {col + 30, col+290, col+290, col+290};
        Table table5 = new Table(columnWidth5);
        table5.addCell(new Cell().add(new Paragraph("Bil.")).setBackgroundColor(Color.LIGHT_GRAY).setTextAlignment(TextAlignment.CENTER).setFontSize(13));
        table5.addCell(new Cell().add(new Paragraph("Butir-butir barang / dokumen yang diambil")).setBackgroundColor(Color.LIGHT_GRAY).setTextAlignment(TextAlignment.CENTER).setFontSize(13));
        table5.addCell(new Cell().add(new Paragraph("Tempat dijumpai")).setBackgroundColor(Color.LIGHT_GRAY).setTextAlignment(TextAlignment.CENTER).setFontSize(13));
        table5.addCell(new Cell().add(new Paragraph("Barang-barang bukti (Exhibits)")).setBackgroundColor(Color.LIGHT_GRAY).setTextAlignment(TextAlignment.CENTER).setFontSize(13));

        for ( int i = 0; i < jsonarray.length(); i++ ) {

            // Numbering is 1-based: with four elements the first column reads 1, 2, 3 and 4, and
            // countTableRow ends at 4.
            String bilCount = String.valueOf(countTableRow + 1);


            // get throws JSONException if a key is missing, and createPDF passes it on to the
            // click handler. toString turns any JSON value into text.
            String tempat = jsonarray.getJSONObject(i).get("tempat").toString();

            String butir = jsonarray.getJSONObject(i).get("butir").toString();

            String barang = jsonarray.getJSONObject(i).get("barang").toString();


            table5.addCell(new Cell().add(new Paragraph(bilCount)).setTextAlignment(TextAlignment.CENTER).setFontSize(13));
            table5.addCell(new Cell().add(new Paragraph(butir)).setTextAlignment(TextAlignment.CENTER).setFontSize(13));
            table5.addCell(new Cell().add(new Paragraph(tempat)).setTextAlignment(TextAlignment.CENTER).setFontSize(13));
            table5.addCell(new Cell().add(new Paragraph(barang)).setTextAlignment(TextAlignment.CENTER).setFontSize(13));
            countTableRow = countTableRow + 1;
            System.out.println("count" + countTableRow);

        }
        document.add(table5);
        document.add(singleSpace);
        document.add(singleSpace);
    }

    /**
     * Builds a two-column signature block with a dotted line, a caption and four labels on each
     * side. When addTable wrote four or more rows, an AreaBreak starts a new page first and a
     * blank paragraph leaves space at its top; with the four sample rows this always happens.
     */
    private void addFooter(Document document) {
        if (countTableRow >= 4) {
            document.add(new AreaBreak());
            document.add(new Paragraph("\n"));
        }
        String signArea = "................................................................";
        String strNama = "Nama  :";
        String strIc = "No. KP  :";
        String strTarikh = "Tarikh  :";
        String strMasa = "Masa   :";

        float col = 25;
        float[] columnWidth6 = {col + 475, col +475};
        Table table6 = new Table(columnWidth6);
        // Cells fill row by row, two per row, so each label is added twice to give matching left
        // and right entries. Swapping the order within a pair moves text to the other column.
        table6.addCell(new Cell().add(new Paragraph(signArea)).setBorder(Border.NO_BORDER).setTextAlignment(TextAlignment.LEFT).setFontSize(12));
        table6.addCell(new Cell().add(new Paragraph(signArea)).setBorder(Border.NO_BORDER).setTextAlignment(TextAlignment.LEFT).setFontSize(12));
        table6.addCell(new Cell().add(new Paragraph("(Tandatangan Pemilik/Penghuni Premis)")).setBorder(Border.NO_BORDER).setTextAlignment(TextAlignment.LEFT).setFontSize(10));
        table6.addCell(new Cell().add(new Paragraph("(Tandatangan Pegawai Geledah/Periksa)")).setBorder(Border.NO_BORDER).setTextAlignment(TextAlignment.LEFT).setFontSize(10));
        table6.addCell(new Cell().add(new Paragraph(strNama)).setBorder(Border.NO_BORDER).setTextAlignment(TextAlignment.LEFT).setFontSize(10).setBold());
        table6.addCell(new Cell().add(new Paragraph(strNama)).setBorder(Border.NO_BORDER).setTextAlignment(TextAlignment.LEFT).setFontSize(10).setBold());
        table6.addCell(new Cell().add(new Paragraph(strIc)).setBorder(Border.NO_BORDER).setTextAlignment(TextAlignment.LEFT).setFontSize(10).setBold());
        table6.addCell(new Cell().add(new Paragraph(strIc)).setBorder(Border.NO_BORDER).setTextAlignment(TextAlignment.LEFT).setFontSize(10).setBold());
        table6.addCell(new Cell().add(new Paragraph(strTarikh)).setBorder(Border.NO_BORDER).setTextAlignment(TextAlignment.LEFT).setFontSize(10).setBold());
        table6.addCell(new Cell().add(new Paragraph(strTarikh)).setBorder(Border.NO_BORDER).setTextAlignment(TextAlignment.LEFT).setFontSize(10).setBold());
        table6.addCell(new Cell().add(new Paragraph(strMasa)).setBorder(Border.NO_BORDER).setTextAlignment(TextAlignment.LEFT).setFontSize(10).setBold());
        table6.addCell(new Cell().add(new Paragraph(strMasa)).setBorder(Border.NO_BORDER).setTextAlignment(TextAlignment.LEFT).setFontSize(10).setBold());

        document.add(table6);

    }

    /**
     * Opens the system print flow for the saved file through PdfDocumentAdapter, with A4 and
     * monochrome as the default attributes. The path is Common.getAppPath joined directly with
     * pdfName.
     */
    private void printPDF() {
        PrintManager printManager = (PrintManager) getSystemService(Context.PRINT_SERVICE);
        try {
            PrintDocumentAdapter printDocumentAdapter = new PdfDocumentAdapter(this, Common.getAppPath(BorangGeledah.this) + pdfName);
            PrintAttributes.Builder builder = new PrintAttributes.Builder();
            builder.setMediaSize(PrintAttributes.MediaSize.ISO_A4).setColorMode(PrintAttributes.COLOR_MODE_MONOCHROME);

            printManager.print("Document", printDocumentAdapter, builder.build());
        } catch (Exception ex) {
            Log.e("test", ex.getMessage());
        }
    }

}
