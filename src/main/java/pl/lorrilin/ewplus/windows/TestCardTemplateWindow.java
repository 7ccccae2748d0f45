/*
 * Edits test card templates for each equipment group. A read-only combo picks the group, two text
 * fields hold that group's test instruction and patterns, and a table lists the group's templates.
 * open builds the widgets, fills the combo, loads the selected group and runs the event loop, then
 * disposes the two cursors after the shell closes. loadTableData is the refresh path: it reloads
 * the templates, remembers the group in previousGroup and resets both text fields and their dirty
 * flag. Typing marks the fields dirty. Saving writes them back into previousGroup, and a group
 * switch first asks whether to save unsaved edits.
 */
package pl.lorrilin.ewplus.windows;

import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.wb.swt.SWTResourceManager;

import pl.lorrilin.ewplus.dialog.TestCardTemplateEditDialog;
import pl.lorrilin.ewplus.entity.TestCardTemplate;
import pl.lorrilin.ewplus.entity.dictionary.Dictionary;
import pl.lorrilin.ewplus.entity.dictionary.EquipmentGroup;
import pl.lorrilin.ewplus.managers.DBManager;
import pl.lorrilin.ewplus.managers.DictionaryManager;
import pl.lorrilin.ewplus.utils.ExceptionHandler;
import pl.lorrilin.ewplus.widgets.DictionaryComposite;
import pl.lorrilin.ewplus.widgets.TextExt;

public class TestCardTemplateWindow {

	
	/**
	 * Cursors are created with the window object, shown around the reload in loadTableData, and
	 * disposed once the event loop in open ends.
	 */
	private final Cursor waitingCursor = new Cursor(Display.getDefault(),
			SWT.CURSOR_WAIT);
	private final Cursor arrowCursor = new Cursor(Display.getDefault(),
			SWT.CURSOR_ARROW);

	
	protected Shell shlTestCardTemplate;
	private Table templateTable;
	DictionaryComposite equipmentGroupCombo;
	private TextExt testInstructionText;
	private TextExt patternsText;

	/**
	 * Set by any key release in either text field, including caret keys, and cleared by
	 * loadTableData and by saving.
	 */
	private boolean testFieldsChanged;
	
	/**
	 * This is the group whose text the fields currently show. Saving writes to it rather than to
	 * the combo's selection, because the combo has already moved when the selection listener runs.
	 */
	private EquipmentGroup previousGroup = null;
	
