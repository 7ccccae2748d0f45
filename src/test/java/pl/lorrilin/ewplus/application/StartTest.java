/*
 * Checks what happens at start: the database upgrade from older versions, marking overdue elements
 * for control, menu items enabled by role letter, and Exit ending the JVM with status 0. Each test
 * points the shared contexts at the test database first.
 */
package pl.lorrilin.ewplus.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Date;

import org.eclipse.swt.widgets.Menu;
import org.junit.Before;
import org.junit.Test;

import pl.lorrilin.ewplus.entity.Element;
import pl.lorrilin.ewplus.entity.dictionary.Status;
import pl.lorrilin.ewplus.managers.DBManager;

/** Job 1: the start after the installation check. */
public class StartTest {

	/**
	 * One day in milliseconds, used to place next-test dates two days before or after now.
	 */
	private static final long DAY = 24L * 3600 * 1000;

	@Before
	public void setUp() throws Exception {
		TestSupport.useTestDatabase();
	}

	@Test
	public void upgradesA13DatabaseTo15() throws Exception {
		// Saved before the column is dropped, so the upgrade has to give existing rows a
		// nexttestmode again.
		Element element = TestSupport.saveElement("Suwmiarka");
		// Turns the test database back into 1.3: the version row reads 1.3, settings rows 2 and 3
		// are removed, and the nexttestmode column is dropped.
		TestSupport.execute("update ustawienia set wartosc = '1.3' where id = 0; "
				+ "delete from ustawienia where id in (2, 3); alter table element drop column nexttestmode");

		// The constructor itself runs the upgrade.
		new DBUpgrader();

		assertEquals("1.5", TestSupport.queryString("select wartosc from ustawienia where id = 0"));
		assertEquals("°±÷μηΔσλ≤α≥∞πΩ", new DBManager().getSymbols());
		assertEquals("AUTO", new DBManager().getNextTestDateMode());
		// The element saved before the upgrade reads AUTO in the restored column.
		assertEquals("AUTO", new DBManager().getElementById(element.getId()).getNexttestmode());
		// A 1.5 database is left as it is.
		new DBUpgrader();
		// A second run on 1.5 must not insert row 3 again; a duplicate would make the count 2.
		assertEquals(1, TestSupport.queryLong("select count(*) from ustawienia where id = 3"));
	}

	@Test
	public void upgradesA12DatabaseWithNoVersionRowOnce() throws Exception {
		// With the version row also gone, the upgrader has no version to read and must still reach
		// 1.5.
		TestSupport.execute("delete from ustawienia where id in (0, 2, 3); alter table element drop column nexttestmode");
		try {
			new DBUpgrader();
			assertEquals("1.5", TestSupport.queryString("select wartosc from ustawienia where id = 0"));
			// the next start finds 1.5 and runs nothing again
			new DBUpgrader();
		} finally {
			// The upsert restores the version row whether the asserts passed or not, and whether
			// or not the row exists, so later tests start from 1.5.
			TestSupport.execute("insert into ustawienia values (0, 'Wersja bazy danych', '1.5', 'Text') "
					+ "on conflict (id) do update set wartosc = '1.5'");
		}
	}

	@Test
	public void marksOverdueElementsForControl() throws Exception {
		// The next test date was two days ago and the element meets requirements, so
		// updateStatuses must move it to DO_KONTROLI.
		Element overdue = TestSupport.saveElement("Miernik", new Date(System.currentTimeMillis() - 2 * DAY),
				Status.SPELNIA_WYMAGANIA);
		// The date is two days ahead, so the status stays SPELNIA_WYMAGANIA.
		Element notYet = TestSupport.saveElement("Waga", new Date(System.currentTimeMillis() + 2 * DAY),
				Status.SPELNIA_WYMAGANIA);
		// Overdue as well, but NIE_SPELNIA_WYMAGAN is expected to stay unchanged.
		Element failed = TestSupport.saveElement("Kątomierz", new Date(System.currentTimeMillis() - 2 * DAY),
				Status.NIE_SPELNIA_WYMAGAN);

		new DBManager().updateStatuses();

		// A new DBManager reads the statuses after the update.
		DBManager dbManager = new DBManager();
		assertEquals(Status.DO_KONTROLI.intValue(), dbManager.getElementById(overdue.getId()).getStatus());
		assertEquals(Status.SPELNIA_WYMAGANIA.intValue(), dbManager.getElementById(notYet.getId()).getStatus());
		assertEquals(Status.NIE_SPELNIA_WYMAGAN.intValue(), dbManager.getElementById(failed.getId()).getStatus());
	}

	/** Jobs 1 and 3: one main window a JVM, as the program has (MessageManager is shared). */
	@Test
	@SuppressWarnings("removal")
	public void menuFollowsTheRoleLettersAndExitEndsTheProgram() throws Exception {
		// Only T, so of the checked items only the test card templates and Exit should be enabled.
		LoginContext.getInstance().setRole("T");
		Application application = TestSupport.openMainWindow();

		Menu bar = TestSupport.mainShell(application).getMenuBar();
		assertFalse("loans need L", bar.getItem(0).getEnabled());
		Menu settings = bar.getItem(1).getMenu();
		assertFalse("dictionaries need A", settings.getItem(0).getEnabled());
		assertTrue("test card templates need T", settings.getItem(1).getEnabled());
		assertFalse("parameters need A", settings.getItem(2).getEnabled());
		assertTrue("exit is always there", bar.getItem(3).getEnabled());

		// Turns System.exit into a SecurityException so the JVM survives. The empty
		// checkPermission allows every other action, including setting the manager back to null in
		// the finally block.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(java.security.Permission permission) {
			}

			@Override
			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}
		});
		try {
			// Fires Exit's selection listeners as a click would.
			bar.getItem(3).notifyListeners(org.eclipse.swt.SWT.Selection, new org.eclipse.swt.widgets.Event());
			// Reached only if Exit returned without calling System.exit.
			org.junit.Assert.fail("the program goes on");
		} catch (SecurityException e) {
			assertEquals("exit 0", e.getMessage());
		} finally {
			// Removes the manager even when the assert fails, so later tests can exit normally.
			System.setSecurityManager(null);
		}
	}
}
