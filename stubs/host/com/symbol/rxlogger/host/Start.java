/*
 * The start: runs the app under Robolectric, its host here, as the launcher would open it, keeps
 * it running for a few seconds, saves a screenshot of the main screen under target/ and prints
 * its title and buttons. Run it with the command in the README.
 */
package com.symbol.rxlogger.host;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.symbol.rxlogger.main.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void start() throws Exception {
        Host host = new Host();
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        host.run(Long.getLong("start.ms", 6000));

        View root = main.getWindow().getDecorView();
        Bitmap shot = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        try (FileOutputStream out = new FileOutputStream("target/main-screen.png")) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Title: " + main.getTitle());
        printButtons(main.findViewById(android.R.id.content));
        System.out.println("Screenshot: target/main-screen.png");
    }

    private static void printButtons(View v) {
        if (v instanceof Button) {
            System.out.println("Button: " + ((Button) v).getText() + (v.isEnabled() ? "" : " (disabled)"));
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                printButtons(((ViewGroup) v).getChildAt(i));
            }
        }
    }
}
