/*
 * Shows a scrolling list of news articles for a chosen section, channel and optional category,
 * with category radio buttons, a banner ad and one native-ad row. setCoordinates or restored state
 * picks the section and channel, and the loader with LOADER_ID delivers versioned results to
 * onLoadFinished, which rebuilds the tag buttons, hands items to the inner adapter and restores
 * the scroll. The adapter flattens loader items into display rows, each with a 64-bit ID that
 * packs its row type, and these IDs are how scroll positions are saved and found again. Scroll
 * positions are kept per category, both in memory and in the saved-instance Bundle. Static date
 * formats and the placeholder drawable are filled on first activity creation and shared by every
 * instance.
 */
package com.oblatix.news.core;

import android.app.Activity;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.cmcm.adsdk.banner.CMAdView;
import com.cmcm.adsdk.banner.CMBannerAdListener;
import com.cmcm.adsdk.banner.CMBannerAdSize;
import com.cmcm.adsdk.banner.CMNativeBannerView;
import com.cmcm.adsdk.nativead.NativeAdManager;
import com.cmcm.baseapi.ads.INativeAd;
import com.cmcm.baseapi.ads.INativeAdLoaderListener;
import com.oblatix.news.api.Article;
import com.oblatix.news.api.Channel;
import com.oblatix.news.api.ChannelType;
import com.oblatix.news.api.Repository;
import com.oblatix.news.api.Section;
import com.oblatix.news.api.Thumbnail;
import com.oblatix.news.util.ImageSetAsyncTask;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.mobileinfo.shared.Utils;

import uk.co.senab.bitmapcache.BitmapLruCache;

public class ArticleListFragment extends ListFragment implements LoaderManager.LoaderCallbacks<ArticleListLoader.Result> {
  //Item types
  private static final int ITEM_ARTICLE = 0;
  /**
   * Row type codes double as adapter view types and as the value packed into the top bits of each
   * row ID, so each must stay below ITEM_TYPE_COUNT and fit in ITEM_TYPE_BITS bits (0 to 7).
   */
  private static final int ITEM_CHANNEL_FOOTER = 3;
  private static final int ITEM_CHANNEL_TITLE = 2;
  private static final int ITEM_DATE_TITLE = 1;
  private static final int ITEM_TYPE_BITS = 3;
  private static final int ITEM_TYPE_COUNT = 5;
  private static final int ITEM_NATIVE_AD = 4;

    /**
     * Bundle keys for onSaveInstanceState and onActivityCreated; KEY_NO_TAG_SCROLL is the key,
     * inside the nested scroll Bundle, for the scroll of the unfiltered list.
     */
    private static final String KEY_CATEGORY = "tag";
  private static final String KEY_CHANNEL = "channel";
  private static final String KEY_DATA_VERSION = "dataVersion";
  private static final String KEY_NO_TAG_SCROLL = "noTagScroll";
  private static final String KEY_SCROLL_STATE = "scrollState";
  private static final String KEY_SECTION = "section";
  private static final int LOADER_ID = 100;
  private static final String TAG = "NEWS-ArticleListFragment";

  //Fields
  private static SimpleDateFormat sDateTimeFormat;
  /**
   * Static, so shared by every instance; the formats and drawable are built once, but this flag is
   * re-read from resources on each ensureStaticFields call.
   */
  private static boolean sHidePreviewIfUrlIsNull;
  private static SimpleDateFormat sLongDateFormat;
  private static Drawable sNoImageDrawable;

  // Banner
  private CMNativeBannerView bannerView;

  private static SimpleDateFormat sTimeFormat;

