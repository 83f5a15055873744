// Stand-in for the Honeywell AIDC SDK (it fronts the device's own scanning service; no registry serves it): the members the app calls, and the hardware's part.
package com.honeywell.aidc;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class BarcodeReader {

    public interface TriggerListener {
        void onTriggerEvent(TriggerStateChangeEvent event);
    }

    public interface BarcodeListener {
        void onBarcodeEvent(BarcodeReadEvent event);

        void onFailureEvent(BarcodeFailureEvent event);
    }

    private final BarcodeReaderInfo info;
    private final Map<String, Object> properties = new HashMap<>();
    private final List<TriggerListener> triggerListeners = new CopyOnWriteArrayList<>();
    private final List<BarcodeListener> barcodeListeners = new CopyOnWriteArrayList<>();
    private boolean claimed;
    private boolean closed;
    private boolean decoding;

    BarcodeReader(BarcodeReaderInfo info) {
        this.info = info;
    }

    public synchronized void setProperty(String name, boolean value) {
        properties.put(name, value);
    }

    public synchronized void setProperty(String name, String value) {
        properties.put(name, value);
    }

    public synchronized void setProperties(Map<String, Object> values) {
        properties.putAll(values);
    }

    public synchronized boolean getBooleanProperty(String name) {
        return Boolean.TRUE.equals(properties.get(name));
    }

    public void addTriggerListener(TriggerListener listener) {
        triggerListeners.add(listener);
    }

    public void addBarcodeListener(BarcodeListener listener) {
        barcodeListeners.add(listener);
    }

    public synchronized void claim() throws ScannerUnavailableException {
        if (closed) {
            throw new ScannerUnavailableException("Reader closed: " + info.getName());
        }
        claimed = true;
    }

    public synchronized void release() {
        claimed = false;
        decoding = false;
    }

    public synchronized void close() {
        release();
        closed = true;
        AidcManager.openReaders.remove(this);
    }

    private void checkClaimed() throws ScannerNotClaimedException {
        if (!claimed) {
            throw new ScannerNotClaimedException("Reader not claimed: " + info.getName());
        }
    }

    /**
     * Only checks the claim; the Honeywell reader also switches its aimer on or off, which this
     * stub does not.
     */
    public synchronized void aim(boolean on) throws ScannerNotClaimedException, ScannerUnavailableException {
        checkClaimed();
    }

    /**
     * Only checks the claim; the Honeywell reader also switches its illumination on or off, which
     * this stub does not.
     */
    public synchronized void light(boolean on) throws ScannerNotClaimedException, ScannerUnavailableException {
        checkClaimed();
    }

    public synchronized void decode(boolean on) throws ScannerNotClaimedException, ScannerUnavailableException {
        checkClaimed();
        decoding = on;
    }

    void triggerChanged(boolean pulled) {
        synchronized (this) {
            if (!claimed) {
                return;
            }
        }
        for (TriggerListener listener : triggerListeners) {
            listener.onTriggerEvent(new TriggerStateChangeEvent(pulled));
        }
    }

    void barcodeShown(String data, String codeId) {
        synchronized (this) {
            if (!decoding) {
                return;
            }
        }
        for (BarcodeListener listener : barcodeListeners) {
            if (data == null) {
                listener.onFailureEvent(new BarcodeFailureEvent(new Date().toString()));
            } else {
                listener.onBarcodeEvent(new BarcodeReadEvent(data, codeId));
            }
        }
    }
}
