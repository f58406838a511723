/*
 * Checks that PantallaSplash stores its own resources' configuration and display metrics, and that
 * after the service shows a notification, the service's resources report that same configuration.
 */
package aul.irm.lingo;

import static org.junit.Assert.assertEquals;

import android.content.res.Resources;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PantallaSplashTest {

    @Test
    public void loQueGuardaEsLoQueAplicaElServicio() {
        // Setting up the activity runs onCreate, which fills the static fields.
        Resources splash = Robolectric.buildActivity(PantallaSplash.class).setup().get().getResources();
        assertEquals(splash.getConfiguration(), PantallaSplash.config);
        assertEquals(splash.getDisplayMetrics(), PantallaSplash.metrics);

        MyFirebaseMessagingService service = Robolectric.setupService(MyFirebaseMessagingService.class);
        service.mostrarNotificacion(service, "ding", "", "", "Ana", "0", "");
        assertEquals(PantallaSplash.config, service.getResources().getConfiguration());
    }
}
