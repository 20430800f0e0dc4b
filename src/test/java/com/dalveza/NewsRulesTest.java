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

    /** Takes the topic's items of Monitor off the server, then adds one new item. */
    private void replaceMonitorItems(int topic, String title) throws Exception {
        final JSONArray items = server.data.getJSONArray("sources").getJSONObject(0).getJSONArray("items");
        for (int i = items.length() - 1; i >= 0; i--) {
            if (items.getJSONObject(i).getInt("topicIndex") == topic) {
                items.remove(i);
            }
        }
        addArticle("monitorLatestNews", topic, title);
    }

    @Test
    public void sameCacheVersionReplacesASourcesItemsAndAnOlderOneMergesThem() throws Exception {
        start();
        waitForNews(1);
        final List<String> monitor = titles(1, "monitorLatestNews");
        assertTrue(tileTitles(1).containsAll(monitor));

        replaceMonitorItems(1, "Replaced politics story");
        activity.updateNewsFromServer(1);
        waitFor(() -> tileTitle(1, 1).equals("Replaced politics story"));
        for (String old : monitor) {
            assertFalse(tileTitles(1).contains(old));
        }

        server.data.put("cacheVersion", 0);
        replaceMonitorItems(1, "Merged politics story");
        activity.updateNewsFromServer(1);
        waitFor(() -> tileTitle(1, 1).equals("Merged politics story"));
        assertEquals("Replaced politics story", tileTitle(1, 2));
    }

    @Test
    public void storedNewsBelowTheMinimumCacheVersionIsNotShownAgain() throws Exception {
        server.data.put("cacheVersion", 0);
        start();
        waitForNews(0);
        controller.pause().stop().destroy();
        server.stop();
        server = null;

        start();
        assertEquals("", tileTitle(0, 1));
    }
}
