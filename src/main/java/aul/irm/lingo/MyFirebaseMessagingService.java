/*
 * Handles Firebase Cloud Messaging events for the app. When the token is refreshed, it posts the
 * token, the device id and the stored user to a server whose URL comes from the "triviados"
 * preferences. When a data message arrives, it turns the payload into a status-bar notification
 * that opens PantallaSplash. The "triviados" preferences are the shared state: they decide whether
 * anything is shown, which sound, vibration and lights to use and how notifications are grouped,
 * and they keep a running counter for PendingIntent request codes. Game data in a payload is also
 * forwarded to native code as a "RefrescarSelector" message.
 */
package aul.irm.lingo;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.Settings;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.easyndk.classes.AndroidNDKHelper;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
    /**
     * Keys read from the incoming data payload in handleNow; they must match what the sending
     * server puts in the message.
     */
    public static final String PARAM_CLOUD_USUARIO = "idUsuario";
    public static final String PARAM_CLOUD_PARTIDA = "idPartida";
    public static final String PARAM_CLOUD_CONTRINCANTE = "nombreContrincante";
    public static final String PARAM_DING_CONTRINCANTE = "ding";
    public static final String PARAM_DATOS_PARTIDA = "datosPartida";
    private static final String TAG = "MyFirebaseMsgService";
    /**
     * Intent extra keys that mostrarNotificacion sets for PantallaSplash to read when the
     * notification is tapped.
     */
    public static final String PARAM_ID_PARTIDA = "ID_PARTIDA";
    public static final String PARAM_ID_JUGADOR = "ID_JUGADOR";

    /**
     * Called when the FCM registration token is generated or updated.
     */
    @Override
    public void onNewToken(String token) {
        // Registration runs synchronously on the calling thread, and any failure is only logged
        // inside sendRegistrationToServer, so nothing here retries a failed token upload.
        Log.d(TAG, "Refreshed token: " + token);

        // Send the FCM registration token to the app server.
        sendRegistrationToServer(token);
    }

    /**
     * Sends the token to the app server, associated with the stored user.
     *
     * @param token The new token.
     */
    private void sendRegistrationToServer(String token) {
        JSONObject jsonValues = new JSONObject();
        // With no stored user, the empty string is sent as idUsuario.
        String idUsuario = getSharedPreferences("triviados", Context.MODE_PRIVATE).getString("user","");

        Log.i("GCM","registroServidor");
        try {
            // values
            jsonValues.put("accion", "id_cloud");
            jsonValues.put("idCloud", token);
            // ANDROID_ID is sent with the token so the server can tie the token to this device as
            // well as to the user.
            jsonValues.put("idDevice", Settings.Secure.getString(this.getContentResolver(), Settings.Secure.ANDROID_ID));
            jsonValues.put("idUsuario", idUsuario);
            jsonValues.put("os", "android");

            // The endpoint can be replaced through the "servidor" preference; otherwise the
            // built-in default is used.
            URL url = new URL(getSharedPreferences("triviados", Context.MODE_PRIVATE).getString("servidor", "https://server.example/peticion.php"));
            HttpURLConnection connectionPost = (HttpURLConnection)url.openConnection();
            connectionPost.setRequestMethod("POST");
            connectionPost.setRequestProperty("Content-Type", "application/json");
            connectionPost.setRequestProperty("Accept", "application/json");
            connectionPost.setDoOutput(true);

            // Closing the output stream in try-with-resources finishes the request body before the
            // response is read.
            try(OutputStream os = connectionPost.getOutputStream()) {
                byte[] input = jsonValues.toString().getBytes("utf-8");
                os.write(input, 0, input.length);
            }

            boolean correcto = true;
            JSONObject jsonRespuesta;
            // For HTTP error statuses getInputStream throws an IOException, which goes to the
            // outer catch, so the "correcto" check is reached only for successful responses.
            try(BufferedReader br = new BufferedReader(new InputStreamReader(connectionPost.getInputStream(), "utf-8"))) {
                StringBuilder response = new StringBuilder();
                String responseLine = null;
                while ((responseLine = br.readLine()) != null) {
                    // Lines are trimmed and joined without separators, which leaves a JSON body
                    // parseable because JSON does not depend on whitespace between tokens.
                    response.append(responseLine.trim());
                }

                jsonRespuesta = new JSONObject(response.toString());

                // A missing "correcto" or "mensaje" key throws JSONException, which the outer
                // catch logs.
                correcto = jsonRespuesta.getString("correcto").equals("true");
            }

            if (correcto) {
                Log.i(TAG, "onSuccess");
            } else {
                Log.e(TAG,jsonRespuesta.getString("mensaje"));
            }

        } catch (Exception ex) {
            // String.valueOf turns a null exception message into the text "null" before it is
            // logged.
            Log.d("GSM",String.valueOf(ex.getMessage()));
            ex.printStackTrace();
        }
    }

    /**
     * Called when message is received.
     *
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d(TAG, "From: " + remoteMessage.getFrom());
        Log.d(TAG, "messagge: " + remoteMessage.toString());

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            Log.d(TAG, "Message data payload: " + remoteMessage.getData());

            // Only a non-empty data payload leads to a notification; a message with only a
            // notification payload is just logged below.
            handleNow(this,remoteMessage.getData());
        } else {
            Log.d(TAG, "No data");
        }

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            Log.d(TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());
        }
    }

    /**
     * Absent keys arrive as null; mostrarNotificacion turns a null mensaje into "" and skips the
     * game extras when idPartida or datosPartida is null or blank.
     */
    private void handleNow(Context context, Map<String, String> data) {
        Log.d(TAG, "Short lived task is done. ");

        for (Map.Entry<String, String> entry : data.entrySet()) {
            Log.d(TAG, entry.getKey() + "=" + entry.getValue());
        }

        mostrarNotificacion(
                context,
                data.get("mensaje"),
                data.get(PARAM_CLOUD_PARTIDA),
                data.get(PARAM_CLOUD_USUARIO),
                data.get(PARAM_CLOUD_CONTRINCANTE),
                data.get(PARAM_DING_CONTRINCANTE),
                data.get(PARAM_DATOS_PARTIDA)
        );
    }


    /**
     * Checks run in this order: global mute ("notis" = "0"), then bell mute ("campana" = "0"),
     * which drops only messages whose ding is "1". After that it builds the intent, resolves the
     * text, builds and posts the notification and, if needed, notifies native code.
     */
    public void mostrarNotificacion(Context context, String mensaje, String idPartida,
                                    String idUsuario, String nombreContrincante,
                                    String ding, String datosPartida) {

        PendingIntent contentIntent;
        Intent notificationIntent;
        int icon = R.mipmap.icon;
        long when = System.currentTimeMillis();

        SharedPreferences prefs = context.getSharedPreferences("triviados", Context.MODE_PRIVATE);

        // ¿Desactivadas todas?
        if (prefs.getString("notis", "1").equals("0"))
            return;

        // ¿Desactivado el ding?
        if (prefs.getString("campana", "1").equals("0")
                && "1".equals(ding)) {
            return;
        }

        NotificationManager mNotificationManager = (NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);

        Notification notification;
        NotificationCompat.Builder noti;

        String title = context.getString(R.string.app_name);

        // Crear el intent para usarlo más adelante
        notificationIntent = new Intent(context, PantallaSplash.class);

        // The extra is added only when the trimmed value is neither empty nor "0", e.g. " 0 " is
        // skipped, but the untrimmed value is the one stored.
        if(idPartida != null && !idPartida.trim().equals("")
                && !idPartida.trim().equals("0"))
            notificationIntent.putExtra(PARAM_ID_PARTIDA, idPartida);
        if(datosPartida != null && !datosPartida.trim().equals("")
                && !datosPartida.trim().equals("0"))
            notificationIntent.putExtra(PARAM_DATOS_PARTIDA, datosPartida);

        // The player id is always added, even when it is null.
        notificationIntent.putExtra(PARAM_ID_JUGADOR, idUsuario);

        Resources resources = getResources();
        Configuration conf = resources.getConfiguration();
        Log.e("lingo", "locale : " + conf.locale);
        // Applies the configuration and metrics held in PantallaSplash's static fields to this
        // service's resources, so the string lookup below uses that configuration; the two log
        // lines show the locale before and after.
        resources.updateConfiguration(PantallaSplash.config, PantallaSplash.metrics);
        conf = resources.getConfiguration();
        Log.e("lingo", "locale 2: " + conf.locale);

        try {
            // mensaje may be a string resource name, such as "invitacion_partida", and is then
            // replaced by that resource's text; when getIdentifier returns 0 the text is kept as
            // it came, and any exception during lookup is ignored.
            if (context.getResources().getIdentifier(mensaje, "string",
                    context.getPackageName()) != 0)
                mensaje = context.getString(
                        context.getResources().getIdentifier(mensaje, "string",
                                context.getPackageName()));
        } catch (Exception ex) {
        }

        if (mensaje == null)
            mensaje = "";

        Spanned spText;
        // A missing or empty name shows mensaje as is; otherwise mensaje is a format string, e.g.
        // "%s te reta" with "Ana" gives "Ana te reta".
        if (nombreContrincante != null && !nombreContrincante.trim().equals("")) {
            spText = Html.fromHtml(String.format(mensaje, nombreContrincante).replace("\\u", "&#x"));
        } else {
            spText = Html.fromHtml(mensaje.replace("\\u", "&#x"));
        }

        // Each game notification gets its own request code, so PendingIntents with different
        // extras are not merged. For example, a stored 1 gives code 2 and stores 2. commit writes
        // synchronously before the code is used. This check ignores "0", so idPartida "0" still
        // gets a new code.
        if(idPartida != null && !idPartida.trim().equals("")) {
            // Obtengo un nuevo identificador de notificación
            int idN = prefs.getInt("idN", 1);
            idN++;
            prefs.edit().putInt("idN", idN).commit();

            contentIntent = PendingIntent.getActivity(context, idN, notificationIntent,
                    PendingIntent.FLAG_IMMUTABLE);
        } else {
            // All notifications without a game share request code 1, so they share one
            // PendingIntent, updated with the latest extras.
            contentIntent = PendingIntent.getActivity(context, 1, notificationIntent,
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        }

        noti = new NotificationCompat.Builder(context, "lingo_default_channel");
        noti.setContentTitle(title);
        noti.setContentText(spText);
        noti.setStyle(new NotificationCompat.BigTextStyle().bigText(spText));
        // The second argument is the drawable level, which matters only if the icon is a
        // level-list drawable.
        noti.setSmallIcon(icon,19);
        noti.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.icon));
        noti.setContentIntent(contentIntent);
        noti.setPriority(NotificationCompat.PRIORITY_MAX);

        // Defaults are gathered as bit flags. With sound on and no stored tone, vibration on and
        // lights on, the result is DEFAULT_SOUND | DEFAULT_VIBRATE | DEFAULT_LIGHTS. A stored tone
        // of the text "null" means neither the default nor a custom sound.
        int dflags = 0;

        if (prefs.getString("sonido", "1").equals("1")) {
            String tono = prefs.getString("tono",null);
            if (tono == null) {
                dflags = Notification.DEFAULT_SOUND;
            } else if (!tono.equals("null")) {
                noti.setSound(Uri.parse(tono));
            }
        }

        if (prefs.getString("vibracion", "1").equals("1")) {
            dflags = dflags | Notification.DEFAULT_VIBRATE;
        }

        if (prefs.getString("luminoso", "1").equals("1")) {
            dflags = dflags | Notification.DEFAULT_LIGHTS;
        }

        noti.setDefaults(dflags);

        noti.setWhen(when);
        noti.setAutoCancel(true);

        notification = noti.build();

        // The channel is created on every call, which is harmless because creating a channel whose
        // id already exists does not add a second one; it must exist before notify for the
        // notification to appear.
        mNotificationManager.createNotificationChannel(new NotificationChannel("lingo_default_channel",
                title, NotificationManager.IMPORTANCE_HIGH));

        try {
            // With "agrupar" = "1" (the default), every notification uses id 0, so each new one
            // replaces the last. Otherwise the tag is idPartida with id 1, so there is one
            // notification per game, replaced within the same game.
            String agrupar = prefs.getString("agrupar","1");

            if (agrupar.trim().equals("1")) {
                mNotificationManager.notify(0, notification);
            } else {
                mNotificationManager.notify(idPartida, 1, notification);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // Uses the same non-empty, non-"0" rule as the intent extra. UnsatisfiedLinkError is
        // caught so a missing native library does not stop the notification that was already
        // posted.
        if(datosPartida != null && !datosPartida.trim().equals("")
                && !datosPartida.trim().equals("0")) {
            // Si hay datosPartida llamo a RefrescarSelector.
            try {
                JSONObject params = new JSONObject();
                params.put(PARAM_DATOS_PARTIDA,datosPartida);
                AndroidNDKHelper.SendMessageWithParameters("RefrescarSelector", params);
            } catch (UnsatisfiedLinkError | JSONException ex1) {
            }
        }
    }//mostrarNotificacion

    /**
     * Create and show a simple notification containing the received FCM message.
     *
     * @param messageBody FCM message body received.
     */
    private void sendNotification(String messageBody) {
        // Builds a plain notification with the default notification sound on the channel named by
        // a string resource. It posts with id 0, the same id used by grouped mode in
        // mostrarNotificacion, so the two replace each other.
        Intent intent = new Intent(this, PantallaSplash.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
                PendingIntent.FLAG_IMMUTABLE);

        String channelId = getString(R.string.default_notification_channel_id);
        Uri defaultSoundUri= RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this, channelId)
                        .setSmallIcon(R.mipmap.icon)
                        .setContentTitle("FCM Message")
                        .setContentText(messageBody)
                        .setAutoCancel(true)
                        .setSound(defaultSoundUri)
                        .setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        NotificationChannel channel = new NotificationChannel(channelId,
                "Channel human readable title",
                NotificationManager.IMPORTANCE_DEFAULT);
        notificationManager.createNotificationChannel(channel);

        notificationManager.notify(0, notificationBuilder.build());
    }
}
