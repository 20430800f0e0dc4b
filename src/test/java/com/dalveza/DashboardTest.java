package com.dalveza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.dalveza.activity.R;
import com.dalveza.newsfeed.NewsListFragment;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import com.dalveza.newsfeed.WebsiteNewsAdapter;

public class DashboardTest extends AppTestBase {

    @Test
    public void startShowsTheTenTopicsAndTheSitesTiles() throws Exception {
        start();
        assertEquals("Uganda News", activity.getSupportActionBar().getTitle().toString());
        assertEquals(1, ((android.view.ViewGroup) activity.findViewById(R.id.adView)).getChildCount());
        for (int topic = 0; topic < 10; topic++) {
            assertEquals(NewsListFragment.URL_TITLES.get(topic),
                    ((TextView) dashboardRow(2 * topic).findViewById(R.id.txtTitle)).getText().toString());
        }
        final List<String> sites = new ArrayList<String>(new TreeSet<String>(WebsiteNewsAdapter.NEWS_SITES.keySet()));
        for (int tile = 1; tile <= 7; tile++) {
            assertEquals(sites.get(tile - 1), tileTitle(9, tile));
        }
        assertTrue(tile(9, 8).getVisibility() != android.view.View.VISIBLE);
    }
}
