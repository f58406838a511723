/*
 * Checks, under Robolectric, how MyFirebaseMessagingService turns data pushes into notifications
 * and registers new tokens. Each test starts from a freshly set up PantallaSplash and service. It
 * sends a push built from key/value pairs and reads back what the shadow NotificationManager
 * recorded. The token tests run the loopback Peticion server and read its registrations.
 * Preferences in the "triviados" file steer the service: notis, campana and agrupar change whether
 * and how notifications are posted, while servidor and user give where and for whom a token is
 * registered.
 */
package aul.irm.lingo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.firebase.messaging.RemoteMessage;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import servidor.Peticion;

@RunWith(RobolectricTestRunner.class)
public class MyFirebaseMessagingServiceTest {
    private MyFirebaseMessagingService service;
    private SharedPreferences prefs;
    private NotificationManager notificationManager;

    @Before
    public void setUp() {
        // The splash is set up first so that its static configuration exists before the service
        // builds notification text.
        Robolectric.buildActivity(PantallaSplash.class).setup();
        service = Robolectric.setupService(MyFirebaseMessagingService.class);
        // This is the same preferences file the service reads, so edits made here change what the
        // next push or token call does.
        prefs = service.getSharedPreferences("triviados", Context.MODE_PRIVATE);
        notificationManager = service.getSystemService(NotificationManager.class);
    }

    /**
     * Takes alternating keys and values. For example, push("mensaje", "Hola",
     * "nombreContrincante", "Ana") gives {mensaje=Hola, nombreContrincante=Ana}, and an odd count
     * throws ArrayIndexOutOfBoundsException on the last key. It returns every notification posted
     * so far in the test, not only the new one, so an empty list means none was posted at all.
     */
    private List<Notification> push(String... claveValor) {
        Map<String, String> data = new HashMap<>();
        for (int i = 0; i < claveValor.length; i += 2) {
            data.put(claveValor[i], claveValor[i + 1]);
        }
        service.onMessageReceived(new RemoteMessage("servidor", data));
        return shadowOf(notificationManager).getAllNotifications();
    }

    /**
     * Throws NullPointerException if the notification carries no text extra.
     */
    private static String texto(Notification notification) {
        return notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    @Test
    public void unPushDeDatosSeVuelveNotificacionQueAbrePantallaSplash() {
        // invitacion_partida is expected to expand, with the opponent's name, into "Ana te reta".
        List<Notification> publicadas = push("mensaje", "invitacion_partida",
                "nombreContrincante", "Ana", "idPartida", "42", "idUsuario", "7",
                "datosPartida", "tablero-42");

        assertEquals(1, publicadas.size());
        Notification notification = publicadas.get(0);
        assertEquals("Lingo", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Ana te reta", texto(notification));
        assertNotNull(notificationManager.getNotificationChannel(notification.getChannelId()));

        // The content intent must reopen PantallaSplash carrying the match, player and board
        // values from the push under the service's PARAM_ constants.
        Intent abre = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(PantallaSplash.class.getName(), abre.getComponent().getClassName());
        assertEquals("42", abre.getStringExtra(MyFirebaseMessagingService.PARAM_ID_PARTIDA));
        assertEquals("tablero-42", abre.getStringExtra(MyFirebaseMessagingService.PARAM_DATOS_PARTIDA));
        assertEquals("7", abre.getStringExtra(MyFirebaseMessagingService.PARAM_ID_JUGADOR));

        // The engine-bridge stub logs the method name followed by its JSON parameters. This
        // therefore checks that the engine was told to run RefrescarSelector with the board data.
        String motor = ShadowLog.getLogsForTag("AndroidNDKHelper").get(0).msg;
        assertTrue(motor, motor.startsWith("RefrescarSelector") && motor.contains("tablero-42"));
    }

    @Test
    public void lasPreferenciasYLosDatosDecidenSiSePublica() {
        // With notis set to 0, the ding push is expected to post nothing.
        prefs.edit().putString("notis", "0").commit();
        assertTrue(push("mensaje", "ding", "nombreContrincante", "Ana", "ding", "1").isEmpty());

        // With notis on but campana set to 0, a push marked ding=1 still posts nothing.
        prefs.edit().putString("notis", "1").putString("campana", "0").commit();
        assertTrue(push("mensaje", "ding", "nombreContrincante", "Ana", "ding", "1").isEmpty());

        // An empty push posts nothing either; the cumulative list is still empty.
        assertTrue(push().isEmpty());

        // A plain message is the first notification posted in this test, so the cumulative list
        // holds exactly one.
        assertEquals(1, push("mensaje", "Hola", "nombreContrincante", "Ana").size());
    }

    @Test
    public void sinAgruparCadaPartidaTieneSuNotificacion() {
        // With agrupar set to 0, the notification is expected under the match id as its tag and id
        // 1, and ding expands to the turn reminder.
        prefs.edit().putString("agrupar", "0").commit();
        push("mensaje", "ding", "nombreContrincante", "Ana", "idPartida", "42");

        assertEquals("Ana te recuerda que es tu turno",
                texto(shadowOf(notificationManager).getNotification("42", 1)));
    }

    @Test
    public void unMensajeQueNoEsClaveSeMuestraTalCualYPartidaCeroNoSeAnade() {
        // An empty opponent name leaves the message text as given, and match 0 adds no match extra
        // to the intent.
        Notification notification = push("mensaje", "Hola", "nombreContrincante", "",
                "idPartida", "0").get(0);

        assertEquals("Hola", texto(notification));
        assertFalse(shadowOf(notification.contentIntent).getSavedIntent()
                .hasExtra(MyFirebaseMessagingService.PARAM_ID_PARTIDA));

        // Without nombreContrincante the message still shows verbatim, and without mensaje the
        // text is empty.
        assertEquals("Adios", texto(push("mensaje", "Adios").get(0)));
        assertEquals("", texto(push("nombreContrincante", "Ana").get(0)));
    }

    @Test
    public void unTokenNuevoQuedaRegistradoEnElServidor() throws Exception {
        Peticion servidor = new Peticion(0);
        // The finally block stops the server even when an assertion fails.
        try {
            prefs.edit().putString("servidor", servidor.url()).putString("user", "7").commit();
            service.onNewToken("token-1");

            // The registration is read as soon as onNewToken returns, so the request must have
            // completed by then, keyed by the user preference.
            assertEquals("token-1", servidor.registros().get("7").getString("idCloud"));
            assertTrue(ShadowLog.getLogsForTag("MyFirebaseMsgService").stream()
                    .anyMatch(log -> log.msg.equals("onSuccess")));
        } finally {
            servidor.parar();
        }
    }

    @Test
    public void unTokenVacioSeRechazaYSeRegistraElMotivo() throws Exception {
        Peticion servidor = new Peticion(0);
        try {
            prefs.edit().putString("servidor", servidor.url()).commit();
            service.onNewToken("");

            // Nothing may be stored, and the logged reason must be exactly "falta idCloud", the
            // text Peticion answers with when idCloud is empty.
            assertTrue(servidor.registros().isEmpty());
            assertTrue(ShadowLog.getLogsForTag("MyFirebaseMsgService").stream()
                    .anyMatch(log -> log.msg.equals("falta idCloud")));
        } finally {
            servidor.parar();
        }
    }
}
