/*
 * Builds the drawer from the repository's sections: each section's entry is followed by its direct
 * channels and groups, indented, and the children of groups are not listed. The adapter's titles
 * and mSidebarItems are filled in the same loop, so a list position indexes straight into the
 * Coordinates it stands for. A pick goes through showCoordinates to the list fragment and closes
 * the drawer, and the toggle handles the home button and is synced once the view state is
 * restored.
 */
package com.oblatix.news.core;

import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.oblatix.news.api.Channel;
import com.oblatix.news.api.Repository;
import com.oblatix.news.api.Section;

import java.util.ArrayList;
import java.util.List;

/**
 * The main screen with a sidebar (drawer) listing the repository's sections, each followed by its
 * channels and groups. Choosing one shows it in the list; the first start shows the first section.
 */
public class MainActivityWithSidebar extends MainActivityBase {

    private DrawerLayout mDrawer;
    private ActionBarDrawerToggle mDrawerToggle;
    /**
     * Same order and length as the adapter's titles: position i of the list is item i here.
     */
    private final List<Coordinates> mSidebarItems = new ArrayList<Coordinates>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        mDrawer = (DrawerLayout) findViewById(R.id.drawer);
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawer, R.string.sidebar_open, R.string.sidebar_close);
        mDrawer.addDrawerListener(mDrawerToggle);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        List<String> titles = new ArrayList<String>();
        for (Section s : Repository.getInstance(this).getSections()) {
            titles.add(s.getTitle());
            mSidebarItems.add(new Coordinates(s, null, null));
            for (Channel c : s.getChannels()) {
                titles.add("      " + c.getTitle());
                mSidebarItems.add(new Coordinates(s, c, null));
            }
        }
        ListView sidebar = (ListView) findViewById(R.id.list_sidebar);
        sidebar.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_activated_1, titles));
        sidebar.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Also sets the action bar title to the picked section or channel.
                showCoordinates(getArticleListFragment(), mSidebarItems.get(position));
                mDrawer.closeDrawers();
            }
        });
        // A recreated list fragment restores its own coordinates.
        if (savedInstanceState == null) {
            // Index 0 is the first section's own entry.
            sidebar.setItemChecked(0, true);
            showCoordinates(getArticleListFragment(), mSidebarItems.get(0));
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Runs after restore so the indicator matches whether the drawer is open.
        mDrawerToggle.syncState();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toggle takes the home button to open or close the drawer; other items go to the base
        // class, which handles About.
        return mDrawerToggle.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
    }
}
