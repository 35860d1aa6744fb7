/*
 * Starts the backend and the app through AppDriver, collects the texts shown in the start
 * activity's window, and saves a screenshot under target. The test passes when at least one text
 * is shown.
 */
package com.calvarix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.calvarix.android.activity.StartActivity;
import com.calvarix.android.testing.AppDriver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.List;

/** The start: the launcher gets a token from the backend and opens the shell on its first screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartAppTest {
    @Test
    public void launcherOpensTheShellOnItsFirstScreen() throws Exception {
        AppDriver.backend();
        StartActivity start = AppDriver.startApp();
        List<String> texts = AppDriver.shownTexts(start.getWindow().getDecorView());
        // The class's NATIVE graphics mode lets Robolectric render real pixels for this image. The
        // texts and the file path are printed so a person can inspect them.
        File png = AppDriver.screenshot(start, new File("target/start.png"));
        System.out.println("First screen shows: " + texts);
        System.out.println("Screenshot: " + png.getAbsolutePath());
        assertFalse(texts.isEmpty());
    }
}
