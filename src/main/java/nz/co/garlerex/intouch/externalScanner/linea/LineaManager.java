/*
 * Binds LineaService with BIND_AUTO_CREATE and, when its LocalBinder arrives, registers one
 * LineaConnection with the service; unbinding removes that connection before releasing the
 * binding. Calls must pair up: bindService does nothing while a binding is held, so a connection
 * passed then is ignored, and unbindService does nothing until one is held.
 */
package nz.co.garlerex.intouch.externalScanner.linea;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Binds LineaService and hands it one LineaConnection.
 */
public class LineaManager {

    /**
     * Non-null exactly while bound; both methods use it as their guard.
     */
    private ServiceConnection serviceConnection;
    private LineaService lineaService;
    private LineaConnection lineaConnection;

    public void bindService(Context context, final LineaConnection lineaConnection) {
        // Already bound: the service still holds the connection.
        if (serviceConnection != null) {
            return;
        }
        this.lineaConnection = lineaConnection;
        serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                lineaService = ((LineaService.LocalBinder) binder).getService();
                lineaService.addConnection(lineaConnection);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                lineaService = null;
            }
        };
        context.bindService(new Intent(context, LineaService.class), serviceConnection, Context.BIND_AUTO_CREATE);
    }

    public void unbindService(Context context) {
        if (serviceConnection == null) {
            return;
        }
        // If the service never connected, the connection was never added, so only the unbind below
        // is needed.
        if (lineaService != null) {
            lineaService.removeConnection(lineaConnection);
            lineaService = null;
        }
        context.unbindService(serviceConnection);
        serviceConnection = null;
    }
}
