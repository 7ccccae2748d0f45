/*
 * A panel that lists the fixes recorded for one element in a two-column table (date and fault
 * description), with add, edit and remove buttons above it. The owner calls init once to subscribe
 * to ELEMENT_SAVED messages, then addNewElement or openElement to choose what is shown.
 * openElement stores the id and trash flag, reloads rows through DBManager and refreshes the
 * button state. Each table row carries its Fix as item data, so the edit and remove handlers take
 * the selected Fix straight from the row. While no element id is set, the next ELEMENT_SAVED
 * message switches the panel to the saved element.
 */
package pl.lorrilin.ewplus.composite;

import java.text.SimpleDateFormat;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

import pl.lorrilin.ewplus.application.LoginContext;
import pl.lorrilin.ewplus.application.MessageListener;
import pl.lorrilin.ewplus.application.MessageManager;
import pl.lorrilin.ewplus.dialog.FixEditDialog;
import pl.lorrilin.ewplus.entity.Element;
import pl.lorrilin.ewplus.entity.Fix;
import pl.lorrilin.ewplus.entity.dictionary.Status;
import pl.lorrilin.ewplus.managers.DBManager;
import pl.lorrilin.ewplus.utils.ExceptionHandler;

public class FixComposite extends Composite {
	
    /**
     * Swapped in around each database load so the user sees that the list is being fetched.
     */
    private final Cursor waitingCursor = new Cursor(getDisplay(), SWT.CURSOR_WAIT);
    private final Cursor arrowCursor = new Cursor(getDisplay(), SWT.CURSOR_ARROW);
    
    /**
     * One formatter shared by all panels; a fix with no date gets an empty cell instead.
     */
    private static final SimpleDateFormat dateFormat= new SimpleDateFormat("yyyy-MM-dd HH:mm");
	
	private Table fixesTable;
	
	/**
	 * Null means a new, not yet saved element: buttons stay disabled and the saved listener may
	 * still take over.
	 */
	private Long elementId;
	/**
	 * When true the element is shown read-only, since updateButtons disables all three buttons.
	 */
	private boolean isTrash = false;
    
	private Button addFixButton;
	private Button editFixButton;
	private Button removeFixButton;
	
