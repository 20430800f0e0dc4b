/*
 * Checks how the app merges news from repeated downloads and how it follows the server's
 * cacheVersion. The tests change server.data, call updateNewsFromServer for one topic, wait for
 * its first tile to change, and then compare its seven tile titles. replaceNewVisionItems takes
 * source 1 of the JSON to be New Vision.
 */
package com.dalveza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class NewsRulesTest extends AppTestBase {

    private List<String> tileTitles(int topic) {
        final List<String> titles = new ArrayList<String>();
        for (int tile = 1; tile <= 7; tile++) {
            titles.add(tileTitle(topic, tile));
        }
        return titles;
    }

    /** Takes the topic's items of New Vision off the server, then adds one new item. */
    private void replaceNewVisionItems(int topic, String title) throws Exception {
        final JSONArray items = server.data.getJSONArray("sources").getJSONObject(1).getJSONArray("items");
        // Walks backwards because each remove shifts the later items down one index.
        for (int i = items.length() - 1; i >= 0; i--) {
            if (items.getJSONObject(i).getInt("topicIndex") == topic) {
                items.remove(i);
            }
        }
        addArticle("newVisionLatestNews", topic, title);
    }

    /** Topic 8 asks for its two sources in one request. */
    @Test
    public void sameCacheVersionMergesTheNewItemsAndANewerOneReplacesASourcesItems() throws Exception {
        start();
        waitForNews(8);
        final List<String> before = tileTitles(8);
        final List<String> newVision = titles(8, "newVisionLatestNews");
        // All of New Vision's items for this topic fit into the seven tiles at first.
        assertTrue(before.containsAll(newVision));

        // The server sends only the item newer than the topic's request key.
        addArticle("bbcLatestNews", 8, "Merged Africa story");
        activity.updateNewsFromServer(8);
        waitFor(() -> tileTitle(8, 1).equals("Merged Africa story"));
        // The new item pushes the rest down by one, so the first six old titles now sit in tiles 2
        // to 7.
        assertEquals(before.subList(0, 6), tileTitles(8).subList(1, 7));

        // With a higher cacheVersion, New Vision's stored items are dropped for its new answer,
        // while the merged bbc item stays second.
        server.data.put("cacheVersion", 2);
        replaceNewVisionItems(8, "Replaced Africa story");
        activity.updateNewsFromServer(8);
        waitFor(() -> tileTitle(8, 1).equals("Replaced Africa story"));
        assertEquals("Merged Africa story", tileTitle(8, 2));
        for (String old : newVision) {
            assertFalse(tileTitles(8).contains(old));
        }
    }

    @Test
    public void storedNewsBelowTheMinimumCacheVersionIsNotShownAgain() throws Exception {
        // The first download stores news at cacheVersion 0, and the server is then stopped, so the
        // second start can only show what was stored.
        server.data.put("cacheVersion", 0);
        start();
        waitForNews(0);
        controller.pause().stop().destroy();
        server.stop();
        // Null keeps stopServer from stopping the server again.
        server = null;

        start();
        // The stored news is not shown and nothing new can arrive, so the first tile stays empty.
        assertEquals("", tileTitle(0, 1));
    }
}
