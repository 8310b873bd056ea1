/*
 * Robolectric tests for two screens. Login is opened by a menu click; it must load login_web_url
 * into its WebView and finish on the close button. The volume screen is found through the
 * package's launcher entries; its seek bar must set the music stream, the label and the sample
 * sound, and its back button must finish it.
 */
package jp.co.selrifen.applab.pingpong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.media.AudioManager;
import android.media.SoundPool;
import android.webkit.WebView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** The login screen from the menu, and the volume screen from its own launcher entry. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    @Test
    public void loginOpensTheSignInPageAndCloses() {
        Activity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
        menu.findViewById(R.id.top_btn_login).performClick();
        Intent next = shadowOf(menu).getNextStartedActivity();
        // Built from the intent the menu actually started, so target and extras match a real
        // click.
        Activity login = Robolectric.buildActivity(BenefitLoginActivity.class, next).setup().get();

        WebView page = login.findViewById(R.id.login_webview);
        assertEquals(login.getString(R.string.login_web_url), shadowOf(page).getLastLoadedUrl());
        login.findViewById(R.id.login_btn_close).performClick();
        assertTrue(login.isFinishing());
    }

    @Test
    public void volumeSetsTheMusicVolumeAndPlaysTheSample() {
        Context context = RuntimeEnvironment.getApplication();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(context.getPackageName());
        Intent start = null;
        // Searches all launcher activities of this package; start stays null and the assertion
        // fails unless the manifest gives VolumeActivity its own launcher entry.
        for (ResolveInfo info : context.getPackageManager().queryIntentActivities(launcher, 0)) {
            if (info.activityInfo.name.equals(VolumeActivity.class.getName())) {
                start = new Intent(launcher).setClassName(context, info.activityInfo.name);
            }
        }
        assertNotNull(start);
        VolumeActivity volume = Robolectric.buildActivity(VolumeActivity.class, start).setup().get();

        SeekBar bar = volume.findViewById(R.id.musicVolSeekBar);
        // Setting progress 3 must set STREAM_MUSIC to the same 3 and rewrite the label to match.
        bar.setProgress(3);
        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals("Sound Volume:3", ((TextView) volume.findViewById(R.id.musicVolText)).getText().toString());

        // No touch happens in the test, so the end-of-drag callback is called directly; it must
        // play pingpong0 through the SoundPool the activity keeps in the field named sp, read by
        // reflection.
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        SoundPool sample = ReflectionHelpers.getField(volume, "sp");
        assertTrue(shadowOf(sample).wasResourcePlayed(R.raw.pingpong0));

        volume.findViewById(R.id.backBtn).performClick();
        assertTrue(volume.isFinishing());
    }
}
