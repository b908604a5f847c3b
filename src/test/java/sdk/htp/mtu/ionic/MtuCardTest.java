package sdk.htp.mtu.ionic;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import com.jallato.mtu.Handheld;
import com.pradotec.sdk.mykadlib.MykadLib;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.IntStream;

@RunWith(RobolectricTestRunner.class)
public class MtuCardTest {
    /**
     * Written as the atr of every card file; the reader returns it when the user slot is powered
     * on.
     */
    public static final String ATR = "3B6700000073C84013009000";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    private Handheld handheld;
    /**
     * JUnit makes a new test instance per test, so each test starts with an empty map.
     */
    private final Map<Integer, byte[]> fields = new HashMap<>();

    @Before
    public void setUp() {
        handheld = Handheld.install();
    }

    /**
     * Pads on the right with spaces and does not cut longer text. For example, text("AB", 4) gives
     * the four bytes "AB  ". Characters outside ASCII are encoded as '?'.
     */
    public static byte[] text(String text, int width) {
        return String.format("%-" + width + "s", text).getBytes(StandardCharsets.US_ASCII);
    }

    /** A card file of the application aid holding the given fields; any other of the numbers holds "F<n>", padded. */
    public static File cardFile(File file, String aid, IntStream numbers, Map<Integer, byte[]> given) throws Exception {
        JSONObject json = new JSONObject();
        // toArray consumes the stream, so each IntStream passed here can serve only one card file.
        for (int n : numbers.toArray()) {
            // NO_WRAP keeps each value on one line; the reader decodes it with DEFAULT, which
            // accepts that.
            json.put(String.valueOf(n), Base64.encodeToString(given.getOrDefault(n, text("F" + n, 160)), Base64.NO_WRAP));
        }
        Files.write(file.toPath(), new JSONObject().put("atr", ATR).put("aid", aid).put("fields", json).toString().getBytes());
        return file;
    }

    /**
     * Idling runs the callbacks the constructor posted to the main looper, such as service
     * connections, before the test reads the card.
     */
    private MtuCard boundMtuCard() {
        MtuCard mtuCard = new MtuCard(app);
        ShadowLooper.idleMainLooper();
        return mtuCard;
    }

    @Test
    public void readsAMyKad() throws Exception {
        Bitmap photo = Bitmap.createBitmap(60, 80, Bitmap.Config.ARGB_8888);
        photo.eraseColor(0xFF336699);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        photo.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        // Both sizes exceed the reader's 256-byte chunk, so these fields arrive chained. For
        // example, 400 bytes plus the 2-byte status give 402 bytes, sent as a 256-byte begin part
        // and a 146-byte end part.
        byte[] rmin = new byte[400], lmin = new byte[380];
        Arrays.fill(rmin, (byte) 7);
        Arrays.fill(lmin, (byte) 9);
        fields.put(2, text("AHMAD FAUZI BIN ABDULLAH", 150));
        fields.put(3, text("AHMAD FAUZI BIN ABDULLAH", 80));
        fields.put(5, text("850101145678", 13));
        fields.put(24, text("NO. 0 JALAN LURUS", 30));
        fields.put(27, "47000".getBytes());
        fields.put(28, text("SUBANG JAYA", 25));
        fields.put(29, text("SELANGOR", 30));
        // Two zero bytes follow the JPEG data; the image is checked by decoding it back, not by
        // comparing bytes.
        fields.put(31, Arrays.copyOf(jpeg.toByteArray(), jpeg.size() + 2));
        fields.put(32, rmin);
        fields.put(33, lmin);
        // Field 300 holds 1, which the MYKAD_VER assertion expects to see as "1: MYKAD".
        fields.put(300, new byte[]{1});
        // Fields 2 to 33 plus 300 make 33 fields; those not set in the map get the "F<n>" filler.
        handheld.cardReader.insertCard(cardFile(tmp.newFile(), MykadLib.MYKAD_AID,
                IntStream.concat(IntStream.rangeClosed(2, 33), IntStream.of(300)), fields));

        MtuCard mtuCard = boundMtuCard();
        long start = System.currentTimeMillis();
        String log = mtuCard.readCard(1, "CBM-E3 1234567");

        // the reader steps pause between them
        assertTrue(System.currentTimeMillis() - start >= 1000);
        assertTrue(log, log.contains("Activation_SAM_Card --- Berjaya") && log.contains("Baca MYKAD --- Berjaya"));
        JSONObject obj = mtuCard.obj;
        assertEquals("850101145678", obj.getString("IC"));
        assertEquals("AHMAD FAUZI BIN ABDULLAH", obj.getString("GMPC_NAME").trim());
        assertEquals("AHMAD FAUZI BIN ABDULLAH", obj.getString("ORGINAL_NAME").trim());
        assertEquals("NO. 0 JALAN LURUS", obj.getString("ADDRESS1").trim());
        assertEquals("F25", obj.getString("ADDRESS2").trim());
        assertEquals("47000", obj.getString("POSTCODE"));
        assertEquals("SUBANG JAYA", obj.getString("CITY").trim());
        assertEquals("SELANGOR", obj.getString("STATE").trim());
        assertEquals("F8", obj.getString("DOB").trim());
        assertEquals("F21", obj.getString("GREEN_CARD_NATIONALITY").trim());
        assertEquals("1: MYKAD", obj.getString("MYKAD_VER"));
        assertEquals(60, obj.getInt("IMAGE-W"));
        assertEquals(80, obj.getInt("IMAGE-H"));
        byte[] image = Base64.decode(obj.getString("IMAGE64"), Base64.DEFAULT);
        assertEquals(80, BitmapFactory.decodeByteArray(image, 0, image.length).getHeight());
        assertArrayEquals(rmin, Base64.decode(obj.getString("RMIN64"), Base64.DEFAULT));
        assertArrayEquals(lmin, Base64.decode(obj.getString("LMIN64"), Base64.DEFAULT));
        assertEquals("850101145678", mtuCard.ic);
        assertEquals("SUBANG JAYA", mtuCard.city.trim());

        // With the card removed, the next read leaves no IC in obj, so obj does not keep the
        // previous card's values.
        handheld.cardReader.removeCard();
        mtuCard.readCard(1, "CBM-E3 1234567");
        assertFalse(mtuCard.obj.has("IC"));
    }

