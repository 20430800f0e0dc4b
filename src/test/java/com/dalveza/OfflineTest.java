package com.dalveza;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class OfflineTest extends AppTestBase {

    @Test
    public void newsStoredOnPauseIsShownAgainWithoutNetwork() throws Exception {
        start();
        waitForNews(0);
        waitForNews(4);
        final String uganda = tileTitle(0, 1);
        final String sports = tileTitle(4, 3);
        controller.pause().stop().destroy();
        server.stop();
        server = null;

        start();
        assertEquals(uganda, tileTitle(0, 1));
        assertEquals(sports, tileTitle(4, 3));
        waitFor(() -> "There's no network connection at the moment, Try again later.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(uganda, tileTitle(0, 1));
    }
}
