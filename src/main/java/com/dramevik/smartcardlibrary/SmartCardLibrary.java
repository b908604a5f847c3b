package com.dramevik.smartcardlibrary;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.dramevik.contactcardreader.ContactCardReaderInterface;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Here is a Smart Card library for Android
 * <p>
 * This library will let you communicate with your Smart Card through your Android device.
 * The goal is to abstract the Android Contact Card Reader API to make the communication with your device easier.
 * This library will manage for you all the work of powering on/off the card and exchange APDUs.
 * </p>
 */

public class SmartCardLibrary {

    private static final int CARD_REMOVED = 1;
    private static final int CARD_INSERTED = 0;
    private static final int CARD_UNKNOWN_STATE = -1;
    private static final byte CMD_IccPowerOn = 0x62;
    private static final byte CMD_IccPowerOff = 0x63;
    private static final byte CMD_GetSlotStatus = 0x65;
    private static final byte CMD_SetParameters = 0x61;
    private static final byte CMD_GetParameters = 0x6C;
    private static final byte CMD_ResetParameters = 0x6D;
    private static final byte CMD_Escape = 0x6B;
    private static final byte CMD_IccClock = 0x6E;
    private static final byte CMD_T0APDU = 0x6A;
    private static final byte CMD_SET_BAUDRATE = 0x66;
    private static final byte CMD_Get_Descriptor = 0x67;
    private static final byte CMD_XfrBlock = 0x6F;
    private static final byte ANS_DataBlock = (byte) 0x80;
    private static final byte ANS_SlotStatus = (byte) 0x81;
    private static final byte ANS_Parameters = (byte) 0x82;
    private static final byte ANS_Escape = (byte) 0x83;
    private static final byte ANS_SET_BAUDRATE = (byte) 0x86;
    private static final byte ANS_SLOT_CHANGE = (byte) 0x85;
    public static final int READER_DEFAULT_TIMEOUT = 1000;
    public static final int READER_CARD_DEFAULT_BLOCK_WAITING_TIME_MULTIPLIER = 0x01;
    private static final int READER_OPTIMIZED_SPEED = 115200;
    private static final byte READER_CMD_NO_ERROR = 0;
    private static final byte READER_CMD_FAILED = 1;
    private static final byte READER_CMD_ABORTED = -1;
    private static final byte READER_XFR_PARITY_ERROR = -3;
    private static final byte READER_ICC_MUTE = -2;
    private static final byte READER_HW_ERROR = -5;
    private static final byte READER_BAD_ATR_TS = -8;
    private static final byte READER_BAD_ATR_TCK = -9;
    private static final byte READER_PROCEDURE_BYTE_CONFLICT = -12;
    private static final byte READER_ICC_PROTOCOL_NOT_SUPPORTED = -10;
    private static final byte READER_STATUS_CARD_ACTIVE = 0;
    private static final byte READER_STATUS_CARD_INACTIVE = 1;
    private static final byte READER_STATUS_CARD_ABSENT = 2;
    private static final byte READER_STATUS_ERROR = 0x40;
    private static final byte READER_STATUS_TIME_EXTENSION_REQUEST = (byte) 0x80;
    private static final byte READER_EXTAPDU_UNIQUE = 0;
    private static final byte READER_EXTAPDU_BEGIN = 1;
    private static final byte READER_EXTAPDU_END = 2;
    private static final byte READER_EXTAPDU_MIDDLE = 3;
    private static final byte READER_EXTAPDU_EMPTY = 16;
    private static final int READER_MAX_SEND_BUFFER = 65544;
    private final AtomicInteger mCardState = new AtomicInteger(CARD_UNKNOWN_STATE);
    /**
     * Type of reader to be select
     * <p>
     * permit to choose the type of reader SAM or SMARTCARD
     * For SAM reader slot status is not managed so this lib will consider
     * SAM to be always inserted and auto-power on.
     * </p>
     */
    public static final int READER_TYPE_SAM = 0;
    public static final int READER_TYPE_SMARTCARD = 1;
    /**
     * defines the wanted voltage level to power the card
     * <p>
     * READER_VOLTAGE_AUTOMATIC is the default value and should be set.
     * If you start using other voltage levels, you risk destroying your
     * card if you experience communication errors.
     * </p>
     */
    public static final int READER_VOLTAGE_AUTOMATIC = 0;
    public static final int READER_VOLTAGE_5V = 1;
    public static final int READER_VOLTAGE_3V = 2;
    public static final int READER_VOLTAGE_1V8 = 3;
    /**
     * Set the verbosity level for this class logs
     */
    private static final boolean DEBUG = false;
    private final static char[] HEX_ARRAY = "0123456789ABCDEF".toCharArray();
    /**
     * used to get the name of this class for log purpose
     */
    private final String TAG = this.getClass().getName();
    private final static int READER_STATE_NOTBOUND = 0;
    private final static int READER_STATE_BOUND = 1;
    private final static int READER_STATE_OPEN = 2;
    private ContactCardReaderInterface mContactCardInterface = null;
    private LinkedBlockingQueue<Frame> mReadingQueue = new LinkedBlockingQueue<>();
    private Thread mReadingThread = null;
    /**
     * The context of the application
     * It's a very important argument since this class will have to
     * access Android services or other apps services
     * <p>
     * Please note that it's up to you to delete or recreate this instance
     * whenever you restart the service.
     * </p>
     *
     * @see Context
     */
    private Context mCtx;
    private AtomicBoolean mExpectingAnswer = new AtomicBoolean(false);
    private int mReaderType;
    private int lastError = 0;
    private int mReaderState = READER_STATE_NOTBOUND;
    public SmartCardLibrary(Context ctx, int readerType) {
        mCtx = ctx;
        mReaderType = readerType;
    }

