/*
 * Shows one equipment element's record card: edit, save and cancel buttons, a print button, and a
 * vertical sash with basic data above and, below it, tabs for tests, loans, fixes, scrapping and
 * instructions beside a picture preview. init subscribes to ELEMENT_OPEN and ELEMENT_NEW messages
 * from MessageManager and routes them to openElement and addNewElement, which pass the element, or
 * just its id, to each child composite. The fields status, isTrash and elementId are shared state:
 * updateButtonAndTabStatus derives button enablement from them, and elementId decides where the
 * picture file lives. init must be called after construction, since the constructor neither
 * subscribes nor initialises the tabs.
 */
package pl.lorrilin.ewplus.composite;

import com.google.common.io.Files;

import java.io.File;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.ImageLoader;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.wb.swt.SWTResourceManager;

import pl.lorrilin.ewplus.application.DbContext;
import pl.lorrilin.ewplus.application.LoginContext;
import pl.lorrilin.ewplus.application.MessageListener;
import pl.lorrilin.ewplus.application.MessageManager;
import pl.lorrilin.ewplus.entity.Element;
import pl.lorrilin.ewplus.entity.dictionary.Status;
import pl.lorrilin.ewplus.entity.dictionary.YesNo;
import pl.lorrilin.ewplus.utils.CompositeStatus;
import pl.lorrilin.ewplus.utils.ExceptionHandler;

public class RightPanel extends Composite {
	/**
	 * Changed only through changeStatus, so basicDataComposite and the buttons always see the same
	 * mode.
	 */
	private CompositeStatus status = CompositeStatus.READ;
	/**
	 * Both cursors are swapped in around printing the card.
	 */
	private final Cursor waitingCursor = new Cursor(getDisplay(), SWT.CURSOR_WAIT);
	private final Cursor arrowCursor = new Cursor(getDisplay(), SWT.CURSOR_ARROW);

	/**
	 * Picture file name prefix; the element id is appended with no extension, e.g. element 42 is
	 * stored as docs/zdjecie_42 under the file storage root.
	 */
	private static final String PICTURE = "zdjecie_";
	private Button editButton;
	private Button saveButton;
	private Button cancelButton;
	private BasicDataComposite basicDataComposite;
	private LoanComposite loanComposite;
	private PictureComposite pictureComposite;
	private FixComposite fixComposite;
	private TrashComposite trashComposite;
	private TestComposite testComposite;
	private Label mainLabel;
	private Button printCardButton;
	private Label lblPicture;
	/**
	 * True when the shown element has the ZLOMOWANY status; it disables edit, save and cancel and
	 * is passed to the tabs.
	 */
	private boolean isTrash = false;
	private Composite composite;
	/**
	 * Null while a new element is unsaved; this decides whether a chosen picture is copied at once
	 * or written on save.
	 */
	private Long elementId;

	/**
	 * Create the composite.
	 */
	public RightPanel(Composite parent, int style) {
		super(parent, style);

		// Three columns: the button row, the title label that takes the spare width, and the print
		// button; the sash below spans all three.
		GridLayout gridLayout = new GridLayout(3, false);
		setLayout(gridLayout);

		Composite editSaveCancelComposite = new Composite(this, SWT.NONE);
		GridData gd_editSaveCancelComposite = new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1);
		gd_editSaveCancelComposite.widthHint = 300;
		editSaveCancelComposite.setLayoutData(gd_editSaveCancelComposite);
		GridLayout gl_editSaveCancelComposite = new GridLayout(3, false);
		gl_editSaveCancelComposite.marginWidth = 0;
		gl_editSaveCancelComposite.marginHeight = 0;
		editSaveCancelComposite.setLayout(gl_editSaveCancelComposite);

