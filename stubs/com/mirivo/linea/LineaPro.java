// Stand-in for the Linea scanner SDK (the device's driver, served by no registry): the members the app calls, and the hardware's part.
package com.mirivo.linea;

import android.hardware.usb.UsbAccessory;

import com.mirivo.barcode.Barcode;

/**
 * A Linea device opened over its USB accessory. Its identity comes from the accessory; its state is
 * what the app and the hardware's part set.
 */
public class LineaPro {

    public interface BarcodeListener {
        void onReadBarcode(Barcode barcode);
    }

    public interface ButtonListener {
        void onButtonStateChanged(int button, boolean pressed);
    }

    public static class BatteryInfo {

        public static class Fuelgauge {
            private final int stateOfCharge;

            Fuelgauge(int stateOfCharge) {
                this.stateOfCharge = stateOfCharge;
            }

            public int getStateOfCharge() {
                return stateOfCharge;
            }
        }

        private final Fuelgauge fuelgauge;
        private final boolean charging;

        BatteryInfo(int stateOfCharge, boolean charging) {
            this.fuelgauge = new Fuelgauge(stateOfCharge);
            this.charging = charging;
        }

        public Fuelgauge getFuelgauge() {
            return fuelgauge;
        }

        public boolean isCharging() {
            return charging;
        }
    }

    private final LineaProInformation information;
    private boolean connected;
    private BarcodeListener barcodeListener;
    private ButtonListener buttonListener;
    private boolean scanButtonEnabled = true;
    private int stateOfCharge = 100;
    private boolean charging;
    private boolean batteryChargeEnabled;
    private boolean autoOffEnabled;
    private int autoOffTime;
    private int beeps;
    private int vibrations;

    public LineaPro(UsbAccessory accessory) {
        information = new LineaProInformation(accessory.getDescription(), accessory.getModel(), accessory.getSerial(), accessory.getVersion());
    }

    public synchronized void connect() {
        connected = true;
    }

    public synchronized void disconnect() {
        connected = false;
    }

    private void checkConnected() {
        if (!connected) {
            throw new IllegalStateException("Linea not connected");
        }
    }

    public synchronized void setBarcodeListener(BarcodeListener listener) {
        barcodeListener = listener;
    }

    public synchronized void setButtonListener(ButtonListener listener) {
        buttonListener = listener;
    }

    /** The stand-in's beeps are instant: nothing is left sounding to stop. */
    public synchronized void bcStopBeep() {
        checkConnected();
    }

    /** The stand-in's reads are instant: no scan is left running to stop. */
    public synchronized void bcStopScan() {
        checkConnected();
    }

    public synchronized void enableScanButton(boolean enabled) {
        checkConnected();
        scanButtonEnabled = enabled;
    }

    public synchronized boolean isScanButtonEnabled() {
        return scanButtonEnabled;
    }

    public synchronized BatteryInfo getBatteryInfo() {
        checkConnected();
        return new BatteryInfo(stateOfCharge, charging);
    }

    public synchronized LineaProInformation getInformation() {
        checkConnected();
        return information;
    }

    public synchronized boolean isBatteryChargeEnabled() {
        checkConnected();
        return batteryChargeEnabled;
    }

    public synchronized void startVibrator(int milliseconds) {
        checkConnected();
        vibrations++;
    }

    public synchronized void beep(int volume, int[] data) {
        checkConnected();
        beeps++;
    }

    public synchronized void setAutoOffTime(boolean enabled, int seconds) {
        checkConnected();
        autoOffEnabled = enabled;
        autoOffTime = seconds;
    }

    public synchronized boolean isAutoOffEnabled() {
        return autoOffEnabled;
    }

    public synchronized int getAutoOffTime() {
        return autoOffTime;
    }

    public synchronized int getBeeps() {
        return beeps;
    }

    public synchronized int getVibrations() {
        return vibrations;
    }

    // The hardware's part.

    /** The battery's charge and whether it charges, and whether it charges the phone. */
    public synchronized void setBattery(int stateOfCharge, boolean charging, boolean batteryChargeEnabled) {
        this.stateOfCharge = stateOfCharge;
        this.charging = charging;
        this.batteryChargeEnabled = batteryChargeEnabled;
    }

    /** A barcode read with the scan button; a locked button reads nothing. */
    public synchronized void readBarcode(String data, String type) {
        if (connected && scanButtonEnabled && barcodeListener != null) {
            barcodeListener.onReadBarcode(new Barcode(data, type));
        }
    }

    public synchronized void pressButton(int button, boolean pressed) {
        if (connected && buttonListener != null) {
            buttonListener.onButtonStateChanged(button, pressed);
        }
    }
}
