/*
 * Reads a MyKad or MyKid smart card through the MykadLib reader API and collects the results into
 * public string fields and a JSONObject. readCard is the entry point. It resets the per-call
 * state, connects both reader slots and runs read_SAM, which opens the SAM slot and activates the
 * SAM card with the caller's CBM id. Only if the SAM reader opened does it go on to read_MyKad or
 * read_MyKid, which open the user slot with retries, check card presence and ATR, ask the library
 * to read the card and then pull numbered fields one at a time. Each field sits in its own try, so
 * one bad field only adds an EXCEPTION entry, while progress text builds up in processMessage,
 * which readCard returns. Everything runs synchronously on the calling thread, with one-second
 * sleeps between reader steps.
 */
package sdk.htp.mtu.ionic;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.IBinder;
import android.util.Base64;
import android.util.Log;
import android.widget.ImageView;

import com.dramevik.peripherals.PeripheralsPowerInterface;
import com.pradotec.sdk.bcrbtlib.BCRBTLib;
import com.pradotec.sdk.mykadlib.MykadLib;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Nothing here is synchronized. readCard changes obj, processMessage, the open flags and the card
 * fields in place, so two reads running at once on one instance would mix their state together.
 */
public class MtuCard {
    /**
     * serviceConn sets this when the peripherals power service connects, and sets it back to null
     * when that service disconnects.
     */
    private PeripheralsPowerInterface mPeripheralsInterface;
    /**
     * This field is static, so each new MtuCard replaces the context that sdkVersion uses for
     * every instance.
     */
    public static Context mainContext;
    private static final String TAG = "MykadActivity";
    /**
     * Every readCard call resets this to -1.
     */
    public int pre_card_status = -1;
    /**
     * True while the user card slot reader is open. readCard clears it, read_SAM clears it after a
     * successful activation, and the read methods set it from user_scr_openReader.
     */
    public boolean open_reader_status = false;
    /**
     * read_SAM sets this from sam_scr_openReader and leaves it true after it closes the SAM reader
     * again. readCard's check on it therefore means the SAM reader opened, not that activation
     * succeeded.
     */
    public boolean open_sam_reader_status = false;
    /**
     * ATR of the user card slot, replaced on each read. It starts as an empty array, not null.
     */
    private byte[] usrcardslot_atr = new byte[0];
    /**
     * ATR of the SAM slot, filled by read_SAM after the SAM card is powered on.
     */
    private byte[] samcardslot_atr = new byte[0];
    /**
     * The fingerprint templates from fields 32 and 33 are copied into these fixed 512-byte
     * buffers. A template longer than 512 bytes makes arraycopy throw, and the read records that
     * under FPREAD.
     */
    byte template_buffer_01[] = new byte[512];
    byte template_buffer_02[] = new byte[512];
    /**
     * Valid byte counts in the two template buffers. Each is set just before its copy, so it holds
     * the new size even if that copy then throws.
     */
    int l_template_buffer_01 = 0, l_template_buffer_02 = 0;

    /**
     * Card values stay in these public fields after a read, and readCard does not clear them. A
     * field whose catch does not reset it keeps the previous card's value when a later read of it
     * fails.
     */
    public String name = "", short_name = "", other_id = "", ic = "", addr1 = "", addr2 = "", addr3 = "", postcode = "", city = "";
    public String state = "", religion = "", race = "", dob = "", gender = "", birth_place = "", citizen_status = "", old_ic = "", original_name = "", kpt_short_name = "";
    public String date_issue = "", east_malaysian = "", rj = "", kt = "", category = "", green_card_expiry = "", green_card_nationality = "", card_status = "", card_version = "", all = "";
    public String cardver = "", birthcertno = "", kptno = "", citizenship = "", birthstate = "", fatherreligion = "", motherreligion = "", birthdate = "", birthtime = "";
    public String birthplace1 = "", birthplace2 = "", dateregistration = "", newname = "", newaddr1 = "", newaddr2 = "", newaddr3 = "", newpostcode = "", newcity = "";
    public String fathername = "", fatherkpt = "", fatherdocno = "", fatherdoctype = "", fatherbirthdate = "", fatherresidencetype = "", fatherrace = "";
    public String mothername = "", motherkpt = "", motherdocno = "", motherdoctype = "", motherbirthdate = "", motherresidencetype = "", motherrace = "";
    public String registrationloc = "", serialnumber = "";
    public BCRBTLib btLib;

