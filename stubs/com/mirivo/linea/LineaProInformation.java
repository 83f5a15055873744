// Stand-in for the Linea scanner SDK (the device's driver, served by no registry): the members the app calls, and the hardware's part.
package com.mirivo.linea;

public class LineaProInformation {

    private final String name;
    private final String model;
    private final String serialNumber;
    private final String version;

    LineaProInformation(String name, String model, String serialNumber, String version) {
        this.name = name;
        this.model = model;
        this.serialNumber = serialNumber;
        this.version = version;
    }

    public String getName() {
        return name;
    }

    public String getModel() {
        return model;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public String getVersion() {
        return version;
    }
}
