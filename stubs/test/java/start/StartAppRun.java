/*
 * The start command's run (not part of the app): launches MainActivity with the device stand-in,
 * waits until the device is registered and the first server's keys are in, prints the main
 * screen's texts and writes a PNG of the screen to target/screen.png.
 */
package start;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import com.obletec.android.R;
import com.obletec.android.app.MainActivity;

import device.Device;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartAppRun {
    @Test
    public void start() throws Exception {
        final Device device = Device.boot();
        final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        final MainActivity activity = controller.get();
        final File config = new File(activity.getFilesDir(), "config-tls.ovpn");
        if (!device.waitFor(() -> config.exists() && text(activity, R.id.button_main_server).length() > 0, 30000)) {
            throw new AssertionError("the app did not register and download its keys");
        }
        System.out.println("Plan:   " + text(activity, R.id.textview_main_plan));
        System.out.println("Access: " + text(activity, R.id.textview_main_acces));
        System.out.println("Status: " + text(activity, R.id.textview_main_status));
        System.out.println("Server: " + text(activity, R.id.button_main_server));

        final View decor = activity.getWindow().getDecorView();
        final Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        final File png = new File("target/screen.png");
        try (OutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: " + png.getAbsolutePath());
        controller.pause().stop().destroy();
        device.shutdown();
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString().replace('\n', ' ');
    }
}
