/*
 * Checks three dictionary selectors against an id that matches no row: each must end with no
 * selected index and report -1 as the selected id. The employee selector is also given a typed
 * prefix of an existing name, which must not count as a match.
 */
package pl.lorrilin.ewplus.widgets;

import static org.junit.Assert.assertEquals;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Shell;
import org.junit.Test;

import pl.lorrilin.ewplus.application.TestSupport;
import pl.lorrilin.ewplus.entity.dictionary.Employee;
import pl.lorrilin.ewplus.entity.dictionary.Producer;

/** The dictionary combos of jobs 6, 10 and 15: an id with no row or a typed name selects nothing. */
public class DictionaryWidgetsTest {

	/**
	 * A large id expected to be absent from the test database, so selectId finds nothing to
	 * select.
	 */
	private static final int NO_ROW = 999999999;

	@Test
	public void anIdWithNoRowOrAPartlyTypedNameSelectsNothing() throws Exception {
		TestSupport.useTestDatabase();
		Shell shell = new Shell();
		// Saved so the employee list holds a row whose name starts with the prefix typed below.
		TestSupport.saveEntry(new Employee(), "Kowalski");

		DictionaryCombo combo = new DictionaryCombo(shell, SWT.READ_ONLY);
		combo.loadAll(Producer.class);
		combo.selectId(NO_ROW);
		assertEquals(-1, combo.getSelectionIndex());
		assertEquals(-1, combo.getSelectedId());

		DictionaryComposite composite = new DictionaryComposite(shell, SWT.NONE);
		composite.loadAll(Producer.class);
		composite.selectId(NO_ROW);
		assertEquals(-1, TestSupport.<Combo>field(composite, "combo").getSelectionIndex());
		assertEquals(-1, composite.getSelectedId());

		EmployeeDictionaryComposite employees = new EmployeeDictionaryComposite(shell, SWT.NONE);
		employees.loadAll(Employee.class);
		employees.selectId(NO_ROW);
		assertEquals(-1, TestSupport.<Combo>field(employees, "combo").getSelectionIndex());
		// "Kowal" is only a prefix of the saved "Kowalski", so accepting a prefix match would
		// select that row and return its id instead of -1.
		employees.setText("Kowal");
		assertEquals(-1, employees.getSelectedId());
	}
}
