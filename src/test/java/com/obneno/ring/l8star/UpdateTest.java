package com.obneno.ring.l8star;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.obneno.ring.l8star.service.BluetoothLeService.OTA_CHARACTERISTIC;
import static com.obneno.ring.l8star.service.BluetoothLeService.VENDOR_SERVICE;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Intent;
import android.os.Environment;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.obneno.ring.l8star.service.BluetoothLeService;
import com.obneno.ring.l8star.update.Aliyun;
import com.obneno.ring.l8star.update.OTA;
import com.obneno.ring.l8star.utils.SPUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import standin.CloudServer;

/** The firmware update from Settings' upgrade row and the app update check, against the cloud stand-in. */
public class UpdateTest extends AppTest {
    /**
     * Root of the files the CloudServer serves; image and write place files under it.
     */
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private final CloudServer cloud = new CloudServer();
    private final Application app = RuntimeEnvironment.getApplication();
    private static final String RING = "AA:BB:CC:DD:EE:01";
    /**
     * Filled from GATT callbacks while the test thread reads it in await, hence a copy-on-write
     * list.
     */
    private final List<byte[]> writes = new CopyOnWriteArrayList<>();
    private String url;

    @Before
    public void serve() throws Exception {
        url = cloud.start(folder.getRoot());
        SPUtils.put(app, "oss_endpoint", url);
        SPUtils.put(app, "update_server", url);
        SPUtils.put(app, "firmware_version", "31.60.02.05");
        SPUtils.put(app, "batt_percentage", 80);
        // OTA and Aliyun.otaGetting are static and would otherwise carry a previous test's image
        // or in-progress flag.
        OTA.close();
        Aliyun.otaGetting = false;
    }

    @After
    public void stopServing() {
        cloud.stop();
    }

    /**
     * Byte i holds i (wrapping after 127), so each block's content shows where in the image it was
     * cut from.
     */
    private static byte[] bytes(int size) {
        byte[] bytes = new byte[size];
        for (int i = 0; i < size; i++) {
            bytes[i] = (byte) i;
        }
        return bytes;
    }

