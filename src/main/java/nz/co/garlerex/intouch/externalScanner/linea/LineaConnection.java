package nz.co.garlerex.intouch.externalScanner.linea;

import com.mirivo.linea.LineaPro;

/**
 * Told by LineaService when the Linea device opens or goes, and what the service logs.
 */
public interface LineaConnection {
    void onLineaConnected(LineaPro lineaPro);

    void onLineaDisconnected(LineaPro lineaPro);

    void onLineaDebug(String log);
}
