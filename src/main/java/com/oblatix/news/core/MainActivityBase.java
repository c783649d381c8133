package com.oblatix.news.core;

import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;

import com.oblatix.news.api.Article;
import com.oblatix.news.api.Channel;

/**
 * The main screen: hosts the ArticleListFragment (R.id.fragment_list in the subclass's layout),
 * opens what is tapped in it, and has the options menu with About.
 */
public abstract class MainActivityBase extends AppCompatActivity {

    // The section the Apricot banner row shows ads for; the banner itself is a placeholder view.
    private String mApricotSection;

    protected ArticleListFragment getArticleListFragment() {
        return (ArticleListFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_list);
    }

    public void setApricotSection(String section) {
        mApricotSection = section;
    }

    public void setApricotSection(String section, String group, String title) {
        mApricotSection = section;
    }

    public void onArticleItemClick(ArticleListFragment fragment, Coordinates coord, Article article, Channel channel) {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(article.getLink())));
    }

    public void onChannelTitleItemClick(ArticleListFragment fragment, Coordinates coord, Channel channel) {
        showCoordinates(fragment, new Coordinates(coord.section, channel, null));
    }

    public void onChannelFooterItemClick(ArticleListFragment fragment, Coordinates coord, Channel channel) {
        showCoordinates(fragment, new Coordinates(coord.section, channel, null));
    }

    /** Singles out a section or channel in the list, with its title in the action bar. */
    protected void showCoordinates(ArticleListFragment fragment, Coordinates coord) {
        fragment.setCoordinates(coord);
        setTitle(coord.channel != null ? coord.channel.getTitle() : coord.section.getTitle());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.mni_about) {
            startActivity(new Intent(this, AboutActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