    @Test
    public void readsAMyKid() throws Exception {
        // Field 56 plus its status is 1026 bytes, sent as begin, three middle parts and a 2-byte
        // end.
        fields.put(56, text("ALL", 1024));
        fields.put(57, new byte[]{1});
        fields.put(58, text("BC12345678", 15));
        fields.put(59, text("150101145679", 12));
        fields.put(60, text("NUR AISYAH BINTI AHMAD FAUZI", 150));
        fields.put(68, text("PETALING JAYA", 25));
        fields.put(87, text("LIM MEI LING", 150));
        fields.put(94, text("AHMAD FAUZI BIN ABDULLAH", 150));
        handheld.cardReader.insertCard(cardFile(tmp.newFile(), MykadLib.MYKID_AID,
                IntStream.concat(IntStream.rangeClosed(56, 98), IntStream.of(142)), fields));

        MtuCard mtuCard = boundMtuCard();
        String log = mtuCard.readCard(2, "CBM-E3 1234567");

        assertTrue(log, log.contains("Activation_SAM_Card --- Berjaya") && log.contains("Baca MYKID --- Berjaya"));
        JSONObject obj = mtuCard.obj;
        assertEquals("1: MYKID", obj.getString("MYKID_JPN_CardVer"));
        assertEquals("BC12345678", obj.getString("BirthCertNo").trim());
        assertEquals("150101145679", obj.getString("KPTNo"));
        assertEquals("NUR AISYAH BINTI AHMAD FAUZI", obj.getString("Name").trim());
        assertEquals("AHMAD FAUZI BIN ABDULLAH", obj.getString("FatherName").trim());
        assertEquals("LIM MEI LING", obj.getString("MotherName").trim());
        assertEquals("F83", obj.getString("NewState").trim());
        assertEquals("F142", obj.getString("SerialNumber").trim());
        assertEquals(1024, obj.getString("ALL").length());
        assertEquals("PETALING JAYA", mtuCard.city.trim());
    }

    @Test
    public void failedActivationWrongCardAndNoCardAreLogged() throws Exception {
        // This card carries the MyKid application, so selecting the MyKad application is refused
        // with 0x6A82. The empty id makes the SAM refuse activation with 0x6A80. The log prints
        // both as decimals, 27264 and 27266.
        handheld.cardReader.insertCard(cardFile(tmp.newFile(), MykadLib.MYKID_AID, IntStream.of(56), fields));
        MtuCard mtuCard = boundMtuCard();
        String log = mtuCard.readCard(1, "");
        assertTrue(log, log.contains("Activation_SAM_Card --- Gagal: result = " + 0x6A80));
        assertTrue(log, log.contains("Baca MYKAD --- Gagal: result_ret = " + 0x6A82));

        handheld.cardReader.removeCard();
        log = mtuCard.readCard(1, "CBM-E3 1234567");
        assertTrue(log, log.contains("Activation_SAM_Card --- Berjaya"));
        // With no card, powering the slot on answers that the card is mute, and this is logged as
        // a detection failure rather than a status word.
        assertTrue(log, log.contains("Baca MYKAD --- Gagal (Tidak Berjaya Mengesan Kad)"));
    }

    @Test
    public void sdkVersionIsTheLibrarys() {
        // MtuCard must report the same version string as a MykadLib built on the same application.
        assertEquals(new MykadLib(app).Get_SDK_Version(), new MtuCard(app).sdkVersion());
    }
}
