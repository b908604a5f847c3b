/*
 * Drives SmartCardLibrary against the handheld's card reader, into which tests insert and remove a
 * card file holding fields 5 and 31, field 31 being a 700-byte photo. Each test starts with a
 * fresh reader. Open succeeds only after connect and an idle main looper. A card must be inserted
 * and powered on before the MyKad application is selected. The tests pin the slot-status codes,
 * the null results and error text on failure, chained long answers, slot callbacks, late answers
 * after a timeout, and the hex helpers.
 */
package com.dramevik.smartcardlibrary;

import static com.dramevik.smartcardlibrary.SmartCardLibrary.convertBytesToHex;
import static com.dramevik.smartcardlibrary.SmartCardLibrary.convertHexToBytes;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.jallato.mtu.Handheld;
import com.pradotec.sdk.mykadlib.MykadLib;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.IntStream;

import sdk.htp.mtu.ionic.MtuCardTest;

@RunWith(RobolectricTestRunner.class)
public class SmartCardLibraryTest {
    /**
     * Select command for the MyKad AID, sent before the read commands.
     */
    private static final String SELECT = "00A4040006" + MykadLib.MYKAD_AID;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private Handheld handheld;
    private SmartCardLibrary reader;
    private File card;
    /**
     * Filled with (byte) i, so the values repeat every 256 bytes: index 300 holds 44.
     */
    private final byte[] photo = new byte[700];

    @Before
    public void setUp() throws Exception {
        handheld = Handheld.install();
        reader = new SmartCardLibrary(RuntimeEnvironment.getApplication(), SmartCardLibrary.READER_TYPE_SMARTCARD);
        for (int i = 0; i < photo.length; i++) {
            photo[i] = (byte) i;
        }
        Map<Integer, byte[]> fields = new HashMap<>();
        fields.put(31, photo);
        card = MtuCardTest.cardFile(tmp.newFile(), MykadLib.MYKAD_AID, IntStream.of(5, 31), fields);
    }

    @After
    public void tearDown() {
        reader.close();
        // Undoes openReader in reverse order: close first, then disconnect.
        reader.disconnect();
    }

    private void openReader() {
        reader.connect();
        // Runs whatever connect posted to the main looper before open is tried;
        // openNeedsTheServiceAndWorksAgainAfterClose shows that open fails when connect has not
        // run.
        ShadowLooper.idleMainLooper();
        assertTrue(reader.open());
    }

    @Test
    public void exchangesApdusWithTheCard() throws Exception {
        openReader();
        handheld.cardReader.insertCard(card);
        // 0 means a card is present; the error test expects 1 for an empty slot.
        assertEquals(0, reader.isSlotEmpty());
        assertEquals(MtuCardTest.ATR, convertBytesToHex(reader.powerOnCard()));
        assertEquals("9000", convertBytesToHex(reader.sendApdu(convertHexToBytes(SELECT))));
        // The read answer is the card's text data with 9000 appended.
        assertEquals(convertBytesToHex(MtuCardTest.text("F5", 160)) + "9000",
                convertBytesToHex(reader.sendApdu(convertHexToBytes("80B0000500"))));
        assertTrue(reader.powerOffCard());
        assertTrue(reader.close());
    }

    @Test
    public void openNeedsTheServiceAndWorksAgainAfterClose() {
        // Open fails before connect, fails a second time while already open, and succeeds again
        // after close.
        assertFalse(reader.open());
        openReader();
        assertFalse(reader.open());
        assertTrue(reader.close());
        assertTrue(reader.open());
    }

    @Test
    public void aLongAnswerArrivesChainedAndWhole() throws Exception {
        openReader();
        handheld.cardReader.insertCard(card);
        reader.powerOnCard();
        reader.sendApdu(convertHexToBytes(SELECT));
        byte[] answer = reader.sendApdu(convertHexToBytes("80B0001F00"));
        // The photo is too long for a single answer, yet sendApdu returns all 700 bytes followed
        // by 9000, so the library joins the chained parts itself.
        assertArrayEquals(SmartCardLibrary.concat(photo, convertHexToBytes("9000")), answer);
    }

