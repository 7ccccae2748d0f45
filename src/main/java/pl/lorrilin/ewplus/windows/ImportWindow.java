/*
 * Provides an SWT window that imports equipment items or employees from the first sheet of an
 * .xlsx workbook. Choosing a file reads cell A1 of that sheet. If its text is "wyposazenie" or
 * "pracownicy" (case ignored), exactly one of the two import buttons is enabled and the path is
 * stored in the read-only file field. The chosen import handler then reads that path, builds one
 * entity per data row, saves it through DBManager or DictionaryManager, and appends a timestamped
 * line per row to the results area. After every import attempt, successful or not, the whole
 * results text is written to a log file beside the workbook.
 */
package pl.lorrilin.ewplus.windows;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.persistence.RollbackException;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

import pl.lorrilin.ewplus.entity.Element;
import pl.lorrilin.ewplus.entity.dictionary.ControlWay;
import pl.lorrilin.ewplus.entity.dictionary.Dictionary;
import pl.lorrilin.ewplus.entity.dictionary.Employee;
import pl.lorrilin.ewplus.entity.dictionary.EquipmentGroup;
import pl.lorrilin.ewplus.entity.dictionary.Location;
import pl.lorrilin.ewplus.entity.dictionary.Producer;
import pl.lorrilin.ewplus.entity.dictionary.Status;
import pl.lorrilin.ewplus.entity.dictionary.Supplier;
import pl.lorrilin.ewplus.entity.dictionary.Unit;
import pl.lorrilin.ewplus.entity.dictionary.YesNo;
import pl.lorrilin.ewplus.managers.DBManager;
import pl.lorrilin.ewplus.managers.DictionaryManager;

public class ImportWindow {

	/**
	 * Both cursors are created once per window instance, shown while an import runs, and disposed
	 * when open() returns.
	 */
	private final Cursor waitingCursor = new Cursor(Display.getDefault(),
			SWT.CURSOR_WAIT);
	private final Cursor arrowCursor = new Cursor(Display.getDefault(),
			SWT.CURSOR_ARROW);

	/**
	 * Gives a 14-digit timestamp (year to seconds) that keeps each log file name distinct.
	 */
	private static final SimpleDateFormat dateFormat = new SimpleDateFormat(
			"yyyyMMddHHmmss");