	public FixComposite(Composite parent, int style) {
		super(parent, style);
		
		// Three grid columns put the three buttons in one row; the table below spans all three.
		setLayout(new GridLayout(3, false));
		
		// Image files are read from the images folder under the process working directory.
		Image addImage = new Image(getDisplay(), System.getProperty("user.dir") + "/images" + "/" + "add.png");
		addFixButton = new Button(this, SWT.NONE);
		addFixButton.setImage(addImage);
		addFixButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				handleAddFixButtonWidgetSelected();
			}
		});
		GridData gd_addFixButton = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
		gd_addFixButton.widthHint = 75;
		addFixButton.setLayoutData(gd_addFixButton);
		addFixButton.setText("Dodaj");
		
		Image editImage = new Image(getDisplay(), System.getProperty("user.dir") + "/images" + "/" + "table_edit.png");
		editFixButton = new Button(this, SWT.NONE);
		editFixButton.setImage(editImage);
		GridData gd_editFixButton = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
		gd_editFixButton.widthHint = 75;
		editFixButton.setLayoutData(gd_editFixButton);
		editFixButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				handleEditFixButtonSelected();
			}
		});
		editFixButton.setText("Edytuj");
		
		Image deleteImage = new Image(getDisplay(), System.getProperty("user.dir") + "/images" + "/" + "delete.png");
		removeFixButton = new Button(this, SWT.NONE);
		removeFixButton.setImage(deleteImage);
		removeFixButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				handleRemoveFixButtonWidgetSelected();
			}
		});
		GridData gd_removeFixButton = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
		gd_removeFixButton.widthHint = 75;
		removeFixButton.setLayoutData(gd_removeFixButton);
		removeFixButton.setText("Usuń");

		// Without SWT.MULTI only one row can be selected, which is why the handlers read just the
		// first selected item.
		fixesTable = new Table(this, SWT.BORDER | SWT.FULL_SELECTION);
		fixesTable.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 3, 1));
		fixesTable.setHeaderVisible(true);
		fixesTable.setLinesVisible(true);
		
		TableColumn errorDateColumn = new TableColumn(fixesTable, SWT.NONE);
		errorDateColumn.setWidth(120);
		errorDateColumn.setText("Data wyłączenia");
		
		TableColumn errorDescriptionColumn = new TableColumn(fixesTable, SWT.NONE);
		errorDescriptionColumn.setWidth(360);
		errorDescriptionColumn.setText("Opis usterki");
		
	}
	
	public void init() {
		final MessageListener savedListener = new MessageListener() {
			@Override
			public void onMessage(String messageType, Element element) {
				// Only the first save of a new element is followed; once elementId is set, later
				// saves are ignored here.
				if (MessageManager.ELEMENT_SAVED.equals(messageType)) {
					if (FixComposite.this.elementId == null) {
						// The element opens as trash when its status equals the ZLOMOWANY value.
						openElement(element.getId(), Status.ZLOMOWANY.longValue() == element.getStatus());
					}
				}
			}
		};
		MessageManager.getInstance().addMessageListener(MessageManager.ELEMENT_SAVED, savedListener);
		// The listener goes with this panel, so a disposed panel is no longer called.
		addDisposeListener(event -> MessageManager.getInstance().removeMessageListener(MessageManager.ELEMENT_SAVED, savedListener));
	}

	/**
	 * Clearing the id and rows leaves every button disabled until an element is opened.
	 */
	public void addNewElement() {
		this.elementId = null;
		fixesTable.removeAll();
		updateButtons();
	}

	public void openElement(Long elementId, boolean isTrash) {
		this.elementId = elementId;
		this.isTrash = isTrash;
		loadList(elementId);
		updateButtons();
	}
	
	private void updateButtons() {
		// Example: element 5 open, isTrash false and an operator logged in gives enabled buttons;
		// a non-operator or a trashed element gets all three disabled.
		addFixButton.setEnabled(!(elementId == null || isTrash) && LoginContext.getInstance().isOperator());
		editFixButton.setEnabled(!(elementId == null || isTrash) && LoginContext.getInstance().isOperator());
		removeFixButton.setEnabled(!(elementId == null || isTrash) && LoginContext.getInstance().isOperator());
	}

	
	/**
	 * Rebuilds the whole table from the database rather than patching single rows.
	 */
	private void loadList(Long elementId) {
        setCursor(waitingCursor);
        DBManager dbManager = new DBManager();
        List<Fix> fixesList = dbManager.getFixes(elementId);
        populateFixesTable(fixesList);
        setCursor(arrowCursor);
	}
	
	private void populateFixesTable(List<Fix> fixesList) {
		fixesTable.removeAll();
		for (Fix fix : fixesList) {
	        TableItem item = new TableItem(fixesTable, SWT.NONE);
	        // Cell order must match the column order set up in the constructor: date first, then
	        // description.
	        item.setText(new String[] {
	        	fix.getDatawylaczenia() == null ? "": dateFormat.format(fix.getDatawylaczenia()),
	        	fix.getOpisusterki()
	        });
	        // Keeps the Fix on the row so edit and remove need no second lookup.
	        item.setData(fix);
		}
	}

	protected void handleAddFixButtonWidgetSelected() {
		FixEditDialog dialog = new FixEditDialog(getShell());
		// A null fix asks the dialog for a new entry; a null return skips the reload, so the table
		// only changes after a save.
		Fix newFix = dialog.open(elementId, null);
		if (newFix != null) {
			loadList(elementId);
		}			
	}

	protected void handleEditFixButtonSelected() {
		if (fixesTable.getSelectionCount() > 0) {
			FixEditDialog dialog = new FixEditDialog(getShell());
			// The selected row's Fix is handed to the dialog, and a non-null result reloads the
			// list so the row shows the stored values.
			Fix returnFix = dialog.open(elementId, (Fix) fixesTable.getSelection()[0].getData());
			if (returnFix != null) {
				loadList(elementId);
			}			
		}
		else {
			MessageBox dialog = new MessageBox(getShell(), SWT.ICON_INFORMATION | SWT.OK);
			dialog.setText("Uwaga");
			dialog.setMessage("Aby edytować naprawę, najpierw zaznacz ją na liście.");
			dialog.open();	
		}
	}

	protected void handleRemoveFixButtonWidgetSelected() {
		if (fixesTable.getSelectionCount() > 0) {
			Fix fix = (Fix) fixesTable.getSelection()[0].getData();
			MessageBox askDialog = new MessageBox(getShell(), SWT.ICON_QUESTION | SWT.YES | SWT.NO);
			askDialog.setText("Pytanie");
			askDialog.setMessage("Czy chcesz usunąć zaznaczoną naprawę?");
			int response = askDialog.open();
			// Any other answer leaves the fix in place.
			if (response == SWT.YES) {
				DBManager dbManager = new DBManager();
				try {
					dbManager.removeFix(fix);
					// Only the selected row is dropped instead of reloading; this runs only after
					// removeFix returns, so a failed delete keeps the row visible.
					fixesTable.remove(fixesTable.getSelectionIndex());
					// show ok message
					MessageBox dialog = new MessageBox(getShell(), SWT.ICON_INFORMATION | SWT.OK);
					dialog.setText("Uwaga");
					dialog.setMessage("Naprawa usunięta.");
					dialog.open();					
				} catch (Exception e) {
					// Any failure from the delete is reported as a warning with the exception's
					// localized message, and the table is left unchanged.
					ExceptionHandler.warning(getShell(), "Błąd podczas usuwania z bazy danych.", e.getLocalizedMessage());
				}
			}
		}
		else {
			MessageBox dialog = new MessageBox(getShell(), SWT.ICON_INFORMATION | SWT.OK);
			dialog.setText("Uwaga");
			dialog.setMessage("Aby usunąć naprawę, najpierw zaznacz ją na liście.");
			dialog.open();		
		}
	}
}
