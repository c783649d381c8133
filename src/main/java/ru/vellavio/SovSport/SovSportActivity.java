/*
 * Adds a calendar menu entry that opens CalendarActivity, while still passing every selection,
 * that one included, on to the superclass.
 */
package ru.vellavio.SovSport;

import android.content.Intent;
import android.view.MenuItem;

import com.oblatix.news.core.MainActivityWithSidebar;

public class SovSportActivity extends MainActivityWithSidebar {

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.mni_calendar) {
			startActivity(new Intent(this, CalendarActivity.class));
		}
		return super.onOptionsItemSelected(item);
	}
}
