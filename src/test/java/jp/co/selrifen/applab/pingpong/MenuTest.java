/*
 * Robolectric tests that start the menu from the package's launch intent and click through to the
 * racket choice and then the play screen. They check the class of each started activity and its
 * boolean extras. Each getBooleanExtra gets the opposite of the expected value as its default, so
 * a missing extra fails rather than passing by chance.
 */
package jp.co.selrifen.applab.pingpong;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The menu and the racket choice, started as Android starts them. */
@RunWith(RobolectricTestRunner.class)
public class MenuTest {

    @Test
    public void menuButtonsOpenTheRacketChoiceForOneOrTwoPlayers() {
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        Intent launch = pm.getLaunchIntentForPackage("jp.co.selrifen.applab.pingpong");
        // The launch intent must resolve to MenuActivity, so the manifest's launcher entry is part
        // of what is tested.
        assertEquals(MenuActivity.class.getName(), launch.getComponent().getClassName());
        Activity menu = Robolectric.buildActivity(MenuActivity.class, launch).setup().get();

        menu.findViewById(R.id.onePlayBtn).performClick();
        // getNextStartedActivity removes the intent it returns, so the next click is checked on
        // its own.
        Intent next = shadowOf(menu).getNextStartedActivity();
        assertEquals(RacketSelectActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(true, next.getBooleanExtra("SINGLE_PLAYER", false));

        menu.findViewById(R.id.twoPlayBtn).performClick();
        next = shadowOf(menu).getNextStartedActivity();
        assertEquals(RacketSelectActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(false, next.getBooleanExtra("SINGLE_PLAYER", true));
    }

    @Test
    public void racketButtonsOpenThePlayWithGripAndSide() {
        // The three arrays share an index: shake1p (index 2) must send SHAKE_HAND true and
        // SERVER_FLAG true, pencil2p (index 1) false and false.
        int[] buttons = {R.id.pencil1p, R.id.pencil2p, R.id.shake1p, R.id.shake2p};
        boolean[] shakeHand = {false, false, true, true};
        boolean[] server = {true, false, true, false};
        // The same four buttons run once for single and once for two-player play; only the target
        // class and SINGLE_PLAYER differ.
        for (boolean single : new boolean[] {true, false}) {
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), RacketSelectActivity.class)
                    .putExtra("SINGLE_PLAYER", single);
            Activity select = Robolectric.buildActivity(RacketSelectActivity.class, intent).setup().get();
            for (int i = 0; i < buttons.length; i++) {
                select.findViewById(buttons[i]).performClick();
                Intent next = shadowOf(select).getNextStartedActivity();
                Class<?> play = single ? MainActivity.class : MainTwoActivity.class;
                assertEquals(play.getName(), next.getComponent().getClassName());
                assertEquals(single, next.getBooleanExtra("SINGLE_PLAYER", !single));
                assertEquals(shakeHand[i], next.getBooleanExtra("SHAKE_HAND", !shakeHand[i]));
                assertEquals(server[i], next.getBooleanExtra("SERVER_FLAG", !server[i]));
            }
        }
    }
}
