/*
 * Checks that the app opens on its home screen and that the create button leads to the folder
 * picker, which asks at once for storage write permission.
 */
package com.ixtenix.pvmake;

import org.junit.Test;

import static org.junit.Assert.assertTrue;

public class StartTest extends AppTest {

    @Test
    public void homeButtonOpensFolderScreenWhichAsksForStorage() throws Exception {
        assertTrue(screen, screen.startsWith("[MainActivity]"));
        steps("click create");
        assertTrue(screen, screen.startsWith("[ImagePickerFolderActivity]"));
        assertTrue(screen, screen.contains("permission prompt: [android.permission.WRITE_EXTERNAL_STORAGE]"));
    }
}
