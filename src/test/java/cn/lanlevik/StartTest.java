package cn.lanlevik;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PhoneSpeech.class)
public class StartTest {
    /** The start, as Play runs it, speaks the StartUp menu, and a key moves through it. */
    @Test
    public void startSpeaksTheStartUpMenuAndKeysMoveThroughIt() {
        Phone phone = new Phone();
        phone.run(1000);
        assertEquals(List.of("开始菜单。开始新游戏"), phone.heard());
        phone.press("DPAD_DOWN", 100);
        assertEquals(List.of("载入游戏"), phone.heard());
    }
}
