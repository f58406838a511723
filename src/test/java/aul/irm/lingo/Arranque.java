package aul.irm.lingo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import servidor.Peticion;

/**
 * Runs the app in its host, doing Android's and Firebase's part; kept out of the default test run:
 * mvn -B -q test -Dtest=Arranque -Dtoken=... -Dpush='{"mensaje":...}'
 */
@RunWith(RobolectricTestRunner.class)
public class Arranque {

    @Test
    public void arrancar() throws Exception {
        // Port 0 lets the system pick a free port, and url() then reports the one chosen.
        Peticion servidor = new Peticion(0);
        Context app = RuntimeEnvironment.getApplication();
        // commit() writes synchronously, so the server address is stored before onNewToken runs.
        app.getSharedPreferences("triviados", Context.MODE_PRIVATE).edit()
                .putString("servidor", servidor.url()).commit();

        // Setting up the splash first fills PantallaSplash's static fields before any notification
        // is built.
        Robolectric.buildActivity(PantallaSplash.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        MyFirebaseMessagingService service = Robolectric.setupService(MyFirebaseMessagingService.class);

        service.onNewToken(System.getProperty("token", "token-arranque"));
        System.out.println("Servidor: " + servidor.registros());
        servidor.parar();

        JSONObject push = new JSONObject(System.getProperty("push",
                "{\"mensaje\":\"invitacion_partida\",\"nombreContrincante\":\"Ana\",\"idPartida\":\"42\"}"));
        Map<String, String> data = new HashMap<>();
        // Each top-level key of the push JSON becomes one entry of the data map, so the push
        // property must be a JSON object.
        for (Iterator<String> claves = push.keys(); claves.hasNext(); ) {
            String clave = claves.next();
            data.put(clave, push.getString(clave));
        }
        service.onMessageReceived(new RemoteMessage("arranque", data));

        // Lists every notification the shadow manager recorded, with the extras of the intent its
        // content PendingIntent would send.
        for (Notification n : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications()) {
            Bundle extras = shadowOf(n.contentIntent).getSavedIntent().getExtras();
            StringBuilder abre = new StringBuilder();
            for (String clave : extras.keySet()) {
                abre.append(' ').append(clave).append('=').append(extras.get(clave));
            }
            System.out.println("Notificacion: " + n.extras.getString(Notification.EXTRA_TITLE)
                    + " | " + n.extras.getCharSequence(Notification.EXTRA_TEXT)
                    + " | canal " + n.getChannelId() + " | abre PantallaSplash con" + abre);
        }
        // ShadowLog holds every log line of the run, including the engine-bridge lines and the
        // service's own.
        for (ShadowLog.LogItem log : ShadowLog.getLogs()) {
            System.out.println("Log " + log.tag + ": " + log.msg);
        }
    }
}
