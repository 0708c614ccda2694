/*
 * Checks that MainActivity's section bar has five buttons, that four tabs point at their screen
 * classes, and that the today tab's list fills from the stub server.
 */
package com.dorlevio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;

import com.dorlevio.tryeat.ToDayPutActivity;
import com.dorlevio.youpinyouke.MainActivity;
import com.dorlevio.youpinyouke.R;

import org.junit.Test;

public class MainActivityTest extends JobTest {
	@Test
	public void opensWithFiveSectionsAndTodaysTryEats() {
		MainActivity main = startMain();
		assertEquals(5, ((android.widget.RadioGroup) main.findViewById(R.id.main_radio)).getChildCount());
		String[] tabs = {MainActivity.TAB_SEEK, MainActivity.TAB_CHAT, MainActivity.TAB_SALE, MainActivity.TAB_ME};
		String[] screens = {"com.dorlevio.seek.NewSeekActivity1", "com.dorlevio.chat.ChatActivity",
				"com.dorlevio.sale.SaleActivity", "com.dorlevio.me.MyActivity"};
		for (int i = 0; i < tabs.length; i++) {
			// The tab spec's intent only records which screen the tab would start, because
			// Robolectric starts no child screen for a tab.
			assertEquals(screens[i], shadowOf(shadowOf(main.getTabHost()).getSpecByTag(tabs[i]))
					.getContentAsIntent().getComponent().getClassName());
		}

		ToDayPutActivity today = tab(main, MainActivity.TAB_TODAY);
		ListView list = today.getListView();
		// The list loads off the main thread, so the looper is idled until an adapter exists and
		// has rows; only then is the count of at least five checked.
		waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
		assertTrue(list.getAdapter().getCount() >= 5);
	}
}
