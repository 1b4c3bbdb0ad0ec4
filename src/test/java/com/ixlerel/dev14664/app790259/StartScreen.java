package com.ixlerel.dev14664.app790259;

import android.app.Activity;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * The start command (README "Start"): runs one player screen under Robolectric, prints the texts on
 * screen and writes target/screenshots/&lt;screen&gt;.png. The screen is named by -Dscreen (default
 * the first player screen); its network entries (http://localhost:8080/...) are served locally,
 * a path with "feed" in it as a two-item feed.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartScreen {

    @After
    public void tearDown() {
        PlayerScreenTesting.tearDown();
    }

    @Test
    public void start() throws Exception {
        // -Dscreen must name an Activity class in this package. An unknown name throws
        // ClassNotFoundException, and any other class throws ClassCastException.
        final String name = System.getProperty("screen", "Audioplayer_1592315156_d985d37f43");
        final Class<? extends Activity> screen =
                Class.forName(getClass().getPackage().getName() + "." + name).asSubclass(Activity.class);
        final byte[] audio = Files.readAllBytes(Paths.get("src/main/assets/d985d37f43_one.ogg"));
        // The server is closed even when starting the screen or the screenshot fails.
        try (PlayerScreenTesting.Server server = new PlayerScreenTesting.Server()) {
            // Every network entry gets the asset audio; the two strings are the titles of the
            // feed's two items.
            server.serveAll(audio, "First feed item", "Second feed item");
            final Activity activity = PlayerScreenTesting.start(screen).get();
            PlayerScreenTesting.rows(activity);
            System.out.println("== " + name + " ==");
            for (String text : PlayerScreenTesting.texts(activity.getWindow().getDecorView())) {
                System.out.println(text);
            }
            // The path is relative to the working directory, so run from the project root.
            final File png = new File("target/screenshots/" + name + ".png");
            PlayerScreenTesting.screenshot(activity, png);
            System.out.println("Screenshot: " + png.getPath());
        }
    }
}
