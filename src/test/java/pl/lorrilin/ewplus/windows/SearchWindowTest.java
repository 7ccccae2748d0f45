/*
 * Saves two elements under one unique name and lends only one of them to a new employee. It then
 * drives the advanced search window with name, loaner-surname and lent filters. The window returns
 * a map holding a readable description under "DESC" and query pieces under "FROM" and "QUERY".
 * Joined, these pieces are run as a native query, which must find only the lent element.
 */
package pl.lorrilin.ewplus.windows;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Text;
import org.junit.Test;

import pl.lorrilin.ewplus.application.TestSupport;
import pl.lorrilin.ewplus.entity.Element;
import pl.lorrilin.ewplus.entity.dictionary.Employee;
import pl.lorrilin.ewplus.managers.DBManager;
import pl.lorrilin.ewplus.managers.DictionaryManager;

/** Job 4: the advanced search combines its filters into one query. */
public class SearchWindowTest {

	@Test
	public void combinesNameLoanerAndLentFilters() throws Exception {
		TestSupport.useTestDatabase();
		String name = TestSupport.unique("Szczelinomierz");
		Element lent = TestSupport.saveElement(name);
		TestSupport.saveElement(name);
		Employee employee = TestSupport.saveEntry(new Employee(), "Nowak");
		long employeeId = employee.getId();
		// Only the first element is lent, so the lent filter is what excludes the second.
		TestSupport.execute("update element set wypozyczajacy = " + employeeId + " where id = " + lent.getId());

		// The field values are set inside asyncExec because open() blocks in the event loop until
		// the search closes the window.
		final SearchWindow window = SearchWindow.getInstance();
		Display.getDefault().asyncExec(() -> {
			try {
				TestSupport.<Button>field(window, "nazwaCheck").setSelection(true);
				// The name is given in lower case with a "%" wildcard; the description shows it
				// upper-cased.
				TestSupport.<Text>field(window, "nazwaText").setText(name.toLowerCase() + "%");
				TestSupport.<Button>field(window, "nazwiskoCheck").setSelection(true);
				TestSupport.<Text>field(window, "nazwiskoText").setText(employee.getName());
				TestSupport.<Button>field(window, "wypozyczonyCheck").setSelection(true);
				window.handleSearchButtonWidgetSelected();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		Map<String, String> result = window.open();

		// The expected description joins the filters with " I " in the order name, surname, lent.
		assertEquals("Nazwa " + name.toUpperCase() + "% I Nazwisko " + employee.getName().toUpperCase()
				+ " I Wypo\u017cyczony", result.get("DESC"));
		List<Long> found = new ArrayList<Long>();
		// The query is run so the result shows that the filters act together, not just that they
		// appear in the description.
		for (Element element : new DBManager().getElementsByNativeQuery(result.get("FROM") + result.get("QUERY"))) {
			found.add(element.getId());
		}
		// Only the lent element matches all three filters.
		assertEquals(java.util.Arrays.asList(lent.getId()), found);
	}
}
