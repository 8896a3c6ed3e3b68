/*
 * Tests save slots, export, import and sharing through the Phone harness. savedGame leaves slot 1
 * holding a floor-1 game. Each test then moves and reloads, exports to the default folder or
 * through the file picker, imports into another slot, or shares, and checks the spoken result.
 * Files handed to the picker live in a JUnit temporary folder.
 */
package cn.lanlevik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PhoneSpeech.class)
public class SavesTest {
    /**
     * Holds the files given to the picker; JUnit deletes it after each test.
     */
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private Phone phone;

    /** A new game on floor 1 with the axe picked up, saved with F5 into slot 1. */
    private void savedGame() {
        phone = new Phone();
        // ENTER ENTER starts a game, 1000 ms lets it load, DPAD_UP and ENTER take the axe, and F5
        // with ENTER saves into the first slot.
        phone.keys("ENTER ENTER 1000 DPAD_UP ENTER F5 ENTER");
    }

    @Test
    public void aSlotLoadsBackThePositionAndWeapons() {
        savedGame();
        // Stepping forward after the save moves the hero from 1,1 to 1,2, so the reload can be
        // seen to restore the position.
        phone.keys("DPAD_UP");
        assertEquals(List.of("坐标 1，2"), phone.keys("X"));
        // 2000 ms lets the slot load; the filter drops lines that begin with 伤, leaving only the
        // position and the weapon.
        phone.keys("F6 ENTER 2000");
        assertEquals(List.of("坐标 1，1", "斧头"), phone.keys("X W").stream()
                .filter(text -> !text.startsWith("伤")).toList());
    }

    @Test
    public void theQuickSaveSlotSavesAtOnce() {
        phone = new Phone();
        // The first script sets the quick-save slot to slot 3 in the settings; the second starts a
        // game, so F5 saves at once, with no slot menu.
        phone.keys("DPAD_DOWN DPAD_DOWN DPAD_DOWN ENTER DPAD_DOWN DPAD_DOWN ENTER DPAD_DOWN DPAD_DOWN DPAD_DOWN ENTER");
        phone.keys("ESCAPE DPAD_UP DPAD_UP DPAD_UP ENTER ENTER 1000");
        assertTrue(phone.keys("F5").contains("保存成功，第 3 号槽"));
    }

    @Test
    public void anExportToTheDefaultFolderImportsIntoAnotherSlot() {
        savedGame();
        phone.keys("F1 DPAD_UP DPAD_UP DPAD_UP DPAD_UP ENTER ENTER ENTER 1000");
        // answer(null) grants all-files access on the settings page that the export opened, so the
        // export can write to the shared folder.
        phone.answer(null);
        // The export message is the second line spoken after the grant.
        assertEquals("已导出到 Lanlevik 文件夹，slot1.shwj", phone.keys("500").get(1));
        phone.keys("DPAD_UP ENTER ENTER 1000");
        // read() shows the dialog title and numbered items; the only file listed must be the one
        // just exported.
        assertEquals("选择 Lanlevik 存档： 1. slot1.shwj", Phone.read(phone.dialog()));
        // Tapping 1 picks the file, and tapping 2 then picks slot 2 as the target.
        phone.tap(1);
        phone.tap(2);
        assertTrue(phone.keys("500").contains("已导入存档 2。导入存档"));
    }

    @Test
    public void anExportThroughThePickerImportsBack() {
        savedGame();
        File file = new File(folder.getRoot(), "picked.shwj");
        phone.keys("F1 DPAD_UP DPAD_UP DPAD_UP DPAD_UP ENTER ENTER DPAD_DOWN ENTER");
        // tap(2) takes the picker option; the 1000 ms wait lets the picker open before answer
        // hands it the file.
        phone.tap(2);
        phone.run(1000);
        phone.answer(file);
        assertTrue(phone.keys("500").contains("存档已导出。导出存档"));
        phone.keys("DPAD_UP ENTER DPAD_DOWN ENTER");
        phone.tap(2);
        phone.run(1000);
        phone.answer(file);
        // The same file is imported into slot 3 this time.
        phone.tap(3);
        assertTrue(phone.keys("500").contains("已导入存档 3。导入存档"));
    }

    @Test
    public void aSaveAndTheSessionLogAreSharedThroughTheProvider() throws Exception {
        savedGame();
        phone.keys("F1 DPAD_UP DPAD_UP DPAD_UP DPAD_UP ENTER ENTER DPAD_DOWN DPAD_DOWN ENTER 1000");
        // The first share is the save; PortableSave.level must read floor 1 from the bytes that
        // the receiver got.
        assertEquals(1, PortableSave.level(new ByteArrayInputStream(phone.receiveShare())));
        phone.keys("ESCAPE ESCAPE DPAD_DOWN ENTER 1000");
        // The second share, made from the start menu, is the session log, whose text begins with
        // "Lanlevik ".
        assertTrue(new String(phone.receiveShare(), StandardCharsets.UTF_8).startsWith("Lanlevik "));
    }

    @Test
    public void anEmptySlotAndAFileThatIsNotASaveGiveTheirMessages() throws Exception {
        savedGame();
        // Only slot 1 was saved, so the second slot is empty.
        assertTrue(phone.keys("F6 DPAD_DOWN ENTER").contains("这个位置没有存档"));
        File junk = folder.newFile("junk.shwj");
        // A file holding plain text rather than a save must fail on import with the damaged-save
        // message.
        Files.writeString(junk.toPath(), "not a save");
        phone.keys("ESCAPE F1 DPAD_UP DPAD_UP DPAD_UP DPAD_UP DPAD_UP ENTER DPAD_DOWN ENTER");
        phone.tap(2);
        phone.run(1000);
        phone.answer(junk);
        assertTrue(phone.keys("500").contains("存档损坏或格式不兼容，导入失败"));
    }
}
