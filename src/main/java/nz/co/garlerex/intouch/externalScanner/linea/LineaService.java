/*
 * Opens a USB accessory as a LineaPro when started with ACTION_USB_ACCESSORY_ATTACHED, and closes
 * it when that accessory is detached or the service is destroyed. It tells every registered
 * LineaConnection of each open, close and log line. Clients bind through LocalBinder and then call
 * addConnection. The device fields change only inside synchronized methods, and listeners sit in a
 * copy-on-write list so they can be added or removed while a notification loop runs.
 */
package nz.co.garlerex.intouch.externalScanner.linea;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.os.Binder;
import android.os.IBinder;

import com.mirivo.linea.LineaPro;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Opens the attached Linea accessory as a LineaPro and holds it while it is attached, telling each
 * bound LineaConnection when it opens and goes.
 */
public class LineaService extends Service {

    private final IBinder binder = new LocalBinder();
    /**
     * removeConnection is not synchronized, so the copy-on-write list is what keeps it apart from
     * the notify loops.
     */
    private final List<LineaConnection> connections = new CopyOnWriteArrayList<>();
    private LineaPro lineaPro;
    private UsbAccessory accessory;

    public class LocalBinder extends Binder {
        LineaService getService() {
            return LineaService.this;
        }
    }

    private final BroadcastReceiver detachReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            UsbAccessory detached = intent.getParcelableExtra(UsbManager.EXTRA_ACCESSORY);
            // Other detached accessories, and broadcasts without the extra, leave the open device
            // alone.
            if (detached != null && detached.equals(accessory)) {
                closeDevice();
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        registerReceiver(detachReceiver, new IntentFilter(UsbManager.ACTION_USB_ACCESSORY_DETACHED));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && UsbManager.ACTION_USB_ACCESSORY_ATTACHED.equals(intent.getAction())) {
            UsbAccessory attached = intent.getParcelableExtra(UsbManager.EXTRA_ACCESSORY);
            // A repeat start for the accessory already open keeps its LineaPro rather than
            // reconnecting.
            if (attached != null && !attached.equals(accessory)) {
                openDevice(attached);
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(detachReceiver);
        closeDevice();
        super.onDestroy();
    }

    synchronized void addConnection(LineaConnection connection) {
        connections.add(connection);
        // A listener that arrives after the device opened is told at once, so binding works
        // whether it comes before or after the attach.
        if (lineaPro != null) {
            connection.onLineaConnected(lineaPro);
        }
    }

    void removeConnection(LineaConnection connection) {
        connections.remove(connection);
    }

    private synchronized void openDevice(UsbAccessory attached) {
        closeDevice();
        lineaPro = new LineaPro(attached);
        lineaPro.connect();
        accessory = attached;
        debug("Linea opened: " + attached.getModel() + " " + attached.getSerial());
        for (LineaConnection connection : connections) {
            connection.onLineaConnected(lineaPro);
        }
    }

    private synchronized void closeDevice() {
        if (lineaPro == null) {
            return;
        }
        LineaPro closed = lineaPro;
        // Fields are cleared before disconnect and the callbacks run, so a listener that calls
        // back in sees no device.
        lineaPro = null;
        accessory = null;
        closed.disconnect();
        debug("Linea closed");
        for (LineaConnection connection : connections) {
            connection.onLineaDisconnected(closed);
        }
    }

    private void debug(String log) {
        for (LineaConnection connection : connections) {
            connection.onLineaDebug(log);
        }
    }
}
