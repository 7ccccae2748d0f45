/*
 * Runs a modal SWT dialog that creates or edits one test of an element and returns the saved test,
 * or null when the user cancels. open builds the widgets, reloads a stored test from the database,
 * fills the fields through updateFields, then runs the event loop until the shell is disposed. The
 * shared field result is the test being edited: the test card table handlers add and remove its
 * TestCard rows, updateTest copies the form into it, and the OK handler saves it, copies a newly
 * chosen certificate file into file storage and, for a pass or fail result, updates the element's
 * status and test dates. The type combo switches between an internal test, which has a test card
 * table, and an external test, which has an institution and a certificate number.
 */
package pl.lorrilin.ewplus.dialog;

import com.google.common.base.Strings;
import com.google.common.io.Files;

import java.awt.Desktop;
import java.io.File;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.TableEditor;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;

import pl.lorrilin.ewplus.application.DbContext;
import pl.lorrilin.ewplus.application.LoginContext;
import pl.lorrilin.ewplus.application.MessageManager;
import pl.lorrilin.ewplus.entity.Element;
import pl.lorrilin.ewplus.entity.Test;
import pl.lorrilin.ewplus.entity.TestCard;
import pl.lorrilin.ewplus.entity.TestCardTemplate;
import pl.lorrilin.ewplus.entity.dictionary.EquipmentGroup;
import pl.lorrilin.ewplus.entity.dictionary.TestResult;
import pl.lorrilin.ewplus.entity.dictionary.TestingInstitution;
import pl.lorrilin.ewplus.entity.dictionary.YesNo;
import pl.lorrilin.ewplus.managers.DBManager;
import pl.lorrilin.ewplus.managers.DictionaryManager;
import pl.lorrilin.ewplus.utils.DateUtil;
import pl.lorrilin.ewplus.utils.ExceptionHandler;
import pl.lorrilin.ewplus.widgets.DateTimeExt;
import pl.lorrilin.ewplus.widgets.DictionaryCombo;
import pl.lorrilin.ewplus.widgets.DictionaryComposite;
import pl.lorrilin.ewplus.widgets.TestCardTableItem;
import pl.lorrilin.ewplus.widgets.TextExt;

/**
 * Only the parent shell and the title come from the SWT Dialog. The visible window is a separate
 * shell that createContents builds again on each call to open.
 */
public class TestEditDialog extends Dialog {

	/**
	 * Id of the element that the test belongs to. open sets it before updateFields, which needs it
	 * for a new test; the template update and the element date update after saving also read it.
	 */
	private Long elementId;
	/**
	 * Test being edited. updateFields creates or assigns it, the card handlers and updateTest
	 * change it, and Cancel or closing the window sets it to null. open returns it.
	 */
	private Test result;
	
	private Shell shlBadanie;
	private TextExt remarkText;
	private Label remarkLbl;
	private Composite buttonComposite;
	private DateTimeExt testDateTime;
	private Label lblTypBadania;
	private Combo testTypeCombo;
	private Label lblInstytucjaBadajca;
	private Label lblBadajcy;
	private DictionaryComposite testingInstitutionCombo;
	private Text testerText;
	private Label lblNrwiadectwa;
	private Text confirmationNoText;
	private Label lblWynikBadania;
	private DictionaryCombo testResultCombo;
	private Text confirmationFileText;
	private Button confirmationFileButton;
	private Label lblKartaBadania;
	private Table testCardTable;
	private TableColumn badanaCechaColumn;
	private TableColumn wartoscOdniesieniaColumn;
	private TableColumn mpeminColumn;
	private TableColumn mpemaxColumn;
	private TableColumn bladWskazaniaColumn;
	private Button addTestCardBtn;
	private Button editTestCardBtn;
	private Button removeTestCardBtn;
	private Composite composite;
	private Button templateTestCardBtn;
	private Button updateTemplateTestCardBtn;
	private Button confirmationShowButton;
	private Label assessmentLbl;
	private TextExt assessmentText;
	private Label lblInstrukcjaSprawdzenia;
	private TextExt testInstructionText;
	private Label lblWarunkirodowiskowe;
	private TextExt environmentConditionsText;
	private Label lblUyteWzorce;
	private TextExt patternsText;
	private Button upTestCardBtn;
	private Button downTestCardBtn;

	/**
	 * Create the dialog.
	 * @param parent
	 */
	public TestEditDialog (Shell parent) {
		super(parent, SWT.DIALOG_TRIM
				| SWT.APPLICATION_MODAL);
		setText("Badanie");
	}