    /*
     * This function will get the Intent needed for Android Service connection
     * It's used by connect function and may need to be motified if you want to
     * bind to another reader service.
     */
    private Intent getAidlIntentReader() {
        Intent aidlIntent = new Intent();

        Log.d(TAG, "Get AIDL intent reader");
        aidlIntent.setAction("dramevik.intent.action.CONN_CCREADER_SERVICE_AIDL");

        aidlIntent.setPackage("com.dramevik.contactcardreader");

        return aidlIntent;
    }

    /**
     * Method to open a connection to the Smart Card reader service.
     * <p>
     * This method needs to be called once. It will bind to the Smart Card reader service.
     * When you bound to the service, you will then be able to open a connection to the reader to communicate.
     * Binding the service without calling disconnect will cause issues. Please ensure that you have
     * called the disconnect method when closing your app.
     * If the service is not able to bind for any reason, an error message to logcat
     * </p>
     *
     * @see #disconnect()
     */

    public void connect() {
        // bindService only starts the binding; the state becomes BOUND later in
        // onServiceConnected, so open called right after connect may still fail.
        if (mCtx.bindService(getAidlIntentReader(), serviceReader, Context.BIND_AUTO_CREATE) == false) {
            Log.e(TAG, "System couldn't find ContactCard service");
        }

        Log.d(TAG, "Connecting to ContactCard service ...");
    }

    /**
     * Disconnect the service.
     * <p>
     * This method need to be called in order to unbind your application from the service
     * In order to avoid service issues, this function must be called by the app before its
     * destruction.
     * </p>
     *
     * @see #connect()
     */

    public void disconnect() {

        Log.d(TAG, "Application disconnect");

        // Unbinding happens only while bound or open, and the reading thread of a reader left
        // open is stopped; the state is reset here as well, because onServiceDisconnected is not
        // called for an unbind the app starts itself.
        if (mReaderState != READER_STATE_NOTBOUND) {
            stopReadingThread();
            mCtx.unbindService(serviceReader);
            mReaderState = READER_STATE_NOTBOUND;
        }
    }

    /*
     * This function is used to get the service connection status.
     * It will then setup contactCardInterface as a stub, so the service can be accessed.
     * If the service is disconnected, it will then set the contactCardInterface to null.
     * You cannot use this function directly as it's only called by the system on bind and unbind.
     */

