// Stand-in for the Linea scanner SDK (the device's driver, served by no registry): the members the app calls, and the hardware's part.
package com.mirivo.barcode;

public class Barcode {

    private final String data;
    private final String type;

    public Barcode(String data, String type) {
        this.data = data;
        this.type = type;
    }

    public String getDataString() {
        return data;
    }

    public String getTypeString() {
        return type;
    }
}
