/*
 * Drives MainActivity through the Phone harness. Each test types a key script, lets looper time
 * pass, and compares what the speech shadow reports. Health is read back by pressing H and parsing
 * the spoken line. This lets the tests compare the effects of difficulty, the admin menu and time
 * away without reading game state directly.
 */
package cn.lanlevik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ClipboardManager;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;

/** The menu jobs of MainActivity, and the play jobs that it adds to World, on the phone. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PhoneSpeech.class)
public class MenuAndPlayJobsTest {
    /**
     * Each test or newGame call replaces it, so every test starts with a fresh activity and speech
     * history.
     */
    private Phone phone;

    /** A new game at the given difficulty, chosen from the StartUp menu. */
    private void newGame(int difficulty) {
        phone = new Phone();
        // The first ENTER picks the first start-menu item, DPAD_DOWN moves once per difficulty
        // level, ENTER confirms, and 1000 ms lets the floor load; newGame(2) sends "ENTER
        // DPAD_DOWN DPAD_DOWN ENTER 1000".
        phone.keys("ENTER" + " DPAD_DOWN".repeat(difficulty) + " ENTER 1000");
    }

    /** The hero's health, as the H key speaks it. */
    private int health() {
        // orElseThrow fails the test when no line spoken after H begins with the health label.
        String said = phone.keys("H").stream().filter(text -> text.startsWith("生命")).findFirst().orElseThrow();
        // The regex keeps only the digits between the label and the first full-width comma, so "生命
        // 87，…" gives 87.
        return Integer.parseInt(said.replaceAll("生命 (\\d+)，.*", "$1"));
    }

    /** Holds one still finger on each side of the screen for six seconds. */
    private List<String> holdBothSides() {
        // Each path starts and ends at the same point, so the fingers stay still at a quarter and
        // three quarters of the width, at mid height, for 6000 ms.
        phone.touch(new float[][] {{.25f, .5f, .25f, .5f}, {.75f, .5f, .75f, .5f}}, 6000);
        // The extra 500 ms lets whatever the hold opened be spoken before heard() collects it.
        return phone.keys("500");
    }

    @Test
    public void quitAsksFirstAndThenClosesTheGame() {
        phone = new Phone();
        phone.heard();
        // ESCAPE asks first; DPAD_DOWN and ENTER pick the second answer, which returns to the
        // start menu and leaves the activity running.
        assertEquals(List.of("确定退出游戏吗。是", "否", "开始菜单。开始新游戏"), phone.keys("ESCAPE DPAD_DOWN ENTER"));
        assertFalse(phone.activity.isFinishing());
        // This time the first answer is chosen, which finishes the activity.
        phone.keys("ESCAPE DPAD_UP ENTER");
        assertTrue(phone.activity.isFinishing());
    }

    @Test
    public void aboutOpensTheQqGroupCardAndComesBackToTheStartMenu() {
        phone = new Phone();
        phone.keys("DPAD_UP DPAD_UP ENTER DPAD_DOWN ENTER");
        // Nothing is launched under Robolectric; the intent stays pending, and only its package
        // and query parameter are checked.
        Intent card = phone.opened();
        assertEquals("com.tencent.mobileqq", card.getPackage());
        assertEquals("100000", card.getData().getQueryParameter("uin"));
        // Cancelling the pending screen must bring back the start menu and speak it again.
        phone.back();
        assertEquals(List.of("开始菜单。开始新游戏"), phone.heard());
    }

    @Test
    public void aHigherDifficultyLetsTheRobotsHurtSooner() {
        newGame(0);
        // Ten seconds at difficulty 0 give the baseline health that difficulty 4 must fall below.
        phone.run(10_000);
        int easy = health();
        newGame(4);
        assertEquals(List.of("难度 4"), phone.keys("D"));
        phone.run(10_000);
        assertTrue(health() < easy);
    }

    @Test
    public void briefSpeechDropsTheLabels() {
        phone = new Phone();
        // The script changes a speech setting, goes back with ESCAPE and starts a game; with the
        // labels dropped, H speaks only the values joined by "。".
        phone.keys("DPAD_DOWN DPAD_DOWN DPAD_DOWN ENTER DPAD_UP ENTER ESCAPE DPAD_UP DPAD_UP DPAD_UP ENTER ENTER 1000");
        assertEquals("100。0", phone.keys("H").get(0));
    }

    @Test
    public void theAdminMenuOpensOnlyWithTheExampleOnTheClipboard() {
        newGame(0);
        // Without the clipboard text, the hold must not open the admin menu; health is measured
        // after this hold, so the heal that follows has room to raise it.
        assertFalse(holdBothSides().contains("管理员菜单。恢复生命"));
        int hurt = health();
        phone.copy("TOOLS.EXAMPLE");
        assertTrue(holdBothSides().contains("管理员菜单。恢复生命"));
        // ENTER takes the first admin item, which must raise health above hurt.
        phone.keys("ENTER");
        assertTrue(health() > hurt);
        phone.copy("TOOLS.EXAMPLE");
        holdBothSides();
        phone.keys("DPAD_UP ENTER");
        // That item's effect is checked only through the clipboard, which must then hold five
        // digits, each from 1 to 9.
        String copied = phone.activity.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString();
        assertTrue(copied.matches("[1-9]{5}"));
    }

    @Test
    public void theShiftKeysLookAroundAndFaceTheDoorAndMSetsAPlacemark() {
        newGame(0);
        // SHIFT+ENTER speaks what is around the hero, which on floor 1 must include the axe.
        assertTrue(phone.keys("SHIFT+ENTER").contains("斧头"));
        phone.keys("DPAD_UP ENTER DPAD_UP DPAD_UP DPAD_UP" + " SPACE".repeat(10) + " DPAD_UP");
        phone.press("DPAD_LEFT", 300);
        phone.keys("SHIFT+R");
        // After SHIFT+R, F must report facing north.
        assertTrue(phone.keys("F").contains("正北"));
        // M sets no placemark until the admin item chosen below has been used; after it, M does.
        assertFalse(phone.keys("M").contains("已放置路标"));
        phone.copy("TOOLS.EXAMPLE");
        holdBothSides();
        phone.keys("DPAD_UP DPAD_UP DPAD_UP ENTER");
        assertTrue(phone.keys("M").contains("已放置路标"));
    }

    @Test
    public void onFloorSixTheCodeIsPastedFromTheClipboard() throws Exception {
        phone = new Phone();
        // Floor 6 is built straight from World and saved into slot 1, so the load menu can open it
        // without playing through the earlier floors.
        GameData data = new GameData(RuntimeEnvironment.getApplication().getAssets()::open);
        World floorSix = new World(data, PortableSave.SILENT, 0);
        floorSix.load(6);
        new SavedGames(phone.activity.getFilesDir()).save(floorSix, 1);
        phone.keys("DPAD_DOWN ENTER ENTER 1000");
        assertTrue(phone.keys("DPAD_UP DPAD_UP DPAD_UP ENTER").contains("输入密码。1"));
        phone.copy("00000");
        // A code pasted from the clipboard that does not match is refused.
        assertTrue(phone.keys("DPAD_UP ENTER").contains("密码错误"));
        // accessDigits is the code that World made for this floor, so pasting it must open the
        // pad.
        phone.copy(floorSix.accessDigits);
        assertTrue(phone.keys("1500 ENTER 1200 ENTER").contains("密码正确"));
    }

    @Test
    public void theWorldClockRunsAwayFromTheGameButStopsWhenPausedOrInAMenu() {
        newGame(0);
        int before = health();
        // Time spent away while the game runs still hurts the hero, so the world clock keeps going
        // while the activity is stopped.
        phone.away(10_000);
        int after = health();
        assertTrue(after < before);
        // P pauses the game; away time while paused, and then while the F1 menu is open, must
        // leave health at after.
        phone.press("P", 100);
        phone.away(10_000);
        phone.press("P", 100);
        phone.press("F1", 100);
        phone.away(10_000);
        phone.press("ESCAPE", 100);
        assertEquals(after, health());
    }
}