    private void write(String path, byte[] bytes) throws Exception {
        File file = new File(folder.getRoot(), path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), bytes);
    }

    /** A firmware image in the stand-in's OSS bucket. */
    private void image(String version, int size) throws Exception {
        // Files are named after the firmware version under l8star/ota; the upgrade check picks
        // among these by version.
        write("l8star/ota/" + version + ".bin", bytes(size));
    }

    /** Waits, idling the main looper, while the app's background threads work. */
    private static void await(BooleanSupplier done) throws InterruptedException {
        // Runs at most 2000 rounds of idling plus a 10 ms sleep, about 20 s, then fails if the
        // condition still does not hold.
        for (int i = 0; i < 2000 && !done.getAsBoolean(); i++) {
            idle();
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    /** With a connected ring, opens Settings and taps the upgrade row; the ring's writes go to writes. */
    private void tapUpgrade(BluetoothGattService... battery) throws Exception {
        // The service is started so BluetoothLeService handles the ring's GATT; bound marks RING
        // as the bound ring.
        startWithService();
        bound(RING);
        // Any battery services passed in come first, followed by the vendor service with the OTA
        // characteristic.
        BluetoothGatt gatt = answer(RING, Stream.concat(Arrays.stream(battery),
                Stream.of(svc(VENDOR_SERVICE, new byte[0], OTA_CHARACTERISTIC))).toArray(BluetoothGattService[]::new));
        final BluetoothGattCallback app = shadowOf(gatt).getGattCallback();
        // Wraps the app's callback: each write's value is recorded before being forwarded, and
        // connection changes are passed through so disconnect handling still reaches the app.
        shadowOf(gatt).setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                writes.add(c.getValue());
                app.onCharacteristicWrite(g, c, status);
            }

            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int state) {
                app.onConnectionStateChange(g, status, state);
            }
        });
        click(R.id.rl_setting);
        tap(R.id.rl_upgrade);
    }

    /** Taps the upgrade row; returns the dialog that the check ends with. */
    private AlertDialog upgrade(BluetoothGattService... battery) throws Exception {
        tapUpgrade(battery);
        // Returns once any AlertDialog exists; the check ends with a confirm, latest-version or
        // low-battery dialog.
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private String message(AlertDialog dialog) {
        return shadowOf(dialog).getMessage().toString();
    }

    @Test
    public void newerImageForTheRingIsConfirmedAndWrittenWithProgress() throws Exception {
        image("31.60.01.09", 20);
        image("31.60.02.06", 45); // the newest for this ring
        image("41.61.00.00", 100); // another ring's
        AlertDialog confirm = upgrade();
        assertEquals(app.getString(R.string.could_upgrade), message(confirm));
        assertTrue((Boolean) get("ota_available", false));
        assertEquals(3, OTA.getBlockCount());

        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // Progress counts blocks, so its max is 3.
        ProgressDialog progress = (ProgressDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(3, progress.getMax());
        await(() -> progress.getProgress() == 3 && writes.size() == 5);
        byte[] image = bytes(45);
        // Five writes: a two-byte start frame, blocks of 20, 20 and 5 bytes, then a two-byte end
        // frame.
        byte[][] expected = { { 1, -1 }, Arrays.copyOfRange(image, 0, 20), Arrays.copyOfRange(image, 20, 40),
                Arrays.copyOfRange(image, 40, 45), { 2, -1 } };
        assertArrayEquals(expected, writes.toArray());
        // After the last write, the image bytes are released and the check flag is cleared.
        assertEquals(0, OTA.getBytesCount());
        assertFalse(Aliyun.otaGetting);
    }

    @Test
    public void imageNoNewerThanTheRingsGivesLatestVersion() throws Exception {
        image("31.60.02.05", 45);
        assertEquals(app.getString(R.string.latest_version), message(upgrade()));
        assertFalse((Boolean) get("ota_available", true));
    }

    @Test
    public void lowBatteryNotChargingGivesLowBatteryDialog() throws Exception {
        image("31.60.02.06", 45);
        // 30% battery with batt_status 3 stops the update before any image is loaded, so the byte
        // count stays 0.
        SPUtils.put(app, "batt_percentage", 30);
        SPUtils.put(app, "batt_status", 3);
        assertEquals(app.getString(R.string.low_battery_for_ota), message(upgrade()));
        assertEquals(0, OTA.getBytesCount());
    }

    @Test
    public void lowBatteryChargingIsAllowedTheUpdate() throws Exception {
        image("31.60.02.06", 45);
        // The battery service values given here let the update through despite the 40% level.
        assertEquals(app.getString(R.string.could_upgrade), message(upgrade(battery(40, 0x3B))));
    }

    @Test
    public void dropMidUpdateGivesFailureDialog() throws Exception {
        image("31.60.02.06", 45);
        AlertDialog confirm = upgrade();
        // Async tasks are swallowed, so the progress dialog stays up with no writes until the
        // disconnect.
        ShadowPausedAsyncTask.overrideExecutor(task -> { }); // the writes never get under way
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        shadowOf(BluetoothLeService.getBluetoothGatt()).notifyDisconnection(RING);
        idle();
        MaterialDialog fail = (MaterialDialog) latestDialog();
        assertEquals(activity.getString(R.string.ota_fail), fail.getContentView().getText().toString());
    }

    @Test
    public void failedListingEndsTheCheckWithoutResult() throws Exception {
        // No image was written, so listing fails; the flag clears without a search broadcast or
        // any dialog.
        tapUpgrade(); // the stand-in's folder holds no bucket
        await(() -> !Aliyun.otaGetting);
        assertFalse(sentActions().contains("com.obneno.ring.l8star.ACTION_OTA_SEARCHED"));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void versionsCompareByHexFieldsInOrder() {
        // Fields are hex, so 0A beats 09, and an earlier field decides: 61 beats 60 whatever
        // follows, while 5F is below 60.
        assertTrue(Aliyun.isNewer("31.60.02.0A", "31.60.02.09"));
        assertTrue(Aliyun.isNewer("31.61.00.00", "31.60.FF.FF"));
        assertFalse(Aliyun.isNewer("31.60.02.05", "31.60.02.05"));
        assertFalse(Aliyun.isNewer("31.5F.09.09", "31.60.00.00"));
    }

    @Test
    public void imageIsCutInto20ByteBlocksTheLastShorter() {
        byte[] image = bytes(45);
        // 45 bytes give ceil(45 / 20) = 3 blocks: bytes 0–19, 20–39 and 40–44.
        OTA.setImage(image);
        assertEquals(3, OTA.getBlockCount());
        assertArrayEquals(Arrays.copyOfRange(image, 20, 40), OTA.getBlock(1));
        assertArrayEquals(Arrays.copyOfRange(image, 40, 45), OTA.getBlock(2));
    }

    /** Starts the app with a newer app at this URL on offer and accepts it; returns the download's closed dialog. */
    private ProgressDialog download(String apk) throws Exception {
        // versionCode 146 (1.4.6) is offered, while Settings shows the app at 1.4.5.
        write("app/upgrade", ("{\"apk\":[{\"versionCode\":146,\"versionName\":\"1.4.6\",\"url\":\""
                + apk + "\"}]}").getBytes());
        // Storage permission is granted so the download can write to external storage.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        start();
        await(() -> latestDialog() instanceof MaterialDialog);
        MaterialDialog offer = (MaterialDialog) latestDialog();
        assertEquals(activity.getString(R.string.update_notify), offer.getContentView().getText().toString());

        offer.getActionButton(DialogAction.POSITIVE).performClick();
        // Waits until the progress dialog has appeared and then closed, which ends the download
        // whether or not the file was saved.
        await(() -> ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog
                && !ShadowAlertDialog.getLatestAlertDialog().isShowing());
        return (ProgressDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Where the app saves the downloaded APK. */
    private static File saved() {
        return new File(Environment.getExternalStorageDirectory(), "L8STAR.apk");
    }

    @Test
    public void newerAppIsOfferedAndDownloadedButNotInstalledWhenSignedOtherwise() throws Exception {
        // The app's own resources: an APK of its package, not signed
        byte[] apk = Files.readAllBytes(new File("target/android/resources.ap_").toPath());
        write("app.apk", apk);
        ProgressDialog progress = download(url + "/app.apk");
        // With a known length, the progress max and final value both equal the byte count.
        assertEquals(apk.length, progress.getMax());
        assertEquals(apk.length, progress.getProgress());
        assertArrayEquals(apk, Files.readAllBytes(saved().toPath()));
        // Drains every started activity and checks that none is an ACTION_VIEW installer intent.
        for (Intent started; (started = shadowOf(app).getNextStartedActivity()) != null; ) {
            assertNotEquals(Intent.ACTION_VIEW, started.getAction()); // no installer
        }
    }

    @Test
    public void appSentWithoutLengthIsSavedWhole() throws Exception {
        byte[] apk = bytes(100);
        HttpServer chunked = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        chunked.createContext("/", exchange -> {
            // A response length of 0 makes HttpServer send the body chunked with no
            // Content-Length, so the app must read until the stream ends.
            exchange.sendResponseHeaders(200, 0);
            exchange.getResponseBody().write(apk);
            exchange.close();
        });
        chunked.start();
        try {
            download("http://127.0.0.1:" + chunked.getAddress().getPort() + "/app.apk");
            assertArrayEquals(apk, Files.readAllBytes(saved().toPath()));
        } finally {
            chunked.stop(0);
        }
    }

    @Test
    public void appThatCannotBeSavedClosesTheProgress() throws Exception {
        write("app.apk", bytes(100));
        // A directory at the save path makes the file write fail; download still has to see the
        // progress dialog close.
        assertTrue(saved().mkdirs());
        download(url + "/app.apk");
    }
}
