/*
 * Robolectric tests of page navigation. The home page's rows open Settings, Sport and Sleep, and
 * back returns home. The detail pages keep a single period child after the activity is recreated.
 * The Photo page handles camera, gallery and cancelled results, and the Third party page's WeRun
 * row reports a missing app. MediaProvider answers the media authority's call() with a file URI,
 * and NoticeTest's Contacts provider reuses its no-op members. sConnectionState is set by the
 * photo test and reset after every test.
 */
package com.obneno.ring.l8star;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.widget.TextView;

import com.obneno.ring.l8star.fragment.HomePageFragment;
import com.obneno.ring.l8star.fragment.PhotoFragment;
import com.obneno.ring.l8star.fragment.SettingFragment;
import com.obneno.ring.l8star.fragment.SleepDetailFragment;
import com.obneno.ring.l8star.fragment.SportDetail2Fragment;
import com.obneno.ring.l8star.service.BluetoothLeService;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

/** The home page's entries, and the Photo and Third party pages. */
public class PagesTest extends AppTest {

    @After
    public void disconnect() {
        // The static keeps its value across tests.
        BluetoothLeService.sConnectionState = 0;
    }

    @Test
    public void homePageOpensEachEntryAndBackReturns() {
        start();
        assertEquals(HomePageFragment.class.getName(), page());
        // Rows and the pages they open are paired by index.
        int[] rows = { R.id.rl_setting, R.id.rl_sport, R.id.rl_sleep };
        Class<?>[] pages = { SettingFragment.class, SportDetail2Fragment.class, SleepDetailFragment.class };
        for (int i = 0; i < rows.length; i++) {
            click(rows[i]);
            assertEquals(pages[i].getName(), page());
            activity.onBackPressed();
            idle();
            assertEquals(HomePageFragment.class.getName(), page());
        }
    }

    @Test
    public void detailPagesShowOnePeriodAfterRecreation() {
        start();
        for (int row : new int[] { R.id.rl_sport, R.id.rl_sleep }) {
            click(row);
            // Recreation destroys the activity and restores its fragments, so the new activity is
            // fetched again.
            controller.recreate();
            activity = controller.get();
            idle();
            List<Fragment> periods = activity.getSupportFragmentManager().findFragmentByTag(page())
                    .getChildFragmentManager().getFragments();
            // The restored page must hold exactly one visible period child: a second one would
            // mean the restored child was added again.
            assertEquals(1, periods.size());
            assertFalse(periods.get(0).isHidden());
            activity.onBackPressed();
            idle();
        }
    }

    /**
     * The system's media provider, which an intent asks to scan a file path handed to the camera
     * app by an app that targets SDK 23: it answers with the file's own URI.
     */
    public static class MediaProvider extends ContentProvider {
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
            return out;
        }

        @Override
        public boolean onCreate() {
            // Returning true marks the provider as loaded.
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void photoPageSavesCameraAndGalleryPicturesAndReportsNone() throws Exception {
        // Registered before start so that the photo page's scan request finds it.
        Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
        start();
        // The Photo row is tapped with manual_disconnect false and sConnectionState at 2.
        put("manual_disconnect", false);
        BluetoothLeService.sConnectionState = 2;
        click(R.id.rl_setting);
        tap(R.id.rl_photo);
        assertEquals(PhotoFragment.class.getName(), page());
        TextView shown = (TextView) activity.findViewById(R.id.tv_content);
        ShadowActivity shadow = shadowOf(activity);
        // Four bytes that each result must carry through to the saved file.
        byte[] picture = { (byte) 0x89, 'P', 'N', 'G' };

        click(R.id.rl_take_photo);
        Intent camera = shadow.getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The test plays the camera app by writing the picture to the path the app passed in
        // EXTRA_OUTPUT.
        File photo = new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        Files.write(photo.toPath(), picture);
        // RESULT_OK with no data: the page shows the path of the photo it asked for.
        shadow.receiveResult(camera, Activity.RESULT_OK, null);
        assertEquals(photo.getPath(), shown.getText().toString());

        click(R.id.rl_choose_picture);
        Intent gallery = shadow.getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, gallery.getData());
        assertEquals("image/*", gallery.getType());
        File picked = File.createTempFile("picked", ".png");
        Files.write(picked.toPath(), picture);
        // The gallery result carries the picked file's URI; the page shows a new path whose file
        // holds the same bytes.
        shadow.receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        String saved = shown.getText().toString();
        assertArrayEquals(picture, Files.readAllBytes(new File(saved).toPath()));

        click(R.id.rl_take_photo);
        camera = shadow.getNextStartedActivityForResult().intent;
        photo = new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        Files.write(photo.toPath(), new byte[0]); // the camera app made the file, then was cancelled
        // A cancel shows no_picture and deletes the empty file the camera left behind.
        shadow.receiveResult(camera, Activity.RESULT_CANCELED, null);
        assertEquals(activity.getString(R.string.no_picture), shown.getText().toString());
        assertFalse(photo.exists());
    }

    @Test
    public void weRunSaysWeChatIsNotInstalled() throws Exception {
        start();
        click(R.id.rl_setting);
        tap(R.id.rl_third_party);
        // Robolectric's package manager has no WeChat package, so the row's toast says it is not
        // installed.
        click(R.id.rl_werun);
        assertEquals(activity.getString(R.string.wechat_not_installed), ShadowToast.getTextOfLatestToast());
    }
}
