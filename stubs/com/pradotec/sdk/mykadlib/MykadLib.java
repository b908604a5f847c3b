/*
 * Small working replacement for the MyKad/MyKid reading library (an outside library that is not served), with just
 * the members MtuCard calls. It reads the card through the project's own SmartCardLibrary: the "user_scr_*" calls
 * drive the user-card reader, the "sam_scr_*" calls the SAM reader. Its APDUs are its own: SELECT 00 A4 04 00 Lc AID
 * of the card's application, READ FIELD 80 B0 P1 P2 00 (field number P1 P2, the answer is the field's bytes), and
 * ACTIVATE 80 AC 00 00 Lc CBM-id to the SAM.
 */
package com.pradotec.sdk.mykadlib;

import android.content.Context;

import com.dramevik.smartcardlibrary.SmartCardLibrary;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.PrimitiveIterator;
import java.util.stream.IntStream;

public class MykadLib {
    private static final String SDK_VERSION = "MykadLib 1.0 (stand-in over SmartCardLibrary)";
    public static final String MYKAD_AID = "F04D594B4144";
    public static final String MYKID_AID = "F04D594B4944";
    private static final int SW_OK = 0x9000, SW_NO_FIELD = 0x6A83;

    private final SmartCardLibrary userReader, samReader;
    private boolean userConnected, samConnected;
    private byte[] usercardslotAtr, samcardslotAtr;
    private String cbmId = "";
    private final Map<Integer, byte[]> mykadFields = new HashMap<>(), mykidFields = new HashMap<>();

    /** Binding to the reader service completes later, on the main thread, so it starts here, before any read. */
    public MykadLib(Context context) {
        userReader = new SmartCardLibrary(context, SmartCardLibrary.READER_TYPE_SMARTCARD);
        samReader = new SmartCardLibrary(context, SmartCardLibrary.READER_TYPE_SAM);
        user_scr_connect();
        sam_scr_connect();
    }

    public String Get_SDK_Version() {
        return SDK_VERSION;
    }

    public void user_scr_connect() {
        if (!userConnected) {
            userReader.connect();
            userConnected = true;
        }
    }

    public void user_scr_disconnect() {
        userReader.disconnect();
        userConnected = false;
    }

    public boolean user_scr_openReader() {
        return userReader.open();
    }

    public void user_scr_closeReader() {
        userReader.close();
    }

    public boolean user_scr_checkSmartCardPresence() {
        return userReader.isSlotEmpty() == 0; // CARD_INSERTED
    }

    /** Powers the card on; its ATR, or null when it gave none, is then get_usercardslot_atr's. */
    public void user_scr_powerOnCard(int mode) {
        usercardslotAtr = userReader.powerOnCard();
    }

    public void user_scr_powerOffCard() {
        userReader.powerOffCard();
    }

    public byte[] get_usercardslot_atr() {
        return usercardslotAtr;
    }

    public void sam_scr_connect() {
        if (!samConnected) {
            samReader.connect();
            samConnected = true;
        }
    }

    /** 0 once the SAM reader's service is being bound. */
    public int get_sam_status() {
        return samConnected ? 0 : -1;
    }

    public boolean sam_scr_openReader() {
        return samReader.open();
    }

    public void sam_scr_closeReader() {
        samReader.close();
    }

    public void sam_scr_powerOnCard(int mode) {
        samcardslotAtr = samReader.powerOnCard();
    }

    public byte[] get_samcardslot_atr() {
        return samcardslotAtr;
    }

    public void set_CBM_ID(String cbmId) {
        this.cbmId = cbmId == null ? "" : cbmId;
    }

    /** Sends the CBM id to the SAM; 0 when the SAM accepts it, else its status word (-1: no answer). */
    public int Activation_SAM_Card(byte[] samAtr) {
        return status(samReader.sendApdu(apdu(0x80, 0xAC, 0, cbmId.getBytes(StandardCharsets.US_ASCII))));
    }

    public int read_mykad(byte[] atr) {
        return readFields(MYKAD_AID, IntStream.concat(IntStream.rangeClosed(2, 33), IntStream.of(300)), mykadFields);
    }

    public int read_mykid(byte[] atr) {
        return readFields(MYKID_AID, IntStream.concat(IntStream.rangeClosed(56, 98), IntStream.of(142)), mykidFields);
    }

    /** The bytes of a field read by read_mykad, or null. */
    public byte[] MYKAD_Get_Field(int field) {
        return mykadFields.get(field);
    }

    public byte[] MYKID_Get_Field(int field) {
        return mykidFields.get(field);
    }

    /** Selects the application, then reads each field the card holds; 0, or the card's status word (-1: no answer). */
    private int readFields(String aid, IntStream fields, Map<Integer, byte[]> into) {
        into.clear();
        int status = status(userReader.sendApdu(apdu(0x00, 0xA4, 0x0400, SmartCardLibrary.convertHexToBytes(aid))));
        for (PrimitiveIterator.OfInt it = fields.iterator(); it.hasNext() && status == 0; ) {
            int field = it.nextInt();
            byte[] answer = userReader.sendApdu(apdu(0x80, 0xB0, field, null));
            status = status(answer);
            if (status == 0) {
                into.put(field, Arrays.copyOf(answer, answer.length - 2));
            } else if (status == SW_NO_FIELD) {
                status = 0;
            }
        }
        return status;
    }

    /** CLA INS P1 P2, then Lc and the data, or Le 00 when there is no data. */
    private static byte[] apdu(int cla, int ins, int p1p2, byte[] data) {
        byte[] head = {(byte) cla, (byte) ins, (byte) (p1p2 >> 8), (byte) p1p2, (byte) (data == null ? 0 : data.length)};
        return data == null ? head : SmartCardLibrary.concat(head, data);
    }

    private static int status(byte[] answer) {
        if (answer == null || answer.length < 2) {
            return -1;
        }
        int sw = ((answer[answer.length - 2] & 0xFF) << 8) | (answer[answer.length - 1] & 0xFF);
        return sw == SW_OK ? 0 : sw;
    }
}