    private ServiceConnection serviceReader = new ServiceConnection() {

        @Override
        public void onServiceDisconnected(ComponentName name) {

            // State and interface are reset when the service goes away, so later commands fail on
            // the state check instead of using a dead binder.
            mReaderState = READER_STATE_NOTBOUND;

            Log.d(TAG, "Service disconnected");
            mContactCardInterface = null;
        }

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            Log.d(TAG, "Service connected");
            // Wraps the binder as the reader interface; every later call goes through this proxy.
            mContactCardInterface = ContactCardReaderInterface.Stub.asInterface(service);

            mReaderState = READER_STATE_BOUND;
        }
    };

    /**
     * Get the last error code
     *
     * @return a string with the last reader error
     */

    public String getLastReaderError() {
        // A throwaway frame is built only to reach the error text mapping.
        return new Frame(0).errorToString(lastError);
    }

    /**
     * Method to open a connection to the Sc8 reader.
     * <p>
     * This method needs to be called once, after the service has been bound with connect.
     * You will then be able to communicate with the card.
     * </p>
     *
     * @return true if the opening is a success. False in case of error.
     * @see #connect()
     * @see #close()

     */

    public boolean open() {
        boolean res = false;
        // The state checks and the open steps run under the instance lock, the same lock close
        // takes.
        synchronized (this) {
            if (mReaderState != READER_STATE_NOTBOUND) {
                if (mReaderState == READER_STATE_OPEN) {
                    Log.e(TAG, "Open failed, since it's already open.");
                    return false;
                }

                try {
                    res = mContactCardInterface.open(mReaderType);
                    synchronized (this) {
                        // Pauses 100 ms after the service open; wait releases the lock during the
                        // pause.
                        wait(100);
                    }
                } catch (InterruptedException | RemoteException e) {
                    e.printStackTrace();
                }

                // The reading thread must run before the first command, because every answer,
                // including those for the slot event and speed commands below, comes back through
                // the reading queue.
                if (res == true) {
                    mReaderState = READER_STATE_OPEN;

                    startReadingThread();

                    // If this or setSpeed fails, the state stays OPEN and the reading thread keeps
                    // running even though false is returned.
                    if (enableSlotStatusEvent(true) == false) {
                        Log.e(TAG, "Error setting slot event");
                        return false;
                    }

                    if (setSpeed(READER_OPTIMIZED_SPEED) == false) {
                        Log.e(TAG, "Error setting reader speed");
                        return false;
                    }

                }
            } else {
                Log.e(TAG, "Open failed : Please use connect API first.");
                return false;
            }
            return res;
        }
    }

    private Frame readFrame(int readerTimeoutMs) {
        Frame res = null;
        int BlockWaitingTimeMultiplier = 1;

        if (mReadingThread != null && mReadingThread.isAlive()) {
            try {
                do {
                    // Each time extension request multiplies the next wait by b2, e.g. a 1000 ms
                    // timeout and b2 = 3 give a 3000 ms wait; b2 is read unsigned, and 0 counts
                    // as 1.
                    res = mReadingQueue.poll((readerTimeoutMs * BlockWaitingTimeMultiplier), TimeUnit.MILLISECONDS);
                    // A null from poll means the timeout elapsed with no frame queued.
                    if (res == null) {
                        Log.e(TAG, "readFrame poll returned null");
                        break;
                    }
                    // Stops on an error answer or a final answer; only an error-free time
                    // extension request keeps waiting for the real answer.
                    if (res.cmdError != READER_CMD_NO_ERROR)
                        break;

                    if (res.timeExtensionRequest == false)
                        break;

                    BlockWaitingTimeMultiplier = Math.max(1, res.b2 & 0xFF);

                } while (true);
            } catch (InterruptedException e) {
                e.printStackTrace();
                res = null;
            }
        } else {
            Log.e(TAG, "Thread issue, close and reopen reader.");
        }
        return res;
    }

    private void startReadingThread() {
        // Even when a thread is still alive, a new one is started that reads into the same queue.
        if (mReadingThread != null && mReadingThread.isAlive()) {
            Log.d(TAG, "Thread is already running");
        }

        mReadingThread = new Thread(new BackgroundReader(mReadingQueue));
        mReadingThread.start();
    }

    private void stopReadingThread() {
        if (mReadingThread != null) {
            Log.d(TAG, "Interrupting reading thread");
            mReadingThread.interrupt();
        }
    }

    private void joinReadingThread() {
        if (mReadingThread != null) {
            Log.d(TAG, "Waiting for reading thread end");
            try {
                mReadingThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    private Frame transfer(byte[] cmd, int readerTimeoutMs) {
        Frame res = null;

        // Every command needs the OPEN state; otherwise null is returned and nothing is written.
        if (mReaderState != READER_STATE_OPEN) {
            Log.e(TAG, "Command failed : Please use open API first.");
            return null;
        }

        try {

            // The flag is set before writing so the reading thread does not throw away an answer
            // that arrives before write returns.
            mExpectingAnswer.set(true);
            if (mContactCardInterface.write(mReaderType, cmd) != true) {
                // On a refused write no answer is expected, so the flag is cleared to make the
                // reading thread drop any stray frame.
                mExpectingAnswer.set(false);
                return null;
            }

            res = readFrame(readerTimeoutMs);
            // Without an answer in time none is expected any more, so a late one is dropped and
            // not taken for the next command's answer.
            if (res == null) {
                mExpectingAnswer.set(false);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        return res;
    }

    /**
     * Method to close a connection to the Sc8 reader.
     * <p>
     * This method needs to be called. It will close the connection to the reader.
     * Please ensure this function has been called before closing the app.
     * </p>
     *
     * @return true if the closing is a success. False in case of error.
     * @see #open()
     */

    public synchronized boolean close() {
        boolean res = false;

        // Only the NOTBOUND state is refused here, so close is also tried in the BOUND state.
        if (mReaderState == READER_STATE_NOTBOUND) {
            Log.e(TAG, "Close failed : Please use open API first.");
            return false;
        }

        // The interrupt is sent before the service close so the reading loop ends on its next
        // check, and the join comes after the close.
        stopReadingThread();

        try {
            res = mContactCardInterface.close(mReaderType);
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        joinReadingThread();

        // Close returns to BOUND, so open can be called again without binding again.
        mReaderState = READER_STATE_BOUND;
        mExpectingAnswer.set(false);

        return res;
    }

    /*
     * Converts string containing hex digits into byte array (to be sent in APDUs)
     *
     */

    /**
     * Converts string to byte array
     * <p>
     * Transforms the string provided as parameter to byte array.
     * For this takes strings with hexadecimal chars, will not work if using non hexadecimal characters.
     * made to send APDUs which are commands to the smartcard.
     * </p>
     *
     * @param s the data in string format
     * @return a byte array with the data
     * @see #convertBytesToHex(byte [])
     */
    public static byte[] convertHexToBytes(String s) {

        // Expects an even count of hex digits; an odd length throws at charAt(i + 1), and non-hex
        // characters give digit -1, which corrupts the byte.
        int len = s.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            // Two hex digits make one byte, e.g. "3F" gives (3 << 4) + 15 = 0x3F.
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4) + Character
                    .digit(s.charAt(i + 1), 16));
        }

        return data;
    }

    /*
     * Converts a byte array into a string of hex digits
     *
     */

    /**
     * Converts byte array to string
     * <p>
     * Transforms the byte array provided as parameter to the equivalent string with hexadecimal.
     * This function is made to read APDU answer from the smartcard and convert it to a readable string.
     * </p>
     *
     * @param bytes is the data in byte format
     * @return this new string with data converted, or an empty string if bytes is null
     * @see #convertHexToBytes(String)
     */
    public static String convertBytesToHex(byte[] bytes) {
        if (bytes == null)
            return "";

        char[] hexChars = new char[bytes.length * 2];
        int v;
        for (int j = 0; j < bytes.length; j++) {
            // Masking with 0xFF turns a signed byte into 0..255, so a byte of -1 gives "FF".
            v = bytes[j] & 0xFF;
            hexChars[j * 2] = HEX_ARRAY[v >>> 4];
            hexChars[j * 2 + 1] = HEX_ARRAY[v & 0x0F];
        }
        return new String(hexChars);
    }

    /*
     * Concatenates two byte arrays. Mostly used in extended APDU management.
     *
     */

    public static byte[] concat(byte[] a, byte[] b) {
        // Returns null if either input is null, so callers lose the other array too.
        if (a == null || b == null)
            return null;
        byte[] c = new byte[a.length + b.length];
        System.arraycopy(a, 0, c, 0, a.length);
        System.arraycopy(b, 0, c, a.length, b.length);
        return c;
    }

    /*
     * Class that defines frame.
     * To communicate with the smartcard we're using frames, and this class will format your input
     * in the following frame. It will also build the response structure from an incoming frame.
     * It will manage the MSG and control informations and also splits the header / data part in the frame.
     */

    private class Frame {
        public byte id = -1;
        public byte b1 = -1;
        public byte b2 = -1;
        public byte b3 = -1;
        public byte[] cmd;
        public byte[] data;

        public boolean timeExtensionRequest = false;
        public boolean cardAbsent = false;
        public boolean cardInactive = false;
        public byte cmdError = READER_CMD_NO_ERROR;
        public int len = 0;
        public boolean valid = false;

        /*
         * Checks the error code to know the kind of error that happened.
         * If you encountered an error in the answer, you can use this function to get the exact
         * error that happenned.
         *
         *
         */

        public String errorToString() {
            return errorToString(cmdError);
        }

        public String errorToString(int error) {
            switch (error) {
                case READER_CMD_NO_ERROR:
                    return "No error";
                case READER_CMD_FAILED:
                    return "Reader command failed";
                case READER_CMD_ABORTED:
                    return "Reader command aborted";
                case READER_XFR_PARITY_ERROR:
                    return "Parity error while communicating with card";
                case READER_ICC_MUTE:
                    return "Timed out while communicating with card";
                case READER_HW_ERROR:
                    return "Hardware error";
                case READER_BAD_ATR_TS:
                    return "Reader command aborted";
                case READER_BAD_ATR_TCK:
                    return "Reader command aborted";
                case READER_PROCEDURE_BYTE_CONFLICT:
                    return "Reader byte conflict";
                case READER_ICC_PROTOCOL_NOT_SUPPORTED:
                    return "Card protocol not supported";
            }
            return "Inexistant error";
        }

        /*
         * Builds the outgoing frame: a 10 byte header (id, little-endian data length,
         * slot, sequence, b1, b2, b3) followed by the optional data.
         */
        private void frame_common(int i_id, int i_b1, int i_b2, int i_b3, byte[] i_data) {
            // Builds the outgoing frame: a 10-byte header (id, little-endian data length, slot,
            // sequence, b1, b2, b3) followed by the optional data.
            id = (byte) i_id;
            b1 = (byte) i_b1;
            b2 = (byte) i_b2;
            b3 = (byte) i_b3;
            data = i_data;

            if (data != null)
                len = data.length;

            // The data length is split into four little-endian bytes, e.g. 261 becomes 05 01 00
            // 00.
            byte l1 = (byte) (len >> 0 & 0xFF);
            byte l2 = (byte) (len >> 8 & 0xFF);
            byte l3 = (byte) (len >> 16 & 0xFF);
            byte l4 = (byte) (len >> 24 & 0xFF);

            // Slot and sequence are always sent as 0, which matches the check on incoming frames.
            byte[] cmd_begin = {id, l1, l2, l3, l4, 0, 0, b1, b2, b3};

            cmd = cmd_begin;

            if (data != null) {
                cmd = concat(cmd, data);
            }

            valid = true;
        }

        public Frame(int i_id) {
            frame_common(i_id, 0, 0, 0, null);
        }

        public Frame(int i_id, int i_b1) {
            frame_common(i_id, i_b1, 0, 0, null);
        }

        public Frame(int i_id, int i_b1, int i_b2) {
            frame_common(i_id, i_b1, i_b2, 0, null);
        }

        public Frame(int i_id, int i_b1, int i_b2, int i_b3) {
            frame_common(i_id, i_b1, i_b2, i_b3, null);
        }

        public Frame(int i_id, int i_b1, int i_b2, int i_b3, byte[] i_data) {
            frame_common(i_id, i_b1, i_b2, i_b3, i_data);
        }

        public byte[] getCmd() {
            return cmd;
        }

        public Frame(byte[] i_cmd) {
            cmd = i_cmd;

            if (cmd == null) {
                Log.e(TAG, "Empty buffer");
                return;
            }

            if (cmd.length < 10) {
                Log.e(TAG, "Reader answer too small.");
                return;
            }

            // Only slot 0 and sequence 0 are accepted; any other value leaves valid false so the
            // reading thread drops the frame.
            if (cmd[5] != 0) {
                Log.e(TAG, "Reader bad slot");
                return;
            }

            if (cmd[6] != 0) {
                Log.e(TAG, "Reader bad sequence");
                return;
            }

            id = cmd[0];
            // Reassembles the 4-byte little-endian data length from header bytes 1..4, e.g. bytes
            // 05 01 00 00 give 5 + (1 << 8) = 261.
            len = Byte.toUnsignedInt(cmd[1]) + (Byte.toUnsignedInt(cmd[2]) << 8) + (Byte.toUnsignedInt(cmd[3]) << 16) + (Byte.toUnsignedInt(cmd[4]) << 24);
            // The declared length must match the bytes actually present after the 10-byte header;
            // on a mismatch the frame stays invalid and commandHelper turns it into a null answer.
            if (len != cmd.length - 10) {
                return;
            }

            b1 = cmd[7];
            b2 = cmd[8];
            b3 = cmd[9];

            // The baud rate answer does not carry slot status bits in b1/b2, so status and error
            // decoding is skipped for it.
            if (id != ANS_SET_BAUDRATE) {
                // The top bit of b1 flags a time extension request; masking with ~0x7F keeps only
                // that bit, so any b1 from 0x80 to 0xFF counts.
                timeExtensionRequest = (b1 & (~0x7F)) == READER_STATUS_TIME_EXTENSION_REQUEST;
                cardAbsent = (b2 & 2) == 2;
                cardInactive = (b2 & 1) == 1;
                // When the error bit 0x40 is set in b1, b2 holds the error code instead of the
                // card status.
                if ((b1 & READER_STATUS_ERROR) == READER_STATUS_ERROR) {
                    cmdError = b2;
                }
            }

            // A zero length leaves data null, so callers reading answer.data must handle null.
            if (len != 0) {
                data = new byte[len];
                System.arraycopy(cmd, 10, data, 0, len);
            }

            valid = true;
        }
    }

    private class BackgroundReader implements Runnable {

        private final LinkedBlockingQueue<Frame> mQueue;

        BackgroundReader(LinkedBlockingQueue<Frame> aQueue) {
            mQueue = aQueue;
        }

        public void run() {
            // Thread.interrupted clears the interrupt flag, so the loop checks it once per pass;
            // close interrupts this thread through stopReadingThread.
            while (!Thread.interrupted()) {
                // This spins without blocking while the service is not bound.
                if (mContactCardInterface == null)
                    continue;

                try {
                    // Any exception from read or from frame decoding is printed and the loop goes
                    // on with the next read.
                    byte b[] = mContactCardInterface.read(mReaderType);

                    Frame answer = new Frame(b);

                    if (answer.valid) {
                        // Slot change notifications are handled here and never queued, so they
                        // cannot be mistaken for a command answer.
                        if (answer.id == ANS_SLOT_CHANGE) {
                            Log.d(TAG, "Slot status event detected");
                            // Sends a 10-byte frame with id 0x64 and all other bytes zero in
                            // answer to the slot change notification.
                            if (mContactCardInterface.write(mReaderType, new byte[]{0x64, 0, 0, 0, 0, 0, 0, 0, 0, 0}) != true) {
                                Log.e(TAG, "Failed to acknoledge asynchronous slot status event");
                            }
                            byte[] state = answer.data;
                            if (state != null && state.length == 2) {
                                // Bit 0 of the second state byte tells card presence: 0 means
                                // removed, 1 means inserted.
                                if ((state[1] & 1) == 0) {
                                    setSlotStatus(CARD_REMOVED);
                                    if (mContactCardCallback != null) {
                                        mContactCardCallback.onSlotStatusChanged(false);
                                    }
                                } else {
                                    setSlotStatus(CARD_INSERTED);
                                    if (mContactCardCallback != null) {
                                        mContactCardCallback.onSlotStatusChanged(true);
                                    }
                                }
                            } else {
                                Log.d(TAG, "Unknown Slot event status: " + convertBytesToHex(answer.getCmd()));
                            }
                            continue;
                        }

                        // Frames that come in while no command is pending are logged and dropped
                        // rather than queued, so a late answer cannot be taken as the reply to the
                        // next command.
                        if (mExpectingAnswer.get() == false) {
                            Log.e(TAG, "Answer was unexpected and was not processed");
                            continue;
                        }

                        // lastError is written by this thread and read from the caller thread
                        // through getLastReaderError.
                        lastError = answer.cmdError;

                        if (lastError != READER_CMD_NO_ERROR) {
                            Log.e(TAG, "Reader error : " + answer.errorToString());
                        }

                        // The flag stays set across time extension requests, so the final answer
                        // for the same command is still queued.
                        if (answer.timeExtensionRequest == false) {
                            mExpectingAnswer.set(false);
                        }
                        mQueue.add(answer);

                    }

                } catch (IllegalStateException | NullPointerException | RemoteException e) {
                    e.printStackTrace();
                }
            }

            Log.d(TAG, "Thread has stopped");
        }
    }

    /**
     * Method to check whether the Smart Card slot is empty
     * <p>
     * Not available for the SAM reader, which has no mechanical detection switch.
     * Please ensure you have opened a connection to the reader before calling it.
     * </p>
     *
     * @return CARD_INSERTED (0), CARD_REMOVED (1), CARD_UNKNOWN_STATE (-1) on a bad reader answer,
     * or 2 for the SAM reader
     * @see #open()
     */
    public int isSlotEmpty() {
        // For the SAM reader no command is sent and 2 is returned, which matches none of the card
        // state constants.
        if (mReaderType == READER_TYPE_SAM) {
            Log.w(TAG, "SAM reader has no mechanical detection switch, do not call isSlotEmpty for SAM reader.");
            return 2;
        }

        Frame answer = commandHelper(new Frame(CMD_GetSlotStatus));

        if (answer != null && answer.id == ANS_SlotStatus) {
            // A b1 of 0x42 in the slot status answer is taken as an empty slot; any other b1
            // counts as inserted.
            if (answer.b1 == (byte) 0x42) {
                setSlotStatus(CARD_REMOVED);
                return CARD_REMOVED;
            } else {
                setSlotStatus(CARD_INSERTED);
                return CARD_INSERTED;
            }
        }
        Log.e(TAG, "isSlotEmpty got bad response from reader.");
        setSlotStatus(CARD_UNKNOWN_STATE);
        return CARD_UNKNOWN_STATE;
    }


    /**
     * Method to power on the Smart Card
     * <p>
     * This method lets you power on the Smart Card. Please ensure you have opened a connection to
     * the reader before trying power on the Smart Card.
     * This method will be used each time you need to use a Smart Card, it's usually called after
     * open method.
     * </p>
     *
     * @return the card's ATR, or null if there's any issue with the card (if it's not powered or absent or whatever)
     * @see #open()
     * @see #powerOffCard()
     */
    public byte[] powerOnCard(int voltage) {
        // Voltage must be one of the READER_VOLTAGE_ constants, 0 to 3; it is sent as b1 of the
        // power on command.
        if (voltage < 0 || voltage > 3) {
            Log.e(TAG, "powerOnCard bad voltage parameter");
            return null;
        }

        Frame answer = commandHelper(new Frame(CMD_IccPowerOn, voltage));

        if (answer == null || answer.id != ANS_DataBlock) {
            Log.e(TAG, "powerOnCard got bad response from reader.");
            return null;
        }
        // On success the data block carries the card's ATR, which may be null if the reader
        // returned no data.
        return answer.data;
    }

    public byte[] powerOnCard() {
        return powerOnCard(READER_VOLTAGE_AUTOMATIC);
    }

    /**
     * Method to power off the Smart Card
     * <p>
     * Please ensure you have opened a connection to the reader and power on the Smart Card before using this method.
     * This is typically used after the last APDU sent, to unpower the Smart Card before you close the reader.
     * </p>
     *
     * @see #open()
     * @see #powerOnCard()
     */
    public boolean powerOffCard() {

        Frame answer = commandHelper(new Frame(CMD_IccPowerOff));

        if (answer == null || answer.id != ANS_SlotStatus) {
            Log.e(TAG, "powerOffCard got bad response from reader.");
            return false;
        }

        return true;
    }

    private boolean setEMVmode(boolean emv) {
        byte[] command = {0x40, (byte) 0xA1, 0x05, (byte) 0x8F, 0x20, 0x00, 0x00, 0x00}; // ASE

        if (emv) {
            command[5] = (byte) 0x01; // EMV
        }

        return configureReader(command);
    }

    private boolean setSpeed(int speed) {
        byte spd = 3; // default value

        Log.d(TAG, "Setting speed");

        // Unlisted speeds keep code 3, the same code as 38400, yet the unmapped value is still
        // passed on to the service below.
        switch (speed) {
            case 4800:
                spd = 0;
                break;

            case 9600:
                spd = 1;
                break;

            case 38400:
                spd = 3;
                break;

            case READER_OPTIMIZED_SPEED:
                spd = 6;
                break;
        }

        boolean res = false;
        Frame answer = commandHelper(new Frame(CMD_SET_BAUDRATE, spd));

        if (answer == null || answer.id != ANS_SET_BAUDRATE) {
            Log.e(TAG, "setBaudrate got bad response from reader.");
            return false;
        }

        // The service speed is changed only after the reader confirms its own baud rate change.
        try {
            res = mContactCardInterface.setSpeed(mReaderType, speed);
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        return res;
    }

    private boolean enableSlotStatusEvent(boolean event) {
        byte[] cmd = {0x40, 0x54, 0x00, 0x00, 0, 0, 0, 0}; // enable status event

        if (event) {
            cmd[2] = 0x01; // 0x01: enable event, 0x00: disable event
        }

        return configureReader(cmd);
    }

    private boolean configureReader(byte[] command) {
        Frame answer = commandHelper(new Frame(CMD_Escape, 0, 0, 0, command));
        // Besides the answer id, an escape command must come back without a reader error to count
        // as applied.
        if (answer == null || answer.id != ANS_Escape || answer.cmdError != READER_CMD_NO_ERROR) {
            Log.e(TAG, "configureReader got bad response from reader.");
            return false;
        }
        return true;
    }

    private Frame getParameters() {
        Frame answer = commandHelper(new Frame(CMD_GetParameters));
        if (answer == null || answer.id != ANS_Parameters) {
            Log.e(TAG, "configureReader got bad response from reader.");
            return null;
        }

        return answer;
    }

    private byte[] getParametersToLog() {
        byte[] parameters = null;

        Frame answer = getParameters();

        if (answer != null) {
            parameters = answer.getCmd();
        }

        return parameters;
    }

    private int getProtocol() {
        Frame parameters = getParameters();
        // The protocol is read from b3 of the parameters answer; -1 means the parameters could not
        // be read.
        return parameters == null ? -1 : parameters.b3;
    }

    private Frame commandHelper(Frame command) {
        return commandHelper(command, READER_DEFAULT_TIMEOUT);
    }

    private Frame commandHelper(Frame command, int readerTimeoutMs) {
        Frame answer = transfer(command.cmd, readerTimeoutMs);

        // A null answer, from a timeout or a write failure, is passed on as null; a frame that
        // failed to decode is also turned into null.
        if (answer != null && answer.valid == false) {
            Log.e(TAG, "Answer is not valid");
            return null;
        }

        return answer;
    }

    private Frame exchangeBlock(byte[] block, int chained_param, int readerTimeoutMs, int card_block_waiting_time_multiplier) {

        if (block != null && block.length > READER_MAX_SEND_BUFFER) {
            Log.e(TAG, "APDU length cannot exceed " + READER_MAX_SEND_BUFFER + " bytes");
            return null;
        }

        // The multiplier must be 1 to 256 and is sent as multiplier minus 1 so it fits in one
        // byte, e.g. 1 is sent as 0 and 256 as 0xFF.
        if (card_block_waiting_time_multiplier < 0x01 || card_block_waiting_time_multiplier > 0x100) {
            Log.e(TAG, "CardTimeout parameter must be from 0x0 (default) to 0xFF");
            return null;
        }

        // b3 carries the chaining parameter that tells the reader how this block relates to an
        // extended APDU.
        Frame answer = commandHelper(new Frame(CMD_XfrBlock, card_block_waiting_time_multiplier - 1, 0, chained_param, block), readerTimeoutMs);

        if (answer == null || answer.id != ANS_DataBlock) {
            Log.e(TAG, "sendApdu got bad response from reader.");
            return null;
        }

        if (answer.cmdError != READER_CMD_NO_ERROR) {
            Log.e(TAG, "sendApdu got error \"" + answer.errorToString() + "\" from card.");
            return null;
        }

        return answer;
    }

    /**
     * Method to send an APDU to the Smart Card.
     * <p>
     * This method can be considered as the standard APDU transmission to the Smart Card.
     * It's up to you to define your APDU to exchange with your Smart Card depending on what
     * you want to do with it.
     * Please ensure the card has been powered on before exchanging APDUs with it.
     * This function will also manage automatically the case of an extended APDU.
     * </p>
     *
     * @param apdu this byte array represents the APDU defined and encoded to be transferred
     *             to the Smart Card.
     * @return the card's answer if everything goes well and null if there is an error.
     * @see #powerOnCard()
     * @see #open()
     */

    public byte[] sendApdu(byte[] apdu) {
        return sendApdu(apdu, READER_DEFAULT_TIMEOUT, READER_CARD_DEFAULT_BLOCK_WAITING_TIME_MULTIPLIER);
    }

    public byte[] sendApdu(byte[] apdu, int readerTimeoutMs, int card_block_waiting_time_multiplier) {
        byte[] data;
        byte[] res = null;

        // Only the length is checked here; a null apdu throws before exchangeBlock is reached.
        if (apdu.length > READER_MAX_SEND_BUFFER) {
            Log.e(TAG, "APDU cannot be biger than " + READER_MAX_SEND_BUFFER);
            return res;
        }

        Frame answer = exchangeBlock(apdu, READER_EXTAPDU_UNIQUE, readerTimeoutMs, card_block_waiting_time_multiplier);
        if (answer == null)
            return res;

        // b3 of the answer tells whether the response is complete or the first part of a chained
        // response.
        switch (answer.b3) {
            case READER_EXTAPDU_UNIQUE:
                res = answer.data;
                break;

            case READER_EXTAPDU_BEGIN:
                data = answer.data;
                do {
                    // Each further part is asked for with an empty block and the EMPTY chaining
                    // code, until an END part arrives; parts marked MIDDLE are appended in order.
                    answer = exchangeBlock(null, READER_EXTAPDU_EMPTY, readerTimeoutMs, card_block_waiting_time_multiplier);
                    if (answer == null)
                        return null;
                    Log.d(TAG, "Got next extended APDU, chaining param = " + answer.b3);
                    switch (answer.b3) {
                        case READER_EXTAPDU_END:
                            Log.e(TAG, "Extended APDU receive end");
                            // If any part carries no data, concat returns null, so the whole
                            // response comes back as null.
                            return concat(data, answer.data);

                        case READER_EXTAPDU_MIDDLE:
                            data = concat(data, answer.data);
                            break;

                        default:
                            Log.e(TAG, "Extended APDU start chaining error " + answer.b3);
                            return null;
                    }
                } while (true);

            default:
                Log.e(TAG, "Extended APDU start chaining error " + answer.b3);
                return null;
        }

        return res;
    }


    /*
     * This function tests the process for card power on, apdu exchange and then card power off.
     * You will need this function if you want to run an automatic test on your smart card.
     *
     */

    private boolean unitTest(boolean stopOnFail) {
        boolean res = true;

        Log.d(TAG, "==== Starting unit test ... ====");
        Log.d(TAG, "Starting stupid things, let's not crash.");
        // Open and close are called twice on purpose, and power off before any power on, to check
        // that misuse only logs errors.
        open();
        open();
        close();
        close();
        powerOffCard();
        powerOffCard();

        Log.d(TAG, "Starting test ...");


        if (close() == false) {
            Log.e(TAG, "close failed");
            res = false;
        }

        if (open() == false) {
            Log.e(TAG, "open failed");
            res = false;
            if (stopOnFail)
                return res;
        }

        int ret;

        if ((ret = isSlotEmpty()) == CARD_UNKNOWN_STATE) {
            Log.e(TAG, "isSlotEmpty failed");
            res = false;
            if (stopOnFail)
                return res;
        } else {
            if (ret == CARD_REMOVED) {
                Log.w(TAG, "Warning : smartcard slot is empty !");
            }
        }

        for (int i = 0; i < 10; i++) {
            String answer = convertBytesToHex(powerOnCard());

            if (answer.isEmpty()) {
                Log.e(TAG, "Card power on failed");
                res = false;
                if (stopOnFail)
                    return res;
            } else {
                Log.d(TAG, "ATR : " + answer);
            }
        }

        for (int i = 0; i < 10; i++) {
            String answer = convertBytesToHex(sendApdu(convertHexToBytes("00A40000023F00")));

            if (answer.isEmpty()) {
                Log.e(TAG, "Sending APDU failed");
                res = false;
                if (stopOnFail)
                    return res;
            } else {
                Log.d(TAG, "APDU answer : " + answer);
            }
        }

        if (powerOffCard() == false) {
            Log.e(TAG, "Card power off failed");
            res = false;
            if (stopOnFail)
                return res;
        }

        if (close() == false) {
            Log.e(TAG, "close failed");
            res = false;
            if (stopOnFail)
                return res;
        }

        Log.d(TAG, "Reader: " + mReaderType + "  Unit test result : " + res);

        return res;
    }

    /*
     * Launches the unit test that will that will start from the beginning so it will test all the process
     * defined previously with open, APDU then close. iteration and if you stop on fail are parameters to be defined.
     *
     */

    private void stressTest(int iteration, boolean stopOnFail) {
        if (iteration > 0) {

            for (int i = 0; i < iteration; i++) {
                if (unitTest(true) == false) {
                    if (stopOnFail)
                        return;
                }
            }

        } else {
            // With zero or a negative count, this loops without end until a run fails while
            // stopOnFail is set.
            while (true) {
                if (unitTest(true) == false) {
                    if (stopOnFail)
                        return;
                }
            }
        }
    }

    private ContactCardCallback mContactCardCallback;

    /**
     * The callback runs on the reading thread, not on the caller's thread; for the SAM reader it
     * is never registered.
     */
    public void registerSlotStatusCallback(ContactCardCallback callback) {
        if (mReaderType == READER_TYPE_SAM) {
            Log.e(TAG, "Feature is not available for SAM card reader");
            return;
        }

        this.mContactCardCallback = callback;

    }


    public interface ContactCardCallback {
        public void onSlotStatusChanged(boolean cardPresent);
    }

    private int getSlotStatus() {
        // CARD_UNKNOWN_STATE until a slot status has been set. Not synchronized on this instance,
        // because the reading thread sets the status while close holds that lock and waits for it.
        return mCardState.get();
    }

    private void setSlotStatus(int newState) {
        // The state holder is created with the instance, and as an AtomicInteger it needs no lock.
        mCardState.set(newState);
        Log.d(TAG, "New slot status: " + newState);
    }
}
