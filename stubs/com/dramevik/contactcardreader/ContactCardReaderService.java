/*
 * Stand-in for the handheld's contact-card reader service (a device). It answers the frames that SmartCardLibrary
 * writes, for each reader type: the SAM slot (type 0) holds a SAM that accepts activation with a non-empty CBM id; the
 * user slot (type 1) holds the card of a card file while one is inserted.
 *
 * A card file is JSON: {"atr": hex, "aid": hex of its application, "fields": {field number: Base64 of its bytes}}.
 * The cards' APDUs: SELECT 00 A4 04 00 Lc AID; READ FIELD 80 B0 P1 P2 00 (field number P1 P2); for the SAM, ACTIVATE
 * 80 AC 00 00 Lc CBM-id. An answer longer than CHUNK bytes comes chained: BEGIN, MIDDLE..., END.
 */
package com.dramevik.contactcardreader;

import android.util.Base64;

import com.dramevik.smartcardlibrary.SmartCardLibrary;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class ContactCardReaderService extends ContactCardReaderInterface.Stub {
    public static final int SAM = 0, USER = 1;
    static final int CHUNK = 256;
    private static final int READ_WAIT_MS = 100;
    private static final byte STATUS_ERROR = 0x40, ICC_MUTE = (byte) 0xFE;
    private static final byte CHAIN_UNIQUE = 0, CHAIN_BEGIN = 1, CHAIN_END = 2, CHAIN_MIDDLE = 3, CHAIN_EMPTY = 16;

    private final Slot[] slots = {new Slot(), new Slot()};

    public ContactCardReaderService() {
        slots[SAM].card = new Card(SmartCardLibrary.convertHexToBytes("3B021450"), null, new HashMap<>(), true);
    }

    /** Puts the card of the card file in the user slot. */
    public void insertCard(File cardFile) throws IOException, JSONException {
        JSONObject json = new JSONObject(new String(Files.readAllBytes(cardFile.toPath()), StandardCharsets.UTF_8));
        Map<Integer, byte[]> fields = new HashMap<>();
        JSONObject jsonFields = json.getJSONObject("fields");
        for (Iterator<String> it = jsonFields.keys(); it.hasNext(); ) {
            String number = it.next();
            fields.put(Integer.parseInt(number), Base64.decode(jsonFields.getString(number), Base64.DEFAULT));
        }
        setCard(new Card(SmartCardLibrary.convertHexToBytes(json.getString("atr")),
                SmartCardLibrary.convertHexToBytes(json.getString("aid")), fields, false));
    }

    public void removeCard() {
        setCard(null);
    }

    private void setCard(Card card) {
        Slot slot = slots[USER];
        synchronized (slot) {
            slot.card = card;
            slot.powered = false;
            if (slot.open && slot.events) {
                slot.answers.add(frame(0x85, 0, 0, 0, new byte[]{0, (byte) (card != null ? 1 : 0)}));
            }
        }
    }

    @Override
    public boolean open(int readerType) {
        Slot slot = slots[readerType];
        synchronized (slot) {
            slot.open = true;
            slot.answers.clear();
        }
        return true;
    }

    @Override
    public boolean close(int readerType) {
        Slot slot = slots[readerType];
        synchronized (slot) {
            slot.open = false;
            slot.events = false;
            slot.powered = false;
            slot.answers.clear();
        }
        return true;
    }

    @Override
    public boolean setSpeed(int readerType, int speed) {
        return slots[readerType].open;
    }

    /** The next answer of the reader, or null when none comes within READ_WAIT_MS or the thread is interrupted. */
    @Override
    public byte[] read(int readerType) {
        try {
            return slots[readerType].answers.poll(READ_WAIT_MS, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return null;
        }
    }

    @Override
    public boolean write(int readerType, byte[] command) {
        Slot slot = slots[readerType];
        synchronized (slot) {
            if (!slot.open || command == null || command.length < 10) {
                return false;
            }
            byte[] data = Arrays.copyOfRange(command, 10, command.length);
            Card card = slot.card;
            switch (command[0]) {
                case 0x64: // acknowledgement of a slot change
                    return true;
                case 0x6B: // escape: {0x40, 0x54, on/off, ...} switches the slot change events
                    if (data.length > 2 && data[0] == 0x40 && data[1] == 0x54) {
                        slot.events = data[2] == 1;
                    }
                    slot.answers.add(frame(0x83, 0, 0, 0, null));
                    break;
                case 0x66: // reader baud rate
                    slot.answers.add(frame(0x86, command[7], 0, 0, null));
                    break;
                case 0x65: // slot status
                case 0x63: // power off
                    if (command[0] == 0x63) {
                        slot.powered = false;
                    }
                    slot.answers.add(card == null ? frame(0x81, 0x42, ICC_MUTE, 0, null)
                            : frame(0x81, slot.powered ? 0 : 1, slot.powered ? 0 : 1, 0, null));
                    break;
                case 0x62: // power on
                    slot.powered = card != null;
                    slot.selected = null;
                    slot.answers.add(card == null ? frame(0x80, 0x42, ICC_MUTE, 0, null) : frame(0x80, 0, 0, 0, card.atr));
                    break;
                case 0x6F: // block to the card
                    if (card == null || !slot.powered) {
                        slot.answers.add(frame(0x80, STATUS_ERROR | (card == null ? 2 : 1), ICC_MUTE, 0, null));
                    } else if (command[9] == CHAIN_EMPTY) {
                        byte[] part = slot.chained.poll();
                        slot.answers.add(part == null ? frame(0x80, STATUS_ERROR, 1, 0, null)
                                : frame(0x80, 0, 0, slot.chained.isEmpty() ? CHAIN_END : CHAIN_MIDDLE, part));
                    } else {
                        answerApdu(slot, card.respond(slot, data));
                    }
                    break;
                default: // a command this reader does not know: "command failed"
                    slot.answers.add(frame(0x81, STATUS_ERROR, 1, 0, null));
            }
            return true;
        }
    }

    private static void answerApdu(Slot slot, byte[] answer) {
        slot.chained.clear();
        if (answer.length <= CHUNK) {
            slot.answers.add(frame(0x80, 0, 0, CHAIN_UNIQUE, answer));
            return;
        }
        for (int from = CHUNK; from < answer.length; from += CHUNK) {
            slot.chained.add(Arrays.copyOfRange(answer, from, Math.min(answer.length, from + CHUNK)));
        }
        slot.answers.add(frame(0x80, 0, 0, CHAIN_BEGIN, Arrays.copyOf(answer, CHUNK)));
    }

    /** A reader answer: id, data length (little-endian), slot 0, sequence 0, b1, b2, b3, then the data. */
    private static byte[] frame(int id, int b1, int b2, int b3, byte[] data) {
        int len = data == null ? 0 : data.length;
        byte[] frame = Arrays.copyOf(new byte[]{(byte) id, (byte) len, (byte) (len >> 8), (byte) (len >> 16),
                (byte) (len >> 24), 0, 0, (byte) b1, (byte) b2, (byte) b3}, 10 + len);
        if (data != null) {
            System.arraycopy(data, 0, frame, 10, len);
        }
        return frame;
    }

    private static class Slot {
        final LinkedBlockingQueue<byte[]> answers = new LinkedBlockingQueue<>();
        final ArrayDeque<byte[]> chained = new ArrayDeque<>();
        Card card;
        boolean open, events, powered;
        byte[] selected;
    }

    private static class Card {
        final byte[] atr, aid;
        final Map<Integer, byte[]> fields;
        final boolean sam;

        Card(byte[] atr, byte[] aid, Map<Integer, byte[]> fields, boolean sam) {
            this.atr = atr;
            this.aid = aid;
            this.fields = fields;
            this.sam = sam;
        }

        /** The card's answer to an APDU: its data, then the status word. */
        byte[] respond(Slot slot, byte[] apdu) {
            if (apdu.length < 4) {
                return sw(0x6700);
            }
            byte[] body = apdu.length > 5 ? Arrays.copyOfRange(apdu, 5, Math.min(apdu.length, 5 + (apdu[4] & 0xFF))) : new byte[0];
            int ins = apdu[1] & 0xFF;
            if (sam && (apdu[0] & 0xFF) == 0x80 && ins == 0xAC) {
                return sw(body.length > 0 ? 0x9000 : 0x6A80);
            }
            if (!sam && apdu[0] == 0x00 && ins == 0xA4) {
                slot.selected = Arrays.equals(body, aid) ? aid : null;
                return sw(slot.selected != null ? 0x9000 : 0x6A82);
            }
            if (!sam && (apdu[0] & 0xFF) == 0x80 && ins == 0xB0) {
                if (slot.selected == null) {
                    return sw(0x6985);
                }
                byte[] field = fields.get(((apdu[2] & 0xFF) << 8) | (apdu[3] & 0xFF));
                if (field == null) {
                    return sw(0x6A83);
                }
                byte[] answer = Arrays.copyOf(field, field.length + 2);
                answer[field.length] = (byte) 0x90;
                return answer;
            }
            return sw(0x6D00);
        }

        private static byte[] sw(int sw) {
            return new byte[]{(byte) (sw >> 8), (byte) sw};
        }
    }
}