  /**
   * Created on the first onLoadFinished and then reused, so null means no data has arrived yet.
   */
  private ArticleListAdapter mAdapter;
  /**
   * Position whose row shows its banner view; ensureFields replaces the constructor default with
   * the resource value on each activity creation.
   */
  private int mBannerItemIndex;
  private Channel mChannel;
  /**
   * Saved scroll per category, used when a category filter is active; the unfiltered list uses
   * mNoCategoryScroll instead.
   */
  private final Map<String, ScrollPosition> mCategoryScrolls;
  private String mFilterCategory;
  private LayoutInflater mLayoutInflater;
  private ListView mList;
  private View mNoItemsView;
  private ScrollPosition mNoCategoryScroll;
  private Repository mRepo;
  private Section mSection;
  private RadioGroup mTagsRadioGroup;
  /**
   * Created once, the first time an ad arrives while the list has rows; after that only its ad is
   * swapped.
   */
  private NativeAdItem nativeAdItem;
  private NativeAdManager nativeAdManager;
    /**
     * Version of the last delivered loader result, also saved and restored, so onLoadFinished can
     * tell new data from a redelivery of the same data.
     */
    private long mDataVersion;
    /**
     * One listener is shared by all tag radio buttons; it reads the category from the button's
     * bound-object tag.
     */
    private final CompoundButton.OnCheckedChangeListener mOnTagCheckedChangeListener;
    public ArticleListFragment() {
    mCategoryScrolls = new HashMap<>();
    mDataVersion = 0;
    mNoCategoryScroll = null;
    mFilterCategory = null;
    mAdapter = null;
    mBannerItemIndex = 10; //item position (0-based) in which Apricot banner is placed. Default value is 10
    //Initialize listeners
    mOnTagCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(final CompoundButton btn, final boolean isChecked) {
        // Only the newly checked button acts; the unchecked one also fires but is ignored. The
        // scroll is saved under the old category before the switch and then the new category's
        // saved scroll is applied.
        if (isChecked) {
          final String category = (String) btn.getTag(R.id.tag_bound_object);
          rememberScroll();
          mFilterCategory = category;
          if (mAdapter != null) mAdapter.setFilter(category);
          restoreScroll();
        }
      }
    };
    // Not retained, so after a configuration change all state comes back through the Bundle in
    // onActivityCreated.
    setRetainInstance(false);
  }
    /**
     * Lazily builds the shared date formats and the placeholder drawable; the placeholder is used
     * both while a preview loads and when it has no image.
     */
    private static void ensureStaticFields(final Context context) {
    if (sNoImageDrawable == null) {
      sNoImageDrawable = new BitmapDrawable(context.getResources(), BitmapFactory.decodeResource(context.getResources(), R.drawable.noimage));
    }
    if (sTimeFormat == null) {
      sTimeFormat = Utils.getDateFormat(context, "HH:mm");
    }
    if (sDateTimeFormat == null) {
      sDateTimeFormat = Utils.getDateFormat(context, "dd.MM.yyyy | HH:mm");
    }
    if (sLongDateFormat == null) {
      sLongDateFormat = Utils.getDateFormat(context, "EEEE, d MMMM yyyy");
    }
    sHidePreviewIfUrlIsNull = context.getResources().getBoolean(R.bool.hide_preview_if_none);
  }
    /**
     * Gets the repository singleton once, and refreshes the banner row index from resources on
     * every call.
     */
    private void ensureFields(final Context context) {
    if (mRepo == null) mRepo = Repository.getInstance(context);
    mBannerItemIndex = context.getResources().getInteger(R.integer.apricot_banner_index_in_list);
  }

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
    mLayoutInflater = LayoutInflater.from(activity);
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    // Statics and fields must be ready before the loader starts, because adapter rows use the date
    // formats and the repository's bitmap cache.
    ensureStaticFields(getActivity());
    ensureFields(getActivity());

    //Restore my fields
    if (savedInstanceState != null) {
      // Channel and section were saved by ID, so they are looked up again in the repository; saved
      // state replaces any coordinates set before the activity existed.
      Repository repo = Repository.getInstance(getActivity());
      mChannel = repo.getChannel(savedInstanceState.getString(KEY_CHANNEL));
      mSection = repo.getSection(savedInstanceState.getString(KEY_SECTION));
      mFilterCategory = savedInstanceState.getString(KEY_CATEGORY);
      mDataVersion = savedInstanceState.getLong(KEY_DATA_VERSION);
      Bundle savedScrolls = savedInstanceState.getBundle(KEY_SCROLL_STATE);
      if (savedScrolls != null) {
        for (final String key : savedScrolls.keySet()) {
          // The nested Bundle holds one scroll per category plus the unfiltered one under
          // KEY_NO_TAG_SCROLL.
          if (KEY_NO_TAG_SCROLL.equals(key)) mNoCategoryScroll = savedScrolls.getParcelable(key);
          else {
            if (key != null) mCategoryScrolls.put(key, savedScrolls.getParcelable(key));
          }
        }
      }
    }

    //Ask repo to update faster the singled out channel or channels of the singled out section
    askRepositoryToUpdateFaster();

    // The loader starts only when a section or channel is chosen; with neither, the list stays
    // empty until setCoordinates supplies one.
    Log.d(TAG, "onActivityCreated saved instance state was " + (savedInstanceState == null ? "NULL" : "NOT NULL"));

    //Create loader if data is selected
    if (!(mSection == null && mChannel == null)) getLoaderManager().initLoader(LOADER_ID, null, this);
  }
    private void startApricotIfHavePath() {
    // Gives the activity a section derived from the shown title, the channel's before the
    // section's, or null when nothing is chosen.
    if (mSection == null && mChannel == null) ((MainActivityBase) getActivity()).setApricotSection(null);
    else {
      final String title = mChannel != null ? mChannel.getTitle() : mSection.getTitle();
      ((MainActivityBase) getActivity()).setApricotSection("titles_" + title, "titles", title);
    }
  }

  /**
   * Sets the section, channel and category to show; null clears all three. When the fragment is
   * not attached yet, only the fields are set and onActivityCreated starts the loader later.
   */
  public void setCoordinates(final Coordinates coord) {
    //Initialize new fields from arguments
    if (coord == null) {
      mSection = null;
      mChannel = null;
      mFilterCategory = null;
    } else {
      mSection = coord.section;
      mChannel = coord.channel;
      mFilterCategory = coord.category;
    }
    // restartLoader is needed rather than initLoader because the loader reads the section and
    // channel only when onCreateLoader builds it.
    if (getActivity() != null) {
      //Ask repo to update faster the singled out channel or channels of the singled out section
      askRepositoryToUpdateFaster();
      //Start or restart loader
      if (mSection == null && mChannel == null) getLoaderManager().destroyLoader(LOADER_ID);
      else getLoaderManager().restartLoader(LOADER_ID, null, this);
      //Start apricot or set different section in already working apricot instance
      startApricotIfHavePath();
    }
  }

  @Override
  public void onResume() {
    // The activity title follows the same order: channel title, then section title, then none.
    super.onResume();
    //Start apricot or set different section in already working apricot instance
    startApricotIfHavePath();
    //Set correct title in activity
    getActivity().setTitle(mChannel != null ? mChannel.getTitle() : (mSection != null ? mSection.getTitle() : null));
  }

  /**
   * METHODS
   */

    private void askRepositoryToUpdateFaster() {
    //Nothing is singled out - nothing to update
    if (mChannel == null && mSection == null) return;
    // A non-group channel is asked for by its own ID; a group channel is expanded to its child
    // channels, and with no channel the section's channels are used.
    final Repository repo = Repository.getInstance(getActivity());
    if (mChannel != null && mChannel.getType() != ChannelType.GROUP) repo.askUpdateChannelFaster(mChannel.getId());
    else {
      // Each listed channel is asked for separately, so a section with five channels makes five
      // requests.
      for (final Channel ch : mChannel == null ? mSection.getChannels() : mChannel.getChannels())
        repo.askUpdateChannelFaster(ch.getId());
    }
  }

  /**
   * Plain getters for the current selection; getCurrentCoordinates packs the same three values for
   * the activity's click handlers.
   */
  public Section getSection() { return mSection; }

  public Channel getChannel() { return mChannel; }

  public String getCurrentFilterCategory() { return mFilterCategory; }

  //Single out this section/channel/category
  public Coordinates getCurrentCoordinates() { return new Coordinates(mSection, mChannel, mFilterCategory); }

  @Override
  public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
    Log.d(TAG, "Create view for ArticleListFragment");
    // The layout must contain the tag radio group, the list with android.R.id.list, the no-items
    // view and the banner container used by the banner listener.
    final View res = inflater.inflate(R.layout.list, container, false);
    mTagsRadioGroup = (RadioGroup) res.findViewById(R.id.radiogroup_tags);
    mList = (ListView) res.findViewById(android.R.id.list);
    mNoItemsView = res.findViewById(R.id.noitems);

    /*
     * Banner
     */
    bannerView = new CMNativeBannerView(getContext());
    // Banner ad: when it loads, the container's old contents are replaced with the new ad view;
    // load failures and clicks are ignored.
    bannerView.setAdSize(CMBannerAdSize.BANNER_320_50);
    bannerView.setPosid("2000102");
    bannerView.setAdListener(new CMBannerAdListener() {
      @Override
      public void onAdLoaded(CMAdView cmAdView) {
        ViewGroup bannerContainer =
            ((ViewGroup) ArticleListFragment.this.getView().findViewById(R.id.bannerContainer));
        bannerContainer.removeAllViews();
        bannerContainer.addView(cmAdView);
      }

      @Override
      public void adFailedToLoad(CMAdView cmAdView, int i) {

      }

      @Override
      public void onAdClicked(CMAdView cmAdView) {

      }
    });
    // The banner load starts as soon as the view is built; the native ad load waits until
    // onLoadFinished has rows to place it among.
    bannerView.loadAd();


    /*
     * Native Ad
     */
    nativeAdManager = new NativeAdManager(getContext(), "2000101");
    // When the native ad loads, showNativeAd places it in the list.
    nativeAdManager.setNativeAdListener(new INativeAdLoaderListener() {
      @Override public void adLoaded() {
        showNativeAd();
      }

      @Override public void adFailedToLoad(final int i) {

      }

      @Override public void adClicked(final INativeAd iNativeAd) {

      }
    });

    return res;
  }

  /**
   * Puts the loaded native ad into the list. The row is created only when the activity exists and
   * the adapter has rows; otherwise the ad is not shown and the next onLoadFinished with rows asks
   * for another.
   */
  private void showNativeAd() {
    final INativeAd ad = nativeAdManager.getAd();
    if (ad != null) {
      // insert records whether this call adds a new row; for an existing row only the ad is
      // swapped and the scroll is left alone.
      final boolean insert = nativeAdItem == null;
      if (nativeAdItem == null) {
        Context context = getActivity();
        if (context != null && mAdapter!=null && mAdapter.mItems!=null && mAdapter.mItems.size() != 0) {
          // The row must not move the list: its scroll is kept (while no row is laid out, the one saved)
          if (mList.getChildCount() > 0) rememberScroll();
          nativeAdItem = new NativeAdItem();
          // The adapter puts the row into its items, now and after each reload or filter change.
          mAdapter.updateFilteredItems();
        }
      }
      // Saving the scroll by row ID before the row is added lets restoreScroll find the same row
      // at its shifted position; for example, a first visible row at position 12 moves to 13 when
      // the ad goes in at 10.
      if (nativeAdItem != null) {
        nativeAdItem.nativeAd = ad;
        mAdapter.notifyDataSetChanged();
        if (insert) restoreScroll();
      }
    }
  }

  @Override
  public void onDestroyView() {
    // destroy banner
    bannerView.onDestroy();
    super.onDestroyView();
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // The current scroll is captured first so the Bundle holds the position at the moment of
    // saving, not the one from the last tab switch or reload.
    rememberScroll();
    if (mChannel != null) outState.putString(KEY_CHANNEL, mChannel.getId());
    if (mSection != null) outState.putString(KEY_SECTION, mSection.getId());
    if (mFilterCategory != null) outState.putString(KEY_CATEGORY, mFilterCategory);
    outState.putLong(KEY_DATA_VERSION, mDataVersion);
    final Bundle scrollBundle = new Bundle();
    // Every category scroll is written, not just the current one, so each tab keeps its own
    // position across recreation.
    scrollBundle.putParcelable(KEY_NO_TAG_SCROLL, mNoCategoryScroll);
    for (final String category : mCategoryScrolls.keySet())
      scrollBundle.putParcelable(category, mCategoryScrolls.get(category));
    outState.putBundle(KEY_SCROLL_STATE, scrollBundle);
  }

  @Override
  public void onListItemClick(final ListView l, final View v, final int position, final long id) {
    // The row's item comes from the bound-object tag set in the adapter's getView, and its type
    // decides which activity callback runs.
    final AbstractItem item = (AbstractItem) v.getTag(R.id.tag_bound_object);
    final MainActivityBase activity = (MainActivityBase) getActivity();
    switch (item.getItemType()) {
      case ITEM_ARTICLE:
        activity.onArticleItemClick(this, getCurrentCoordinates(), ((ArticleItem) item).article, ((ArticleItem) item).channel);
        break;
      case ITEM_DATE_TITLE:
        Log.w(TAG, "Date title clicked. This should not happen: all such items should be disabled");
        break;
      case ITEM_CHANNEL_TITLE:
        activity.onChannelTitleItemClick(this, getCurrentCoordinates(), ((ChannelTitleItem) item).channel);
        break;
      case ITEM_CHANNEL_FOOTER:
        activity.onChannelFooterItemClick(this, getCurrentCoordinates(), ((ChannelFooterItem) item).channel);
        break;
      // Native ad clicks are handled by the ad SDK through registerViewForInteraction, so the list
      // does nothing here.
      case ITEM_NATIVE_AD:
        break;
      default: throw new IllegalStateException("Unknown item type '" + item.getItemType() + "'");
    }
  }

  /**
   * Remember current scroll so we can restore it after configuration change
   */

    private void rememberScroll() {
    // Saves the first visible row by its stable ID plus its pixel offset, so the row can be found
    // again after items are inserted, removed or filtered.
    if (mList != null) {
      final ScrollPosition scrollPos;
      final int pos = mList.getFirstVisiblePosition();
      final long itemId = mList.getItemIdAtPosition(pos);
      // Rows carry their item ID as view tag, set in the adapter's getView, which is how the row
      // view is found.
      final View targetItemView = mList.findViewWithTag(itemId);
      boolean top;
      int offset;
      // Without a laid-out row view the offset is unknown, so 0 is used and only position 0 counts
      // as the top.
      if (targetItemView == null)  {
        top = pos == 0;
        offset = 0;
      } else {
        final Rect rect = new Rect();
        final Point offsetPoint = new Point();
        // The offset point receives the row's position inside the list; its y is the row's
        // vertical offset from the top of the list.
        mList.getChildVisibleRect(targetItemView, rect, offsetPoint);
        // Top means the first row with its top edge exactly at the list's top; a partly scrolled
        // first row is saved by ID and offset instead.
        top = offsetPoint.y == 0 && pos == 0;
        offset = offsetPoint.y;
      }
      //Create scroll and save it for appropriate category
      scrollPos = new ScrollPosition(top, itemId, offset);
      if (mFilterCategory == null) mNoCategoryScroll = scrollPos;
      else mCategoryScrolls.put(mFilterCategory, scrollPos);
    }
  }

  /**
   * Applies the saved scroll of the current category. The list goes to the top when there is no
   * adapter or saved scroll, when the saved state was at the top, or when the saved ID is
   * Long.MIN_VALUE, the adapter's value for a position past its rows.
   */
  private void restoreScroll() {
    if (mList != null) {
      // Otherwise the saved row is found by ID in the current rows; for example a row saved at
      // offset -20 that is now at position 8 is shown with setSelectionFromTop(8, -20).
      final ScrollPosition scrollPos = mFilterCategory == null ? mNoCategoryScroll : mCategoryScrolls.get(mFilterCategory);
      if (mAdapter == null || scrollPos == null || scrollPos.isTop || scrollPos.itemId == Long.MIN_VALUE) mList.setSelection(0);
      else mList.setSelectionFromTop(mAdapter.getItemPos(scrollPos.itemId), scrollPos.offset);
    }
  }

    /**
     * LOADER
     */

    @Override
  public Loader<ArticleListLoader.Result> onCreateLoader(final int id, final Bundle args) {
    Log.d(TAG, "Create article list loader");
    // The loader is built from the section and channel current at creation, which is why
    // setCoordinates restarts it.
    if (id != LOADER_ID) throw new IllegalArgumentException("Argument 'id' must be equal to 'LOADER_ID' constant");
    final ArticleListLoader loader = new ArticleListLoader(getActivity(), mSection, mChannel);
    // AsyncTaskLoader waits at least 2000 ms between consecutive loads, so frequent repository
    // changes produce at most one result every two seconds.
    loader.setUpdateThrottle(2000L);
    return loader;
  }

    @Override
  public void onLoadFinished(final Loader<ArticleListLoader.Result> listLoader, final ArticleListLoader.Result data) {
    //Remember scroll current position IF data chages
    if (data != null && data.version != mDataVersion) rememberScroll();
    // A redelivery with the same version keeps the scroll already stored, such as the one restored
    // from the Bundle after rotation, instead of overwriting it with the list's still-empty
    // position.
    mDataVersion = data == null ? 0 : data.version;
    //Take data items and available categories (tags)
    final List<ArticleListLoader.AbstractItem> items = data == null ? null : data.items;
      // With no data the version falls back to 0 and the item list to null.
      final String[] autoTags = getContext().getResources().getStringArray(R.array.second_level_as_tags);
    //Fill tags layout
    mTagsRadioGroup.removeAllViews();
    // Old buttons are removed before the check is cleared, so clearing does not reach their shared
    // listener and change the filter.
    mTagsRadioGroup.clearCheck();
      // Tags appear only for a chosen channel whose data has categories, and for a group channel
      // only when the second_level_as_tags array is non-empty; a section view never filters.
      if (mChannel != null && data != null && data.categories.size() > 0 && (mChannel.getType() != ChannelType.GROUP || autoTags.length != 0)) {
      //Hide tags radio group if we have only one category & set it automatically
      if (data.categories.size() == 1) {
        mTagsRadioGroup.setVisibility(View.GONE);
        mFilterCategory = data.categories.get(0);
      }
      //Show tags radio group and fill it
      else {
        // A category kept from earlier that the new data lacks is dropped, and the loop below then
        // selects the first category.
        mTagsRadioGroup.setVisibility(View.VISIBLE);
        //If current selected category does not match data categories from loader -> null category
        if (!data.categories.contains(mFilterCategory)) mFilterCategory = null;

        //Compose all tags
        int tagId = 1;
        for (final String category : data.categories) {
          final RadioButton tagRadio = (RadioButton) mLayoutInflater.inflate(R.layout.tag_radio, mTagsRadioGroup, false);
          // Button IDs start at 1 and run in category order; each button is checked before the
          // listener is attached, so the initial check does not trigger a scroll save and filter
          // change.
          tagRadio.setId(tagId++);
          tagRadio.setText(category);
          //If selected tag is null - select the first one
          if (mFilterCategory == null) {
            mFilterCategory = category;
            tagRadio.setChecked(true);
          }
          //Otherwise - if this tag is selected - check it
          else if (category.equals(mFilterCategory)) tagRadio.setChecked(true);
          else tagRadio.setChecked(false);
          tagRadio.setTag(R.id.tag_bound_object, category);
          tagRadio.setOnCheckedChangeListener(mOnTagCheckedChangeListener);
          mTagsRadioGroup.addView(tagRadio);
        }
      }
    }
      //Hide tags radio group & unset category
    else {
      // Without tags there is no filter, so every article is shown.
      mTagsRadioGroup.setVisibility(View.GONE);
      mFilterCategory = null;
    }

    //If no adapter - create it, otherwise set new items to it
    if (mAdapter == null) {
      // The adapter takes the filter as decided above, so the rows match the checked button.
      mAdapter = new ArticleListAdapter(items, mFilterCategory);
      setListAdapter(mAdapter);
    }
    else mAdapter.setItemsAndFilter(items, mFilterCategory);
    //Once the list has rows, load a native ad: showNativeAd puts its row into them, and new items keep it
    if (nativeAdItem == null && mAdapter.getCount() > 0) nativeAdManager.loadAd();
    //Show/hide noitems view if needed
    if (items == null || calcArticlesCount(items) == 0) mNoItemsView.setVisibility(View.VISIBLE);
    else mNoItemsView.setVisibility(View.GONE);
    //Restore scroll
    restoreScroll();
  }

    @Override
  public void onLoaderReset(final Loader<ArticleListLoader.Result> listLoader) {
    // Dropping the items empties the list while the loader's data is released.
    if (mAdapter != null) mAdapter.setItems(null);
  }

  /**
   * Holds the loader's items and a filtered, flattened list of display rows; each setter rebuilds
   * the rows and then notifies the list.
   */
  private class ArticleListAdapter extends BaseAdapter {
      /**
       * mItems are the rows shown; mSourceItems are the loader items they are built from, kept so
       * a filter change can rebuild without reloading. This mFilterCategory shadows the fragment's
       * field.
       */
      private List<AbstractItem> mItems;
      private List<ArticleListLoader.AbstractItem> mSourceItems;
      private String mFilterCategory;

      public ArticleListAdapter(final List<ArticleListLoader.AbstractItem> items, final String filterCategory) {
      mSourceItems = items;
      mFilterCategory = filterCategory;
      updateFilteredItems();
    }

    /*
     * Utility methods
     */

    public void setItems(final List<ArticleListLoader.AbstractItem> items) {
      mSourceItems = items;
      updateFilteredItems();
      notifyDataSetChanged();
    }

    public void setFilter(final String filterCategory) {
      mFilterCategory = filterCategory;
      updateFilteredItems();
      notifyDataSetChanged();
    }

    public void setItemsAndFilter(final List<ArticleListLoader.AbstractItem> items, final String filterCategory) {
      mSourceItems = items;
      mFilterCategory = filterCategory;
      updateFilteredItems();
      notifyDataSetChanged();
    }

    /**
     * Publication times are in seconds, so they are scaled to milliseconds; the row gets the
     * fragment's selected channel and both date texts, since getView picks one at bind time.
     */
    private void processArticleItem(final ArticleListLoader.ArticleItem loadedItem, final List<AbstractItem> target) {
      final Date date = new Date(loadedItem.article.getPubDate() * 1000L);
      target.add(new ArticleItem(loadedItem.article, mChannel, sTimeFormat.format(date), sDateTimeFormat.format(date)));
    }

    /**
     * A group channel always gets a title row, with articles and a footer only when it has
     * articles; any other channel with no articles adds no rows. For example an empty group gives
     * one row, and a channel with 3 articles gives 5 rows.
     */
    private void processChannelItem(final ArticleListLoader.ChannelItem loadedItem, final List<AbstractItem> target) {
      final boolean add;
      final boolean addFooter;
      if (loadedItem.channel.getType() == ChannelType.GROUP) {
        add = true;
        addFooter = loadedItem.articles.size() > 0;
      }
      else {
        if (loadedItem.articles.size() > 0) {
          add = true;
          addFooter = true;
        }
        else {
          add = false;
          addFooter = false;
          Log.d(TAG, "Channel is empty: " + loadedItem.channel);
        }
      }
      //Channel itself
      if (add) target.add(new ChannelTitleItem(loadedItem.channel));
      //Channel articles
      if (addFooter) {
        // A channel's articles are added without the category filter that standalone articles pass
        // through.
        for (final Article article : loadedItem.articles) {
          final Date date = new Date(article.getPubDate() * 1000L);
          target.add(new ArticleItem(article, loadedItem.channel, sTimeFormat.format(date), sDateTimeFormat.format(date)));
        }
      }
      //Channel end
      if (addFooter) target.add(new ChannelFooterItem(loadedItem.channel));
    }

    /**
     * Rebuilds mItems from mSourceItems and the filter; null source items leave no rows.
     */
    private void updateFilteredItems() {
      if (mSourceItems == null) mItems = null;
      else {
        mItems = new ArrayList<AbstractItem>(mSourceItems.size());
        //If splitting by dates - add date titles
        if (ArticleListFragment.this.getResources().getBoolean(R.bool.split_by_dates)) {
          DateTitleItem curDayTitle = null;
          final List<AbstractItem> curDayItems = new ArrayList<AbstractItem>();
          // Articles are grouped into runs of consecutive items with the same publication day, and
          // a date title is emitted only before a run that has articles after filtering. For
          // example days A, A, B give title A, two articles, title B, one article.
          for (final ArticleListLoader.AbstractItem loadedItem : mSourceItems)
            switch (loadedItem.type) {
              case ARTICLE:
                final ArticleListLoader.ArticleItem articleItem = (ArticleListLoader.ArticleItem) loadedItem;
                if (articleItem.article.hasCategory(mFilterCategory)) {
                  // A day seen again after a different day starts a new run with a second title
                  // for that day.
                  if (curDayTitle == null || curDayTitle.day != articleItem.article.getPubDay()) {
                    //If we already have some items started -> dump current day data to items list
                    if (curDayTitle != null && curDayItems.size() > 0) {
                      mItems.add(curDayTitle);
                      mItems.addAll(curDayItems);
                    }
                    //Move to next day
                    curDayTitle = new DateTitleItem(articleItem.article.getPubDay(), sLongDateFormat.format(new Date(articleItem.article.getPubDay() * 1000L)));
                    curDayItems.clear();
                  }
                  //Add article to current day list
                  processArticleItem(articleItem, curDayItems);
                }
                break;
              // A channel item ends the current run, and the next article starts a new titled run
              // even when its day is unchanged.
              case CHANNEL:
                //Dump current day data if we have something there
                if (curDayTitle != null && curDayItems.size() > 0) {
                  mItems.add(curDayTitle);
                  mItems.addAll(curDayItems);
                }
                //Reset date for next articles addition
                curDayTitle = null;
                curDayItems.clear();
                //Add channel items directly
                processChannelItem((ArticleListLoader.ChannelItem) loadedItem, mItems);
                break;
              default:
                throw new IllegalStateException("Unknown item type '" + loadedItem.type + "'");
            }
          //Dump last day data if we have something there
          if (curDayTitle != null && curDayItems.size() > 0) {
            mItems.add(curDayTitle);
            mItems.addAll(curDayItems);
          }
        }
        //If not splitting by dates
        else for (final ArticleListLoader.AbstractItem loadedItem : mSourceItems)
          switch (loadedItem.type) {
            case ARTICLE:
              final ArticleListLoader.ArticleItem articleItem = (ArticleListLoader.ArticleItem) loadedItem;
              if (articleItem.article.hasCategory(mFilterCategory)) processArticleItem(articleItem, mItems);
              break;
            case CHANNEL:
              processChannelItem((ArticleListLoader.ChannelItem) loadedItem, mItems);
              break;
            default:
              throw new IllegalStateException("Unknown item type '" + loadedItem.type + "'");
          }
        // The native ad row, once showNativeAd made it, goes at half the list length, capped at 10.
        // With 30 items it lands at position 10; with 8 items it lands at position 4.
        if (nativeAdItem != null && mItems.size() != 0) mItems.add(Math.min(10, mItems.size() / 2), nativeAdItem);
      }
    }

    /*
     * ListAdapter implementation
     */

    @Override
    public boolean hasStableIds() { return true; }

    @Override
    public int getCount() { return mItems == null ? 0 : mItems.size(); }

    @Override
    public Object getItem(final int position) { return mItems.get(position); }

    /**
     * Long.MIN_VALUE for a missing position is the value restoreScroll treats as go to the top.
     */
    @Override
    public long getItemId(final int position) { return mItems == null || position >= mItems.size() ? Long.MIN_VALUE : mItems.get(position).getId(); }

    //Returns count of item view types for recycling purposes
    @Override
    public int getViewTypeCount() { return ITEM_TYPE_COUNT; }

    /**
     * Android requires each view type to be below getViewTypeCount, which returns ITEM_TYPE_COUNT
     * (5); the highest type, the native ad's 4, fits.
     */
    @Override
    public int getItemViewType(final int position) { return mItems.get(position).getItemType(); }

    //Only 'non-date-title' items are enabled
    @Override
    public boolean areAllItemsEnabled() { return false; }

    /**
     * Date titles are disabled, so onListItemClick does not receive them.
     */
    @Override
    public boolean isEnabled(final int position) { return mItems.get(position).getItemType() != ITEM_DATE_TITLE; }

    /**
     * Linear search by row ID, returning -1 when the ID is absent or there are no rows.
     */
    public int getItemPos(final long itemId) {
      if (mItems != null) {
        for (int i = 0; i < mItems.size(); i++)
          if (mItems.get(i).getId() == itemId) return i;
        return -1;
      }
      else return -1;
    }

      /**
       * A recycled view has the same view type, so it already has the article layout.
       */
      private View getView(final ArticleItem item, final int pos, final View convertView, final ViewGroup parent) {
      final View res;
      if (convertView != null) res = convertView;
      else res = mLayoutInflater.inflate(R.layout.item_article, parent, false);
      final TextView txtTitle = (TextView) res.findViewById(R.id.txt_title);
      final TextView txtDate = (TextView) res.findViewById(R.id.txt_date);
      final TextView txtPublisher = (TextView) res.findViewById(R.id.txt_publisher);
      final ImageView imgPreview = (ImageView) res.findViewById(R.id.img_preview);
      final View pnlPreview = res.findViewById(R.id.pnl_preview);
      //Title
      txtTitle.setText(Html.fromHtml(item.article.getTitle()));
      //Date
      if (getResources().getBoolean(R.bool.split_by_dates)) txtDate.setText(item.timeText);
      else txtDate.setText(item.fullDateText);
      //Publisher
      if (item.article.getPublisher() == null) {
        txtPublisher.setText(null);
        txtPublisher.setVisibility(View.GONE);
      }
      else {
        txtPublisher.setText(item.article.getPublisher());
        txtPublisher.setVisibility(View.VISIBLE);
      }
      //Preview
      final Thumbnail t = item.article.getThumbnail();
      final ImageSetAsyncTask task = new ImageSetAsyncTask(imgPreview, mRepo.getFullMediaUrl(t == null ? null : t.getUrl(), true), new ImageSetAsyncTask.Options()
          .cache(mRepo.getBitmapCache())
          .cacheMode(BitmapLruCache.CacheMode.BOTH)
          .noImageDrawable(sNoImageDrawable)
          .progressDrawable(sNoImageDrawable)
          .targetWidth(mList.getWidth() / 3));
      task.exec();
      // The preview panel is hidden only when there is no URL and the hide_preview_if_none
      // resource is true; otherwise the placeholder is shown.
      if ((t == null || t.getUrl() == null) && sHidePreviewIfUrlIsNull) pnlPreview.setVisibility(View.GONE);
      else pnlPreview.setVisibility(View.VISIBLE);
      return res;
    }

      /**
       * Date title, channel title and footer rows each have their own layout; the footer has no
       * data to bind.
       */
      private View getView(final DateTitleItem item, final int pos, final View convertView, final ViewGroup parent) {
      final View res;
      if (convertView != null) res = convertView;
      else res = mLayoutInflater.inflate(R.layout.item_datetitle, parent, false);
      final TextView txtTitle = (TextView) res.findViewById(R.id.txt_title);
      txtTitle.setText(item.title);
      return res;
    }

      private View getView(final ChannelTitleItem item, final int pos, final View convertView, final ViewGroup parent) {
      final View res;
      if (convertView != null) res = convertView;
      else res = mLayoutInflater.inflate(R.layout.item_channeltitle, parent, false);
      final TextView txtTitle = (TextView) res.findViewById(R.id.txt_title);
      txtTitle.setText(item.channel.getTitle());
      return res;
    }

      private View getView(final ChannelFooterItem item, final int pos, final View convertView, final ViewGroup parent) {
      return convertView == null ? mLayoutInflater.inflate(R.layout.item_channelfooter, parent, false) : convertView;
    }

      /**
       * The ad row reuses the article layout with the ad body as title and the ad title as
       * publisher. Its view type differs from articles, so its hidden date view is never recycled
       * into an article row.
       */
      private View getView(final NativeAdItem item, final int pos, final View convertView, final ViewGroup parent) {
      final View res;
      if (convertView != null) res = convertView;
      else res = mLayoutInflater.inflate(R.layout.item_article, parent, false);
      final TextView txtTitle = (TextView) res.findViewById(R.id.txt_title);
      final TextView txtDate = (TextView) res.findViewById(R.id.txt_date);
      final TextView txtPublisher = (TextView) res.findViewById(R.id.txt_publisher);
      final ImageView imgPreview = (ImageView) res.findViewById(R.id.img_preview);
      final View pnlPreview = res.findViewById(R.id.pnl_preview);
      //Title
      txtTitle.setText(item.nativeAd.getAdBody());
      //Date
      txtDate.setText(null);
      txtDate.setVisibility(View.GONE);
      //Publisher
      txtPublisher.setText(item.nativeAd.getAdTitle());
      txtPublisher.setVisibility(View.VISIBLE);
      //Preview
      final ImageSetAsyncTask task = new ImageSetAsyncTask(imgPreview, mRepo.getFullMediaUrl(item.nativeAd.getAdIconUrl(), true), new ImageSetAsyncTask.Options()
          .cache(mRepo.getBitmapCache())
          .cacheMode(BitmapLruCache.CacheMode.BOTH)
          .noImageDrawable(sNoImageDrawable)
          .progressDrawable(sNoImageDrawable)
          .targetWidth(mList.getWidth() / 3));
      task.exec();
      pnlPreview.setVisibility(View.VISIBLE);
      // Unregistering first detaches the ad from any earlier row view, so clicks are tracked only
      // on the view returned here.
      nativeAdItem.nativeAd.unregisterView();
      nativeAdItem.nativeAd.registerViewForInteraction(res);
      return res;
    }

    /**
     * Builds the row view by type, then sets the banner visibility and the two tags that clicks
     * and scroll saving depend on.
     */
    @Override
    public View getView(final int pos, final View convertView, final ViewGroup parent) {
      final AbstractItem item = mItems.get(pos);
      final View res;
      switch (item.getItemType()) {
        case ITEM_ARTICLE:
          res = getView((ArticleItem) item, pos, convertView, parent);
          break;
        case ITEM_DATE_TITLE:
          res = getView((DateTitleItem) item, pos, convertView, parent);
          break;
        case ITEM_CHANNEL_TITLE:
          res = getView((ChannelTitleItem) item, pos, convertView, parent);
          break;
        case ITEM_CHANNEL_FOOTER:
          res = getView((ChannelFooterItem) item, pos, convertView, parent);
          break;
          case ITEM_NATIVE_AD: res = getView((NativeAdItem) item, pos, convertView, parent); break;
        default: throw new IllegalStateException("No such item type '" + item.getItemType() + "'");
      }
      //Show banner if it is aligned with item index
      final View banner = res.findViewById(R.id.apricot_banner);
      // The banner view is shown only at the configured position and hidden elsewhere, since
      // recycled views may carry it from another position.
      if (banner != null) banner.setVisibility(pos == mBannerItemIndex ? View.VISIBLE : View.GONE);
      //Bind object to view
      res.setTag(R.id.tag_bound_object, item);
      // The item ID as plain tag is what rememberScroll's findViewWithTag matches.
      res.setTag(item.getId());
      return res;
    }

  }

  /**
   * Counts loader articles, both standalone and inside channels; for example one article plus a
   * channel with 4 articles gives 5, and a channel with none adds 0.
   */
  private int calcArticlesCount(final List<ArticleListLoader.AbstractItem> items) {
    int res = 0;
    for (final ArticleListLoader.AbstractItem item : items)
      if (item instanceof ArticleListLoader.ArticleItem) res++;
      else if (item instanceof ArticleListLoader.ChannelItem) res += ((ArticleListLoader.ChannelItem) item).articles.size();
    return res;
  }

  /**
   * Native Ad stub
   */

    public static final class NativeAdItem extends AbstractItem {
        /**
         * Set after the item is made and replaced on each newly loaded ad; the raw ID comes from
         * the ad object's hash code.
         */
        public INativeAd nativeAd;

        @Override
        public long getRawId() {
            return nativeAd.hashCode();
        }

        @Override
        public int getItemType() {
            return ITEM_NATIVE_AD;
        }
    }

  /*
   * Channel items
   */

    public static final class ChannelFooterItem extends AbstractItem {
        /**
         * Footer and title rows of a channel share the channel's DB ID as raw ID, and differ in
         * the full ID only by type bits.
         */
        public final Channel channel;

        public ChannelFooterItem(final Channel channel) {
            if (channel == null) throw new IllegalArgumentException("Argument 'channel' must not be null");
            this.channel = channel;
        }

        @Override
        public long getRawId() {
            return channel.getDbId();
        }

        @Override
        public int getItemType() {
            return ITEM_CHANNEL_FOOTER;
        }
    }

    public static final class ChannelTitleItem extends AbstractItem {
        public final Channel channel;

        public ChannelTitleItem(final Channel channel) {
            if (channel == null) throw new IllegalArgumentException("Argument 'channel' must not be null");
            this.channel = channel;
        }

        @Override
        public long getRawId() {
            return channel.getDbId();
        }

        @Override
        public int getItemType() {
            return ITEM_CHANNEL_TITLE;
        }
    }

    /**
     * A date title row; its raw ID is the day value, so titles for different days have different
     * IDs.
     */
    public static final class DateTitleItem extends AbstractItem {
        public final long day;
        public final String title;

        public DateTitleItem(final long day, final String title) {
            super();
            this.day = day;
            this.title = title;
        }

        /**
         * The day is in seconds since the epoch, as updateFilteredItems scales it by 1000 for
         * formatting.
         */
        @Override
        public long getRawId() {
            return day;
        }

        @Override
        public int getItemType() {
            return ITEM_DATE_TITLE;
        }
    }

    /**
     * An article row; channel may be null for a standalone article when no channel is selected,
     * and both date texts are prepared because getView picks one based on the split_by_dates
     * resource.
     */
    public static final class ArticleItem extends AbstractItem {
        public final Article article;
        public final Channel channel;
        public final String timeText;
        public final String fullDateText;
        public ArticleItem(final Article article, final Channel channel, final String timeText, final String fullDateText) {
            if (article == null) throw new IllegalArgumentException("Argument 'article' must not be null");
            this.article = article;
            this.channel = channel;
            this.timeText = timeText;
            this.fullDateText = fullDateText;
        }

        @Override
        public long getRawId() { return article.getDbId(); }

        @Override
        public int getItemType() {
            return ITEM_ARTICLE;
        }

    }

    /**
     * Base of all row types; its private constructor lets only the classes nested in this file
     * extend it.
     */
    public abstract static class AbstractItem {
        //Reserved first three bits of an ID are for type
        private AbstractItem() {
        }

        public abstract long getRawId();
        public abstract int getItemType();

        /**
         * Hash code and equality both use the full ID, so two rows are equal exactly when their
         * type and raw ID match.
         */
        @Override
        public int hashCode() {
            return Long.valueOf(getId()).hashCode();
        }

        @Override
        public boolean equals(final Object that) {
            return that instanceof AbstractItem && ((AbstractItem) that).getId() == getId();
        }

        /**
         * Returns the row's stable ID used by the adapter, the view tags and saved scroll
         * positions.
         */
        public long getId() {
            // The item type is packed into the top ITEM_TYPE_BITS (3) bits of the 64-bit ID and
            // the raw ID fills the rest. For example, a date title (type 1) with raw ID 100 gives
            // 0x2000000000000064, and a native ad (type 4) sets bit 63, so its ID is negative.
            // Raw IDs must fit in the low 61 bits, or the type bits and the raw bits overlap.
            return getRawId() | (((long) getItemType()) << (64 - ITEM_TYPE_BITS));
        }
    }
}
