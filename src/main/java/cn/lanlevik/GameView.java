/*
 * A plain black view that accessibility skips along with its children, and that takes no focus or
 * clicks. It only keeps the last message, which caption() returns.
 */
package cn.lanlevik;

import android.content.Context;
import android.graphics.Color;
import android.view.View;

final class GameView extends View {
    private String lastMessage = "";

    GameView(Context context) {
        super(context);
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
        setFocusable(false);
        setClickable(false);
        setBackgroundColor(Color.BLACK);
    }

    void rememberMessage(String message) {
        lastMessage = message;
    }

    String caption() {
        return lastMessage;
    }
}
