/*
 * Writes small spreadsheets to temporary files, feeds them to the import window through the
 * file-chooser hook and checks what the import writes to the test database. The text in cell A1
 * marks the kind of sheet, and choosing a file enables only the matching import button. The import
 * handlers then read data from a fixed first row onward. The element test also checks that a
 * deactivated producer named in a row is reused and reactivated, that unit and control-type
 * dictionary entries are resolved, and that a log file is written beside the sheet.
 */
package pl.lorrilin.ewplus.windows;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Text;
import org.junit.Before;
import org.junit.Test;

import pl.lorrilin.ewplus.application.TestSupport;
import pl.lorrilin.ewplus.entity.dictionary.Producer;

/** Job 20: the spreadsheet import of elements and employees. */
public class ImportWindowTest {

	/**
	 * Recreated before each test so that button states from one test never carry into the next.
	 */
	private ImportWindow window;

	@Before
	public void setUp() throws Exception {
		TestSupport.useTestDatabase();
		window = new ImportWindow();
		window.createContents();
	}

	/**
	 * Puts the marker in A1 and the given rows from firstRow onward; null cells are never created,
	 * so the import sees truly empty cells. For example, sheet("wyposazenie", 5, r) writes r into
	 * row index 5.
	 */
	private static File sheet(String marker, int firstRow, String[]... rows) throws Exception {
		File file = File.createTempFile("import", ".xlsx");
		// Try-with-resources closes both the workbook and the stream, so the file is complete
		// before it is returned.
		try (XSSFWorkbook workbook = new XSSFWorkbook(); FileOutputStream out = new FileOutputStream(file)) {
			Sheet sheet = workbook.createSheet();
			sheet.createRow(0).createCell(0).setCellValue(marker);
			for (int i = 0; i < rows.length; i++) {
				Row row = sheet.createRow(firstRow + i);
				for (int cell = 0; cell < rows[i].length; cell++) {
					if (rows[i][cell] != null) {
						row.createCell(cell).setCellValue(rows[i][cell]);
					}
				}
			}
			workbook.write(out);
		}
		return file;
	}

	private void choose(File file) throws Exception {
		// Queues the path for the next file dialog, then runs the handler that opens that dialog.
		TestSupport.chooseFile(file.getPath());
		window.handleFileButtonWidgetSelected();
	}

	@Test
	public void aWrongMarkerInA1IsRefused() throws Exception {
		// A good file first: the wrong one chosen after it turns its import button off again.
		choose(sheet("wyposazenie", 5));
		// "inne" is not a recognised marker, so the path field is cleared and both buttons end
		// disabled.
		choose(sheet("inne", 5));
		assertEquals("", TestSupport.<Text>field(window, "fileText").getText());
		assertFalse(TestSupport.<Button>field(window, "elementImportButton").getEnabled());
		assertFalse(TestSupport.<Button>field(window, "employerImportButton").getEnabled());
	}

	@Test
	public void elementsAreImportedWithTheirDictionaries() throws Exception {
		// Unique values keep rows left by earlier runs from matching the queries below.
		String number = TestSupport.unique("IMP");
		String unit = TestSupport.unique("mm");
		String controlWay = TestSupport.unique("Wzorcowanie");
		Producer removed = TestSupport.saveEntry(new Producer(), "Producent");
		// Hiding the producer makes the import find it by name and set it active again rather than
		// add a duplicate.
		TestSupport.execute("update producent set active = false where id = " + removed.getId());
		// Cells follow the import's fixed column layout; the producer name is in column 5, the
		// unit in column 11 and the control way in column 17.
		File file = sheet("wyposazenie", 5, new String[] { number, "F-1", "Czujnik zegarowy", "CZ", null, removed.getName(),
				null, "Spełnia wymagania", null, "0-10", "0,01", unit, null, "Tak", null, null, null, controlWay });
		choose(file);
		assertTrue(TestSupport.<Button>field(window, "elementImportButton").getEnabled());

		window.handleElementImportButtonWidgetSelected();

		String element = " from element where nrewidencyjny = '" + number + "'";
		assertEquals("Czujnik zegarowy", TestSupport.queryString("select nazwa" + element));
		// The values 2, 1 and 0 checked here are what the import stores for this row's status,
		// control flag and group.
		assertEquals(2, TestSupport.queryLong("select status" + element));
		assertEquals(1, TestSupport.queryLong("select podlegakontroli" + element));
		assertEquals(0, TestSupport.queryLong("select grupawyposazenia" + element));
		assertEquals((long) removed.getId(), TestSupport.queryLong("select producent" + element));
		assertEquals("t", TestSupport.queryString("select active from producent where id = " + removed.getId()));
		assertEquals(unit, TestSupport.queryString("select j.name from jednostka j where j.id = (select jednostka" + element + ")"));
		assertEquals(controlWay, TestSupport.queryString(
				"select r.name from rodzajkontroli r where r.id = (select rodzajkontroli" + element + ")"));
		// The log name is the sheet's base name plus "_import", so only this run's log matches the
		// filter.
		String base = file.getName().replace(".xlsx", "_import");
		File[] logs = file.getParentFile().listFiles((dir, name) -> name.startsWith(base) && name.endsWith(".txt"));
		assertEquals(1, logs.length);
		assertTrue(new String(java.nio.file.Files.readAllBytes(logs[0].toPath()), "UTF-8").contains(number));
	}

	@Test
	public void employeesAreImported() throws Exception {
		String name = TestSupport.unique("Kamińska");
		// The "pracownicy" marker has data starting at row 2; the second row holds only a null, so
		// none of its cells are created.
		choose(sheet("pracownicy", 2, new String[] { name }, new String[] { null }));
		assertTrue(TestSupport.<Button>field(window, "employerImportButton").getEnabled());

		window.handleEmployerImportButtonWidgetSelected();

		// Exactly one active employee with this name must result.
		assertEquals(1, TestSupport.queryLong("select count(*) from pracownik where active and name = '" + name + "'"));
	}
}
