/*
 * Shows and edits the basic data of one equipment element in a scrollable four-column form of
 * label and field pairs, with a read mode and an edit mode. Data flows from the held Element into
 * the widgets through updateFields, and back from the widgets into that same Element through
 * updateElement before DBManager saves it and a saved message goes out. The testable choice, the
 * last-test date, the month interval and the next-test mode together drive the next-test date, its
 * days-left label and the status text, whose numeric id is kept in the status widget's data.
 * Printing fills a Jasper report with company and element parameters and one row per operation of
 * the element.
 */
package pl.lorrilin.ewplus.composite;

import com.google.common.base.Strings;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JasperCompileManager;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.data.JRBeanCollectionDataSource;
import net.sf.jasperreports.view.JasperViewer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

import pl.lorrilin.ewplus.application.CompanyContext;
import pl.lorrilin.ewplus.application.LoginContext;
import pl.lorrilin.ewplus.application.MessageManager;
import pl.lorrilin.ewplus.dialog.NextTestEditDialog;
import pl.lorrilin.ewplus.entity.Element;
import pl.lorrilin.ewplus.entity.ElementOperationDAO;
import pl.lorrilin.ewplus.entity.dictionary.ControlWay;
import pl.lorrilin.ewplus.entity.dictionary.EquipmentGroup;
import pl.lorrilin.ewplus.entity.dictionary.Location;
import pl.lorrilin.ewplus.entity.dictionary.Producer;
import pl.lorrilin.ewplus.entity.dictionary.Status;
import pl.lorrilin.ewplus.entity.dictionary.Supplier;
import pl.lorrilin.ewplus.entity.dictionary.Unit;
import pl.lorrilin.ewplus.entity.dictionary.YesNo;
import pl.lorrilin.ewplus.managers.DBManager;
import pl.lorrilin.ewplus.utils.CompositeStatus;
import pl.lorrilin.ewplus.utils.ExceptionHandler;
import pl.lorrilin.ewplus.widgets.DateTimeExt;
import pl.lorrilin.ewplus.widgets.DictionaryCombo;
import pl.lorrilin.ewplus.widgets.DictionaryComposite;
import pl.lorrilin.ewplus.widgets.TextExt;

/**
 * Callers pick the element with openElement or addNewElement, switch modes with setStatus, then
 * call validate, saveChanges, cancelChanges or printElementCard; saveChanges does not run validate
 * itself.
 */
public class BasicDataComposite extends Composite {
    
    /**
     * Starts in READ, so every input is locked until setStatus(EDIT) or addNewElement unlocks it.
     */
    private CompositeStatus status = CompositeStatus.READ;
    /**
     * One pattern for every date shown or parsed here; parsing yields midnight, which the
     * next-test comparison and the days-left count rely on.
     */
    private final static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
    /**
     * The entity the widgets mirror; openElement keeps the caller's object, so a save writes into
     * that object directly.
     */
    private Element element = new Element();
	private TextExt evidenceNoText;
	private TextExt nameText;
	private TextExt symbolText;
	private TextExt factoryNoText;
	private TextExt measureRangeText;
	private TextExt elementaryLotText;
	private TextExt remarksText;
	/**
	 * Whole months between tests, read on focus loss, by the next-test button and on save.
	 */
	private Text testIntervalText;
	private Text nextTestText;
	private DictionaryComposite equipmentGroupCombo;
	private DictionaryComposite producerCombo;
	private DictionaryComposite supplierCombo;
	private DictionaryComposite unitCombo;
	private DateTimeExt enterDateTime;
	private Text lastTestText;
	private DictionaryCombo testableCombo;
	private DictionaryComposite controlWayCombo;
	private DictionaryCombo locationCombo;
	private Label lblStatus;
	private Label daysLeftLbl;
	/**
	 * Read-only display of the status; the numeric id lives in its data and is set only through
	 * setStatusId.
	 */
	private TextExt statusText;
	private Button nextTestButton;
	/**
	 * Holds one of AUTO, END or MANU; only MANU unlocks the next-test edit button.
	 */
	private Combo nextTestDateModeCombo;
	private Composite nextTestComposite;