		// Button icons are read relative to user.dir, so they are found only when the program runs
		// from the folder holding images/.
		Image editImage = new Image(getDisplay(), System.getProperty("user.dir") + "/images" + "/" + "table_edit.png");
		editButton = new Button(editSaveCancelComposite, SWT.NONE);
		editButton.setImage(editImage);
		editButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				handleEditButtonWidgetSelected();
			}
		});
		GridData gd_editButton = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
		gd_editButton.widthHint = 75;
		editButton.setLayoutData(gd_editButton);
		editButton.setBounds(0, 0, 75, 25);
		editButton.setText("Edytuj");

		Image acceptImage = new Image(getDisplay(), System.getProperty("user.dir") + "/images" + "/" + "accept.png");
		saveButton = new Button(editSaveCancelComposite, SWT.NONE);
		saveButton.setImage(acceptImage);
		saveButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				handleSaveButtonWidgetSelected();
			}
		});
		GridData gd_saveButton = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
		gd_saveButton.widthHint = 75;
		saveButton.setLayoutData(gd_saveButton);
		saveButton.setBounds(0, 0, 75, 25);
		saveButton.setText("Zapisz");

		Image cancelImage = new Image(getDisplay(), System.getProperty("user.dir") + "/images" + "/" + "cancel.png");
		cancelButton = new Button(editSaveCancelComposite, SWT.NONE);
		cancelButton.setImage(cancelImage);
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

		mainLabel = new Label(this, SWT.NONE);
		mainLabel.setFont(SWTResourceManager.getFont("Segoe UI", 12, SWT.NORMAL));
		mainLabel.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true, false, 1, 1));
		mainLabel.setText("Karta ewidencyjna wyposażenia");

		Image printCardImage = new Image(getDisplay(), System.getProperty("user.dir") + "/images" + "/" + "printer.png");
		printCardButton = new Button(this, SWT.NONE);
		printCardButton.setImage(printCardImage);
		printCardButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				handlePrintCardButtonWidgetSelected();
			}
		});
		printCardButton.setText("Wydruk karty wyposażenia");

		// Splits basic data from the tabs and picture; the weights set at the end of the
		// constructor give them equal halves.
		SashForm sashForm = new SashForm(this, SWT.VERTICAL);
		sashForm.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 3, 1));

		basicDataComposite = new BasicDataComposite(sashForm, SWT.NONE);

		composite = new Composite(sashForm, SWT.NONE);
		GridLayout gl_composite = new GridLayout(2, false);
		gl_composite.marginHeight = 0;
		gl_composite.marginWidth = 0;
		composite.setLayout(gl_composite);

		TabFolder tabFolder = new TabFolder(composite, SWT.NONE);
		tabFolder.setLayoutData(new GridData(SWT.LEFT, SWT.FILL, true, true, 1, 1));

		TabItem testTab = new TabItem(tabFolder, SWT.NONE);
		testTab.setText("Badania");

		testComposite = new TestComposite(tabFolder, SWT.NONE);
		testTab.setControl(testComposite);

		TabItem loanTab = new TabItem(tabFolder, SWT.NONE);
		loanTab.setText("Wypożyczenia");

		loanComposite = new LoanComposite(tabFolder, SWT.NONE);
		loanTab.setControl(loanComposite);

		TabItem fixTab = new TabItem(tabFolder, SWT.NONE);
		fixTab.setText("Naprawy");

		fixComposite = new FixComposite(tabFolder, SWT.NONE);
		fixTab.setControl(fixComposite);

		TabItem trashTab = new TabItem(tabFolder, SWT.NONE);
		trashTab.setText("Złomowanie");

		trashComposite = new TrashComposite(tabFolder, SWT.NONE);
		trashTab.setControl(trashComposite);

		TabItem pictureTab = new TabItem(tabFolder, SWT.NONE);
		pictureTab.setText("Instrukcje");

		pictureComposite = new PictureComposite(tabFolder, SWT.NONE);
		pictureTab.setControl(pictureComposite);

		Composite picComposite = new Composite(composite, SWT.NONE);
		GridLayout gl_picComposite = new GridLayout(1, false);
		gl_picComposite.marginBottom = 5;
		gl_picComposite.marginTop = 5;
		gl_picComposite.marginHeight = 0;
		gl_picComposite.marginWidth = 0;
		picComposite.setLayout(gl_picComposite);
		// Fixed 200-pixel column, matching the 200x200 size that every shown picture is scaled to.
		GridData gd_picComposite = new GridData(SWT.LEFT, SWT.FILL, false, true, 1, 1);
		gd_picComposite.widthHint = 200;
		gd_picComposite.heightHint = 200;
		picComposite.setLayoutData(gd_picComposite);
		picComposite.setBounds(0, 0, 64, 64);

		Label lblZdjecie = new Label(picComposite, SWT.NONE);
		lblZdjecie.setLayoutData(new GridData(SWT.CENTER, SWT.TOP, false, false, 1, 1));
		lblZdjecie.setBounds(0, 0, 55, 15);
		lblZdjecie.setText("Zdjęcie");

		lblPicture = new Label(picComposite, SWT.NONE);
		lblPicture.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		lblPicture.setBounds(0, 0, 55, 15);

		Image pictureImage = new Image(getDisplay(), System.getProperty("user.dir") + "/images" + "/" + "picture.png");
		Button addChangeButton = new Button(picComposite, SWT.NONE);
		addChangeButton.setImage(pictureImage);
		addChangeButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				handleAddChangeButtonWidgetSelected();
			}
		});
		addChangeButton.setLayoutData(new GridData(SWT.RIGHT, SWT.BOTTOM, false, false, 1, 1));
		addChangeButton.setBounds(0, 0, 75, 25);
		addChangeButton.setText("Dodaj/Zmień");
		sashForm.setWeights(new int[] { 1, 1 });

		// Status starts as READ and isTrash as false, so initially print is enabled and edit only
		// for an operator.
		updateButtonAndTabStatus();
	}

	@Override
	protected void checkSubclass() {
		// Disable the check that prevents subclassing of SWT components
	}

	/**
	 * Each listener checks the message type again although it is registered for that type alone,
	 * so a message of another type is ignored.
	 */
	public void init() {
		final MessageListener openListener = new MessageListener() {

			@Override
			public void onMessage(String messageType, Element element) {
				if (MessageManager.ELEMENT_OPEN.equals(messageType)) {
					openElement(element);
				}
			}
		};
		MessageManager.getInstance().addMessageListener(MessageManager.ELEMENT_OPEN, openListener);
		// The listener goes with this panel, so a disposed panel is no longer called.
		addDisposeListener(event -> MessageManager.getInstance().removeMessageListener(MessageManager.ELEMENT_OPEN, openListener));

		final MessageListener newListener = new MessageListener() {

			@Override
			public void onMessage(String messageType, Element element2copy) {
				if (MessageManager.ELEMENT_NEW.equals(messageType)) {
					addNewElement(element2copy);
				}
			}
		};
		MessageManager.getInstance().addMessageListener(MessageManager.ELEMENT_NEW, newListener);
		// The listener goes with this panel, so a disposed panel is no longer called.
		addDisposeListener(event -> MessageManager.getInstance().removeMessageListener(MessageManager.ELEMENT_NEW, newListener));

		loanComposite.init();
		pictureComposite.init();
		fixComposite.init();
		trashComposite.init();
		testComposite.init();
	}

	private void updateButtonAndTabStatus() {
		// Edit needs READ mode, save and cancel need EDIT, and all three need a non-scrapped
		// element and an operator login read at call time; print depends only on READ. E.g. an
		// operator viewing a scrapped element gets only print enabled.
		editButton.setEnabled(status == CompositeStatus.READ && !isTrash && LoginContext.getInstance().isOperator());
		saveButton.setEnabled(status == CompositeStatus.EDIT && !isTrash && LoginContext.getInstance().isOperator());
		cancelButton.setEnabled(status == CompositeStatus.EDIT && !isTrash && LoginContext.getInstance().isOperator());
		printCardButton.setEnabled(status == CompositeStatus.READ);
	}

	private void changeStatus(CompositeStatus status) {
		// The new mode goes to basicDataComposite before the buttons are refreshed from it.
		this.status = status;
		basicDataComposite.setStatus(status);
		updateButtonAndTabStatus();
	}

	protected void handleEditButtonWidgetSelected() {
		changeStatus(CompositeStatus.EDIT);
	}

	protected void handleSaveButtonWidgetSelected() {
		// If validation fails, nothing changes and the panel stays in EDIT.
		if (basicDataComposite.validate()) {
			changeStatus(CompositeStatus.READ);
			Long previousElementId = elementId;
			// saveChanges returns the element id, which for a new element is its first id.
			elementId = basicDataComposite.saveChanges();
			// An existing element's picture was already copied when chosen, so only a first save
			// of a new element writes the shown picture, including one taken over from a copied
			// element.
			if (lblPicture.getImage() != null && previousElementId == null) {
				Image img = lblPicture.getImage();
				ImageLoader imageLoader = new ImageLoader();
				imageLoader.data = new ImageData[] { img.getImageData() };
				String docsPath = DbContext.getInstance().getFileStorage() + "/docs";
				// As when a picture is chosen, docs/ is made on first use.
				new File(docsPath).mkdir();
				// The saved data is the label's scaled 200x200 image, not the originally chosen
				// file.
				imageLoader.save(docsPath + "/" + PICTURE + elementId, SWT.IMAGE_PNG);
			}
		}
	}

	protected void handleCancelButtonWidgetSelected() {
		changeStatus(CompositeStatus.READ);
		basicDataComposite.cancelChanges();
	}

	private void handlePrintCardButtonWidgetSelected() {
		// Printing runs on the UI thread, so the wait cursor stays until printElementCard returns.
		setCursor(waitingCursor);
		basicDataComposite.printElementCard();
		setCursor(arrowCursor);
	}

	private void openElement(Element element) {
		// Opening is refused while editing, so unsaved changes in the shown element are not
		// replaced.
		if (status == CompositeStatus.EDIT) {
			MessageBox dialog = new MessageBox(getShell(), SWT.ICON_INFORMATION | SWT.OK);
			dialog.setText("Uwaga");
			dialog.setMessage("Aby otworzyć nowy element, najpierw zakończ edycję poprzedniego elementu.");
			dialog.open();
		} else {
			// isTrash is set and the buttons refreshed before the children open the element.
			isTrash = Status.ZLOMOWANY.longValue() == element.getStatus();
			updateButtonAndTabStatus();
			basicDataComposite.openElement(element);
			loanComposite.openElement(element.getId(), isTrash);
			pictureComposite.openElement(element.getId(), isTrash);
			fixComposite.openElement(element.getId(), isTrash);
			trashComposite.openElement(element.getId(), isTrash);
			// The tests tab receives whether the element is subject to control (podlegakontroli
			// equal to YES) instead of the scrapped flag.
			testComposite.openElement(element.getId(), element.getPodlegakontroli() == YesNo.YES.longValue());
			// Must precede openFilePicture(null), which builds the file name from elementId.
			elementId = element.getId();
			openFilePicture(null);
		}
	}

	/**
	 * Loads docs/zdjecie_ plus elementId, or plus element2copy's id when given; any failure, such
	 * as a missing file or unreadable content, silently leaves no picture shown.
	 */
	public void openFilePicture(Element element2copy) {
		try {
			Image image = new Image(getDisplay(), DbContext.getInstance().getFileStorage() + "/docs" + "/" + PICTURE
					+ (element2copy == null ? elementId : element2copy.getId()));
			ImageData imgData = image.getImageData();
			// scaledTo stretches to exactly 200x200, so the aspect ratio is not kept.
			imgData = imgData.scaledTo(200, 200);
			Image scaled = new Image(Display.getDefault(), imgData);
			// The full-size image is disposed once the scaled copy exists; only the scaled one
			// stays in the label.
			image.dispose();
			showPicture(scaled);
		} catch (Exception e) {
			showPicture(null);
		}
	}

	/**
	 * Shows the picture and releases the one shown before.
	 */
	private void showPicture(Image picture) {
		// The previous image is read before it is replaced and disposed after, so the label never
		// holds a disposed image; the passed image is owned by the label from then on.
		Image previous = lblPicture.getImage();
		lblPicture.setImage(picture);
		if (previous != null) {
			previous.dispose();
		}
	}

	private void addNewElement(Element element2copy) {
		// Like openElement, a new element is refused while editing.
		if (status == CompositeStatus.EDIT) {
			MessageBox dialog = new MessageBox(getShell(), SWT.ICON_INFORMATION | SWT.OK);
			dialog.setText("Uwaga");
			dialog.setMessage("Aby stworzyć nowy element, najpierw zakończ edycję poprzedniego elementu.");
			dialog.open();
		} else {
			// The new element is not scrapped, whatever element was shown before, so isTrash must
			// be cleared before changeStatus enables its buttons.
			isTrash = false;
			changeStatus(CompositeStatus.EDIT);
			// element2copy may be null, meaning an empty element rather than a copy.
			basicDataComposite.addNewElement(element2copy);
			loanComposite.addNewElement();
			pictureComposite.addNewElement();
			fixComposite.addNewElement();
			trashComposite.addNewElement();
			testComposite.addNewElement();

			// Null marks the element as unsaved, so a chosen picture is only previewed and written
			// on save.
			elementId = null;
			// Clears the previous element's picture even when nothing is copied.
			showPicture(null);

			if (element2copy != null) {
				// The copied element's picture is shown, and handleSaveButtonWidgetSelected then
				// stores it under the new id.
				openFilePicture(element2copy);
			}
		}
	}

	protected void handleAddChangeButtonWidgetSelected() {

		FileDialog fd = new FileDialog(getShell(), SWT.OPEN);
		fd.setText("Wybierz zdjęcie");
		// One filter entry with semicolon-separated patterns lists all six image types together.
		fd.setFilterExtensions(new String[] { "*.png; *.gif; *.jpg; *.bmp; *.tiff; *.tif" });
		// fd.open returns null when the dialog is cancelled, which ends the handler.
		String fullPath = fd.open();

		if (fullPath != null) {
			try {
				String docsPath = DbContext.getInstance().getFileStorage() + "/docs";
				File theDir = new File(docsPath);
				if (!theDir.exists()) {
					theDir.mkdir();
				}

				if (elementId != null) {
					File from = new File(fullPath);
					File to = new File(docsPath + "/" + PICTURE + elementId);
					// Guava's Files.copy overwrites an existing picture, and the file is stored
					// unchanged, in whatever format was chosen.
					Files.copy(from, to);

					// Reloads from the stored copy; if the file is not a readable image, it stays
					// copied but no picture is shown, with no warning.
					openFilePicture(null);
				} else {
					// Element not saved yet: only preview the picture, it is stored on save
					try {
						// Read straight from the chosen path, since nothing is stored until save.
						Image image = new Image(getDisplay(), fullPath);
						ImageData imgData = image.getImageData();
						imgData = imgData.scaledTo(200, 200);
						Image scaled = new Image(Display.getDefault(), imgData);

						image.dispose();
						showPicture(scaled);
					} catch (Exception e) {
						showPicture(null);
						ExceptionHandler.warning(getShell(), "Błąd podczas odczytu pliku zdjęcia.", e.getLocalizedMessage());
					}
				}

			} catch (Exception e) {
				// The outer catch covers copy failures; read failures of the preview are reported
				// by the inner catch with their own message.
				ExceptionHandler.warning(getShell(), "Błąd podczas zapisu pliku zdjęcia.", e.getLocalizedMessage());
			}
		}
	}
}
