/*
 * Shows a calendar of matches read from an XML feed, first from a copy saved in shared preferences
 * and then refreshed from the network on every start. onCreate parses the stored XML and displays
 * it at once. onStart launches LoadXmlAsyncTask, which downloads the feed and, on success, stores
 * the raw text under the same preferences key, reparses it and replaces the adapter. parseDocument
 * turns XML into a Document and explodeDocument flattens it into ListItem rows, which CalAdapter
 * renders as either title rows or match rows. A failed download leaves whatever is on screen
 * unchanged.
 */
package ru.vellavio.SovSport;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import backport.android.os.AsyncTask;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.methods.HttpGet;
import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

import ru.vellavio.SovSport.cal.Document;
import ru.vellavio.SovSport.cal.Item;
import ru.vellavio.SovSport.cal.Match;
import ru.mobileinfo.shared.HttpUtils;

public class CalendarActivity extends AppCompatActivity {
	private static final String TAG = "NEWS-CalendarActivity";
	/**
	 * The same string names both the preferences file and the key inside it.
	 */
	private static final String PREF_CACHE_KEY = "cache_calendar";
	private static final String URL = "http://www.newsfeed.example/feeds/live_for_mobile";

	private ListView mList;
	private View mNoItemsView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.a_calendar);

		setTitle(R.string.calendar_title);

		mList = (ListView) findViewById(R.id.list);
		mNoItemsView = findViewById(R.id.noitems);

		// Before any successful download nothing is stored, so parseDocument gets null and
		// setDocument shows the no-items view.
		Document doc = parseDocument(getSharedPreferences(PREF_CACHE_KEY, MODE_PRIVATE).getString(PREF_CACHE_KEY, null));
		setDocument(doc);
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Because this runs in onStart, returning to the activity fetches the feed again.
		new LoadXmlAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;
		if (item.getItemId() == android.R.id.home) {
			finish();
			result = true;
		}
		else
			result = super.onOptionsItemSelected(item);

		return result;
	}

	/**
	 * Returns null both for null input and for any parse error; with strict set to false, elements
	 * that have no matching field are ignored instead of failing the read.
	 */
	private Document parseDocument(String xml) {
		Document doc;
		if (xml == null)
			doc = null;
		else {
			try {
				Serializer serializer = new Persister();
				doc = serializer.read(Document.class, new StringReader(xml), false);
			} catch (Exception e) {
				doc = null;
				Log.e(TAG, "Error parsing RSS XML", e);
			}
		}
		return doc;
	}

	/**
	 * A parsed document with no items still hides the no-items view, because explodeDocument
	 * returns an empty list rather than null.
	 */
	private void setDocument(Document doc) {
		if (doc == null) {
			mNoItemsView.setVisibility(View.VISIBLE);
			mList.setAdapter(null);
		}
		else {
			mNoItemsView.setVisibility(View.GONE);
			mList.setAdapter(new CalAdapter(explodeDocument(doc)));
		}
	}

	private class LoadXmlAsyncTask extends AsyncTask<Void, Void, String> {
		@SuppressWarnings("deprecation")
		@Override
		protected String doInBackground(Void... params) {
			String xml;
			HttpGet getRequest = new HttpGet(URL);
			try {
				xml = HttpUtils.readHttpResponseAsString(getRequest);
			} catch (IOException e) {
				// Aborting the request releases its connection before the task reports null.
				getRequest.abort();
				xml = null;
				Log.w(TAG, "Error for URL " + URL, e);
			}
			return xml;
		}

		@Override
		protected void onPostExecute(String result) {
			// The text is saved before it is parsed, so a downloaded response that fails to parse
			// replaces the cached copy and shows the no-items view.
			if (result != null) {
				getSharedPreferences(PREF_CACHE_KEY, MODE_PRIVATE).edit()
						.putString(PREF_CACHE_KEY, result)
						.commit();
				Document doc = parseDocument(result);
				setDocument(doc);
			}
		}
	}

	/**
	 * Exactly one of item and match is set, and the adapter tells the row kinds apart by whether
	 * match is null.
	 */
	private static class ListItem {
		public final Item item;
		public final Match match;

		public ListItem(Item item) {
			this.item = item;
			this.match = null;
		}

		public ListItem(Match match) {
			this.item = null;
			this.match = match;
		}
	}

	private class CalAdapter extends BaseAdapter {

		private final List<ListItem> mItems;

		public CalAdapter(List<ListItem> items) {
			mItems = items;
		}

		@Override
		public int getCount() {
			// A null list yields zero rows instead of a NullPointerException.
			return mItems == null ? 0 : mItems.size();
		}

		@Override
		public Object getItem(int position) {
			return mItems.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public int getViewTypeCount() {
			// Type 0 is a match row and type 1 a title row; getView reuses convertView without
			// checking its layout, relying on the list recycling views only within the same type.
			return 2;
		}

		@Override
		public int getItemViewType(int position) {
			ListItem li = mItems.get(position);
			return li.match != null ? 0 : 1;
		}

		@Override
		public boolean areAllItemsEnabled() {
			return false;
		}

		@Override
		public boolean isEnabled(int position) {
			// No row is clickable; the list is display-only.
			return false;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ListItem li = mItems.get(position);
			View view;
			if (li.match != null) {
				if (convertView != null)
					view = convertView;
				else
					view = getLayoutInflater().inflate(R.layout.cal_match_item, parent, false);

				TextView txtTime = (TextView) view.findViewById(R.id.time);
				TextView txtLeftTeam = (TextView) view.findViewById(R.id.left_team);
				TextView txtScore = (TextView) view.findViewById(R.id.score);
				TextView txtRightTeam = (TextView) view.findViewById(R.id.right_team);
				TextView txtOneLine = (TextView) view.findViewById(R.id.one_line);

				View pnlTeams = view.findViewById(R.id.teams);
				// True only when the left team, right team and score are all empty.
				boolean isempty = TextUtils.isEmpty(li.match.teamLeft)
						&& TextUtils.isEmpty(li.match.teamRight)
						&& TextUtils.isEmpty(li.match.score);
				pnlTeams.setVisibility(isempty ? View.GONE : View.VISIBLE);
				// Visibilities are reset first because a recycled view can still carry the state
				// of the row it showed before.
				txtOneLine.setVisibility(View.GONE);

				txtTime.setVisibility(TextUtils.isEmpty(li.match.time) ? View.GONE : View.VISIBLE);
				// Without teams and score, the match is shown as a single line of text
				if (isempty && !TextUtils.isEmpty(li.match.oneLine))
					txtOneLine.setVisibility(View.VISIBLE);

				txtTime.setText(processText(li.match.time));
				txtLeftTeam.setText(processText(li.match.teamLeft));
				txtScore.setText(processText(li.match.score));
				txtOneLine.setText(processText(li.match.oneLine));
				txtRightTeam.setText(processText(li.match.teamRight));

			} else {
				TextView txtTitle;
				if (convertView != null)
					view = convertView;
				else
					view = getLayoutInflater().inflate(R.layout.cal_title_item, parent, false);

				txtTitle = (TextView) view.findViewById(R.id.title);
				txtTitle.setText(li.item == null ? "" : processText(li.item.title));
			}
			// The row object and its position are both attached to the view, the position as the
			// plain tag.
			view.setTag(R.id.tag_bound_object, li);
			view.setTag(Integer.valueOf(position));
			return view;
		}
	}

	// Collapses every run of whitespace into a single space
	private String processText(String text) {
		// For example, "Team\n   A" becomes "Team A"; null stays null.
		return text == null ? null : text.replaceAll("\\s+", " ");
	}

	// Flattens the document into title rows followed by their match rows
	private List<ListItem> explodeDocument(Document doc) {
		List<ListItem> items;
		if (doc == null)
			items = null;
		else {
			items = new ArrayList<ListItem>();
			if (doc.items != null)
				for (Item item : doc.items) {
					// An item with an empty title adds no title row, yet its matches are still
					// added, so they appear under the previous item's title.
					if (!TextUtils.isEmpty(item.title))
						items.add(new ListItem(item));
					if (item.matches != null)
						for (Match match : item.matches)
							items.add(new ListItem(match));
				}
		}
		return items;
	}
}