    /**
     * Built in the constructor. sdkVersion replaces it with a fresh instance on every call.
     */
    public MykadLib mykadLib;
    /**
     * Result object for a read. readCard replaces it before each read, and every status, error and
     * field value of that read is added as a key.
     */
    public JSONObject obj;
    /**
     * Storage permissions listed in a static array that nothing in this class reads.
     */
    private static String[] PERMISSIONS_STORAGE = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE};

    private static final int REQUEST_EXTERNAL_STORAGE = 1;

    final String strMyKadVerify = "MyKad Thumb Verification-Verification ";
    final String strSuccess = "Success";
    final String strFail = "Fail";
    final String strSuccessful = "Successful";
    final String strReading = "Reading MyKad... ";
    final String strPlsInsert = "Please Insert MyKad... ";

    /**
     * Builds up the " >>> "-prefixed progress text through updatemessage. readCard clears it at
     * the start and returns it at the end.
     */
    public String processMessage = "";
    /**
     * Holds readCard's last exception or status text. After a successful ID field read it holds
     * that ID number instead.
     */
    public String processData = "Error Reading Data ...";
    private boolean capturing = false, verifying = false, deviceIsSet = false;
    /**
     * This field is static, so the last decoded photo is shared by every MtuCard instance.
     */
    private static Bitmap bmp;
    private ImageView image;

    /**
     * The CBM id passed to readCard, handed to the library just before SAM activation.
     */
    public String cbm_id = "";
    private static final int GET_ATR = 1;
    private static final int WARM_RESET = 2;
    private static final int COLD_RESET = 3;
    public String err_msg = "";

    /* Connect peripherals power aidl */
    private ServiceConnection serviceConn = new ServiceConnection() {
        //aidl connect service
        @Override
        public void onServiceConnected(ComponentName componentName,
                                       IBinder iBinder) {
            // Wraps the binder in the AIDL proxy, so calls on mPeripheralsInterface go to the
            // remote peripherals power service.
            mPeripheralsInterface =
                    PeripheralsPowerInterface.Stub.asInterface(iBinder);
            Log.d(TAG, "aidl connect succes");
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Dropped on disconnect because the binder behind the proxy can no longer be used.
            mPeripheralsInterface = null;
            Log.d(TAG, "aidl disconnected");
        }
    };

    /**
     * Stores the context in the static field, builds the library with it and starts with an empty
     * result object. The readers are not connected here; readCard does that.
     */
    public MtuCard(Context context) {
        super();
        mainContext = context;
        mykadLib = new MykadLib(context);
        obj = new JSONObject();
    }

    /**
     * Builds a new MykadLib from the static context, replacing the instance field, and returns
     * that library's SDK version string.
     */
    public String sdkVersion() {
        String ver = "";
        mykadLib = new MykadLib(mainContext);
        ver = mykadLib.Get_SDK_Version();
        return ver;
    }

    /**
     * Runs SAM activation and then the card read on the calling thread. obj starts empty on each
     * call, so it holds only this read's keys.
     */
    public String readCard(int readMode, String cbmid) {
        // Clearing the trail first means the string returned at the end holds only this call's
        // messages.
        processMessage = "";
        obj = new JSONObject();
        updatemessage("readCard()...", 0);
        // Both slots are connected up front. read_SAM and the read methods then open and close the
        // readers on these connections.
        mykadLib.user_scr_connect();
        mykadLib.sam_scr_connect();
        // The id must be stored before read_SAM, which passes it to set_CBM_ID ahead of
        // activation.
        cbm_id = cbmid;
        // Clearing both open flags sends read_SAM down its full open-and-activate path, and makes
        // the card read open the user reader itself.
        pre_card_status = -1;
        open_reader_status = false;
        open_sam_reader_status = false;

        try
        {
            // A JSONException from read_SAM is recorded and the method carries on, so the gate
            // below still decides whether the card read runs.
            read_SAM();
        } catch (JSONException e){
            processData = "readCard():EXCEPTION... " + e.getMessage();
            updatemessage(processData, 0);

        }

        // Gate on the SAM reader having opened. Only readMode 1 (MyKad) and 2 (MyKid) start a
        // read; any other value passes through with no read and no message.
        if (open_sam_reader_status) {
            try {
                // The int results of the read methods are not used here. Their outcome shows up
                // only in processMessage, obj and the public fields.
                if (readMode == 1) {
                    read_MyKad();
                }
                if (readMode == 2) {
                    read_MyKid();
                }
            }
            catch (JSONException e){
                processData = "readCard():EXCEPTION...  " + e.getMessage();
                updatemessage(processData, 0);
            }



        } else {

            // Reached when get_sam_status was not 0, the SAM reader would not open, or the flag
            // was already set on entry.
            processData = "readCard():Reading SAM Status... FALSE";
            updatemessage(processData, 0);
        }

        // Returns the progress trail, not the card data. The field values are in obj and in the
        // public fields.
        return processMessage;

    }

    /**
     * Opens the SAM slot with up to three attempts, powers on the SAM card, reads its ATR and runs
     * activation with cbm_id. Every outcome is added to processMessage, and failed opens add ERR1
     * and ERR2 to obj.
     */
    private void read_SAM() throws JSONException {
        updatemessage("read_SAM()...", 0);
        int err = -1;
        // The library's SAM status must be 0 before anything else happens. Any other value only
        // logs message "1.".
        if (mykadLib.get_sam_status() == 0) {
            // Coming from readCard this flag is always false, so only a direct second call with
            // the reader still marked open would take the "2." branch.
            if (open_sam_reader_status == false) {

                // If the user reader is open, it is closed and disconnected before the SAM reader
                // opens, with one second of settle time before and after.
                if (open_reader_status == true) {
                    delay_sub(1000);
                    mykadLib.user_scr_closeReader();
                    mykadLib.user_scr_disconnect();
                    delay_sub(1000);
                    open_reader_status = false;
                } else {
                    updatemessage("3. open_reader_status == false", 2);
                }

                // First open attempt. On failure, ERR1 is recorded, and a second attempt follows
                // after a one-second wait, closing the reader if that one fails too.
                open_sam_reader_status = mykadLib.sam_scr_openReader();
                if (open_sam_reader_status == false) {
                    obj.put("ERR1", "open_sam_reader_status == false");
                    delay_sub(1000);
                    open_sam_reader_status = mykadLib.sam_scr_openReader();
                    if (open_sam_reader_status == false) {
                        delay_sub(1000);
                        mykadLib.sam_scr_closeReader();
                    }
                }

                // Third attempt, with the same shape, recorded as ERR2. At worst the three
                // attempts add four seconds of sleep.
                if (open_sam_reader_status == false) {
                    obj.put("ERR2", "open_sam_reader_status == false");
                    delay_sub(1000);
                    open_sam_reader_status = mykadLib.sam_scr_openReader();
                    if (open_sam_reader_status == false) {
                        delay_sub(1000);
                        mykadLib.sam_scr_closeReader();
                    }
                }

                if (open_sam_reader_status == true) {
                    // The SAM card is powered on with argument 1 before the library is asked for
                    // its ATR.
                    mykadLib.sam_scr_powerOnCard(1);
                    this.samcardslot_atr = mykadLib.get_samcardslot_atr();
                    // A null ATR is taken to mean no SAM card is in the slot.
                    if (this.samcardslot_atr == null) {
                        // No SAM card present
                        updatemessage("Initialise SAM --- Gagal (Tidak Berjaya Mengesan SAM Kad) : samcardslot_atr == null", 2);
                    } else {
                        // Activation needs a non-empty ATR, and the CBM id has to be set in the
                        // library before Activation_SAM_Card is called.
                        if (this.samcardslot_atr.length > 0) {
                            // Do activation process
                            mykadLib.set_CBM_ID(cbm_id);
                            updatemessage("set_CBM_ID --- " + cbm_id, 1);
                            // Activation_SAM_Card returns 0 on success. Any other code is written
                            // into the message text.
                            err = mykadLib.Activation_SAM_Card(this.samcardslot_atr);
                            if (err == 0) {

                                updatemessage("Activation_SAM_Card --- Berjaya", 1);
                                // After activation, the following card read opens the user reader
                                // afresh instead of trusting an earlier open state.
                                open_reader_status = false;
                            } else {

                                updatemessage("Activation_SAM_Card --- Gagal: result = " + Integer.toString(err), 2);
                            }
                        } else {

                            updatemessage("Initialise SAM --- : samcardslot_atr.length < 0", 2);
                        }
                    }
                    // The SAM reader is closed on every path that opened it, but
                    // open_sam_reader_status keeps its true value for readCard's gate.
                    mykadLib.sam_scr_closeReader();

                } else {

                    updatemessage("Initialise SAM  --- Gagal (Tidak Berjaya Buka Bacaan SAM Kad) : samcardslot_atr == false", 2);
                }
            } else {

                updatemessage("2. open_sam_reader_status == true", 2);
            }
        } else {

            updatemessage("1. mykadLib.get_sam_status() != 0", 2);
        }
    }

    /**
     * Reads a MyKad from the user slot: it opens the reader, checks presence and ATR, calls
     * read_mykad and then extracts each field into this object and obj. It returns 0 whenever a
     * card was found present, after powering it off and closing the reader. It returns -1 when the
     * reader would not open or no card was detected.
     */
    private int read_MyKad() throws JSONException {
        updatemessage("read_MyKad()...", 0);
        // Per-item outcome flags: 1 means read, -1 means failed and 0 means not touched. Index 0
        // is the ID, 1 the name, 2 to 4 the address lines, 5 the postcode, 6 the city, 7 the state
        // and 8 the photo.
        int[] item_result = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0};

        // Open block: connect, wait one second, then open. If that fails, close, wait and reopen
        // once. ERROR1 is recorded whenever the first open failed, even when the reopen worked.
        if (open_reader_status == false) {
            mykadLib.user_scr_connect();
            delay_sub(1000);
            open_reader_status = mykadLib.user_scr_openReader();
            if (open_reader_status == false) {
                delay_sub(1000);
                mykadLib.user_scr_closeReader();
                delay_sub(1000);
                open_reader_status = mykadLib.user_scr_openReader();
                updatemessage("read_MyKad... open_reader_status FALSE 1",0);
                obj.put("ERROR1", "read_MyKad... open_reader_status FALSE 1");
            }
        }

        // The same block runs again if the reader is still shut. That gives up to four open
        // attempts and about six seconds of sleep, and records ERROR2.
        if (open_reader_status == false) {
            mykadLib.user_scr_connect();
            delay_sub(1000);
            open_reader_status = mykadLib.user_scr_openReader();
            if (open_reader_status == false) {
                delay_sub(1000);
                mykadLib.user_scr_closeReader();
                delay_sub(1000);
                open_reader_status = mykadLib.user_scr_openReader();
                updatemessage("read_MyKad... open_reader_status FALSE 2",0);
                obj.put("ERROR2", "read_MyKad... open_reader_status FALSE 2");
            }
        }

        if (open_reader_status) {
            boolean cardInserted;
            updatemessage("read_MyKad... open_reader_status TRUE",0);
            updatemessage("read_MyKad... check Card Presence",0);
            // Presence is checked before the card is powered. With no card there is no power-on,
            // and the method returns -1.
            cardInserted = mykadLib.user_scr_checkSmartCardPresence();
            updatemessage("read_MyKad... check Card Inserted",0);
            if (cardInserted) {
                //card is present

                mykadLib.user_scr_powerOnCard(1);

                // The ATR read after power-on is what read_mykad takes. A null or empty ATR skips
                // the read but still powers the card off below.
                this.usrcardslot_atr = mykadLib.get_usercardslot_atr();
                updatemessage("read_MyKad... check CardSlot ATR",0);

                if (this.usrcardslot_atr != null) {
                    if (this.usrcardslot_atr.length > 0) {
                        updatemessage("usrcardslot_atr.length... " + Integer.toString(this.usrcardslot_atr.length),0);
                        // read_mykad's return code gates the field extraction below. Only the
                        // card-type check just after it runs whatever the code is.
                        int result_ret = mykadLib.read_mykad(this.usrcardslot_atr); //Call API to get MyKad Data from card.
                        updatemessage("read_MyKad... Start Reading Fields",0);

                        try
                        {
                            // Field 300 is expected to be one byte: 1 and 2 are named, and other
                            // values are flagged. An empty array makes the [0] index throw and
                            // lands in the catch. A null result becomes the text "null: Invalid
                            // MYKAD 3".
                            byte[] by_mykad_type = mykadLib.MYKAD_Get_Field(300);
                            if (by_mykad_type != null) {
                                if (by_mykad_type.length == 1) {
                                    if (by_mykad_type[0] == 1) {
                                        //show "MYKAD"
                                        obj.put("MYKAD_VER", String.valueOf(by_mykad_type[0])+ ": MYKAD");
                                    } else if (by_mykad_type[0] == 2) {
                                        //show "EBA MYKAD"
                                        obj.put("MYKAD_VER",String.valueOf(by_mykad_type[0])+ ": EBA_MYKAD");
                                    } else {
                                        obj.put("MYKAD_VER", String.valueOf(by_mykad_type[0])+ ": Invalid MYKAD 1");
                                    }
                                } else {
                                    //show "Invalid MyKad Type"
                                    obj.put("MYKAD_VER", String.valueOf(by_mykad_type[0])+ ": Invalid MYKAD 2");
                                }
                            } else {
                                obj.put("MYKAD_VER", String.valueOf(by_mykad_type)+ ": Invalid MYKAD 3");
                            }
                        }
                        catch (Exception cc){
                            obj.put("MYKAD_VER", "MYKAD EXCEPTION: " + cc.getMessage());
                        }

                        // Fields are extracted only when the library read returned 0. Otherwise
                        // the failure code is logged and the method goes straight to power-off.
                        if (result_ret == 0) {
                            try
                            {
                                /*Extract Fields*/
                                byte[] by_name;
                            /* Original Name */
                                try
                                {
                                    // Each text field is decoded with the platform charset (UTF-8
                                    // on Android) and cut to a fixed number of characters, here
                                    // 50. If the decoded string is shorter, substring throws and
                                    // the catch stores EXCEPTION: plus the message under the same
                                    // key.
                                    original_name = (new String(mykadLib.MYKAD_Get_Field(2))).substring(0, 50); //item-2

                                    obj.put("ORGINAL_NAME", original_name);
                                }
                                catch (Exception e){
                                    obj.put("ORGINAL_NAME", "EXCEPTION:" + e.getMessage());
                                }
                                /*GMPC Name*/
                                try
                                {
                                    // The name field drops its last two bytes and needs more than
                                    // 3 bytes. For example, 10 bytes give an 8-byte copy, which
                                    // filter_chara cleans before decoding. Three bytes or fewer
                                    // store -none-.
                                    by_name = mykadLib.MYKAD_Get_Field(3);
                                    if (by_name.length > 3) {
                                        byte[] by_name_r = new byte[by_name.length - 2];
                                        System.arraycopy(by_name, 0, by_name_r, 0, by_name_r.length);
                                        byte[] by_name_r2 = filter_chara(by_name_r);
                                        this.name = (new String(by_name_r2));
                                        item_result[1] = 1;
                                        obj.put("GMPC_NAME", name);
                                    } else {
                                        this.name = "";
                                        item_result[1] = -1;
                                        obj.put("GMPC_NAME", "-none-");
                                    }
                                }
                                catch (Exception e){
                                    // A failed name read clears the name, so a previous card's
                                    // name cannot remain in the field.
                                    this.name = "";
                                    item_result[1] = -1;
                                    obj.put("GMPC_NAME", "EXCEPTION:" + e.getMessage());
                                }

                                /* Short Name */
                                try
                                {
                                    // Takes the first 40 characters of field 4. On failure
                                    // short_name keeps whatever it held before.
                                    this.short_name = (new String(mykadLib.MYKAD_Get_Field(4))).substring(0, 40);
                                    obj.put("SHORT_NAME", short_name);
                                }
                                catch (Exception e){
                                    obj.put("SHORT_NAME", "EXCEPTION:" + e.getMessage());
                                }

                            /* kpt_short_name */
                                try
                                {
                                    // Reads the same field 4 as SHORT_NAME with the same width, so
                                    // when both succeed the two keys carry identical text.
                                    this.kpt_short_name = (new String(mykadLib.MYKAD_Get_Field(4))).substring(0, 40);
                                    obj.put("KPT_SHORT_NAME", kpt_short_name);
                                }
                                catch (Exception e){
                                    obj.put("KPT_SHORT_NAME", "EXCEPTION:" + e.getMessage());
                                }

                                /* IC No. */
                                try
                                {
                                    // The 12-character ID is also copied into processData, next to
                                    // its obj entry.
                                    this.ic = (new String(mykadLib.MYKAD_Get_Field(5))).substring(0, 12);
                                    item_result[0] = 1;
                                    processData = this.ic;
                                    obj.put("IC", ic);
                                }
                                catch (Exception e){
                                    // A failed ID read clears ic and flags index 0, unlike most
                                    // fields here, whose catch leaves the previous value in place.
                                    this.ic = "";
                                    item_result[0] = -1;
                                    obj.put("IC", "EXCEPTION:" + e.getMessage());
                                }



                                /* GENDER */
                                try
                                {
                                    // Single-character fields like this one keep only the first
                                    // character. An empty field makes substring(0, 1) throw, and
                                    // the catch records it.
                                    this.gender = (new String(mykadLib.MYKAD_Get_Field(6))).substring(0, 1);
                                    obj.put("GENDER", gender);
                                }
                                catch (Exception e){
                                    obj.put("GENDER", "EXCEPTION:" + e.getMessage());
                                }

                                /* old_ic */
                                try
                                {
                                    // The old ID is cut to 8 characters.
                                    this.old_ic = (new String(mykadLib.MYKAD_Get_Field(7))).substring(0, 8);
                                    obj.put("OLD_IC", old_ic);
                                }
                                catch (Exception e){
                                    obj.put("OLD_IC", "EXCEPTION:" + e.getMessage());
                                }

                            /* DOB */
                                try
                                {
                                    // Dates here are cut to 10 characters, enough for a separated
                                    // day, month and year.
                                    this.dob = (new String(mykadLib.MYKAD_Get_Field(8))).substring(0, 10);
                                    obj.put("DOB", dob);
                                }
                                catch (Exception e){
                                    obj.put("DOB", "EXCEPTION:" + e.getMessage());
                                }

                            /* birth_place */
                                try
                                {
                                    // Birth place is kept to 25 characters.
                                    this.birth_place = (new String(mykadLib.MYKAD_Get_Field(9))).substring(0, 25);
                                    obj.put("BIRTH_PLACE", birth_place);
                                }
                                catch (Exception e){
                                    obj.put("BIRTH_PLACE", "EXCEPTION:" + e.getMessage());
                                }

                            /* date_issue */
                                try
                                {
                                    this.date_issue = (new String(mykadLib.MYKAD_Get_Field(10))).substring(0, 10);
                                    obj.put("DATE_ISSUE", date_issue);
                                }
                                catch (Exception e){
                                    obj.put("DATE_ISSUE", "EXCEPTION:" + e.getMessage());
                                }

                            /* citizen_status */
                                try
                                {
                                    // Citizen status is cut to 18 characters. Like the other plain
                                    // fields, its catch only records the error.
                                    this.citizen_status = (new String(mykadLib.MYKAD_Get_Field(11))).substring(0, 18);
                                    obj.put("CITIZEN_STATUS", citizen_status);
                                }
                                catch (Exception e){
                                    obj.put("CITIZEN_STATUS", "EXCEPTION:" + e.getMessage());
                                }

                            /* RACE*/
                                try
                                {
                                    // Race and religion are cut to 25 and 11 characters.
                                    this.race = (new String(mykadLib.MYKAD_Get_Field(12))).substring(0, 25);
                                    obj.put("RACE", race);
                                }
                                catch (Exception e){
                                    obj.put("RACE", "EXCEPTION:" + e.getMessage());
                                }

                            /* RELIGION */
                                try
                                {
                                    this.religion = (new String(mykadLib.MYKAD_Get_Field(13))).substring(0, 11);
                                    obj.put("RELIGION", religion);
                                }
                                catch (Exception e){
                                    obj.put("RELIGION", "EXCEPTION:" + e.getMessage());
                                }

                            /* EAST_MALAYSIAN */
                                try
                                {
                                    this.east_malaysian = (new String(mykadLib.MYKAD_Get_Field(14))).substring(0, 1);
                                    obj.put("EAST_MALAYSIAN", east_malaysian);
                                }
                                catch (Exception e){
                                    obj.put("EAST_MALAYSIAN", "EXCEPTION:" + e.getMessage());
                                }

                            /* RJ */
                                try
                                {
                                    // RJ and KT are two-character fields from items 15 and 16.
                                    this.rj = (new String(mykadLib.MYKAD_Get_Field(15))).substring(0, 2);
                                    obj.put("RJ", rj);
                                }
                                catch (Exception e){
                                    obj.put("RJ", "EXCEPTION:" + e.getMessage());
                                }

                            /* KT */
                                try
                                {
                                    this.kt = (new String(mykadLib.MYKAD_Get_Field(16))).substring(0, 2);
                                    obj.put("KT", kt);
                                }
                                catch (Exception e){
                                    obj.put("KT", "EXCEPTION:" + e.getMessage());
                                }

                            /* OTHER_ID */
                                try
                                {
                                    // Other ID is cut to 11 characters.
                                    this.other_id = (new String(mykadLib.MYKAD_Get_Field(17))).substring(0, 11);
                                    obj.put("OTHER_ID", other_id);
                                }
                                catch (Exception e){
                                    obj.put("OTHER_ID", "EXCEPTION:" + e.getMessage());
                                }

                            /* CATEGORY */
                                try
                                {
                                    this.category = (new String(mykadLib.MYKAD_Get_Field(18))).substring(0, 1);
                                    obj.put("CATEGORY", category);
                                }
                                catch (Exception e){
                                    obj.put("CATEGORY", "EXCEPTION:" + e.getMessage());
                                }

                            /* CARD_VER */
                                try
                                {
                                    // Card version is a single character from item 19, separate
                                    // from the MYKAD_VER type byte from item 300.
                                    this.card_version = (new String(mykadLib.MYKAD_Get_Field(19))).substring(0, 1);
                                    obj.put("CARD_VERSION", card_version);
                                }
                                catch (Exception e){
                                    obj.put("CARD_VERSION", "EXCEPTION:" + e.getMessage());
                                }

                            /* GREEN_CARD_EXPIRY */
                                try
                                {
                                    // Green card expiry and nationality are read for every card
                                    // and cut to 10 and 20 characters. When the card has shorter
                                    // data there, an exception entry is stored.
                                    this.green_card_expiry = (new String(mykadLib.MYKAD_Get_Field(20))).substring(0, 10);
                                    obj.put("GREEN_CARD_EXPIRY", green_card_expiry);
                                }
                                catch (Exception e){
                                    obj.put("GREEN_CARD_EXPIRY", "EXCEPTION:" + e.getMessage());
                                }

                            /* GREEN_CARD_NATIONALITY */
                                try
                                {
                                    this.green_card_nationality = (new String(mykadLib.MYKAD_Get_Field(21))).substring(0, 20);
                                    obj.put("GREEN_CARD_NATIONALITY", green_card_nationality);
                                }
                                catch (Exception e){
                                    obj.put("GREEN_CARD_NATIONALITY", "EXCEPTION:" + e.getMessage());
                                }

                            /* Address */
                                try
                                {
                                    // Address lines are filtered before decoding, so control and
                                    // non-ASCII bytes become spaces and decode as one character
                                    // per byte. The 30-character cut therefore counts bytes
                                    // exactly: a 40-byte line keeps its first 30 bytes.
                                    byte[] by_addr1 = mykadLib.MYKAD_Get_Field(24);
                                    byte[] by_addr1_r = filter_chara(by_addr1);
                                    this.addr1 = (new String(by_addr1_r)).substring(0, 30);
                                    item_result[2] = 1;
                                    obj.put("ADDRESS1", addr1);
                                }
                                catch (Exception e){
                                    // On failure the address line is cleared so the field does not
                                    // carry the previous card's line.
                                    this.addr1 = "";
                                    item_result[2] = -1;
                                    obj.put("ADDRESS1", "EXCEPTION:" + e.getMessage());
                                }

                                try
                                {
                                    byte[] by_addr2 = mykadLib.MYKAD_Get_Field(25);
                                    byte[] by_addr2_r = filter_chara(by_addr2);
                                    this.addr2 = (new String(by_addr2_r)).substring(0, 30);
                                    item_result[3] = 1;
                                    obj.put("ADDRESS2", addr2);
                                }
                                catch (Exception e){
                                    this.addr2 = "";
                                    item_result[3] = -1;
                                    obj.put("ADDRESS2", "EXCEPTION:" + e.getMessage());
                                }

                                try
                                {
                                    byte[] by_addr3 = mykadLib.MYKAD_Get_Field(26);
                                    byte[] by_addr3_r = filter_chara(by_addr3);
                                    this.addr3 = (new String(by_addr3_r)).substring(0, 30);
                                    item_result[4] = 1;
                                    obj.put("ADDRESS3", addr3);
                                }
                                catch (Exception e){
                                    this.addr3 = "";
                                    item_result[4] = -1;
                                    obj.put("ADDRESS3", "EXCEPTION:" + e.getMessage());
                                }

                                try
                                {
                                    // Postcode is filtered but not truncated. An empty field
                                    // stores an empty string and flags index 5, while a null
                                    // result throws and is caught.
                                    byte[] postcodeX = mykadLib.MYKAD_Get_Field(27);
                                    if (postcodeX.length > 0) {
                                        byte[] by_addrx_r = filter_chara(postcodeX);
                                        this.postcode = (new String(by_addrx_r));
                                        item_result[5] = 1;
                                        obj.put("POSTCODE", postcode);
                                    } else {
                                        item_result[5] = -1;
                                        this.postcode = "";
                                        obj.put("POSTCODE", postcode);
                                    }
                                }
                                catch (Exception e){
                                    item_result[5] = -1;
                                    obj.put("POSTCODE", "EXCEPTION:" + e.getMessage());
                                }

                                try
                                {
                                    // City and state are cut without filtering, to 25 and 30
                                    // characters. Their catches flag the index but leave the old
                                    // text in the field.
                                    this.city = (new String(mykadLib.MYKAD_Get_Field(28))).substring(0, 25);
                                    item_result[6] = 1;
                                    obj.put("CITY", city);
                                }
                                catch (Exception e){
                                    item_result[6] = -1;
                                    obj.put("CITY", "EXCEPTION:" + e.getMessage());
                                }

                                try
                                {
                                    this.state = (new String(mykadLib.MYKAD_Get_Field(29))).substring(0, 30);
                                    item_result[7] = 1;
                                    obj.put("STATE", state);
                                }
                                catch (Exception e){
                                    item_result[7] = -1;
                                    obj.put("STATE", "EXCEPTION:" + e.getMessage());
                                }

                                // Card status is one character from field 30.
                                try
                                {
                                    /* CARD_STATUS */
                                    this.card_status = (new String(mykadLib.MYKAD_Get_Field(30))).substring(0, 1);
                                    obj.put("CARD_STATUS", this.card_status);
                                }
                                catch (Exception e){
                                    obj.put("CARD_STATUS", "EXCEPTION:" + e.getMessage());
                                }

                                try
                                {
                                                                    /* GET PHOTO */
                                    byte [] imageData1 = mykadLib.MYKAD_Get_Field(31);
                                    // Two bytes at the end of the photo field are left out of
                                    // decoding. A 4002-byte field decodes 4000 bytes, and
                                    // IMAGE-LEN reports 4000.
                                    if(imageData1.length > 0){
                                        int len = imageData1.length;
                                        len -= 2;

                                        // decodeByteArray returns null for data it cannot decode.
                                        // In that case item 8 stays 0 and no IMAGE key is added.
                                        bmp = BitmapFactory.decodeByteArray(imageData1, 0, len);

                                        if(bmp != null) {

                                            if (bmp.getHeight() > 0 && bmp.getWidth() > 0)
                                            {
                                                item_result[8] = 1;
                                                obj.put("IMAGE-W", bmp.getWidth());
                                                obj.put("IMAGE-H", bmp.getHeight());
                                                obj.put("IMAGE-LEN", len);

                                                // The decoded bitmap is re-encoded as JPEG at
                                                // quality 100 and then as Base64 without line
                                                // breaks. IMAGE64 is therefore a new JPEG, not the
                                                // bytes stored on the card.
                                                ByteArrayOutputStream byteArrayOutputStream =new ByteArrayOutputStream();
                                                bmp.compress(Bitmap.CompressFormat.JPEG,100,byteArrayOutputStream);
                                                byte[] imageBytes = byteArrayOutputStream.toByteArray();
                                                String string64 = Base64.encodeToString(imageBytes,Base64.NO_WRAP);
                                                obj.put("IMAGE64", string64);
                                                obj.put("IMAGE64-LEN", string64.length());
                                            }
                                        }

                                    }else{
                                        item_result[8] = -1;
                                        obj.put("IMAGE", "-none-");
                                    }
                                }
                                catch (Exception e){
                                    item_result[8] = -1;
                                    obj.put("IMAGE", "EXCEPTION:" + e.getMessage());
                                }

                                item_result[0] = -1;
                                // The success message is logged before the fingerprint fields are
                                // read, so it appears even if those fail.
                                updatemessage("Baca MYKAD --- Berjaya", 1);

                                 /* GET Fingerprint */
                                try
                                {
                                    // Field 32 is stored under the RMIN keys and field 33 under
                                    // the LMIN keys. Both must be non-null, or neither is stored
                                    // and no key is added.
                                    byte [] by_fp_01 = mykadLib.MYKAD_Get_Field(32);
                                    byte [] by_fp_02 = mykadLib.MYKAD_Get_Field(33);

                                    if(by_fp_01 != null && by_fp_02 != null) {
                                        Log.i(TAG, "FP01 length : " + by_fp_01.length);
                                        Log.i(TAG, "FP02 length : " + by_fp_02.length);

                                        // Each length is set before its copy. A template over 512
                                        // bytes throws after the length is already updated, and
                                        // the read records FPREAD.
                                        l_template_buffer_01 = by_fp_01.length;
                                        System.arraycopy(by_fp_01,0,template_buffer_01,0,l_template_buffer_01);
                                        l_template_buffer_02 = by_fp_02.length;
                                        System.arraycopy(by_fp_02,0,template_buffer_02,0,l_template_buffer_02);

                                        obj.put("RMIN-LEN", by_fp_01.length);
                                        obj.put("LMIN-LEN", by_fp_02.length);

                                        // Base64 of the raw template bytes with no wrapping. The
                                        // -LEN keys give the encoded lengths, which are 4/3 of the
                                        // input rounded up to a multiple of 4: 400 bytes give 536
                                        // characters.
                                        String rmin64 = Base64.encodeToString(by_fp_01,Base64.NO_WRAP);
                                        String lmin64 = Base64.encodeToString(by_fp_02,Base64.NO_WRAP);

                                        obj.put("RMIN64", rmin64);
                                        obj.put("RMIN64-LEN", rmin64.length());
                                        obj.put("LMIN64", lmin64);
                                        obj.put("LMIN64-LEN", lmin64.length());

                                    }
                                }
                                catch (Exception e){
                                    obj.put("FPREAD", "EXCEPTION:" + e.getMessage());
                                }

                            }
                            catch (Exception e) {
                                // Catches anything that escapes the per-field tries, including a
                                // JSONException thrown by one of those catches' own put calls.
                                obj.put("CARDREAD", "EXCEPTION:" + e.getMessage());
                            }

                        } else {
                            updatemessage("Baca MYKAD --- Gagal: result_ret = " + Integer.toString(result_ret),2);

                        }
                    } else {
                        updatemessage("Baca MYKAD --- Gagal (Tidak Berjaya Mengesan Kad)", 2);

                    }
                } else {

                    updatemessage("Baca MYKAD --- Gagal (Tidak Berjaya Mengesan Kad)",2);
                }
                // Power-off and close run on every path where a card was present, including read
                // failures and a missing ATR. After them, 0 is returned.
                mykadLib.user_scr_powerOffCard();
                delay_sub(1000);
                mykadLib.user_scr_closeReader();
                delay_sub(1000);
                return 0;
            }
            else{

                updatemessage("Baca MYKAD --- Gagal (Tidak Berjaya Mengesan Kad)", 2);
            }
        } else {

            updatemessage("Baca MYKAD --- Gagal (Tidak Berjaya Membuka Smart Card Reader)", 2);
        }
        // Reached only when the reader stayed shut or no card was detected.
        return -1;
    }

    /**
     * Counterpart of read_MyKad for MyKid cards, using read_mykid and MYKID_Get_Field items 56 to
     * 98 and 142. It returns 0 only when the library read returned 0 and the extraction block
     * finished. Every other path after a present card powers it off, closes the reader and returns
     * -1.
     */
    private int read_MyKid() throws JSONException {
        updatemessage("read_MyKid()...", 0);
        // Same index meaning as in read_MyKad, except that index 0 is shared by the birth
        // certificate and KPT numbers.
        int[] item_result = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0};

        // Same two-block open retry as read_MyKad, with up to four attempts, logged as ERROR1 and
        // ERROR2 with MyKid text.
        if (open_reader_status == false) {
            mykadLib.user_scr_connect();
            delay_sub(1000);
            open_reader_status = mykadLib.user_scr_openReader();
            if (open_reader_status == false) {
                delay_sub(1000);
                mykadLib.user_scr_closeReader();
                delay_sub(1000);
                open_reader_status = mykadLib.user_scr_openReader();
                updatemessage("read_MyKid... open_reader_status FALSE 1",0);
                obj.put("ERROR1", "read_MyKid... open_reader_status FALSE 1");
            }

        }
        if (open_reader_status == false) {
            mykadLib.user_scr_connect();
            delay_sub(1000);
            open_reader_status = mykadLib.user_scr_openReader();
            if (open_reader_status == false) {
                delay_sub(1000);
                mykadLib.user_scr_closeReader();
                delay_sub(1000);
                open_reader_status = mykadLib.user_scr_openReader();
                updatemessage("read_MyKid... open_reader_status FALSE 2",0);
                obj.put("ERROR2", "read_MyKid... open_reader_status FALSE 2");
            }

        }

        if (open_reader_status) {
            boolean cardInserted;
            updatemessage("read_MyKid... check Card Presence",0);
            // Presence decides whether the card is powered. Without a card the method skips
            // power-off and returns -1.
            cardInserted = mykadLib.user_scr_checkSmartCardPresence();
            updatemessage("read_MyKid... check Card Inserted",0);
            if (cardInserted) {
                // card is present

                mykadLib.user_scr_powerOnCard(1);
                this.usrcardslot_atr = mykadLib.get_usercardslot_atr();
                updatemessage("read_MyKid... check CardSlot ATR",0);

                if (this.usrcardslot_atr != null) {
                    if (this.usrcardslot_atr.length > 0) {

                        // read_mykid's return code gates the extraction that follows. The type
                        // check below runs regardless.
                        int result_ret = mykadLib.read_mykid(this.usrcardslot_atr); // Call API to get MyKid Data from card.
                        updatemessage("read_MyKid... Start Reading Fields",0);

                        try
                        {
                            // Field 57 is checked the same way as the MyKad field 300 and stored
                            // under MYKID_JPN_CardVer whatever the read result was.
                            byte[] by_mykad_type = mykadLib.MYKID_Get_Field(57);
                            if (by_mykad_type != null) {
                                if (by_mykad_type.length == 1) {
                                    if (by_mykad_type[0] == 1) {
                                        obj.put("MYKID_JPN_CardVer", String.valueOf(by_mykad_type[0])+ ": MYKID");
                                    } else if (by_mykad_type[0] == 2) {
                                        obj.put("MYKID_JPN_CardVer",String.valueOf(by_mykad_type[0])+ ": EBA_MYKID");
                                    } else {
                                        obj.put("MYKID_JPN_CardVer", String.valueOf(by_mykad_type[0])+ ": Invalid MYKID 1");
                                    }
                                } else {// invalid MyKid Type
                                    obj.put("MYKID_JPN_CardVer", String.valueOf(by_mykad_type[0])+ ": Invalid MYKID 2");
                                }
                            } else {
                                obj.put("MYKID_JPN_CardVer", String.valueOf(by_mykad_type)+ ": Invalid MYKID 3");
                            }
                        }
                        catch (Exception cc){
                            obj.put("MYKID_JPN_CardVer", "MYKID EXCEPTION: " + cc.getMessage());
                        }

                        // Unlike read_MyKad, the success message is logged before any field is
                        // extracted.
                        if (result_ret == 0) {

                            updatemessage("Baca MYKID --- Berjaya", 1);

                            try
                            {
                                /*Extract Fields*/
                                byte[] by_name;

                            /* Baby Birth Certificate No. of size 15 */
                                try
                                {
                                    // processData first gets the birth certificate number. A
                                    // successful KPT read just below overwrites it, and a failed
                                    // one leaves the certificate number in place.
                                    this.birthcertno = (new String(mykadLib.MYKID_Get_Field(58))).substring(0, 15);
                                    item_result[0] = 1;
                                    processData = this.birthcertno;
                                    obj.put("BirthCertNo", birthcertno);
                                }
                                catch (Exception e){
                                    this.birthcertno = "";
                                    item_result[0] = -1;
                                    obj.put("BirthCertNo", "EXCEPTION:" + e.getMessage());
                                }

                            /* Baby KPT No. of size 12 */
                                try
                                {
                                    this.kptno = (new String(mykadLib.MYKID_Get_Field(59))).substring(0, 12);
                                    // This read also writes index 0, so the final flag reflects
                                    // the KPT read alone.
                                    item_result[0] = 1;
                                    this.processData = this.kptno;
                                    obj.put("KPTNo", kptno);
                                }
                                catch (Exception e){
                                    this.kptno = "";
                                    item_result[0] = -1;
                                    obj.put("KPTNo", "EXCEPTION:" + e.getMessage());
                                }


                            /* Non-Transliterated Name */
                                try
                                {
                                    // Same handling as the MyKad name: the last two bytes are
                                    // dropped, more than 3 bytes are needed, and the bytes are
                                    // filtered, under the key Name.
                                    by_name = mykadLib.MYKID_Get_Field(60);
                                    if (by_name.length > 3) {
                                        byte[] by_name_r = new byte[by_name.length - 2];
                                        System.arraycopy(by_name, 0, by_name_r, 0, by_name_r.length);
                                        byte[] by_name_r2 = filter_chara(by_name_r);
                                        this.name = (new String(by_name_r2));
                                        item_result[1] = 1;
                                        obj.put("Name", name);
                                    } else {
                                        this.name = "";
                                        item_result[1] = -1;
                                        obj.put("Name", "-none-");
                                    }
                                }
                                catch (Exception e){
                                    this.name = "";
                                    item_result[1] = -1;
                                    obj.put("Name", "EXCEPTION:" + e.getMessage());
                                }

                            /* Baby Gender */
                                try
                                {
                                    // Gender keeps one character; an empty field throws and is
                                    // recorded as an exception.
                                    this.gender = (new String(mykadLib.MYKID_Get_Field(61))).substring(0, 1);
                                    obj.put("Gender", gender);
                                }
                                catch (Exception e){
                                    obj.put("Gender", "EXCEPTION:" + e.getMessage());
                                }

                            /* Citizenship */
                                try
                                {
                                    // Citizenship is cut to 17 characters, and birth state to 25
                                    // just below. Their catches leave the old values in place.
                                    this.citizenship = (new String(mykadLib.MYKID_Get_Field(62))).substring(0, 17);
                                    obj.put("Citizenship", citizenship);
                                }
                                catch (Exception e){
                                    obj.put("Citizenship", "EXCEPTION:" + e.getMessage());
                                }

                            /* Baby Birth State  */
                                try
                                {
                                    this.birthstate = (new String(mykadLib.MYKID_Get_Field(63))).substring(0, 25);
                                    obj.put("BirthState", birthstate);
                                }
                                catch (Exception e){
                                    obj.put("BirthState", "EXCEPTION:" + e.getMessage());
                                }


                                /* Baby Address 1 */
                                try
                                {
                                    // The three address lines are filtered and cut to 30
                                    // characters, and are cleared on failure, as in read_MyKad.
                                    byte[] by_addr1 = mykadLib.MYKID_Get_Field(64);
                                    byte[] by_addr1_r = filter_chara(by_addr1);
                                    this.addr1 = (new String(by_addr1_r)).substring(0, 30);
                                    item_result[2] = 1;
                                    obj.put("Address1", addr1);
                                }
                                catch (Exception e){
                                    this.addr1 = "";
                                    item_result[2] = -1;
                                    obj.put("Address1", "EXCEPTION:" + e.getMessage());
                                }

                                /* Baby Address 2 */
                                try
                                {
                                    byte[] by_addr2 = mykadLib.MYKID_Get_Field(65);
                                    byte[] by_addr2_r = filter_chara(by_addr2);
                                    this.addr2 = (new String(by_addr2_r)).substring(0, 30);
                                    item_result[3] = 1;
                                    obj.put("Address2", addr2);
                                }
                                catch (Exception e){
                                    this.addr2 = "";
                                    item_result[3] = -1;
                                    obj.put("Address2", "EXCEPTION:" + e.getMessage());
                                }

                                /* Baby Address 3 */
                                try
                                {
                                    byte[] by_addr3 = mykadLib.MYKID_Get_Field(66);
                                    byte[] by_addr3_r = filter_chara(by_addr3);
                                    this.addr3 = (new String(by_addr3_r)).substring(0, 30);
                                    item_result[4] = 1;
                                    obj.put("Address3", addr3);
                                }
                                catch (Exception e){
                                    this.addr3 = "";
                                    item_result[4] = -1;
                                    obj.put("Address3", "EXCEPTION:" + e.getMessage());
                                }

                            /* Baby Postcode */
                                try
                                {
                                    // Postcode is filtered and not cut. An empty field sets it to
                                    // an empty string and flags index 5.
                                    byte[] postcodeX = mykadLib.MYKID_Get_Field(67);
                                    if (postcodeX.length > 0) {

                                        byte[] by_addrx_r = filter_chara(postcodeX);
                                        this.postcode = (new String(by_addrx_r));
                                        item_result[5] = 1;
                                        obj.put("Postcode", postcode);
                                    } else {
                                        item_result[5] = -1;
                                        postcode = "";
                                        obj.put("Postcode", postcode);
                                    }
                                }
                                catch (Exception e){
                                    item_result[5] = -1;
                                    obj.put("Postcode", "EXCEPTION:" + e.getMessage());
                                }
                                /* Baby City */
                                try
                                {
                                    // City and state are cut to 25 and 30 characters, and flag
                                    // indexes 6 and 7.
                                    this.city = (new String(mykadLib.MYKID_Get_Field(68))).substring(0, 25);
                                    item_result[6] = 1;
                                    obj.put("City", city);
                                }
                                catch (Exception e){
                                    item_result[6] = -1;
                                    obj.put("City", "EXCEPTION:" + e.getMessage());
                                }


                            /* Baby State */
                                try
                                {
                                    this.state = (new String(mykadLib.MYKID_Get_Field(69))).substring(0, 30);
                                    item_result[7] = 1;
                                    obj.put("State", state);
                                }
                                catch (Exception e){
                                    item_result[7] = -1;
                                    obj.put("State", "EXCEPTION:" + e.getMessage());
                                }


                                /* father religion */
                                try
                                {
                                    // Both parents' religions are cut to 14 characters.
                                    this.fatherreligion = (new String(mykadLib.MYKID_Get_Field(70))).substring(0, 14);
                                    obj.put("FatherReligion", fatherreligion);
                                }
                                catch (Exception e){
                                    obj.put("FatherReligion", "EXCEPTION:" + e.getMessage());
                                }

                                /* mother religion */
                                try
                                {
                                    this.motherreligion = (new String(mykadLib.MYKID_Get_Field(71))).substring(0, 14);
                                    obj.put("MotherReligion", motherreligion);
                                }
                                catch (Exception e){
                                    obj.put("MotherReligion", "EXCEPTION:" + e.getMessage());
                                }

                                /* Baby Date of Birth */
                                try
                                {
                                    // Dates and the time of birth are all cut to 8 characters,
                                    // unlike the 10-character MyKad dates.
                                    this.birthdate = (new String(mykadLib.MYKID_Get_Field(72))).substring(0, 8);
                                    obj.put("BirthDate", birthdate);
                                }
                                catch (Exception e){
                                    obj.put("BirthDate", "EXCEPTION:" + e.getMessage());
                                }

                                /* Baby Time of Birth */
                                try
                                {
                                    this.birthtime = (new String(mykadLib.MYKID_Get_Field(73))).substring(0, 8);
                                    obj.put("BirthTime", birthtime);
                                }
                                catch (Exception e){
                                    obj.put("BirthTime", "EXCEPTION:" + e.getMessage());
                                }

                                /* Baby Hospital Name */
                                try
                                {
                                    // Both birth place fields allow 40 characters.
                                    this.birthplace1 = (new String(mykadLib.MYKID_Get_Field(74))).substring(0, 40);
                                    obj.put("BirthPlace1", birthplace1);
                                }
                                catch (Exception e){
                                    obj.put("BirthPlace1", "EXCEPTION:" + e.getMessage());
                                }

                                /* Baby Place of Birth */
                                try
                                {
                                    this.birthplace2 = (new String(mykadLib.MYKID_Get_Field(75))).substring(0, 40);
                                    obj.put("BirthPlace2", birthplace2);
                                }
                                catch (Exception e){
                                    obj.put("BirthPlace2", "EXCEPTION:" + e.getMessage());
                                }

                                /* Baby Date of Registration */
                                try
                                {
                                    this.dateregistration = (new String(mykadLib.MYKID_Get_Field(76))).substring(0, 8);
                                    obj.put("DateRegistration", dateregistration);
                                }
                                catch (Exception e){
                                    obj.put("DateRegistration", "EXCEPTION:" + e.getMessage());
                                }

                                /* Baby New Name */
                                try
                                {
                                    // New names allow 150 characters. A shorter decoded string
                                    // throws and is recorded as an exception rather than stored.
                                    this.newname = (new String(mykadLib.MYKID_Get_Field(77))).substring(0, 150);
                                    obj.put("NewName", newname);
                                }
                                catch (Exception e){
                                    obj.put("NewName", "EXCEPTION:" + e.getMessage());
                                }

                                /* Baby New Address */
                                try
                                {
                                    // The new address lines are cut to 30 characters with no
                                    // filter_chara pass, unlike the baby address lines above.
                                    this.newaddr1 = (new String(mykadLib.MYKID_Get_Field(78))).substring(0, 30);
                                    obj.put("NewAddress1", newaddr1);
                                }
                                catch (Exception e){
                                    obj.put("NewAddress1", "EXCEPTION:" + e.getMessage());
                                }

                                /* Baby New Address 2*/
                                try
                                {
                                    this.newaddr2 = (new String(mykadLib.MYKID_Get_Field(79))).substring(0, 30);
                                    obj.put("NewAddress2", newaddr2);
                                }
                                catch (Exception e){
                                    obj.put("NewAddress2", "EXCEPTION:" + e.getMessage());
                                }

                                /* Baby New Address 3*/
                                try
                                {
                                    this.newaddr3 = (new String(mykadLib.MYKID_Get_Field(80))).substring(0, 30);
                                    obj.put("NewAddress3", newaddr3);
                                }
                                catch (Exception e){
                                    obj.put("NewAddress3", "EXCEPTION:" + e.getMessage());
                                }

                                /* Baby New Postcode */
                                try
                                {
                                    // The new postcode is cut to 5 characters without filtering,
                                    // unlike the baby postcode, which is filtered and kept whole.
                                    this.newpostcode = (new String(mykadLib.MYKID_Get_Field(81))).substring(0, 5);
                                    obj.put("NewPostcode", newpostcode);
                                }
                                catch (Exception e){
                                    obj.put("NewPostcode", "EXCEPTION:" + e.getMessage());
                                }

                                /* Baby New City */
                                try
                                {
                                    this.newcity = (new String(mykadLib.MYKID_Get_Field(82))).substring(0, 30);
                                    obj.put("NewCity", newcity);
                                }
                                catch (Exception e){
                                    obj.put("NewCity", "EXCEPTION:" + e.getMessage());
                                }

                                /* Baby New State */
                                try
                                {
                                    // Stored only in obj; this class has no public field for the
                                    // new state.
                                    String newstate = (new String(mykadLib.MYKID_Get_Field(83))).substring(0, 30);
                                    obj.put("NewState", newstate);
                                }
                                catch (Exception e){
                                    obj.put("NewState", "EXCEPTION:" + e.getMessage());
                                }

                                /* mother kpt number */
                                try
                                {
                                    // Mother's data follows: KPT 12, document number 15, document
                                    // type 50, name 150, birth date 8, residence type 23 and race
                                    // 30 characters.
                                    this.motherkpt = (new String(mykadLib.MYKID_Get_Field(84))).substring(0, 12);
                                    obj.put("MotherKPT", motherkpt);
                                }
                                catch (Exception e){
                                    obj.put("MotherKPT", "EXCEPTION:" + e.getMessage());
                                }

                                /* mother Document No */
                                try
                                {
                                    this.motherdocno = (new String(mykadLib.MYKID_Get_Field(85))).substring(0, 15);
                                    obj.put("MotherDocNo", motherdocno);
                                }
                                catch (Exception e){
                                    obj.put("MotherDocNo", "EXCEPTION:" + e.getMessage());
                                }

                                /* mother Document Type */
                                try
                                {
                                    this.motherdoctype = (new String(mykadLib.MYKID_Get_Field(86))).substring(0, 50);
                                    obj.put("MotherDocType", motherdoctype);
                                }
                                catch (Exception e){
                                    obj.put("MotherDocType", "EXCEPTION:" + e.getMessage());
                                }

                                /* mother  Name */
                                try
                                {
                                    this.mothername = (new String(mykadLib.MYKID_Get_Field(87))).substring(0, 150);
                                    obj.put("MotherName", mothername);
                                }
                                catch (Exception e){
                                    obj.put("MotherName", "EXCEPTION:" + e.getMessage());
                                }

                                /* mother Birth Date */
                                try
                                {
                                    this.motherbirthdate = (new String(mykadLib.MYKID_Get_Field(88))).substring(0, 8);
                                    obj.put("MotherBirthDate", motherbirthdate);
                                }
                                catch (Exception e){
                                    obj.put("MotherBirthDate", "EXCEPTION:" + e.getMessage());
                                }

                                /* mother Residence Type */
                                try
                                {
                                    this.motherresidencetype = (new String(mykadLib.MYKID_Get_Field(89))).substring(0, 23);
                                    obj.put("MotherResidenceType", motherresidencetype);
                                }
                                catch (Exception e){
                                    obj.put("MotherResidenceType", "EXCEPTION:" + e.getMessage());
                                }

                                /* mother Race */
                                try
                                {
                                    this.motherrace = (new String(mykadLib.MYKID_Get_Field(90))).substring(0, 30);
                                    obj.put("MotherRace", motherrace);
                                }
                                catch (Exception e){
                                    obj.put("MotherRace", "EXCEPTION:" + e.getMessage());
                                }

                                /* father kpt number */
                                try
                                {
                                    // Father's data uses the same widths as the mother's, except
                                    // the document type, which is cut to 15 characters.
                                    this.fatherkpt = (new String(mykadLib.MYKID_Get_Field(91))).substring(0, 12);
                                    obj.put("FatherKPT", fatherkpt);
                                }
                                catch (Exception e){
                                    obj.put("FatherKPT", "EXCEPTION:" + e.getMessage());
                                }

                                /* father Document No */
                                try
                                {
                                    this.fatherdocno = (new String(mykadLib.MYKID_Get_Field(92))).substring(0, 15);
                                    obj.put("FatherDocNo", fatherdocno);
                                }
                                catch (Exception e){
                                    obj.put("FatherDocNo", "EXCEPTION:" + e.getMessage());
                                }

                                /* father Document Type */
                                try
                                {
                                    this.fatherdoctype = (new String(mykadLib.MYKID_Get_Field(93))).substring(0, 15);
                                    obj.put("FatherDocType", fatherdoctype);
                                }
                                catch (Exception e){
                                    obj.put("FatherDocType", "EXCEPTION:" + e.getMessage());
                                }

                                /* father Name */
                                try
                                {
                                    this.fathername = (new String(mykadLib.MYKID_Get_Field(94))).substring(0, 150);
                                    obj.put("FatherName", fathername);
                                }
                                catch (Exception e){
                                    obj.put("FatherName", "EXCEPTION:" + e.getMessage());
                                }

                                /* father Birth Date */
                                try
                                {
                                    this.fatherbirthdate = (new String(mykadLib.MYKID_Get_Field(95))).substring(0, 8);
                                    obj.put("FatherBirthDate", fatherbirthdate);
                                }
                                catch (Exception e){
                                    obj.put("FatherBirthDate", "EXCEPTION:" + e.getMessage());
                                }

                                /* father Residence Type */
                                try
                                {
                                    this.fatherresidencetype = (new String(mykadLib.MYKID_Get_Field(96))).substring(0, 23);
                                    obj.put("FatherResidenceType", fatherresidencetype);
                                }
                                catch (Exception e){
                                    obj.put("FatherResidenceType", "EXCEPTION:" + e.getMessage());
                                }

                                /* father Race */
                                try
                                {
                                    this.fatherrace = (new String(mykadLib.MYKID_Get_Field(97))).substring(0, 30);
                                    obj.put("FatherRace", fatherrace);
                                }
                                catch (Exception e){
                                    obj.put("FatherRace", "EXCEPTION:" + e.getMessage());
                                }

                                /* Baby Registration Location */
                                try
                                {
                                    // Registration location is cut to 30 characters.
                                    this.registrationloc = (new String(mykadLib.MYKID_Get_Field(98))).substring(0, 30);
                                    obj.put("RegistrationLoc", registrationloc);
                                }
                                catch (Exception e){
                                    obj.put("RegistrationLoc", "EXCEPTION:" + e.getMessage());
                                }

                                /* serialnumber */
                                try
                                {
                                    // The serial number comes from field 142, outside the 56 to 98
                                    // range, and is cut to 50 characters.
                                    this.serialnumber = (new String(mykadLib.MYKID_Get_Field(142))).substring(0, 50);
                                    obj.put("SerialNumber", serialnumber);
                                }
                                catch (Exception e){
                                    obj.put("SerialNumber", "EXCEPTION:" + e.getMessage());
                                }

                                /* End of read from Smart Card */
                                try
                                {
                                    // Field 56 is read last into ALL and cut to 1024 characters.
                                    // Any shorter decoding throws and records an exception
                                    // instead.
                                    all = (new String(mykadLib.MYKID_Get_Field(56))).substring(0, 1024);
                                    obj.put("ALL", all);
                                }
                                catch (Exception e){
                                    obj.put("ALL", "EXCEPTION:" + e.getMessage());
                                }

                                // The success path powers the card off and closes the reader here,
                                // then returns 0 from inside the try.
                                mykadLib.user_scr_powerOffCard();
                                delay_sub(1000);
                                mykadLib.user_scr_closeReader();
                                delay_sub(1000);
                                return 0;
                            }
                            catch (Exception e) {

                                // After this catch, control falls through to the shared power-off
                                // below, and the method returns -1.
                                obj.put("CARDREAD", "EXCEPTION:" + e.getMessage());
                            }

                        } else {
                            updatemessage("Baca MYKID --- Gagal", 2);

                        }
                    } else {
                        updatemessage("Baca MYKID --- FGagal (Tidak Berjaya Mengesan Kad)", 2);

                    }
                } else {
                    updatemessage("Baca MYKID --- Gagal (Tidak Berjaya Mengesan Kad)", 2);
                }
                // Reached after a present card whose read failed, had no ATR or threw during
                // extraction.
                mykadLib.user_scr_powerOffCard();
                delay_sub(1000);
                mykadLib.user_scr_closeReader();
                delay_sub(1000);
                return -1;
            } else {

                updatemessage("Baca MYKID --- Gagal (Tidak Berjaya Mengesan Kad)", 2);
            }

        } else {
            updatemessage("Baca MYKID --- Gagal (Tidak Berjaya Membuka Smart Card Reader)", 2);
        }
        return -1;
    }


    /**
     * Stores the text under the TOAST key of obj and shows nothing on screen. A second call
     * overwrites the first.
     */
    private void showToastMessage(String tex, int len) throws JSONException {
        obj.put("TOAST", tex);
    }

    /**
     * Adds " >>> " and the message to processMessage. After messages "a" and "b", it reads " >>> a
     * >>> b".
     */
    private void updatemessage(String pmsg, int pcolor) {
        String msgx = " >>> " + pmsg;
        processMessage = processMessage + msgx;
    }


    /**
     * Blocks the calling thread for ms milliseconds. An interrupt ends the wait early and is
     * swallowed, so the caller carries on as if the time had passed. A normal successful read
     * sleeps about three seconds in total.
     */
    public void delay_sub(int ms) {
        try {
            Thread.sleep(ms);
        } catch (Exception e) {

        }
    }


    /**
     * Returns a copy of the same length with every byte outside printable ASCII 32 to 126 replaced
     * by a space. Java bytes are signed, so 0x80 to 0xFF are negative and also become spaces:
     * {0x41, 0x00, 0xC9} gives {0x41, 0x20, 0x20}. A null array throws.
     */
    public byte[] filter_chara(byte[] tmp_byte) {
        int i_len = tmp_byte.length;
        byte[] by_resp = new byte[i_len];
        for (int ii = 0; ii < i_len; ii++) {
            if (tmp_byte[ii] < 32 || tmp_byte[ii] > 126) {
                by_resp[ii] = 32;
            } else {
                by_resp[ii] = tmp_byte[ii];
            }

        }
        return by_resp;
    }

    /**
     * Uppercase hex of the first len bytes, two digits per byte. BigInteger with signum 1 reads
     * the bytes as unsigned, and the zero-padded width of 2 times len keeps leading zero bytes.
     * For example, {0x00, 0x0F} with len 2 gives 15, and %04X gives 000F.
     */
    public  String toHex (byte[] array,int len) {
        String hex = "";
        // A len of 0 or less returns an empty string. A len beyond the array's length makes
        // arraycopy throw.
        if(len > 0) {
            byte[] k = new byte[len];
            System.arraycopy(array, 0, k, 0, len);

            BigInteger bi = new BigInteger(1, k);
            hex = String.format("%0" + (k.length << 1) + "X", bi);
        }

        return  hex;
    }

}
