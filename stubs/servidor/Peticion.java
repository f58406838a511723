// Stand-in for the game server's peticion.php, which is not rebuilt here: an HTTP server on a
// loopback port that does the one action the app sends, "id_cloud", keeping each user's push
// registration in memory.
package servidor;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Peticion {
    private final HttpServer server;
    // idUsuario -> {idUsuario, idCloud, idDevice, os}
    private final Map<String, JSONObject> registros = new ConcurrentHashMap<>();

    /** Starts on the given loopback port, 0 for a free one. */
    public Peticion(int puerto) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), puerto), 0);
        server.createContext("/peticion.php", this::atender);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/peticion.php";
    }

    public Map<String, JSONObject> registros() {
        return registros;
    }

    public void parar() {
        server.stop(0);
    }

    private void atender(HttpExchange exchange) throws IOException {
        JSONObject respuesta = new JSONObject();
        try {
            JSONObject peticion = new JSONObject(
                    new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            String accion = peticion.optString("accion");
            if (!accion.equals("id_cloud")) {
                error(respuesta, "accion desconocida: " + accion);
            } else if (peticion.optString("idCloud").isEmpty()) {
                error(respuesta, "falta idCloud");
            } else {
                JSONObject registro = new JSONObject();
                for (String campo : new String[] {"idUsuario", "idCloud", "idDevice", "os"}) {
                    registro.put(campo, peticion.optString(campo));
                }
                registros.put(registro.getString("idUsuario"), registro);
                respuesta.put("correcto", "true");
            }
        } catch (JSONException ex) {
            error(respuesta, "peticion no es JSON: " + ex.getMessage());
        }
        byte[] cuerpo = respuesta.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, cuerpo.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(cuerpo);
        }
    }

    private static void error(JSONObject respuesta, String mensaje) {
        try {
            respuesta.put("correcto", "false");
            respuesta.put("mensaje", mensaje);
        } catch (JSONException ignored) {
        }
    }
}