    @Test
    public void errorAnswersGiveNullAndTheReaderError() throws Exception {
        openReader();
        // 1 is the empty-slot code, and powering on with no card gives null.
        assertEquals(1, reader.isSlotEmpty());
        assertNull(reader.powerOnCard());
        handheld.cardReader.insertCard(card);
        // With the card inserted but not powered on, the select gives null and getLastReaderError
        // keeps the timeout text.
        assertNull(reader.sendApdu(convertHexToBytes(SELECT)));
        assertEquals("Timed out while communicating with card", reader.getLastReaderError());
    }

    @Test
    public void slotCallbackHearsInsertAndRemoval() throws Exception {
        LinkedBlockingQueue<Boolean> events = new LinkedBlockingQueue<>();
        reader.registerSlotStatusCallback(events::add);
        openReader();
        // close holds this lock while it waits for the reading thread to end
        synchronized (reader) {
            // The insert event arrives while this thread holds the reader's monitor, which shows
            // that delivering the callback does not need that lock.
            handheld.cardReader.insertCard(card);
            assertEquals(Boolean.TRUE, events.poll(5, TimeUnit.SECONDS));
        }
        // Removal, reported after the lock is released, arrives as FALSE.
        handheld.cardReader.removeCard();
        assertEquals(Boolean.FALSE, events.poll(5, TimeUnit.SECONDS));
    }

    @Test
    public void anAnswerAfterTheTimeoutIsNotTakenForTheNextCommand() throws Exception {
        LinkedBlockingQueue<Boolean> events = new LinkedBlockingQueue<>();
        // The callback sleeps 1.5 s, keeping the reading thread busy while isSlotEmpty waits for
        // its answer.
        reader.registerSlotStatusCallback(present -> {
            try {
                Thread.sleep(1500);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            events.add(present);
        });
        openReader();
        // the reading thread is in the callback while the slot status answer waits past the timeout
        handheld.cardReader.insertCard(card);
        // -1 is what isSlotEmpty gives when its answer does not arrive in time.
        assertEquals(-1, reader.isSlotEmpty());
        assertEquals(Boolean.TRUE, events.poll(5, TimeUnit.SECONDS));
        // Gives the late slot-status answer time to arrive before the next command, so a wrong
        // pairing would show up as a bad ATR below.
        Thread.sleep(300);
        assertEquals(MtuCardTest.ATR, convertBytesToHex(reader.powerOnCard()));
    }

    @Test
    public void samReaderHasNoSlotSwitch() {
        SmartCardLibrary sam = new SmartCardLibrary(RuntimeEnvironment.getApplication(), SmartCardLibrary.READER_TYPE_SAM);
        sam.connect();
        ShadowLooper.idleMainLooper();
        assertTrue(sam.open());
        // 2 is the code the SAM reader gives in place of a slot status, and powering on returns a
        // fixed ATR with no card inserted.
        assertEquals(2, sam.isSlotEmpty());
        assertEquals("3B021450", convertBytesToHex(sam.powerOnCard()));
        assertTrue(sam.close());
    }

    @Test
    public void hexHelpers() {
        // Parsing accepts lower case, while output is always upper case.
        assertArrayEquals(new byte[]{0x3F, 0x00, (byte) 0xFF}, convertHexToBytes("3F00ff"));
        assertEquals("3F00FF", convertBytesToHex(new byte[]{0x3F, 0x00, (byte) 0xFF}));
        // Null bytes give an empty string, and concat with a null part gives null.
        assertEquals("", convertBytesToHex(null));
        assertArrayEquals(new byte[]{1, 2, 3}, SmartCardLibrary.concat(new byte[]{1}, new byte[]{2, 3}));
        assertNull(SmartCardLibrary.concat(new byte[]{1}, null));
    }
}
