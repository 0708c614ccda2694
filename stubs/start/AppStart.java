/*
 * The start command of the app (README): starts the stand-in backend, opens MainActivity under
 * Robolectric, the app's host here, and prints what its first screen shows.
 * Run: mvn test -Dtest=AppStart -Dredirect.output=false
 */
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.dorlevio.JobTest;
import com.dorlevio.tryeat.ToDayPutActivity;
import com.dorlevio.youpinyouke.MainActivity;
import com.dorlevio.youpinyouke.R;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.Test;

public class AppStart extends JobTest {
	@Test
	public void start() throws Exception {
		MainActivity main = startMain();
		StringBuilder out = new StringBuilder("MainActivity\n  sections:");
		RadioGroup bar = (RadioGroup) main.findViewById(R.id.main_radio);
		for (int i = 0; i < bar.getChildCount(); i++) {
			RadioButton section = (RadioButton) bar.getChildAt(i);
			out.append(' ').append(section.getText()).append(section.isChecked() ? "*" : "");
		}
		ToDayPutActivity today = tab(main, MainActivity.TAB_TODAY);
		ListView list = today.getListView();
		waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
		out.append("\n  today's try-eats (").append(list.getAdapter().getCount()).append(" banners):");
		Field shown = ToDayPutActivity.class.getDeclaredField("tryeat_list");
		shown.setAccessible(true);
		for (Object item : (List<?>) shown.get(today)) {
			out.append("\n    ").append(item);
		}
		System.out.println(out);
	}
}