	/**
	 * Open the window.
	 */
	public void open() {
		Display display = Display.getDefault();
		createContents();
		shlImport.open();
		shlImport.layout();
		// Runs the SWT event loop, so open() blocks until the shell is closed and disposed.
		while (!shlImport.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
		waitingCursor.dispose();
		arrowCursor.dispose();
	}

	/**
	 * Returns null for a missing cell. POI throws for a numeric cell, and that exception ends the
	 * whole import in the handler's outer catch.
	 */
	protected String getStringFromCell(Row r, int cellNo) {
		String result = null;
		Cell c = r.getCell(cellNo);
		if (c != null) {
			result = c.getStringCellValue();
		}
		return result;
	}

	/**
	 * Resolves the cell's text to the id of a dictionary entry of the given class, creating and
	 * saving a new entry when no entry has that name. Returns 0 for a missing cell or when no id
	 * can be obtained.
	 */
	protected <D extends Dictionary> int getDictionaryFromCell(Row r,
			int cellNo, Class<D> dictionaryClass) {
		int result = 0;
		DictionaryManager dictionaryManager = new DictionaryManager();
		Cell c = r.getCell(cellNo);
		if (c != null) {
			D dictionary = dictionaryManager.getDictionaryEntryByName(
					dictionaryClass, c.getStringCellValue());
			if (dictionary == null) {
				try {
					dictionary = dictionaryClass.newInstance();
					dictionary.setName(c.getStringCellValue());
					// New entries get sort order 0 and are active, the same defaults the employee
					// import uses.
					dictionary.setSortorder(new Long(0));
					dictionary.setActive(true);
					// A removed entry of that name is brought back under its own id, which the
					// save returns.
					dictionary = dictionaryManager.getDictionaryEntry(dictionaryClass,
							dictionaryManager.saveDictionaryEntry(dictionary));
				} catch (Exception de) {
					resultsText.append(new Date().toLocaleString()
							+ " Nie utworzono słownika "
							+ c.getStringCellValue() + " klasy "
							+ dictionaryClass + "\n" + de.getLocalizedMessage()
							+ "\n");
				}
			}
			// If creation failed, dictionary is still null here, so getId throws and 0 is
			// returned. The failure was already logged above.
			try {
				result = dictionary.getId().intValue();
			} catch (Exception e) {
				return 0;
			}
		}
		return result;
	}

	/**
	 * Maps the cell's status label to a Status constant. A missing cell and any unrecognised text
	 * both give NIE_PODLEGA_KONTROLI, because the missing-cell key equals the default case's
	 * label.
	 */
	protected int getStatusFromCell(Row r, int cellNo) {
		Cell c = r.getCell(cellNo);
		String key = c == null ? "Nie podlega kontroli" : c
				.getStringCellValue();
		switch (key) {
		case "Do kontroli":
			return Status.DO_KONTROLI.intValue();
		case "Spełnia wymagania":
			return Status.SPELNIA_WYMAGANIA.intValue();
		case "Nie spełnia wymagań":
			return Status.NIE_SPELNIA_WYMAGAN.intValue();
		case "Złomowany":
			return Status.ZLOMOWANY.intValue();
		default:
			return Status.NIE_PODLEGA_KONTROLI.intValue();
		}
	}

	/**
	 * Returns null for a missing cell, otherwise the cell read as a date by POI.
	 */
	protected Date getDateFromCell(Row r, int cellNo) {
		Date result = null;
		Cell c = r.getCell(cellNo);
		if (c != null) {
			result = c.getDateCellValue();
		}
		return result;
	}

	/**
	 * Only the exact, case-sensitive text "Tak" yields YES; a missing cell, a blank cell or any
	 * other text yields NO.
	 */
	protected int getCzyPodlegaKontroliFromCell(Row r, int cellNo) {
		Cell c = r.getCell(cellNo);
		String key = c == null ? "Nie" : c.getStringCellValue();
		switch (key) {
		case "Tak":
			return YesNo.YES.intValue();
		default:
			return YesNo.NO.intValue();
		}
	}

	/**
	 * The cast truncates toward zero, so a cell holding 12.7 gives 12. A missing cell gives null
	 * rather than 0.
	 */
	protected Integer getIntFromCell(Row r, int cellNo) {
		Integer result = null;
		Cell c = r.getCell(cellNo);
		if (c != null) {
			result = (int) c.getNumericCellValue();
		}
		return result;
	}

	/**
	 * Imports equipment rows from the path in fileText. Columns 0 to 17 map one-to-one onto
	 * Element fields, with dictionary columns resolved or created through getDictionaryFromCell.
	 */
	protected void handleElementImportButtonWidgetSelected() {
		shlImport.setCursor(waitingCursor);
		String fullPath = fileText.getText();
		resultsText.append(new Date().toLocaleString()
				+ " Rozpoczynam import pliku " + fullPath + "\n");
		DBManager dbManager = new DBManager();
		try {
			Workbook wb = WorkbookFactory.create(new File(fullPath));
			Sheet sheet = wb.getSheetAt(0);
			// Rows 0 to 4 are skipped as the header block, and row 0 holds the type marker checked
			// at file selection. getLastRowNum is the index of the last row, hence the +1: a last
			// index of 9 reads rows 5 to 9.
			for (int rowNum = 5; rowNum < sheet.getLastRowNum() + 1; rowNum++) {
				Row r = sheet.getRow(rowNum);
				// getRow returns null for rows that were never written, and those rows are skipped
				// silently.
				if (r != null) {
					Element element = new Element();
					String nrEwidencyjny = getStringFromCell(r, 0);
					element.setNrewidencyjny(nrEwidencyjny);
					element.setNrfabryczny(getStringFromCell(r, 1));
					element.setNazwa(getStringFromCell(r, 2));
					element.setSymbol(getStringFromCell(r, 3));
					element.setGrupawyposazenia(getDictionaryFromCell(r, 4,
							EquipmentGroup.class));
					element.setProducent(getDictionaryFromCell(r, 5,
							Producer.class));
					element.setDostawca(getDictionaryFromCell(r, 6,
							Supplier.class));
					element.setStatus(getStatusFromCell(r, 7));
					element.setInformacje(getStringFromCell(r, 8));
					element.setZakrespomiarowy(getStringFromCell(r, 9));
					element.setDzialkaelementarna(getStringFromCell(r, 10));
					element.setJednostka(getDictionaryFromCell(r, 11,
							Unit.class));
					element.setDatawlaczenia(getDateFromCell(r, 12));
					element.setPodlegakontroli(getCzyPodlegaKontroliFromCell(
							r, 13));
					element.setLasttest(getDateFromCell(r, 14));
					element.setCzasokreskontroli(getIntFromCell(r, 15));
					element.setNexttest(getDateFromCell(r, 16));
					element.setRodzajkontroli(getDictionaryFromCell(r, 17,
							ControlWay.class));
					// The location is not read from the sheet; every imported element gets
					// Location.BRAK.
					element.setLokalizacja(Location.BRAK.intValue());
					// Only a RollbackException is handled per row, so the loop moves on to the
					// next row. Any other exception ends the loop and is reported by the outer
					// catch.
					try {
						long id = dbManager.saveElement(element);
						resultsText
								.append(new Date().toLocaleString()
										+ " Zaimportowano wyposażenie o nr ewid "
										+ nrEwidencyjny + " pod nr id " + id
										+ "\n");
					} catch (RollbackException de) {
						resultsText
								.append(new Date().toLocaleString()
										+ " Nie zaimportowano wyposażenia o nr ewid "
										+ nrEwidencyjny + "\n"
										+ de.getLocalizedMessage() + "\n");
						// The arrow cursor shown here is replaced by nothing until the finally
						// block sets it again, so it only matters if later rows take no time.
						shlImport.setCursor(arrowCursor);
					}
				}
			}
			resultsText.append(new Date().toLocaleString()
					+ " Zakończono import pliku " + fullPath + "\n");
			wb.close();
		} catch (Exception e) {
			resultsText.append(new Date().toLocaleString()
					+ " Błąd podczas importwania danych z pliku " + fullPath
					+ "\n" + e.getLocalizedMessage() + "\n");
		} finally {
			// The log name is the workbook path with its extension replaced: lista.xlsx becomes
			// lista_import, then the timestamp, then .txt. lastIndexOf finds the extension even
			// when folder names contain dots.
			String data = dateFormat.format(new Date());
			String fileName = fullPath.substring(0, fullPath.lastIndexOf("."))
					+ "_import" + data + ".txt";
			try {
				PrintWriter writer = new PrintWriter(fileName, "UTF-8");
				// Writes the entire results area, which includes the file check and any earlier
				// imports since the last file choice, not just this run.
				writer.println(resultsText.getText());
				writer.close();
			} catch (FileNotFoundException | UnsupportedEncodingException e) {
				resultsText.append(new Date().toLocaleString()
						+ " Błąd podczas zapisu pliku logu\n"
						+ e.getLocalizedMessage() + "\n");
			} finally {
				// Restores the cursor whether the import or the log write succeeded or failed.
				shlImport.setCursor(arrowCursor);
			}
		}
	}

	/**
	 * Imports employee names from column 0, starting at row 2. Each name is saved directly as a
	 * new Employee dictionary entry, without the look-up by name used for equipment dictionaries.
	 */
	protected void handleEmployerImportButtonWidgetSelected() {
		shlImport.setCursor(waitingCursor);
		String fullPath = fileText.getText();
		resultsText.append(new Date().toLocaleString()
				+ " Rozpoczynam import pliku " + fullPath + "\n");
		DictionaryManager dictionaryManager = new DictionaryManager();
		try {
			Workbook wb = WorkbookFactory.create(new File(fullPath));
			Sheet sheet = wb.getSheetAt(0);
			for (int rowNum = 2; rowNum < sheet.getLastRowNum() + 1; rowNum++) {
				Row r = sheet.getRow(rowNum);
				if (r != null) {
					// RETURN_BLANK_AS_NULL makes empty but formatted cells count as missing, so
					// such rows are skipped instead of saving an empty name.
					Cell c = r.getCell(0, Row.RETURN_BLANK_AS_NULL);
					if (c != null) {
						String name = c.getStringCellValue();
						Employee employee = new Employee();
						employee.setName(name);
						employee.setSortorder(new Long(0));
						employee.setActive(true);
						try {
							long id = dictionaryManager
									.saveDictionaryEntry(employee);
							resultsText
									.append(new Date().toLocaleString()
											+ " Zaimportowano pracownika "
											+ name + " pod nr id " + id + "\n");
						} catch (RollbackException de) {
							resultsText
									.append(new Date().toLocaleString()
											+ " Nie zaimportowano pracownika "
											+ name + "\n"
											+ de.getLocalizedMessage() + "\n");
							shlImport.setCursor(arrowCursor);
						}
					}
				}
			}
			resultsText.append(new Date().toLocaleString()
					+ " Zakończono import pliku " + fullPath + "\n");
			wb.close();
		} catch (Exception e) {
			resultsText.append(new Date().toLocaleString()
					+ " Błąd podczas importwania danych z pliku " + fullPath
					+ "\n" + e.getLocalizedMessage() + "\n");
		} finally {
			String data = dateFormat.format(new Date());
			String fileName = fullPath.substring(0, fullPath.lastIndexOf("."))
					+ "_import" + data + ".txt";
			try {
				PrintWriter writer = new PrintWriter(fileName, "UTF-8");
				writer.println(resultsText.getText());
				writer.close();
			} catch (FileNotFoundException | UnsupportedEncodingException e) {
				resultsText.append(new Date().toLocaleString()
						+ " Błąd podczas zapisu pliku logu\n"
						+ e.getLocalizedMessage() + "\n");
			} finally {
				shlImport.setCursor(arrowCursor);
			}
		}
	}

	/**
	 * Create contents of the window.
	 */
	protected void createContents() {
		// The shell uses a two-column grid: file field and chooser button on top, import buttons
		// spanning both columns, then results and the close button.
		shlImport = new Shell();
		shlImport.setSize(674, 573);
		shlImport.setText("Import danych do programu");
		shlImport.setLayout(new GridLayout(2, false));

		// Read-only, so the path can only come from handleFileButtonWidgetSelected after the file
		// passes its check.
		fileText = new Text(shlImport, SWT.BORDER | SWT.READ_ONLY);
		fileText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false,
				1, 1));

