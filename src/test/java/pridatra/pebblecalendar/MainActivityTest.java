/*
 * Checks that each navigation position shows its fragment and that a recreated MainActivity keeps
 * the chosen screen. It also checks that every field of R matches the id the compiled resources
 * give for that name.
 */
package pridatra.pebblecalendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

import standin.PebbleStandIn;

public class MainActivityTest extends Host {

	@Test
	public void eachListPositionShowsItsScreenAndRecreationKeepsIt() {
		PebbleStandIn.install(app);
		// A chosen calendar keeps the app screen from opening the calendar list on start.
		pref(Pebble.W_APP_UUID, "Cals", ",1");
		start(0);
		assertTrue(shown() instanceof FragmentWatchApp);
		show(1);
		assertTrue(shown() instanceof FragmentWatchface);
		show(2);
		assertTrue(shown() instanceof FragmentAgendaface);
		show(3);
		assertTrue(shown() instanceof FragmentHelp);

		show(1);
		// recreate goes through saved state, so the selected index must survive it.
		main.recreate();
		idle(100);
		assertTrue(shown() instanceof FragmentWatchface);
		assertEquals(1, main.get().getActionBar().getSelectedNavigationIndex());
	}

	@Test
	public void compiledResourcesKeepTheIdsOfRJava() throws Exception {
		int checked = 0;
		for (Class<?> type : R.class.getClasses())
			for (Field f : type.getFields()) {
				// R.java also names resources that nothing uses and that are not written
				int id = app.getResources().getIdentifier(f.getName(), type.getSimpleName(), app.getPackageName());
				// 0 means no resource of that name and type exists, so the field is skipped.
				if (id != 0) {
					assertEquals(f.getName(), f.getInt(null), id);
					checked++;
				}
			}
		// This makes sure the loop actually compared ids instead of skipping nearly every field.
		assertTrue(checked > 100);
	}
}