	/**
	 * Create contents of the dialog.
	 */
	private void createContents() {
		// The shell uses a 4-column grid laid out as label, field, label, field. Empty Label
		// widgets fill the cells that have no control, so each control keeps its column.
		shlBadanie = new Shell(getParent(), SWT.DIALOG_TRIM
				| SWT.APPLICATION_MODAL | SWT.MAX | SWT.RESIZE);
		// Closing the window from its title bar cancels, as Anuluj does; OK disposes the shell.
		shlBadanie.addListener(SWT.Close, event -> result = null);
		shlBadanie.setSize(920, 520);
		shlBadanie.setText("Badanie");
		shlBadanie.setLayout(new GridLayout(4, false));
		
		Label lblDataBadania = new Label(shlBadanie, SWT.NONE);
		lblDataBadania.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblDataBadania.setText("Data badania");
		
		testDateTime = new DateTimeExt(shlBadanie, SWT.BORDER | SWT.DROP_DOWN);
		testDateTime.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		
		lblTypBadania = new Label(shlBadanie, SWT.NONE);
		lblTypBadania.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblTypBadania.setText("Typ badania");
		
		// Item 0 is an internal test and item 1 is an external test. Other methods test the index
		// in some places and the item text in others, so the order and the spelling of these items
		// must stay in step with updateFields and updateTest.
		testTypeCombo = new Combo(shlBadanie, SWT.READ_ONLY);
		testTypeCombo.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				handleTestTypeComboSelected();
			}
		});
		testTypeCombo.setItems(new String[] {"Wewnętrzne", "Zewnętrzne"});
		testTypeCombo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		
		lblInstytucjaBadajca = new Label(shlBadanie, SWT.NONE);
		lblInstytucjaBadajca.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblInstytucjaBadajca.setText("Instytucja badająca");
		
		// Filled with TestingInstitution entries in loadDictionaries. updateTest stores only its
		// text, and only for external tests.
		testingInstitutionCombo = new DictionaryComposite(shlBadanie, SWT.READ_ONLY);
		testingInstitutionCombo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		
		lblBadajcy = new Label(shlBadanie, SWT.NONE);
		lblBadajcy.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblBadajcy.setText("Badający");
		
		testerText = new Text(shlBadanie, SWT.BORDER);
		testerText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		
		lblNrwiadectwa = new Label(shlBadanie, SWT.NONE);
		lblNrwiadectwa.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblNrwiadectwa.setText("Nr świadectwa");
		
		confirmationNoText = new Text(shlBadanie, SWT.BORDER);
		confirmationNoText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		
		confirmationFileButton = new Button(shlBadanie, SWT.NONE);
		confirmationFileButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				handleConfirmationFileButtonWidgetSelected();
			}
		});
		GridData gd_confirmationFileButton = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
		gd_confirmationFileButton.widthHint = 150;
		confirmationFileButton.setLayoutData(gd_confirmationFileButton);
		confirmationFileButton.setText("Wczytaj świadectwo");
		
		// The user can't type into this field. It holds either a full local path picked with the
		// file button or, for a stored test, only the file name saved in the test; the show and OK
		// handlers tell these two apart.
		confirmationFileText = new Text(shlBadanie, SWT.BORDER);
		confirmationFileText.setEnabled(false);
		confirmationFileText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		// These three placeholders fill the first three columns of the next row, so the show
		// button lands in the fourth column under the file path.
		new Label(shlBadanie, SWT.NONE);
		new Label(shlBadanie, SWT.NONE);
		new Label(shlBadanie, SWT.NONE);
		
		confirmationShowButton = new Button(shlBadanie, SWT.NONE);
		confirmationShowButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				handleConfirmationShowButtonWidgetSelected();
			}
		});
		// Starts disabled. updateFields enables it when the test has a stored certificate name,
		// and so does the file button after a file is picked.
		confirmationShowButton.setEnabled(false);
		confirmationShowButton.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		confirmationShowButton.setText("Pokaż świadectwo");
		
		remarkLbl = new Label(shlBadanie, SWT.NONE);
		remarkLbl.setLayoutData(new GridData(SWT.RIGHT, SWT.TOP, false, false, 1, 1));
		remarkLbl.setText("Stan ogólny");
		
		remarkText = new TextExt(shlBadanie, SWT.BORDER | SWT.V_SCROLL | SWT.MULTI | SWT.WRAP);
		GridData gd_remarkText = new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1);
		gd_remarkText.heightHint = 40;
		gd_remarkText.minimumHeight = 35;
		remarkText.setLayoutData(gd_remarkText);
		
		lblInstrukcjaSprawdzenia = new Label(shlBadanie, SWT.NONE);
		lblInstrukcjaSprawdzenia.setText("Instrukcja sprawdzenia");
		lblInstrukcjaSprawdzenia.setAlignment(SWT.RIGHT);
		lblInstrukcjaSprawdzenia.setLayoutData(new GridData(SWT.RIGHT, SWT.TOP, false, false, 1, 1));
		
		// This field and the next two start disabled; handleTestTypeComboSelected enables them
		// only for internal tests.
		testInstructionText = new TextExt(shlBadanie, SWT.BORDER | SWT.V_SCROLL | SWT.MULTI | SWT.WRAP);
		testInstructionText.setEnabled(false);
		GridData gd_testInstructionText = new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1);
		gd_testInstructionText.minimumHeight = 35;
		gd_testInstructionText.heightHint = 40;
		testInstructionText.setLayoutData(gd_testInstructionText);
		
		lblWarunkirodowiskowe = new Label(shlBadanie, SWT.NONE);
		lblWarunkirodowiskowe.setLayoutData(new GridData(SWT.RIGHT, SWT.TOP, false, false, 1, 1));
		lblWarunkirodowiskowe.setText("Warunki środowiskowe");
		lblWarunkirodowiskowe.setAlignment(SWT.RIGHT);
		
		environmentConditionsText = new TextExt(shlBadanie, SWT.BORDER | SWT.V_SCROLL | SWT.MULTI | SWT.WRAP);
		environmentConditionsText.setEnabled(false);
		GridData gd_environmentConditionsText = new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1);
		gd_environmentConditionsText.minimumHeight = 35;
		gd_environmentConditionsText.heightHint = 40;
		environmentConditionsText.setLayoutData(gd_environmentConditionsText);
		
		lblUyteWzorce = new Label(shlBadanie, SWT.NONE);
		lblUyteWzorce.setLayoutData(new GridData(SWT.RIGHT, SWT.TOP, false, false, 1, 1));
		lblUyteWzorce.setText("Użyte wzorce");
		lblUyteWzorce.setAlignment(SWT.RIGHT);
		
		patternsText = new TextExt(shlBadanie, SWT.BORDER | SWT.V_SCROLL | SWT.MULTI | SWT.WRAP);
		patternsText.setEnabled(false);
		GridData gd_wzorceText = new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1);
		gd_wzorceText.heightHint = 40;
		gd_wzorceText.minimumHeight = 35;
		patternsText.setLayoutData(gd_wzorceText);
		
		lblKartaBadania = new Label(shlBadanie, SWT.NONE);
		lblKartaBadania.setLayoutData(new GridData(SWT.RIGHT, SWT.TOP, false, false, 1, 1));
		lblKartaBadania.setText("Karta badania");
		
		// Each row is a TestCardTableItem whose data is its TestCard; the handlers below cast
		// getData back to TestCard. The rows' order from top to bottom becomes the cards'
		// kolejnosc on OK.
		testCardTable = new Table(shlBadanie, SWT.BORDER | SWT.FULL_SELECTION);
		testCardTable.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 3, 1));
		testCardTable.setHeaderVisible(true);
		testCardTable.setLinesVisible(true);
		testCardTable.addMouseListener(new MouseListener() {
			// A double-click does the same as the Edytuj button and acts on the current selection.
			public void mouseDoubleClick(MouseEvent e) {
				handleEditTestCardBtnWidgetSelected();
			}

			public void mouseDown(MouseEvent e) {
			}


			public void mouseUp(MouseEvent e) {
			}
		});
		
		badanaCechaColumn = new TableColumn(testCardTable, SWT.NONE);
		badanaCechaColumn.setWidth(320);
		badanaCechaColumn.setText("Badana cecha");
		
		wartoscOdniesieniaColumn = new TableColumn(testCardTable, SWT.CENTER);
		wartoscOdniesieniaColumn.setWidth(120);
		wartoscOdniesieniaColumn.setText("Wartość odniesienia");
		
		mpeminColumn = new TableColumn(testCardTable, SWT.CENTER);
		mpeminColumn.setWidth(60);
		mpeminColumn.setText("MPEmin");
		
		mpemaxColumn = new TableColumn(testCardTable, SWT.CENTER);
		mpemaxColumn.setWidth(60);
		mpemaxColumn.setText("MPEmax");
		
		bladWskazaniaColumn = new TableColumn(testCardTable, SWT.CENTER);
		bladWskazaniaColumn.setWidth(100);
		bladWskazaniaColumn.setText("Błąd wskazania");
		
		new Label(shlBadanie, SWT.NONE);
		
		composite = new Composite(shlBadanie, SWT.NONE);
		composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false, 3, 1));
		GridLayout gl_composite = new GridLayout(7, false);
		gl_composite.marginWidth = 0;
		gl_composite.marginHeight = 0;
		composite.setLayout(gl_composite);
		
		addTestCardBtn = new Button(composite, SWT.NONE);
		addTestCardBtn.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				handleAddTestCardBtnWidgetSelected();
			}
		});
		GridData gd_addTestCardBtn = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
		gd_addTestCardBtn.widthHint = 75;
		addTestCardBtn.setLayoutData(gd_addTestCardBtn);
		addTestCardBtn.setText("Dodaj");
		
		editTestCardBtn = new Button(composite, SWT.NONE);
		editTestCardBtn.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				handleEditTestCardBtnWidgetSelected();
			}
		});
		GridData gd_editTestCardBtn = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
		gd_editTestCardBtn.widthHint = 75;
		editTestCardBtn.setLayoutData(gd_editTestCardBtn);
		editTestCardBtn.setBounds(0, 0, 75, 25);
		editTestCardBtn.setText("Edytuj");
		
		removeTestCardBtn = new Button(composite, SWT.NONE);
		removeTestCardBtn.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				handleRemoveTestCardBtnWidgetSelected();
			}
		});
		GridData gd_removeTestCardBtn = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
		gd_removeTestCardBtn.widthHint = 75;
		removeTestCardBtn.setLayoutData(gd_removeTestCardBtn);
		removeTestCardBtn.setText("Usuń");
		
		upTestCardBtn = new Button(composite, SWT.NONE);
		upTestCardBtn.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				handleUpTestCardBtnWidgetSelected();
			}
		});
		// The up and down buttons, the template buttons and the table are enabled only for
		// internal tests, by handleTestTypeComboSelected, which updateFields calls.
		upTestCardBtn.setEnabled(false);
		GridData gd_upBtn = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
		gd_upBtn.widthHint = 75;
		upTestCardBtn.setLayoutData(gd_upBtn);
		upTestCardBtn.setText("Góra");
		
		downTestCardBtn = new Button(composite, SWT.NONE);
		downTestCardBtn.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				handleDownTestCardBtnWidgetSelected();
			}
		});
		downTestCardBtn.setEnabled(false);
		GridData gd_downBtn = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
		gd_downBtn.widthHint = 75;
		downTestCardBtn.setLayoutData(gd_downBtn);
		downTestCardBtn.setText("Dół");
		
		templateTestCardBtn = new Button(composite, SWT.NONE);
		templateTestCardBtn.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Pops up the menu built below, which has one item for each equipment group.
				templateTestCardBtn.getMenu().setVisible(true);
			}
		});
		templateTestCardBtn.setEnabled(false);
		GridData gd_templateTestCardBtn = new GridData(SWT.RIGHT, SWT.CENTER, true, false, 1, 1);
		gd_templateTestCardBtn.widthHint = 200;
		templateTestCardBtn.setLayoutData(gd_templateTestCardBtn);
		templateTestCardBtn.setText("Wykorzystaj szablon innej grupy");
		Menu menu = new Menu(templateTestCardBtn);
		templateTestCardBtn.setMenu(menu);
		// The menu is filled once, when the dialog is built. Each item holds its own group in a
		// closure and appends that group's template rows through
		// getTemplateDataFromEquipmentGroup.
		DictionaryManager dictionaryManager = new DictionaryManager();
    	List<EquipmentGroup> equipmentGroups = dictionaryManager.getDictionary(EquipmentGroup.class);
    	for (final EquipmentGroup group : equipmentGroups) {
    		MenuItem mntmGroup = new MenuItem(menu, SWT.NONE);
    		mntmGroup.setText(group.getName());
    		mntmGroup.addSelectionListener(new SelectionAdapter() {
    			@Override
    			public void widgetSelected(SelectionEvent e) {
    				getTemplateDataFromEquipmentGroup(group.getId());
    			}
    		});
    	}
		
		updateTemplateTestCardBtn = new Button(composite, SWT.NONE);
		updateTemplateTestCardBtn.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				handleUpdateTemplateTestCardBtnWidgetSelected();
			}
		});
		updateTemplateTestCardBtn.setEnabled(false);
		GridData gd_updateTemplateTestCardBtn = new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1);
		gd_updateTemplateTestCardBtn.widthHint = 140;
		updateTemplateTestCardBtn.setLayoutData(gd_updateTemplateTestCardBtn);
		updateTemplateTestCardBtn.setText("Aktualizuj szablon");
		
		lblWynikBadania = new Label(shlBadanie, SWT.NONE);
		lblWynikBadania.setLayoutData(new GridData(SWT.RIGHT, SWT.TOP, false, false, 1, 1));
		lblWynikBadania.setText("Wynik badania");
		
		testResultCombo = new DictionaryCombo(shlBadanie, SWT.READ_ONLY);
		testResultCombo.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				handleTestResultComboWidgetSelected();
			}
		});
		testResultCombo.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 1, 1));
		
		new Label(shlBadanie, SWT.NONE);
		new Label(shlBadanie, SWT.NONE);
		
		assessmentLbl = new Label(shlBadanie, SWT.NONE);
		assessmentLbl.setAlignment(SWT.RIGHT);
		assessmentLbl.setLayoutData(new GridData(SWT.RIGHT, SWT.TOP, false, false, 1, 1));
		assessmentLbl.setText("Ocena wiarygodności\r\n" +
						"wcześniejszych pomiarów");
		
		assessmentText = new TextExt(shlBadanie, SWT.BORDER | SWT.V_SCROLL | SWT.MULTI | SWT.WRAP);
		assessmentText.setEnabled(false);
		GridData gd_assessmentText = new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1);
		gd_assessmentText.minimumHeight = 35;
		gd_assessmentText.heightHint = 40;
		assessmentText.setLayoutData(gd_assessmentText);
		
		new Label(shlBadanie, SWT.NONE);
		new Label(shlBadanie, SWT.NONE);
		
		buttonComposite = new Composite(shlBadanie, SWT.NONE);
		GridLayout gl_buttonComposite = new GridLayout(2, false);
		gl_buttonComposite.marginWidth = 0;
		gl_buttonComposite.marginHeight = 0;
		buttonComposite.setLayout(gl_buttonComposite);
		buttonComposite.setLayoutData(new GridData(SWT.RIGHT, SWT.FILL, false, false, 4, 1));
		
		Button okButton = new Button(buttonComposite, SWT.NONE);
		okButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				handleOkButtonWidgetSelected();
			}
		});
		GridData gd_okButton = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
		gd_okButton.widthHint = 75;
		okButton.setLayoutData(gd_okButton);
		okButton.setBounds(0, 0, 75, 25);
		okButton.setText("OK");
		
		Button cancelButton = new Button(buttonComposite, SWT.NONE);
		cancelButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				handleCancelButtonWidgetSelected();
			}
		});
		GridData gd_cancelButton = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
		gd_cancelButton.widthHint = 75;
		cancelButton.setLayoutData(gd_cancelButton);
		cancelButton.setBounds(0, 0, 75, 25);
		cancelButton.setText("Anuluj");
		
		
		
		// Lays an in-place text editor over a clicked cell of the error column. grabHorizontal
		// makes the editor as wide as the column.
		final TableEditor editor = new TableEditor(testCardTable);
		// The editor must have the same size as the cell.
		editor.horizontalAlignment = SWT.LEFT;
		editor.grabHorizontal = true;
		// editing the error column
		final int EDITABLECOLUMN = 4;

		// Walks the rows from the first visible one. The first row whose column-4 bounds contain
		// the click gets an editor. The walk stops at the first row that lies outside the client
		// area, so only visible rows are tested. Example: the table is scrolled to top index 3 and
		// the click is on row 5; rows 3 and 4 don't contain the point but are visible, so the walk
		// goes on to row 5 and opens the editor there. A click in another column walks past the
		// last visible row and returns.
		testCardTable.addListener(SWT.MouseDown, new Listener() {
			public void handleEvent(Event event) {
				Rectangle clientArea = testCardTable.getClientArea();
				Point pt = new Point(event.x, event.y);
				int index = testCardTable.getTopIndex();
				Rectangle rect;
				while (index < testCardTable.getItemCount()) {
					boolean visible = false;
					final TestCardTableItem item = (TestCardTableItem)testCardTable.getItem(index);
					rect = item.getBounds(EDITABLECOLUMN);
					if (rect.contains(pt)) {
						// A new editor is made for each click and is disposed when it commits or
						// is dismissed, so at most one stays on a cell.
						final TextExt text = new TextExt(testCardTable, SWT.NONE);
						Listener textListener = new Listener() {
							// Losing focus or pressing Return writes the text into the cell and
							// into the row's error value through updateError. Escape only disposes
							// the editor. Setting doit to false on Return and Escape keeps the key
							// from also going on to the dialog.
							public void handleEvent(final Event e) {
								switch (e.type) {
								case SWT.FocusOut:
									item.setText(EDITABLECOLUMN, text.getText());
									item.updateError(text.getText());
									text.dispose();
									break;
								case SWT.Traverse:
									switch (e.detail) {
									case SWT.TRAVERSE_RETURN:
										item.setText(EDITABLECOLUMN, text.getText());
										item.updateError(text.getText());
										//FALL THROUGH
									case SWT.TRAVERSE_ESCAPE:
										text.dispose();
										e.doit = false;
									}
									break;
								}
							}
						};
						text.addListener(SWT.FocusOut, textListener);
						text.addListener(SWT.Traverse, textListener);
						editor.setEditor(text, item, EDITABLECOLUMN);
						// The editor starts with the cell's current value, fully selected, so
						// typing replaces it.
						text.setText(item.getText(EDITABLECOLUMN));
						text.selectAll();
						text.setFocus();
						return;
					}
					// visible is reset for every row. If a row that doesn't contain the click also
					// lies outside the client area, the rows below it are hidden, so the listener
					// stops there.
					if (!visible && rect.intersects(clientArea)) {
						visible = true;
					}
					if (!visible)
						return;
					index++;
				}
			}
		});
		
		
		// Must run after the combos exist and before updateFields selects the stored result id.
		loadDictionaries();
	}

	protected void handleTestResultComboWidgetSelected() {
		// Comment on the assessment of earlier measurements is enabled only for the
		// NIE_SPELNIA_WYMAGAN result. updateFields calls this handler too, so a loaded failed test
		// opens with the field enabled.
		assessmentText.setEnabled(testResultCombo.getSelectedId() == TestResult.NIE_SPELNIA_WYMAGAN.longValue());
	}

	protected void handleConfirmationShowButtonWidgetSelected() {
		// First treats the field as a full local path, which holds after a file was picked. If
		// opening throws, for example because the field holds only a stored file name, it opens
		// the stored copy at "<storage>/testdocs/<id>_<name>", the name the OK handler copies to.
		// Example: test 42 with the name cert.pdf opens testdocs/42_cert.pdf.
		try {
			if (confirmationFileText.getText() != null) {
				Desktop.getDesktop().open(new File(confirmationFileText.getText()));
			}
		} catch (Exception e) {
			String path = 
					DbContext.getInstance().getFileStorage() +
					"/testdocs" +
					"/" + result.getId() +
					"_" + confirmationFileText.getText();
			try {
				Desktop.getDesktop().open(new File(path));
			} catch (Exception e2) {
				ExceptionHandler.warning(shlBadanie, "Błąd podczas otwierania pliku.", e2.getLocalizedMessage());
			}
		}
	}

	/**
	 * Appends a copy of each template row of the group after the existing rows, links each copy to
	 * result and adds it to result's card set, so result must already be set by updateFields. It
	 * then replaces the instruction and patterns text with the group's values, using empty text
	 * for null.
	 */
	protected void getTemplateDataFromEquipmentGroup(long groupId) {
		DBManager dbManager = new DBManager();
		List<TestCardTemplate> templates = dbManager.getTestCardTemplates(groupId);
		for (TestCardTemplate template: templates) {
			TestCard testCard = template.cloneTestCard();
			new TestCardTableItem(testCardTable, testCard, shlBadanie);
			testCard.setTest(result);
			result.getTestCards().add(testCard);
		}
		DictionaryManager dictionaryManager = new DictionaryManager();
		EquipmentGroup equipmentGroup = dictionaryManager.getDictionaryEntry(EquipmentGroup.class, groupId);
		testInstructionText.setText(equipmentGroup.getInstrukcjasprawdzenia() == null ? "" : equipmentGroup.getInstrukcjasprawdzenia());
		patternsText.setText(equipmentGroup.getWzorce() == null ? "" : equipmentGroup.getWzorce());
	}

	protected void handleUpdateTemplateTestCardBtnWidgetSelected() {
		// Asks before overwriting. On Yes, the group's template is rebuilt from the table's
		// current rows, and the group's instruction and patterns are replaced by the dialog's text
		// and saved. The element's group is looked up from the database by elementId.
		DBManager dbManager = new DBManager();
		Element element = dbManager.getElementById(elementId);
		DictionaryManager dictionaryManager = new DictionaryManager();
		EquipmentGroup equipmentGroup = dictionaryManager.getDictionaryEntry(EquipmentGroup.class, element.getGrupawyposazenia());
		MessageBox askDialog = new MessageBox (shlBadanie, SWT.ICON_QUESTION | SWT.YES | SWT.NO);
		askDialog.setText("Pytanie");
		askDialog.setMessage("Czy chcesz nadpisać szablon karty badań dla grupy wyposażenia " + equipmentGroup.getName() + "?");
        int response = askDialog.open();
        if (response == SWT.YES) {
        	dbManager.updateTestCardTemplate(element.getGrupawyposazenia(), testCardTable);
        	equipmentGroup.setInstrukcjasprawdzenia(testInstructionText.getText());
        	equipmentGroup.setWzorce(patternsText.getText());
        	dictionaryManager.saveDictionaryEntry(equipmentGroup);
        }
	}

	protected void handleRemoveTestCardBtnWidgetSelected() {
		// A card that already has an id is deleted from the database at once, before OK, so Cancel
		// does not bring it back. Only after that delete does it leave result's set and the table.
		// If the delete throws, both stay unchanged and a warning is shown.
		if (testCardTable.getSelectionCount() > 0) {
			TestCard testCard = (TestCard)testCardTable.getSelection()[0].getData();
			MessageBox askDialog = new MessageBox (shlBadanie, SWT.ICON_QUESTION | SWT.YES | SWT.NO);
			askDialog.setText("Pytanie");
			askDialog.setMessage("Czy chcesz usunąć zaznaczoną pozycję karty badań?");
	        int response = askDialog.open();
	        if (response == SWT.YES) {
	        	DBManager dbManager = new DBManager();
	        	try {
		        	if (testCard.getId() != null) {
		        		dbManager.removeTestCard(testCard);
		        	}
		        	result.getTestCards().remove(testCard);
					testCardTable.remove(testCardTable.getSelectionIndex());
		        	
				} catch (Exception e) {
					ExceptionHandler.warning(shlBadanie, "Błąd podczas usuwania z bazy danych.", e.getLocalizedMessage());
				}
        	}
		} else {
            MessageBox dialog = new MessageBox (shlBadanie, SWT.ICON_INFORMATION | SWT.OK);
            dialog.setText ("Uwaga");
            dialog.setMessage("Aby usunąć pozycję, najpierw zaznacz ją na liście.");
            dialog.open ();
		}
	}

	protected void handleEditTestCardBtnWidgetSelected() {
		// The selected row's card goes to TestCardEditDialog. A non-null return refreshes that row
		// through item.update; result's card set is not touched here.
		if (testCardTable.getSelectionCount() > 0) {
			TestCardEditDialog dialog = new TestCardEditDialog(shlBadanie);
			TestCard newTestCard = dialog.open((TestCard)testCardTable.getSelection()[0].getData());
			if (newTestCard != null) {
				TestCardTableItem item = (TestCardTableItem)testCardTable.getSelection()[0];
				item.update(newTestCard, shlBadanie);
			}
		} else {
            MessageBox dialog = new MessageBox (shlBadanie, SWT.ICON_INFORMATION | SWT.OK);
            dialog.setText ("Uwaga");
            dialog.setMessage("Aby edytować pozycję, najpierw zaznacz ją na liście.");
            dialog.open ();
		}
	}

	protected void handleAddTestCardBtnWidgetSelected() {
		// Opening the edit dialog with null creates a new card. A non-null return is appended as
		// the last row, linked to result and added to its card set.
		TestCardEditDialog dialog = new TestCardEditDialog(shlBadanie);
		TestCard newTestCard = dialog.open(null);
		if (newTestCard != null) {
			new TestCardTableItem(testCardTable, newTestCard, shlBadanie);
			newTestCard.setTest(result);
			result.getTestCards().add(newTestCard);
		}
	}

	/**
	 * Moves the row by removing it and inserting a new item with the same TestCard one place
	 * higher, then selects it. Example: selecting row 2 of A,B,C,D gives A,C,B,D. Row 0 stays
	 * where it is. Only the table order changes here; setTestCardOrder writes it into the cards on
	 * OK.
	 */
	private void handleUpTestCardBtnWidgetSelected() {
		if (testCardTable.getSelectionCount() > 0) {
			int itemNo = testCardTable.getSelectionIndex();
			if (itemNo > 0) {
				TestCard testCard = (TestCard)testCardTable.getItem(itemNo).getData();
				testCardTable.remove(itemNo);
				testCardTable.setSelection(new TestCardTableItem(testCardTable, testCard, shlBadanie, itemNo-1));
			}
		} else {
            MessageBox dialog = new MessageBox (shlBadanie, SWT.ICON_INFORMATION | SWT.OK);
            dialog.setText ("Uwaga");
            dialog.setMessage("Aby przenieść pozycję wyżej, najpierw zaznacz ją na liście.");
            dialog.open ();
		}
		
	}

	/**
	 * After the row is removed the later rows shift up, so inserting at itemNo+1 puts the card
	 * after its former next neighbour. Example: selecting B in A,B,C removes it, leaving A,C, and
	 * inserts it at index 2, giving A,C,B. The last row stays where it is.
	 */
	private void handleDownTestCardBtnWidgetSelected() {
		if (testCardTable.getSelectionCount() > 0) {
			int itemNo = testCardTable.getSelectionIndex();
			if (itemNo < (testCardTable.getItemCount() - 1)) {
				TestCard testCard = (TestCard)testCardTable.getItem(itemNo).getData();
				testCardTable.remove(itemNo);
				testCardTable.setSelection(new TestCardTableItem(testCardTable, testCard, shlBadanie, itemNo+1));
			}
		} else {
            MessageBox dialog = new MessageBox (shlBadanie, SWT.ICON_INFORMATION | SWT.OK);
            dialog.setText ("Uwaga");
            dialog.setMessage("Aby przenieść pozycję niżej, najpierw zaznacz ją na liście.");
            dialog.open ();
		}
		
	}

	/**
	 * Index 0, an internal test, enables the card table and its buttons, the tester, the remark
	 * and the instruction, conditions and patterns fields. The institution and certificate number
	 * are enabled only for any other index, which includes -1 when nothing is selected. The
	 * certificate file button is not switched here and stays enabled for both types.
	 */
	protected void handleTestTypeComboSelected() {
		addTestCardBtn.setEnabled(testTypeCombo.getSelectionIndex() == 0);
		editTestCardBtn.setEnabled(testTypeCombo.getSelectionIndex() == 0);
		removeTestCardBtn.setEnabled(testTypeCombo.getSelectionIndex() == 0);
		upTestCardBtn.setEnabled(testTypeCombo.getSelectionIndex() == 0);
		downTestCardBtn.setEnabled(testTypeCombo.getSelectionIndex() == 0);
		templateTestCardBtn.setEnabled(testTypeCombo.getSelectionIndex() == 0);
		updateTemplateTestCardBtn.setEnabled(testTypeCombo.getSelectionIndex() == 0);
		testCardTable.setEnabled(testTypeCombo.getSelectionIndex() == 0);
		testerText.setEnabled(testTypeCombo.getSelectionIndex() == 0);
		testingInstitutionCombo.setEnabled(testTypeCombo.getSelectionIndex() != 0);
		confirmationNoText.setEnabled(testTypeCombo.getSelectionIndex() != 0);
		remarkText.setEnabled(testTypeCombo.getSelectionIndex() == 0);
		testInstructionText.setEnabled(testTypeCombo.getSelectionIndex() == 0);
		environmentConditionsText.setEnabled(testTypeCombo.getSelectionIndex() == 0);
		patternsText.setEnabled(testTypeCombo.getSelectionIndex() == 0);
	}

	private void loadDictionaries() {
		testResultCombo.loadAll(TestResult.class);
		testingInstitutionCombo.loadAll(TestingInstitution.class);
	}

	/**
	 * Open the dialog.
	 * @return the result
	 */
	public Test open(Long elementId, Test test) {
		createContents();
		shlBadanie.open();
		shlBadanie.layout();
		this.elementId = elementId;
		if (test != null && test.getId() != null) {
			DBManager dbManager = new DBManager();
			test = dbManager.getTest(test.getId());
		}
		updateFields(test);
		Display display = getParent().getDisplay();
		while (!shlBadanie.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
		// Null after Cancel or closing the window. Otherwise it is the saved test.
		return result;
	}

	private void updateFields(Test test) {
		// A null test makes a new internal test for elementId. The tester is filled from the login
		// description, and the rows and texts of the element's equipment group template are added
		// in advance. The date is left as the date widget sets it.
		if (test == null) {
			result = new Test();
			result.setElementid(elementId);
			testTypeCombo.setText("Wewnętrzne");
			testCardTable.clearAll();
			testerText.setText(LoginContext.getInstance().getDescription());
			DBManager dbManager = new DBManager();
			Element element = dbManager.getElementById(elementId);
			getTemplateDataFromEquipmentGroup(element.getGrupawyposazenia());
		} else {
			result = test;
			testDateTime.setDate(result.getDatabadania());
			// A stored type of 0 is internal; any other value is shown as external. Null strings
			// are shown as empty text. The stored result must be non-null, since its id selects
			// the combo entry.
			testTypeCombo.setText(result.getTypbadania() == 0 ? "Wewnętrzne" : "Zewnętrzne");
			testingInstitutionCombo.setText(result.getInstytucjabadajaca() == null ? "" : result.getInstytucjabadajaca());
			testerText.setText(result.getBadajacy() == null ? "" : result.getBadajacy());
			confirmationNoText.setText(result.getNrswiadectwa() == null ? "" : result.getNrswiadectwa());
			confirmationFileText.setText(result.getSwiadectwobadania() == null ? "" : result.getSwiadectwobadania());
			confirmationShowButton.setEnabled(result.getSwiadectwobadania() != null);
			testResultCombo.selectId(result.getWynikbadania().getId().intValue());
			remarkText.setText(result.getUwagi() == null ? "" : result.getUwagi());
			assessmentText.setText(result.getOcena() == null ? "" : result.getOcena());
			testInstructionText.setText(result.getInstrukcjasprawdzenia() == null ? "" : result.getInstrukcjasprawdzenia());
			environmentConditionsText.setText(result.getWarunkisrodowiskowe() == null ? "" : result.getWarunkisrodowiskowe());
			patternsText.setText(result.getWzorce() == null ? "" : result.getWzorce());
			updateTestCardTable(result.getTestCards());
		}
		// These calls apply the enabling rules to the loaded values. The template button then
		// stays visible only when nothing was filled from a group: no rows, no instruction and no
		// patterns.
		handleTestTypeComboSelected();
		handleTestResultComboWidgetSelected();
		templateTestCardBtn.setVisible(testCardTable.getItemCount() == 0 &&
				testInstructionText.getText().length() == 0 &&
				patternsText.getText().length() == 0);
	}

	/**
	 * The cards come as a Set, which has no order. They are copied to a list and sorted by
	 * kolejnosc ascending, then added as rows in that order; for example, order values 2, 0, 1
	 * show as rows 0, 1, 2.
	 */
	private void updateTestCardTable(Set<TestCard> testCards) {
		testCardTable.removeAll();
		List<TestCard> testCardList = new LinkedList<TestCard>(testCards);
		class TestCardComparator implements Comparator<TestCard> {
			@Override
			public int compare(TestCard e1, TestCard e2) {
				return Integer.valueOf(e1.getKolejnosc()).compareTo(e2.getKolejnosc());
			}
		}
		Collections.sort(testCardList, new TestCardComparator());
		for (TestCard testCard : testCardList) {
			new TestCardTableItem(testCardTable, testCard, shlBadanie);
		}
	}

	private boolean updateTest() {
		// Returns false, with a message and without changing result, when the result is still
		// BRAK.
		if (testResultCombo.getSelectedId() == TestResult.BRAK.longValue()) {
			MessageBox dialog = new MessageBox (shlBadanie, SWT.ICON_INFORMATION | SWT.OK);
            dialog.setText ("Uwaga");
            dialog.setMessage("Nie mogę zapisać badania. Nieustalony wynik badania.");
            dialog.open ();
            return false;
		}
		// An external test dated today needs a Yes to go on. No returns to editing, and nothing is
		// copied into result.
		if (testTypeCombo.getText().equals("Zewnętrzne") && DateUtil.getInstance().sameDay(testDateTime.getDate(), new Date())) {
			MessageBox askDialog = new MessageBox (shlBadanie, SWT.ICON_QUESTION | SWT.YES | SWT.NO);
	        askDialog.setText("Pytanie");
	        askDialog.setMessage("Czy badanie wykonano z datą dzisiejszą? Jeśli wybierzesz \"Tak\" badanie zostanie zapisane z datą dzisiejszą. Jeśli wybierzesz \"Nie\" powrócisz do edycji badania.");
	        if (askDialog.open() == SWT.NO) {
	        	return false;
	        }
		}
		// Copies the form into result. An internal test saves the tester and an empty institution;
		// an external test saves the institution and an empty tester. The certificate number is
		// saved for both types.
		result.setDatabadania(testDateTime.getDate());
		result.setTypbadania(testTypeCombo.getText().equals("Wewnętrzne") ? 0 : 1);
		result.setInstytucjabadajaca(testTypeCombo.getSelectionIndex() == 0 ? "" : testingInstitutionCombo.getText());
		result.setBadajacy(testTypeCombo.getSelectionIndex() == 0 ? testerText.getText() : "");
		result.setNrswiadectwa(confirmationNoText.getText());
		result.setWynikbadania((TestResult)testResultCombo.getSelectedDictionary());
		result.setUwagi(remarkText.getText());
		result.setOcena(assessmentText.getText());
		result.setUpdateperson(LoginContext.getInstance().getDescription());
		result.setInstrukcjasprawdzenia(testInstructionText.getText());
		result.setWarunkisrodowiskowe(environmentConditionsText.getText());
		result.setWzorce(patternsText.getText());
		return true;
	}

	/**
	 * The form is copied into result first and nothing is saved if updateTest refuses. Card order
	 * is set before saveTest so that the saved order matches the table. The certificate is copied
	 * after the save because its target name needs the test id.
	 */
	private void handleOkButtonWidgetSelected() {
		if (updateTest()) {
			DBManager dbManager = new DBManager();
			Long testId = null;
			String fileName = null;
			String fullPath = confirmationFileText.getText();
			// noChange is true when there is no stored name and no path, or when the field still
			// holds the stored name that updateFields put there. Example: a stored "cert.pdf" left
			// unchanged means no copy; picking "C:\docs\new.pdf" stores "new.pdf" and copies the
			// file to testdocs/<id>_new.pdf.
			boolean noChange =
					(Strings.isNullOrEmpty(result.getSwiadectwobadania()) && Strings.isNullOrEmpty(fullPath)) ||
					fullPath.equals(result.getSwiadectwobadania());
			if (fullPath.length() > 0 && !noChange) {
		    	// Splits on a backslash or a slash with an optional colon before it and keeps the
		    	// last piece as the file name. For example, "C:\docs\cert.pdf" gives ["C", "docs",
		    	// "cert.pdf"] and "/home/docs/cert.pdf" gives ["", "home", "docs", "cert.pdf"], so
		    	// "cert.pdf" is stored.
		    	String [] splitted = fullPath.split(":?[\\\\/]");
		    	fileName = splitted[splitted.length - 1];
		    	result.setSwiadectwobadania(fileName);
			}
			try {
				setTestCardOrder();
				testId = dbManager.saveTest(result);
		    	if (fullPath.length() > 0 && !noChange) {
		    		String testsPath = DbContext.getInstance().getFileStorage() + "/testdocs";
		    		File theDir = new File(testsPath);
		    		if (!theDir.exists()) {
		    			theDir.mkdir();
		    		}
		    		File from = new File(fullPath);
		    		File to = new File (testsPath + "/" + testId + "_" + fileName);
		    		Files.copy(from, to);
		    	}
		    	// Only a pass (SPELNIA_WYMAGANIA) or a fail (NIE_SPELNIA_WYMAGAN) updates the
		    	// element. The dates are recomputed only when the element has no last test or this
		    	// test is later. Otherwise the element keeps its dates, but its status is still
		    	// set from this result.
		    	if (result.getWynikbadania().getId().equals(TestResult.SPELNIA_WYMAGANIA) ||
		    		result.getWynikbadania().getId().equals(TestResult.NIE_SPELNIA_WYMAGAN)) {
			    	Element element = dbManager.getElementById(elementId);
			    	Date nextTestDate = element.getNexttest();
			    	Date lastTestDate = element.getLasttest();
			    	if (element.getLasttest() == null || result.getDatabadania().after(element.getLasttest())) {
			    		lastTestDate = result.getDatabadania();
				    	if (result.getWynikbadania().getId().equals(TestResult.SPELNIA_WYMAGANIA)){
				    		Calendar nextTestCalendar = Calendar.getInstance();
				    		nextTestCalendar.setTime(result.getDatabadania());
				    		// The next date is the test date plus the control period in months. In
				    		// END mode it moves to the last day of that month: day 1, plus one
				    		// month, minus one day. Example: a test on day 10 of month 3 with a
				    		// 12-month period gives day 10 of month 3 a year later, or day 31 of
				    		// that month in END mode.
				    		nextTestCalendar.add(Calendar.MONTH, element.getCzasokreskontroli());
					    	if ("END".equals(element.getNexttestmode())) {
					    		nextTestCalendar.set(Calendar.DAY_OF_MONTH, 1);
					    		nextTestCalendar.add(Calendar.MONTH, 1);
					    		nextTestCalendar.add(Calendar.DAY_OF_YEAR, -1);
					    	}
				    		nextTestDate = nextTestCalendar.getTime();
				    	} else if (result.getWynikbadania().getId().equals(TestResult.NIE_SPELNIA_WYMAGAN)){
				    		// A failed test sets the next test date to the test date itself.
				    		nextTestDate = result.getDatabadania();
				    	}
			    	}
		    		// The value returned by changeElementStatusAndTestDates is broadcast as
		    		// ELEMENT_CHANGED, so other views can refresh the element.
		    		MessageManager.getInstance().dispatchMessage(MessageManager.ELEMENT_CHANGED,
		    				dbManager.changeElementStatusAndTestDates(
		    						elementId,
		    						result.getWynikbadania().getId(),
		    						lastTestDate,
		    						nextTestDate,
		    						YesNo.YES.intValue())
		    				);
		    	}
		    } catch (Exception e) {
		    	ExceptionHandler.warning(shlBadanie, "Błąd podczas zapisu badania do bazy danych.", e.getLocalizedMessage());
		    	// The dialog stays open, so open does not return a test that was not saved.
		    	return;
		    }
			shlBadanie.dispose();
		}
	}

	/**
	 * Writes each row's 0-based index into its card's kolejnosc, so the order from the up and down
	 * buttons is what updateTestCardTable sorts by when the test is next opened.
	 */
	private void setTestCardOrder() {
		for (int i= 0; i < testCardTable.getItemCount(); i++) {
			TableItem item = testCardTable.getItem(i);
			TestCard testCard = (TestCard)item.getData();
			testCard.setKolejnosc(i);
		}
	}

	private void handleCancelButtonWidgetSelected() {
		// Closing fires the SWT.Close listener, which also clears result, and disposes the shell,
		// which ends the loop in open. Cards already deleted with Usuń stay deleted.
		result = null;
		shlBadanie.close();
	}

	protected void handleConfirmationFileButtonWidgetSelected() {
		// Cancelling the file dialog returns null and leaves the field as it was. A picked file's
		// full path replaces the field and enables the show button; OK later copies that file.
		FileDialog fd = new FileDialog(shlBadanie, SWT.OPEN);
		fd.setText("Wybierz plik");
		String fileName = fd.open();
		if (fileName != null) {
			confirmationFileText.setText(fileName);
			confirmationShowButton.setEnabled(confirmationFileText.getText() != null);
		}
	}
}