		Button fileButton = new Button(shlImport, SWT.NONE);
		fileButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent arg0) {
				handleFileButtonWidgetSelected();
			}
		});
		fileButton.setText("Wybierz plik");

		Composite composite = new Composite(shlImport, SWT.NONE);
		GridLayout gl_composite = new GridLayout(2, false);
		gl_composite.marginWidth = 0;
		gl_composite.marginHeight = 0;
		composite.setLayout(gl_composite);
		composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false,
				2, 1));

		elementImportButton = new Button(composite, SWT.NONE);
		// Both import buttons start disabled and are enabled only by a successful file check.
		elementImportButton.setEnabled(false);
		elementImportButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent arg0) {
				handleElementImportButtonWidgetSelected();
			}
		});
		GridData gd_elementImportButton = new GridData(SWT.LEFT, SWT.CENTER,
				false, false, 1, 1);
		gd_elementImportButton.widthHint = 150;
		elementImportButton.setLayoutData(gd_elementImportButton);
		elementImportButton.setText("Importuj wyposażenie");

		employerImportButton = new Button(composite, SWT.NONE);
		employerImportButton.setEnabled(false);
		employerImportButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent arg0) {
				handleEmployerImportButtonWidgetSelected();
			}
		});
		GridData gd_employerImportButton = new GridData(SWT.LEFT, SWT.CENTER,
				false, false, 1, 1);
		gd_employerImportButton.widthHint = 150;
		employerImportButton.setLayoutData(gd_employerImportButton);
		employerImportButton.setText("Importuj pracowników");

		resultsText = new Text(shlImport, SWT.BORDER | SWT.READ_ONLY | SWT.WRAP | SWT.V_SCROLL | SWT.MULTI);
		resultsText.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true,
				2, 1));
		// The empty label fills the left grid cell so the close button lands in the right column.
		new Label(shlImport, SWT.NONE);

		Button closeButton = new Button(shlImport, SWT.NONE);
		closeButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent arg0) {
				shlImport.close();
			}
		});
		GridData gd_closeButton = new GridData(SWT.RIGHT, SWT.CENTER, false,
				false, 1, 1);
		gd_closeButton.widthHint = 75;
		closeButton.setLayoutData(gd_closeButton);
		closeButton.setText("Zamknij");
		// Sets keyboard focus order, with the chooser button before the path field.
		shlImport.setTabList(new Control[] { fileButton, fileText, composite,
				resultsText, closeButton });

	}

	/**
	 * Lets the user pick an .xlsx file and validates it by the text in cell A1 of its first sheet.
	 * A cancelled dialog returns null and changes nothing.
	 */
	protected void handleFileButtonWidgetSelected() {
		FileDialog fd = new FileDialog(shlImport, SWT.OPEN);
		fd.setText("Wybierz plik z danymi do importu");
		fd.setFilterExtensions(new String[] { "*.xlsx" });
		String fullPath = fd.open();
		if (fullPath != null) {
			try {
				// Clearing here starts a new log for the chosen file; import logs accumulate until
				// the next choice.
				resultsText.setText("");
				resultsText.append(new Date().toLocaleString()
						+ " Sprawdzam plik " + fullPath + "\n");
				String phrase = "";
				Workbook wb = WorkbookFactory.create(new File(fullPath));
				// The workbook is closed right after the check, a failed one too, so the file is
				// not held open while the user decides.
				try {
					Sheet sheet = wb.getSheetAt(0);
					// If row 0 or its first cell is missing, the resulting exception is reported
					// by the outer catch. In that case the buttons and file field keep their
					// previous state.
					Row row = sheet.getRow(0);
					Cell cell = row.getCell(0);
					phrase = cell.getStringCellValue();
				} finally {
					wb.close();
				}
				// The two markers are mutually exclusive, so exactly one import button ends up
				// enabled.
				if ("wyposazenie".equalsIgnoreCase(phrase)
						|| "pracownicy".equalsIgnoreCase(phrase)) {
					resultsText.append(new Date().toLocaleString()
							+ " Plik poprawny " + phrase + "\n");
					elementImportButton.setEnabled("wyposazenie"
							.equalsIgnoreCase(phrase));
					employerImportButton.setEnabled("pracownicy"
							.equalsIgnoreCase(phrase));
					fileText.setText(fullPath);
				} else {
					resultsText.append(new Date().toLocaleString()
							+ " Plik niepoprawny\n");
					fileText.setText("");
					elementImportButton.setEnabled(false);
					employerImportButton.setEnabled(false);
				}
			} catch (Exception e) {
				resultsText.append(new Date().toLocaleString()
						+ " Błąd podczas czytania danych z pliku " + fullPath
						+ "\n" + e.getLocalizedMessage() + "\n");
			}
		}
	}

	/**
	 * The shell and the widgets below are created in createContents and must exist before any
	 * handler runs.
	 */
	protected Shell shlImport;
	/**
	 * Holds the path of the last file that passed the check, or empty; both import handlers read
	 * it.
	 */
	private Text fileText;
	private Text resultsText;
	private Button elementImportButton;
	private Button employerImportButton;
}