	/**
	 * Adds the widgets as pairs, two pairs per row of the four-column grid, then fills the
	 * dictionaries and applies the READ lock.
	 */
	public BasicDataComposite(Composite parent, int style) {
		super(parent, SWT.NONE);
		GridLayout gridLayout = new GridLayout(1, false);
		gridLayout.marginWidth = 0;
		gridLayout.marginHeight = 0;
		this.setLayout(gridLayout);
		
		// Scrollbars appear once the area is smaller than the minimum size set at the end of the
		// constructor.
		ScrolledComposite scrolledComposite = new ScrolledComposite(this, SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL);
		scrolledComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		scrolledComposite.setExpandHorizontal(true);
		scrolledComposite.setExpandVertical(true);
		
		Composite composite = new Composite(scrolledComposite, SWT.NONE);
		composite.setLayout(new GridLayout(4, false));
		
		Label lblNrEwidencyjny = new Label(composite, SWT.NONE);
		lblNrEwidencyjny.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblNrEwidencyjny.setText("Nr ewidencyjny");
		
		evidenceNoText = new TextExt(composite, SWT.BORDER);
		evidenceNoText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		
		Label lblZakresPomiarowy = new Label(composite, SWT.NONE);
		lblZakresPomiarowy.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblZakresPomiarowy.setText("Zakres pomiarowy");
		
		measureRangeText = new TextExt(composite, SWT.BORDER);
		measureRangeText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		
		Label lblNrFabryczny = new Label(composite, SWT.NONE);
		lblNrFabryczny.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblNrFabryczny.setText("Nr fabryczny");
		
		factoryNoText = new TextExt(composite, SWT.BORDER);
		factoryNoText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		
		Label lblDziakaElementarna = new Label(composite, SWT.NONE);
		lblDziakaElementarna.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblDziakaElementarna.setText("Działka elementarna");
		
		elementaryLotText = new TextExt(composite, SWT.BORDER);
		elementaryLotText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		
		Label lblNazwa = new Label(composite, SWT.NONE);
		lblNazwa.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblNazwa.setText("Nazwa");
		
		nameText = new TextExt(composite, SWT.BORDER);
		nameText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		
		Label lblJednostka = new Label(composite, SWT.NONE);
		lblJednostka.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblJednostka.setText("Jednostka");
		
		unitCombo = new DictionaryComposite(composite, SWT.READ_ONLY);
		unitCombo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		
		Label lblSymbol = new Label(composite, SWT.NONE);
		lblSymbol.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblSymbol.setText("Symbol");
		
		symbolText = new TextExt(composite, SWT.BORDER);
		symbolText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		
		Label lblDataWczenia = new Label(composite, SWT.NONE);
		lblDataWczenia.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblDataWczenia.setText("Data włączenia");
		
		enterDateTime = new DateTimeExt(composite, SWT.BORDER | SWT.DROP_DOWN);
		enterDateTime.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		
		Label lblGrupaWyposaenia = new Label(composite, SWT.NONE);
		lblGrupaWyposaenia.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblGrupaWyposaenia.setText("Grupa wyposażenia");
		
		equipmentGroupCombo = new DictionaryComposite(composite, SWT.READ_ONLY);
		equipmentGroupCombo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		
		Label lblCzyPodlegaKontroli = new Label(composite, SWT.NONE);
		lblCzyPodlegaKontroli.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblCzyPodlegaKontroli.setText("Czy podlega kontroli");
		
		testableCombo = new DictionaryCombo(composite, SWT.READ_ONLY);
		// Changing this recomputes status, next-test date, days left and the state of the mode
		// controls.
		testableCombo.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
                handleTestableComboWidgetSelected();
			}
		});
		testableCombo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		
		Label lblProducent = new Label(composite, SWT.NONE);
		lblProducent.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblProducent.setText("Producent");
		
		producerCombo = new DictionaryComposite(composite, SWT.READ_ONLY);
		producerCombo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		
		Label lblOstatnieBadanie = new Label(composite, SWT.NONE);
		lblOstatnieBadanie.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblOstatnieBadanie.setText("Ostatnie badanie");
		
		lastTestText = new Text(composite, SWT.BORDER);
		// Shown only; it comes from the element and is the base for every next-test calculation.
		lastTestText.setEditable(false);
		lastTestText.setLayoutData(new GridData(SWT.FILL, SWT.TOP, false, false, 1, 1));
		
		Label lblDostawca = new Label(composite, SWT.NONE);
		lblDostawca.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblDostawca.setText("Dostawca");
		
		supplierCombo = new DictionaryComposite(composite, SWT.READ_ONLY);
		supplierCombo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		
		Label lblCzasokresKontrolimc = new Label(composite, SWT.NONE);
		lblCzasokresKontrolimc.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblCzasokresKontrolimc.setText("Czasokres kontroli (mc)");
		
		testIntervalText = new Text(composite, SWT.BORDER);
		// Leaving the field may propose a new next-test date when the interval no longer matches
		// the shown one.
		testIntervalText.addFocusListener(new FocusAdapter() {
			@Override
			public void focusLost(FocusEvent e) {
				handleFocusLostTestIntervalText();
			}
		});
		testIntervalText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		
		lblStatus = new Label(composite, SWT.NONE);
		lblStatus.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblStatus.setText("Status");
		
		statusText = new TextExt(composite, SWT.BORDER | SWT.READ_ONLY);
		statusText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		
		Label lblNastpneBadanie = new Label(composite, SWT.NONE);
		lblNastpneBadanie.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblNastpneBadanie.setText("Następne badanie");
		
		// Packs next-test date, days-left label, mode combo and edit button into a single cell of
		// the outer grid.
		nextTestComposite = new Composite(composite, SWT.NONE);
		nextTestComposite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		GridLayout gl_nextTestComposite = new GridLayout(4, false);
		gl_nextTestComposite.marginWidth = 0;
		gl_nextTestComposite.marginHeight = 0;
		nextTestComposite.setLayout(gl_nextTestComposite);
		
		nextTestText = new Text(nextTestComposite, SWT.BORDER);
		nextTestText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		nextTestText.setEditable(false);
		
		daysLeftLbl = new Label(nextTestComposite, SWT.NONE);
		GridData gd_daysLeftLbl = new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1);
		gd_daysLeftLbl.widthHint = 60;
		daysLeftLbl.setLayoutData(gd_daysLeftLbl);
		daysLeftLbl.setSize(41, 15);
		daysLeftLbl.setText("za X dni");
		
		nextTestDateModeCombo = new Combo(nextTestComposite, SWT.READ_ONLY);
		nextTestDateModeCombo.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				updateNextTestComposite();
			}
		});
		// Starts disabled; updateFieldsStatus and updateNextTestComposite decide its state later.
		nextTestDateModeCombo.setEnabled(false);
		GridData gd_nextTestDateModeCombo = new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1);
		gd_nextTestDateModeCombo.widthHint = 75;
		nextTestDateModeCombo.setLayoutData(gd_nextTestDateModeCombo);
		// The items are compared as literal strings; only MANU changes behaviour in this class.
		nextTestDateModeCombo.setItems(new String[] {"AUTO", "END", "MANU"});
		// On a read-only combo, setText selects only a matching item, so a default that is none of
		// the three leaves it unselected.
		nextTestDateModeCombo.setText(LoginContext.getInstance().getNextTestDateMode());
		
		// Loaded from the images folder under the working directory.
		Image findImage = new Image(getDisplay(), System.getProperty("user.dir") + "/images/" + "date_edit.png");
		
		nextTestButton = new Button(nextTestComposite, SWT.NONE);
		nextTestButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				handleNextTestButtonWidgetSelected();
			}
		});
		nextTestButton.setEnabled(false);
		GridData gd_nextTestButton = new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1);
		gd_nextTestButton.heightHint = 27;
		gd_nextTestButton.widthHint = 27;
		nextTestButton.setLayoutData(gd_nextTestButton);
		nextTestButton.setImage(findImage);
		// Keyboard focus skips the non-editable next-test date text.
		nextTestComposite.setTabList(new Control[]{nextTestDateModeCombo, nextTestButton});
		
		Label lblLokalizacja = new Label(composite, SWT.NONE);
		lblLokalizacja.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblLokalizacja.setText("Lokalizacja");
		
		locationCombo = new DictionaryCombo(composite, SWT.READ_ONLY);
		// Never enabled in this class, and updateFieldsStatus does not touch it, so the location
		// changes only through the element.
		locationCombo.setEnabled(false);
		locationCombo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		
		Label lblRodzajKontroli = new Label(composite, SWT.NONE);
		lblRodzajKontroli.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblRodzajKontroli.setText("Rodzaj kontroli");
		
		controlWayCombo = new DictionaryComposite(composite, SWT.READ_ONLY);
		controlWayCombo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		
		Label lblDodatkoweInformacje = new Label(composite, SWT.RIGHT | SWT.WRAP);
		GridData gd_lblDodatkoweInformacje = new GridData(SWT.RIGHT, SWT.TOP, false, false, 1, 1);
		gd_lblDodatkoweInformacje.widthHint = 141;
		lblDodatkoweInformacje.setLayoutData(gd_lblDodatkoweInformacje);
		lblDodatkoweInformacje.setText("Dodatkowe informacje / wymagania");
		
		remarksText = new TextExt(composite, SWT.BORDER | SWT.WRAP | SWT.MULTI | SWT.V_SCROLL);
		// Spans the remaining three columns and takes any spare height.
		GridData gd_remarksText = new GridData(SWT.FILL, SWT.FILL, true, true, 3, 1);
		gd_remarksText.minimumHeight = 30;
		gd_remarksText.heightHint = 30;
		remarksText.setLayoutData(gd_remarksText);
		// Runs down the left column, then the right, skipping the read-only status and last-test
		// fields.
		composite.setTabList(new Control[]{evidenceNoText, factoryNoText, nameText, symbolText, equipmentGroupCombo, producerCombo, supplierCombo, locationCombo, measureRangeText, elementaryLotText, unitCombo, enterDateTime, testableCombo, testIntervalText, nextTestComposite, controlWayCombo, remarksText});
		scrolledComposite.setContent(composite);
		// Fixes the minimum at the form's natural size; below it the scrollbars take over.
		scrolledComposite.setMinSize(composite.computeSize(SWT.DEFAULT, SWT.DEFAULT));
		
		// Dictionaries must be loaded before the selectId calls in updateFields can match an
		// entry.
		loadDictionaries();
		updateFieldsStatus();
		
	}

	/**
	 * Suggests the last test plus the interval in months, or now plus the interval when no last
	 * test is set, and lets the dialog confirm or change it. A failed parse of either field skips
	 * the add, so with no valid interval the suggestion is the last-test date itself, or now.
	 */
	protected void handleNextTestButtonWidgetSelected() {
        Calendar nextTestCalendar = Calendar.getInstance();
		try {
	        if(lastTestText.getText().length() > 0) {
	        	nextTestCalendar.setTime(dateFormat.parse(lastTestText.getText()));
	        }
			// Months are added by Calendar, so a day missing in the target month falls back to
			// that month's last day.
			nextTestCalendar.add(Calendar.MONTH, Integer.parseInt(testIntervalText.getText().trim()));
		} catch (ParseException | NumberFormatException e) {
		}
		
		NextTestEditDialog nteDialog = new NextTestEditDialog(this.getShell());

		// Whatever the dialog returns is formatted into the field, then days left are recounted.
		nextTestText.setText(dateFormat.format(nteDialog.open(nextTestCalendar.getTime())));
	    updateDaysLeft();
	}

	/**
	 * Acts only for testable elements with a known last test. It rebuilds last test plus interval
	 * at midnight and compares it with the shown next test; only a mismatch opens the dialog, so
	 * leaving the field unchanged prompts nothing. Example: interval 12 matching the shown date
	 * does nothing, while changing it to 6 proposes a date six months after the last test.
	 */
	private void handleFocusLostTestIntervalText() {

		if(testableCombo.getSelectedId() == YesNo.YES.longValue() && lastTestText.getText().length() > 0) {
	        Calendar nextTestCalendar = Calendar.getInstance();
			try {
	        	nextTestCalendar.setTime(dateFormat.parse(lastTestText.getText()));
				nextTestCalendar.add(Calendar.MONTH, Integer.parseInt(testIntervalText.getText().trim()));
				// Both sides are midnight dates from the same format, so equality compares
				// calendar days.
				if(!nextTestCalendar.getTime().equals(dateFormat.parse(nextTestText.getText()))) {
					NextTestEditDialog nteDialog = new NextTestEditDialog(this.getShell());
					nextTestText.setText(dateFormat.format(nteDialog.open(nextTestCalendar.getTime())));
				    updateDaysLeft();
				}
			} catch (ParseException | NumberFormatException e) {
				// An empty or badly formatted next-test field also lands here, because it is
				// parsed for the comparison.
				ExceptionHandler.warning(this.getShell(), "Bład podczas odczytu liczby miesiecy czasokresu kontroli.", e.getMessage());
			}
		}

	}

	/**
	 * YES marks the element due and sets next test to today; NO sets the status to not tested and
	 * clears the date; any other selection changes neither but still refreshes the dependent
	 * controls.
	 */
	protected void handleTestableComboWidgetSelected() {
		if(testableCombo.getSelectedId() == YesNo.YES.longValue()) {
			setStatusId(Status.DO_KONTROLI.intValue());
			// A newly testable element is due at once, so its next test starts as today.
			nextTestText.setText(dateFormat.format(new Date()));
		} else if(testableCombo.getSelectedId() == YesNo.NO.longValue()) {
			setStatusId(Status.NIE_PODLEGA_KONTROLI.intValue());
			nextTestText.setText("");
		}
	    updateDaysLeft();
	    updateNextTestComposite();
	}

	/**
	 * Narrows what updateFieldsStatus enabled: the mode combo needs a YES testable value, and the
	 * button additionally needs MANU.
	 */
	private void updateNextTestComposite() {
	    nextTestDateModeCombo.setEnabled(testableCombo.getSelectedId() == YesNo.YES.longValue());
	    nextTestButton.setEnabled(testableCombo.getSelectedId() == YesNo.YES.longValue() && "MANU".equals(nextTestDateModeCombo.getText()));
	}

	/**
	 * Stores the id in the widget data for updateElement and maps it to a label and colour: red
	 * for due, failing and scrapped, green for passing, and no colour for not tested or for
	 * unknown ids, which also blank the text.
	 */
	private void setStatusId(int statusId) {
		statusText.setData(statusId);
	    if(Status.NIE_PODLEGA_KONTROLI.intValue() == statusId) {
			statusText.setText("Nie podlega kontroli");
			statusText.setBackground(null);
		} else if(Status.DO_KONTROLI.intValue() == statusId) {
			statusText.setText("Do kontroli");
			statusText.setBackground(getDisplay().getSystemColor(SWT.COLOR_RED));
		} else if(Status.SPELNIA_WYMAGANIA.intValue() == statusId) {
			statusText.setText("Spełnia wymagania");
			statusText.setBackground(getDisplay().getSystemColor(SWT.COLOR_GREEN));
		} else if(Status.NIE_SPELNIA_WYMAGAN.intValue() == statusId) {
			statusText.setText("Nie spełnia wymagań");
			statusText.setBackground(getDisplay().getSystemColor(SWT.COLOR_RED));
		} else if(Status.ZLOMOWANY.intValue() == statusId) {
			statusText.setText("Złomowany");
			statusText.setBackground(getDisplay().getSystemColor(SWT.COLOR_RED));
		} else {
			statusText.setText("");
			statusText.setBackground(null);
		}
	}

	/**
	 * Each combo is filled with the full list of its dictionary.
	 */
	private void loadDictionaries() {

		equipmentGroupCombo.loadAll(EquipmentGroup.class);
		producerCombo.loadAll(Producer.class);
		supplierCombo.loadAll(Supplier.class);
		locationCombo.loadAll(Location.class);
		unitCombo.loadAll(Unit.class);
		testableCombo.loadAll(YesNo.class);
		controlWayCombo.loadAll(ControlWay.class);

	}
	
	/**
	 * Locks or unlocks each input for the current mode; location, last test, status and next-test
	 * text keep the state the constructor gave them. In EDIT the next-test controls are then
	 * narrowed by updateNextTestComposite, and this order matters: reversed, the blanket enable
	 * would win.
	 */
	private void updateFieldsStatus() {
        evidenceNoText.setEditable(status == CompositeStatus.EDIT);
        nameText.setEditable(status == CompositeStatus.EDIT);
        symbolText.setEditable(status == CompositeStatus.EDIT);
        factoryNoText.setEditable(status == CompositeStatus.EDIT);
        equipmentGroupCombo.setEnabled(status == CompositeStatus.EDIT);
        producerCombo.setEnabled(status == CompositeStatus.EDIT);
        supplierCombo.setEnabled(status == CompositeStatus.EDIT);
        remarksText.setEditable(status == CompositeStatus.EDIT);
        measureRangeText.setEditable(status == CompositeStatus.EDIT);
        elementaryLotText.setEditable(status == CompositeStatus.EDIT);
        unitCombo.setEnabled(status == CompositeStatus.EDIT);
        enterDateTime.setEnabled(status == CompositeStatus.EDIT);
        testableCombo.setEnabled(status == CompositeStatus.EDIT);
        testIntervalText.setEditable(status == CompositeStatus.EDIT);
        controlWayCombo.setEnabled(status == CompositeStatus.EDIT);
        nextTestDateModeCombo.setEnabled(status == CompositeStatus.EDIT);
        nextTestButton.setEnabled(status == CompositeStatus.EDIT);
		if(status == CompositeStatus.EDIT) {
			updateNextTestComposite();
		}
	}

	/**
	 * Only switches the lock state; it neither reloads nor saves data.
	 */
	public void setStatus(CompositeStatus status) {
		this.status = status;
		updateFieldsStatus();
	}
	
	/**
	 * Copies the widgets into the held element. A blank name becomes null while other texts are
	 * stored trimmed, empty ones included. When a field fails to parse, a warning shows and that
	 * property keeps its previous value, and the caller's save still goes ahead.
	 */
	private void updateElement() {
        element.setNazwa(nameText.getText().trim().length() > 0 ? nameText.getText().trim() : null);
        element.setNrewidencyjny(evidenceNoText.getText().trim());
        element.setNrfabryczny(factoryNoText.getText().trim());
        element.setSymbol(symbolText.getText().trim());
        element.setGrupawyposazenia(equipmentGroupCombo.getSelectedId());
        element.setProducent(producerCombo.getSelectedId());
        element.setDostawca(supplierCombo.getSelectedId());
        element.setDatawlaczenia(enterDateTime.getDate());
        // Reads back the id setStatusId stored; the status is never typed in.
        element.setStatus((Integer) statusText.getData());
        element.setLokalizacja(locationCombo.getSelectedId());
        element.setInformacje(remarksText.getText().trim());
        element.setDzialkaelementarna(elementaryLotText.getText().trim());
        element.setZakrespomiarowy(measureRangeText.getText().trim());
        element.setJednostka(unitCombo.getSelectedId());
        element.setPodlegakontroli(testableCombo.getSelectedId());
        // The interval is kept only for testable elements; any other choice stores 0.
        if(testableCombo.getSelectedId() == YesNo.YES.longValue()) {
            try {
				element.setCzasokreskontroli(Integer.valueOf(testIntervalText.getText().trim()));
			} catch(NumberFormatException nfe){
				ExceptionHandler.warning(getShell(), "Niepoprawna wartość w polu Czasokres kontroli (mc). Wartość musi być liczbą całkowitą określającą liczbę miesięcy.", nfe.getLocalizedMessage());
			}
        } else {
        	element.setCzasokreskontroli(0);
        }
        element.setRodzajkontroli(controlWayCombo.getSelectedId());
        try {
			// An empty field means no next test and is stored as null.
			element.setNexttest(nextTestText.getText().length() > 0 ? dateFormat.parse(nextTestText.getText()) : null);
		} catch (ParseException e) {
			ExceptionHandler.warning(getShell(), "Niepoprawna wartość w polu Następne badanie. Wartość musi mieć format yyyy-mm-dd.", e.getLocalizedMessage());
		}
        element.setNexttestmode(nextTestDateModeCombo.getText());
	}

	/**
	 * Counts whole days from now to the next-test date at midnight, truncated toward zero.
	 * Example: tomorrow's date at 10:00 today is 14 hours away and shows za 0 dni; yesterday's
	 * date is 34 hours back and shows za -1 dni. An empty or unparsable field blanks the label.
	 */
	private void updateDaysLeft() {
		Date nexttestDate = null;
		try {
			nexttestDate = nextTestText.getText().length() > 0 ? dateFormat.parse(nextTestText.getText()) : null;
		} catch (ParseException e) {
			ExceptionHandler.warning(getShell(), "Niepoprawna wartość w polu Następne badanie. Wartość musi mieć format yyyy-mm-dd.", e.getLocalizedMessage());
		}
		
		Long difference = null;
		if(nexttestDate != null) {
			Long differenceMilis = nexttestDate.getTime() - new Date().getTime();
			difference = TimeUnit.DAYS.convert(differenceMilis, TimeUnit.MILLISECONDS);
		}
		
		if(difference == null) {
			daysLeftLbl.setText("");
		} else {
			daysLeftLbl.setText("za " + difference + " dni");
		}
	}

	/**
	 * Pushes every element property into its widget, using empty text for null strings and now for
	 * a missing enter date. Next test is set before updateDaysLeft because that method reads the
	 * text field; updateNextTestComposite is not called here.
	 */
	private void updateFields() {
	    nameText.setText(element.getNazwa() == null ? "" : element.getNazwa());
	    evidenceNoText.setText(element.getNrewidencyjny() == null ? "" : element.getNrewidencyjny());
	    factoryNoText.setText(element.getNrfabryczny() == null ? "" : element.getNrfabryczny());
	    symbolText.setText(element.getSymbol() == null ? "" : element.getSymbol());
	    nextTestText.setText(element.getNexttest() == null ? "" : dateFormat.format(element.getNexttest()));
	    updateDaysLeft();
	    equipmentGroupCombo.selectId(element.getGrupawyposazenia());
        producerCombo.selectId(element.getProducent());
        supplierCombo.selectId(element.getDostawca());
        enterDateTime.setDate(element.getDatawlaczenia() == null ? new Date() : element.getDatawlaczenia());
        setStatusId(element.getStatus());
        locationCombo.selectId(element.getLokalizacja());
        remarksText.setText(element.getInformacje() == null ? "" : element.getInformacje());
	    elementaryLotText.setText(element.getDzialkaelementarna() == null ? "" : element.getDzialkaelementarna());
	    measureRangeText.setText(element.getZakrespomiarowy() == null ? "" : element.getZakrespomiarowy());
	    unitCombo.selectId(element.getJednostka());
	    testableCombo.selectId(element.getPodlegakontroli());
	    lastTestText.setText(element.getLasttest() == null ? "" : dateFormat.format(element.getLasttest()));
	    testIntervalText.setText(element.getCzasokreskontroli() == null ? "" : String.valueOf(element.getCzasokreskontroli()));
	    controlWayCombo.selectId(element.getRodzajkontroli());
	    // A missing mode falls back to the default held by the login context.
	    nextTestDateModeCombo.setText(element.getNexttestmode() == null ? LoginContext.getInstance().getNextTestDateMode() : element.getNexttestmode() );
	}
	
	/**
	 * Writes the widgets into the element, saves it, and stores the returned id back so later
	 * saves and prints refer to the same record. The saved message goes out only on success; on
	 * any exception a warning shows and null is returned.
	 */
	public Long saveChanges() {
		updateElement();
		DBManager dbManager = new DBManager();
		Long id = null;
		try {
			id = dbManager.saveElement(element);
			element.setId(id);
			MessageManager.getInstance().dispatchMessage(MessageManager.ELEMENT_SAVED, element);
		} catch (Exception e) {
			ExceptionHandler.warning(this.getShell(), "Bład podczas zapisu do bazy danych.", e.getLocalizedMessage());
		}
		return id;
	}
	
	/**
	 * Checks the two required fields, trimmed, and stops at the first empty one.
	 */
	public boolean validate() {
		// Trimmed, as updateElement stores them: spaces alone are empty.
		if(Strings.isNullOrEmpty(evidenceNoText.getText().trim())) {
			ExceptionHandler.info(this.getShell(), "Numer ewidencyjny nie może być pusty.");
			return false;
		}

		if(Strings.isNullOrEmpty(nameText.getText().trim())) {
			ExceptionHandler.info(this.getShell(), "Nazwa nie może być pusta.");
			return false;
		}
		return true;
	}

	/**
	 * The element is written only by updateElement during saveChanges, so this shows what was
	 * opened or last passed through a save.
	 */
	public void cancelChanges() {
		updateFields();
	}

	/**
	 * Keeps the given object rather than a copy and leaves the mode unchanged.
	 */
	public void openElement(Element element) {
		this.element = element;
		updateFields();
	}

	/**
	 * Starts from a clone of the given element or from a blank one, fills the widgets and unlocks
	 * them for editing.
	 */
	public void addNewElement(Element element2copy) {

		if(element2copy == null) {
			element = new Element();
		} else {
			element = element2copy.clone();
		}
		
        // These two overrides apply to copies too, so a copied element starts not testable and at
        // the BRAK location.
        element.setLokalizacja(Location.BRAK.intValue());
        element.setPodlegakontroli(YesNo.NO.intValue());
		updateFields();
		status = CompositeStatus.EDIT;
		updateFieldsStatus();
	}

	/**
	 * Compiles the template from the reports folder under the working directory on every call,
	 * fills it with the parameter map and one row per operation of the current element, and opens
	 * a viewer. Any failure along the way ends in a single warning.
	 */
	public void printElementCard() {
        String reportPath = System.getProperty("user.dir") + "/reports" + "/" + "report1.jrxml";

        try {
			JasperReport jr = JasperCompileManager.compileReport(reportPath);

			Map<String, Object> parameters = getDataForPrint();
			
			DBManager dbManager = new DBManager();
			List<ElementOperationDAO> operationList = dbManager.getElementOperations(element.getId());

			//Instantiating JRBeanCollectionDataSource
			JRDataSource reportSource = new JRBeanCollectionDataSource(operationList);

			JasperPrint jp = JasperFillManager.fillReport(jr, parameters, reportSource); 
			// false keeps the application running when the viewer window closes.
			JasperViewer jv = new JasperViewer(jp, false);
			jv.setTitle("Wydruk karty wyposażenia");
			jv.setVisible(true);
		} catch (Exception e) {
			ExceptionHandler.warning(getShell(), "Błąd podczas generowania wydruku.", e.getLocalizedMessage());
		}
	}

	/**
	 * Starts from the company's print data and adds the element's values read from the database by
	 * id; keys present in both take the element's value.
	 */
	public Map<String, Object> getDataForPrint() {
       
        Map<String, Object> parameters = CompanyContext.getInstance().getDataForPrint();
        
        DBManager dbManager = new DBManager();
        parameters.putAll(dbManager.getElementForPrintById(element.getId()));
		return parameters;
	}
	
}