	/**
	 * Open the window.
	 */
	public void open() {
		Display display = Display.getDefault();
		createContents();
		
		// The combo must be filled first, since loadTableData reads its selected id and selected
		// dictionary entry.
		loadDictionaries();
		loadTableData();

		shlTestCardTemplate.open();
		shlTestCardTemplate.layout();
		while (!shlTestCardTemplate.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
		waitingCursor.dispose();
		arrowCursor.dispose();
	}

	private void loadTableData() {
		
		shlTestCardTemplate.setCursor(waitingCursor);
		
		DBManager dbManager = new DBManager();
		// The combo's int id is widened to long for the template query.
		List<TestCardTemplate> testCardTemplateList = dbManager.getTestCardTemplates((long) equipmentGroupCombo.getSelectedId());
		populateTemplateTable(testCardTemplateList);
		
		previousGroup = (EquipmentGroup) equipmentGroupCombo.getSelectedDictionary();
		// Null instruction or patterns are shown as empty text.
		testInstructionText.setText(previousGroup.getInstrukcjasprawdzenia()==null?"":previousGroup.getInstrukcjasprawdzenia());		
		patternsText.setText(previousGroup.getWzorce()==null?"":previousGroup.getWzorce());
		// The fields now match the stored group, so the dirty flag is cleared and white marks them
		// as unchanged.
		testFieldsChanged = false;
		patternsText.setBackground(SWTResourceManager.getColor(255, 255, 255));
		testInstructionText.setBackground(SWTResourceManager.getColor(255, 255, 255));
		
		shlTestCardTemplate.setCursor(arrowCursor);
		
	}

	private void populateTemplateTable(
			List<TestCardTemplate> testCardTemplateList) {
		
		// The table is cleared and rebuilt on every reload, so rows never pile up across group
		// changes.
		templateTable.removeAll();
		
		for (TestCardTemplate testCardTemplate: testCardTemplateList) {
			TableItem item = new TableItem(templateTable, SWT.NONE);
			// Cells follow the column order: tested feature, reference value, MPE min, MPE max; a
			// null becomes an empty cell.
			item.setText(
					new String [] {
							testCardTemplate.getBadanacecha()==null?"":testCardTemplate.getBadanacecha(),
							testCardTemplate.getWartoscodniesienia()==null?"":testCardTemplate.getWartoscodniesienia(),
							testCardTemplate.getMpemin()==null?"":testCardTemplate.getMpemin(),
							testCardTemplate.getMpemax()==null?"":testCardTemplate.getMpemax()	
					}								
			);		
			
			// The entity is attached to its row so edit and remove can take it from the selected
			// row.
			item.setData(testCardTemplate);
		}
		
		
	}

	private void loadDictionaries() {
		equipmentGroupCombo.loadAll(EquipmentGroup.class);
		
	}

	/**
	 * Runs on a combo selection and when a new entry is created through the combo. Answering No
	 * drops the unsaved edits, because loadTableData overwrites both fields with the new group's
	 * values.
	 */
	protected void handleEquipmentGroupComboSelected() {
		if (testFieldsChanged) {
			MessageBox askDialog =new MessageBox(shlTestCardTemplate, SWT.ICON_QUESTION | SWT.YES | SWT.NO);
			askDialog.setText("Pytanie");
			askDialog.setMessage("Zmiany instrukcji sprawdzenia i użytych wzorców " +
					"w poprzedniej grupe wyposażenia nie zostały zapisane. Czy chcesz je zapisał?");
			int response = askDialog.open();
			if (response == SWT.YES ){
				// The group just chosen stays chosen after the previous one is saved.
				int chosenGroupId = equipmentGroupCombo.getSelectedId();
				handleZapiszButtonWidgetSelected ();
				
				equipmentGroupCombo.selectId(chosenGroupId);
								
			}
		}
		// The reload runs in every case and sets previousGroup to the newly selected group.
		loadTableData();
	}

	protected void handleAddTemplateButtonWidgetSelected() {
		
		TestCardTemplateEditDialog dialog = new TestCardTemplateEditDialog(shlTestCardTemplate);
		// A null template asks the dialog for a new entry in the current group.
		TestCardTemplate newTestCardTemplate = dialog.open((long) equipmentGroupCombo.getSelectedId(), null);
		
		if (newTestCardTemplate != null) {
			// A non-null result triggers a full reload, which also replaces any unsaved
			// instruction or pattern edits with the stored values.
			loadTableData();
		}
		
	}

	protected void handleEditTemplateButtonWidgetSelected() {
		
		if (templateTable.getSelectionCount()>0) {
			TestCardTemplateEditDialog dialog = new TestCardTemplateEditDialog(shlTestCardTemplate);
			// The table has no SWT.MULTI style, so at most one row can be selected and element 0
			// is that row.
			TestCardTemplate returnTestCardTemplate = dialog.open((long) equipmentGroupCombo.getSelectedId(), (TestCardTemplate) templateTable.getSelection()[0].getData());
			
			if (returnTestCardTemplate != null) {
				loadTableData();
			}
			
		} else {
			MessageBox dialog =new MessageBox(shlTestCardTemplate, SWT.ICON_INFORMATION | SWT.OK);
			dialog.setText("Uwaga");
			dialog.setMessage("Aby edytować element, najpierw zaznacz go na liście.");
			dialog.open();
			
		}
		
	}

	protected void handleRemoveTemplateButtonWidgetSelected() {
		
		if (templateTable.getSelectionCount()>0) {
			
			TestCardTemplate testCardTemplate = (TestCardTemplate) templateTable.getSelection()[0].getData();
			
			MessageBox askDialog =new MessageBox(shlTestCardTemplate, SWT.ICON_QUESTION | SWT.YES | SWT.NO);
			askDialog.setText("Pytanie");
			askDialog.setMessage("Czy chcesz usunąć zaznaczony element szablonu karty badania?");
			int response = askDialog.open();
			if (response == SWT.YES ){
				
				DBManager dbManager = new DBManager();
				try {
					// The row is removed from the table only after the database removal returns;
					// if it throws, the row stays and a warning is shown.
					dbManager.removeTestCardTemplate(testCardTemplate);
					// The selection is unchanged since the check above, so this index still points
					// at the deleted template's row.
					templateTable.remove(templateTable.getSelectionIndex());
					MessageBox dialog =new MessageBox(shlTestCardTemplate, SWT.ICON_INFORMATION | SWT.OK);
					dialog.setText("Uwaga");
					dialog.setMessage("Element usuni\u0119ty.");
					dialog.open();
				} catch (Exception e) {
					ExceptionHandler.warning(shlTestCardTemplate, "B\u0142\u0105d podczas usuwania z bazy danych.", e.getLocalizedMessage());
				}
				
			}			
			
		} else {
			MessageBox dialog =new MessageBox(shlTestCardTemplate, SWT.ICON_INFORMATION | SWT.OK);
			dialog.setText("Uwaga");
			dialog.setMessage("Aby usunąć element, najpierw zaznacz go na liście.");
			dialog.open();
			
		}
		
	}

	/**
	 * Create contents of the window.
	 */
	protected void createContents() {
		shlTestCardTemplate = new Shell();		
		shlTestCardTemplate.setSize(763, 478);
		shlTestCardTemplate.setText("Szablony kart bada\u0144");
		// Two grid columns: the group label and combo, then the text group spanning both, the save
		// button, the table, the button strip and the close button.
		shlTestCardTemplate.setLayout(new GridLayout(2, false));
		
		Label lblGrupaWyposaenia = new Label(shlTestCardTemplate, SWT.NONE);
		lblGrupaWyposaenia.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblGrupaWyposaenia.setText("Grupa wyposa\u017cenia");
		
		// READ_ONLY limits the combo to listed groups, so getSelectedId refers to an existing
		// entry.
		equipmentGroupCombo = new DictionaryComposite(shlTestCardTemplate, SWT.READ_ONLY);
		equipmentGroupCombo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		
		equipmentGroupCombo.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent arg0) {
				handleEquipmentGroupComboSelected();
			}			
		});
		
		// Creating a new group through the combo is treated like selecting it, so the same save
		// prompt and reload apply.
		equipmentGroupCombo.addNewDictionaryCreationListener(new DictionaryComposite.NewDictionaryCreationListener() {
			
			@Override
			public void onMessage(Dictionary newDictionary) {
				handleEquipmentGroupComboSelected();				
			}
		});		
		
		
		Group group = new Group(shlTestCardTemplate, SWT.NONE);
		// Four columns hold label, instruction field, label and patterns field side by side.
		group.setLayout(new GridLayout(4, false));
		group.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 2, 1));
		
		Label lblInstrukcjaSprawdzenia = new Label(group, SWT.NONE);
		lblInstrukcjaSprawdzenia.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false, false, 1, 1));
		lblInstrukcjaSprawdzenia.setText("Instrukcja sprawdzenia");
		
		testInstructionText = new TextExt(group, SWT.BORDER | SWT.WRAP | SWT.V_SCROLL);
		testInstructionText.addKeyListener(new KeyAdapter() {
			@Override
			public void keyReleased(KeyEvent arg0) {
				testFieldsChanged = true;
				// An orange background marks the field as edited but not yet saved.
				testInstructionText.setBackground(SWTResourceManager.getColor(255, 204, 153));
			}			
		});
		GridData gd_testInstructionText = new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1);
		// The height hints keep each field about two lines tall while the table takes the vertical
		// space.
		gd_testInstructionText.minimumHeight = 35;
		gd_testInstructionText.heightHint = 40;
		testInstructionText.setLayoutData(gd_testInstructionText);
		
		Label lblUyteWzorce = new Label(group, SWT.NONE);
		lblUyteWzorce.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false, false, 1, 1));
		lblUyteWzorce.setText("U\u017cyte wzorce");
		
		patternsText = new TextExt(group, SWT.BORDER | SWT.WRAP | SWT.V_SCROLL);
		patternsText.addKeyListener(new KeyAdapter() {
			@Override
			public void keyReleased(KeyEvent arg0) {
				testFieldsChanged = true;
				patternsText.setBackground(SWTResourceManager.getColor(255, 204, 153));
			}
			
		});
		GridData gd_patternsText = new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1);
		gd_patternsText.minimumHeight = 35;
		gd_patternsText.heightHint = 40;
		patternsText.setLayoutData(gd_patternsText);
		
		Button zapiszButton = new Button(shlTestCardTemplate, SWT.NONE);
		zapiszButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent arg0) {
				handleZapiszButtonWidgetSelected();				
			}			
		});
		GridData gd_zapiszButton = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
		gd_zapiszButton.widthHint = 75;
		zapiszButton.setLayoutData(gd_zapiszButton);
		zapiszButton.setText("Zapisz");
		
		new Label(shlTestCardTemplate, SWT.NONE);
		
		templateTable = new Table(shlTestCardTemplate, SWT.BORDER | SWT.FULL_SELECTION);
		// The table spans both columns and two rows and grows vertically with the shell.
		GridData gd_templateTable = new GridData(SWT.FILL, SWT.FILL, false, true, 2, 2);
		gd_templateTable.widthHint = 422;
		templateTable.setLayoutData(gd_templateTable);
		templateTable.setHeaderVisible(true);
		templateTable.setLinesVisible(true);
		
		TableColumn badanaCechaColumn = new TableColumn(templateTable, SWT.NONE);
		badanaCechaColumn.setWidth(340);
		badanaCechaColumn.setText("Badana cecha");
		
		TableColumn valueColumn = new TableColumn(templateTable, SWT.NONE);
		valueColumn.setWidth(120);
		valueColumn.setText("Warto\u015b\u0107 odniesienia");
		
		TableColumn mpeMinColumn = new TableColumn(templateTable, SWT.NONE);
		mpeMinColumn.setWidth(80);
		mpeMinColumn.setText("MPE min");
		
		TableColumn mpeMaxColumn = new TableColumn(templateTable, SWT.NONE);
		mpeMaxColumn.setWidth(80);
		mpeMaxColumn.setText("MPE max");
		
		Composite composite = new Composite(shlTestCardTemplate, SWT.NONE);
		// Zero margins keep the add, edit and remove buttons aligned with the shell's other
		// widgets.
		GridLayout gl_composite = new GridLayout(3, false);
		gl_composite.marginWidth = 0;
		gl_composite.marginHeight = 0;
		composite.setLayout(gl_composite);
		composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false, 2, 1));
		
		Button dodajButton = new Button(composite, SWT.NONE);
		dodajButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent arg0) {
				handleAddTemplateButtonWidgetSelected();
			}
		});
		GridData gd_dodajButton = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
		gd_dodajButton.widthHint = 75;
		dodajButton.setLayoutData(gd_dodajButton);
		dodajButton.setText("Dodaj");
		
		Button edytujButton = new Button(composite, SWT.NONE);
		edytujButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent arg0) {
				handleEditTemplateButtonWidgetSelected();
			}
			
		});
		GridData gd_edytujButton = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
		gd_edytujButton.widthHint = 75;
		edytujButton.setLayoutData(gd_edytujButton);
		edytujButton.setText("Edytuj");
		
		Button usunButton = new Button(composite, SWT.NONE);
		usunButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent arg0) {
				handleRemoveTemplateButtonWidgetSelected();
			}
		});
		GridData gd_usunButton = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
		gd_usunButton.widthHint = 75;
		usunButton.setLayoutData(gd_usunButton);
		usunButton.setText("Usu\u0144");
		
		new Label(shlTestCardTemplate, SWT.NONE);
		
		Button closeButton = new Button(shlTestCardTemplate, SWT.NONE);
		closeButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent arg0) {
				shlTestCardTemplate.close();
			}
		});
		GridData gd_closeButton = new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1);
		gd_closeButton.widthHint = 75;
		closeButton.setLayoutData(gd_closeButton);
		closeButton.setText("Zamknij");

	}

	/**
	 * Writes the field text into previousGroup, which during a group switch is still the old
	 * group, and saves it. The template table is not reloaded.
	 */
	private void handleZapiszButtonWidgetSelected() {
		previousGroup.setInstrukcjasprawdzenia(testInstructionText.getText());
		previousGroup.setWzorce(patternsText.getText());
				
		DictionaryManager dictionaryManager = new DictionaryManager();
		dictionaryManager.saveDictionaryEntry(previousGroup);
		// The flag and white backgrounds are reset only after saveDictionaryEntry returns, so an
		// exception leaves the fields marked as changed.
		testFieldsChanged = false;
		patternsText.setBackground(SWTResourceManager.getColor(255, 255, 255));
		testInstructionText.setBackground(SWTResourceManager.getColor(255, 255, 255));
	}
}
