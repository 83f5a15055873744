// Stand-in for the Honeywell AIDC SDK (it fronts the device's own scanning service; no registry serves it): the members the app calls, and the hardware's part.
package com.honeywell.aidc;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The device's scanning service: the readers attached to the device, and the readers opened on
 * them.
 */
public final class AidcManager {

    public interface CreatedCallback {
        void onCreated(AidcManager aidcManager);
    }

    private static final List<BarcodeReaderInfo> attachedDevices = new CopyOnWriteArrayList<>();
    static final List<BarcodeReader> openReaders = new CopyOnWriteArrayList<>();
    private final List<BarcodeReader> readers = new ArrayList<>();

    private AidcManager() {
    }

    public static void create(Context context, CreatedCallback callback) {
        callback.onCreated(new AidcManager());
    }

    public List<BarcodeReaderInfo> listConnectedBarcodeDevices() {
        return new ArrayList<>(attachedDevices);
    }

    public synchronized BarcodeReader createBarcodeReader(String name) {
        for (BarcodeReaderInfo info : attachedDevices) {
            if (info.getName().equals(name)) {
                BarcodeReader reader = new BarcodeReader(info);
                readers.add(reader);
                openReaders.add(reader);
                return reader;
            }
        }
        throw new IllegalArgumentException("No barcode device named " + name);
    }

    public synchronized void close() {
        for (BarcodeReader reader : readers) {
            reader.close();
        }
        readers.clear();
    }

    // The hardware's part.

    public static void attachBarcodeDevice(BarcodeReaderInfo info) {
        attachedDevices.add(info);
    }

    public static void detachBarcodeDevices() {
        attachedDevices.clear();
        for (BarcodeReader reader : openReaders) {
            reader.close();
        }
    }

    /** The trigger is pulled (true) or let go (false). */
    public static void pullTrigger(boolean pulled) {
        for (BarcodeReader reader : openReaders) {
            reader.triggerChanged(pulled);
        }
    }

    /** A barcode shown to the readers; null data is one they can't read. */
    public static void showBarcode(String data, String codeId) {
        for (BarcodeReader reader : openReaders) {
            reader.barcodeShown(data, codeId);
        }
    }
}
