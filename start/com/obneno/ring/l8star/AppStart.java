package com.obneno.ring.l8star;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.obneno.ring.l8star.activity.MainActivity;
import com.obneno.ring.l8star.service.BluetoothLeService;
import com.obneno.ring.l8star.utils.SPUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import standin.CloudServer;

/**
 * Starts the app under Robolectric, its host, as Android starts it from the launcher: the manifest's
 * launcher activity, with the permissions it asks for granted, then the service it asks for. The
 * cloud stand-in serves the folder that -Dcloud names (start/cloud when none) as the update server
 * and the firmware bucket. Saves the screen that the app shows to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File folder = new File(System.getProperty("cloud", "start/cloud"));
        folder.mkdirs();
        CloudServer cloud = new CloudServer();
        String url = cloud.start(folder);
        SPUtils.put(app, "update_server", url);
        SPUtils.put(app, "oss_endpoint", url);
        shadowOf(app).grantPermissions(app.getPackageManager().getPackageInfo(app.getPackageName(),
                PackageManager.GET_PERMISSIONS).requestedPermissions);

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        MainActivity activity = (MainActivity) Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(MainActivity.class), launch).setup().get();
        Intent service = shadowOf(app).getNextStartedService();
        Robolectric.buildService(BluetoothLeService.class, service).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();

        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream(new File("target", "screen.png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved the screen to target/screen.png; the cloud stand-in served " + folder + " at " + url);
        cloud.stop();
    }
}
