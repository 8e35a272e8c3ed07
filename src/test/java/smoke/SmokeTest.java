package smoke;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import backend.BackendServer;
import com.obletec.android.R;
import com.obletec.android.app.MainActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import playstore.PlayStoreBillingService;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test
    public void starts() throws Exception {
        BackendServer server = new BackendServer();
        server.start();
        PlayStoreBillingService.register(RuntimeEnvironment.getApplication());
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity a = c.get();
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
            if (new java.io.File(a.getFilesDir(), "config-tls.ovpn").exists()) break;
        }
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("SERVER=" + ((TextView) a.findViewById(R.id.button_main_server)).getText());
        System.out.println("PLAN=" + ((TextView) a.findViewById(R.id.textview_main_plan)).getText());
        System.out.println("STATUS=" + ((TextView) a.findViewById(R.id.textview_main_status)).getText());
        assertTrue(new java.io.File(a.getFilesDir(), "config-tls.ovpn").exists());
        server.stop();
    }
}
