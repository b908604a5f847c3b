package com.jallato.mtu;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.BatteryManager;

import com.dramevik.contactcardreader.ContactCardReaderService;
import com.dramevik.peripherals.PeripheralsPowerService;

import org.robolectric.RuntimeEnvironment;

/**
 * The handheld's part under Robolectric: binds the service stand-ins to the intents the app uses, sends the sticky
 * battery broadcast and grants the storage permissions, as the handheld does for the app.
 */
public final class Handheld {
    public final PeripheralsPowerService peripherals = new PeripheralsPowerService();
    public final ContactCardReaderService cardReader = new ContactCardReaderService();
    private final Application app = RuntimeEnvironment.getApplication();

    public static Handheld install() {
        Handheld handheld = new Handheld();
        handheld.bind("dramevik.intent.action.CONN_PERIPHERALS_SERVICE_AIDL", "com.android.settings", handheld.peripherals);
        handheld.bind("dramevik.intent.action.CONN_CCREADER_SERVICE_AIDL", "com.dramevik.contactcardreader", handheld.cardReader);
        // Status discharging with plugged 0 means running on battery; a receiver registered after
        // this gets this intent at once, because the broadcast is sticky.
        handheld.battery(BatteryManager.BATTERY_STATUS_DISCHARGING, 0);
        shadowOf(handheld.app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return handheld;
    }

    private void bind(String action, String pkg, android.os.IBinder service) {
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(action).setPackage(pkg),
                new ComponentName(pkg, service.getClass().getName()), service);
    }

    /**
     * Each call replaces the sticky intent, so later readers see only the newest status and
     * plugged pair.
     */
    public void battery(int status, int plugged) {
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_STATUS, status).putExtra(BatteryManager.EXTRA_PLUGGED, plugged));
    }
}
