/*
 * The start: runs MainActivity on the Robolectric phone, reads key names typed on standard input
 * and hands each to the game as a key down and up, lets the main looper run the real time that
 * passes, and prints each text that the game speaks, as it is spoken. A line holds key names
 * separated by spaces, such as "DPAD_UP", "ENTER", "SPACE", "ESCAPE", "a" or "CTRL+DPAD_LEFT";
 * "NAME*MS" holds a key for MS milliseconds (100 by default), and a bare number waits that many
 * milliseconds. "■" marks that the game closed itself. A dialog that shows is printed after "▣ "
 * with its items numbered, and a screen that the game opens after "→ "; "TAP:N" taps item N of the
 * dialog (0 its cancel button), "GRANT" grants all-files access on the settings page, "PICK:PATH"
 * picks that file in the system file picker, and "SHARE" lets another app receive the newest share
 * and prints what it got; "BACK" comes back from that screen without choosing. "CLIP:TEXT" copies
 * TEXT to the clipboard, and "AWAY:MS" leaves the game for another app for MS milliseconds and
 * comes back. "TOUCH:X,Y[>X2,Y2][+X,Y…][*MS]" touches the screen, coordinates in fractions of it
 * (0,0 top left): one finger per "+" part, each sliding from X,Y to X2,Y2 over MS milliseconds
 * (100 by default). The input's end closes the activity. The class is not part of the test suite;
 * the README's start command runs it.
 */
package cn.lanlevik;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PhoneSpeech.class)
public class Play {
    private static final String END = "\u0000end";

    public static void main(String[] args) {
        Result result = new JUnitCore().run(Play.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    private Phone phone;
    private long clock;
    private Object shownDialog, shownScreen;
    private boolean closed;

    /** Runs the looper for the wall time since the last step and prints what was spoken. */
    private void step() {
        long now = System.nanoTime() / 1_000_000;
        phone.run(now - clock);
        clock = now;
        phone.heard().forEach(text -> System.out.println("» " + text));
        var dialog = phone.dialog();
        if (dialog != null && dialog != shownDialog) System.out.println("▣ " + Phone.read(dialog));
        shownDialog = dialog;
        var screen = phone.opened();
        if (screen != null && screen != shownScreen) System.out.println("→ " + screen.getAction()
                + (screen.getData() == null ? "" : " " + screen.getData()));
        shownScreen = screen;
        if (phone.activity.isFinishing() && !closed) System.out.println("■ 游戏已关闭");
        closed = phone.activity.isFinishing();
        System.out.flush();
    }

    private void pass(long millis) throws InterruptedException {
        long until = System.nanoTime() / 1_000_000 + millis;
        do {
            Thread.sleep(Math.max(0, Math.min(20, until - System.nanoTime() / 1_000_000)));
            step();
        } while (System.nanoTime() / 1_000_000 < until);
    }

    @Test
    public void play() throws InterruptedException, IOException {
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null;) lines.add(line);
            } catch (IOException ignored) {
                // The input is closed; the game ends as at the input's end.
            }
            lines.add(END);
        });
        reader.setDaemon(true);
        clock = System.nanoTime() / 1_000_000;
        phone = new Phone();
        reader.start();
        step();
        for (String line; !END.equals(line = lines.poll(20, TimeUnit.MILLISECONDS));) {
            if (line != null) {
                for (String token : line.trim().split("\\s+")) {
                    if (token.isEmpty()) continue;
                    if (token.matches("\\d+")) { pass(Long.parseLong(token)); continue; }
                    if (token.startsWith("TAP:")) { phone.tap(Integer.parseInt(token.substring(4))); continue; }
                    if (token.startsWith("TOUCH:")) {
                        String[] timed = token.substring(6).split("\\*");
                        String[] fingers = timed[0].split("\\+");
                        float[][] paths = new float[fingers.length][];
                        for (int i = 0; i < fingers.length; i++) {
                            String[] ends = fingers[i].split(">");
                            String[] from = ends[0].split(","), to = ends[ends.length - 1].split(",");
                            paths[i] = new float[] {Float.parseFloat(from[0]), Float.parseFloat(from[1]),
                                    Float.parseFloat(to[0]), Float.parseFloat(to[1])};
                        }
                        phone.touch(paths, timed.length > 1 ? Long.parseLong(timed[1]) : 100);
                        continue;
                    }
                    if (token.equals("GRANT")) { phone.answer(null); continue; }
                    if (token.equals("BACK")) { phone.back(); continue; }
                    if (token.startsWith("CLIP:")) { phone.copy(token.substring(5)); continue; }
                    if (token.startsWith("AWAY:")) { phone.away(Long.parseLong(token.substring(5))); continue; }
                    if (token.startsWith("PICK:")) { phone.answer(new File(token.substring(5))); continue; }
                    if (token.equals("SHARE")) {
                        byte[] got = phone.receiveShare();
                        System.out.println("↳ " + got.length + " 字节：" + new String(got, 0, Math.min(got.length, 40), StandardCharsets.UTF_8).split("\n")[0]);
                        continue;
                    }
                    String[] parts = token.split("\\*");
                    int[] key = Phone.key(parts[0]);
                    if (key == null) { System.out.println("? " + token); continue; }
                    long hold = parts.length > 1 ? Long.parseLong(parts[1]) : 100;
                    phone.down(key);
                    pass(hold);
                    phone.up(key);
                }
            }
            step();
        }
        pass(500);
        phone.controller.pause().stop().destroy();
    }
}
