/*
 * Shows the loans of one element in an SWT table and offers buttons to lend, return, edit, delete
 * and print a loan confirmation. openElement stores the element id and trash flag, then loadList
 * reads the loans through DBManager, fills the table and sets which buttons are enabled. The add,
 * return and edit handlers open LoanEditDialog and reload the list only when the dialog returns a
 * loan. The code treats the first table row as the latest loan, and a blank return-date column as
 * a loan still out. init must be called to keep the panel in step with element saves made
 * elsewhere.
 */
package pl.lorrilin.ewplus.composite;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Map;

import net.sf.jasperreports.engine.JREmptyDataSource;
import net.sf.jasperreports.engine.JasperCompileManager;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.view.JasperViewer;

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

import pl.lorrilin.ewplus.application.CompanyContext;
import pl.lorrilin.ewplus.application.LoginContext;
import pl.lorrilin.ewplus.application.MessageListener;
import pl.lorrilin.ewplus.application.MessageManager;
import pl.lorrilin.ewplus.dialog.LoanEditDialog;
import pl.lorrilin.ewplus.entity.Element;
import pl.lorrilin.ewplus.entity.Loan;
import pl.lorrilin.ewplus.entity.dictionary.Status;
import pl.lorrilin.ewplus.managers.DBManager;
import pl.lorrilin.ewplus.utils.ExceptionHandler;

public class LoanComposite extends Composite {

  /**
   * Each panel creates its own pair of cursors; loadList and the print handler switch between them
   * while slow work runs.
   */
  private final Cursor waitingCursor = new Cursor(getDisplay(), SWT.CURSOR_WAIT);
  private final Cursor arrowCursor = new Cursor(getDisplay(), SWT.CURSOR_ARROW);  
  /**
   * A single formatter is shared by every panel and cuts times to the minute; the table and the
   * printout both use it, so the two show the same text.
   */
  private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");

  private Table loansTable;
  /**
   * Null means the panel shows a new, unsaved element; updateButtons then disables every loan
   * button and the saved-message listener may open the element once it is saved.
   */
  private Long elementId;
  /**
   * True when the element is in the trash; like a null id, it disables all loan operations.
   */
  private boolean isTrash = false;
  private Button addLoanButton;
  private Button returnLoanButton;
  private Button editLoanButton;
  private Button removeLoanButton;

  /**
   * Create the composite.
   * @param parent
   * @param style
   */
  public LoanComposite(Composite parent, int style) {
    super(parent, style);
    // Five columns fit the five buttons in one row; the table below spans all five (see its
    // GridData).
    setLayout(new GridLayout(5, false));

    // Icons are read from an images folder under the working directory, so the program must be
    // started from the folder that holds it.
    Image addLoanImage = new Image(getDisplay(), System.getProperty("user.dir")
        + "/images" + "/" + "package.png");
    addLoanButton = new Button(this, SWT.NONE);
    addLoanButton.setImage(addLoanImage);
    addLoanButton.addSelectionListener(new SelectionAdapter() {
      
      @Override
      public void widgetSelected(SelectionEvent e) {
        handleAddLoanButtonWidgetSelected();
      }
    });
    GridData gd_addLoanButton = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
    gd_addLoanButton.widthHint = 85;
    addLoanButton.setLayoutData(gd_addLoanButton);
    addLoanButton.setText("Wypo\u017cycz");

    Image returnLoanImage = new Image(getDisplay(), System.getProperty("user.dir")
        + "/images" + "/" + "package_go.png");
    returnLoanButton = new Button(this, SWT.NONE);
    returnLoanButton.setImage(returnLoanImage);
    returnLoanButton.addSelectionListener(new SelectionAdapter() {
      
      @Override
      public void widgetSelected(SelectionEvent e) {
        handleReturnLoanButtonWidgetSelected();
      }
    });

    GridData gd_btnZwr = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
    gd_btnZwr.widthHint = 75;
    returnLoanButton.setLayoutData(gd_btnZwr);
    returnLoanButton.setText("Zwr\u00F3\u0107");

    Image editImage = new Image(getDisplay(), System.getProperty("user.dir")
        + "/images" + "/" + "table_edit.png");
    editLoanButton = new Button(this, SWT.NONE);
    editLoanButton.setImage(editImage);
    GridData gd_editLoanButton = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
    gd_editLoanButton.widthHint = 75;
    editLoanButton.setLayoutData(gd_editLoanButton);
    editLoanButton.addSelectionListener(new SelectionAdapter() {
      
      @Override
      public void widgetSelected(SelectionEvent e) {
        handleEditLoanButtonSelected();
      }
    });
    editLoanButton.setText("Edytuj");
    
    Image deleteImage = new Image(getDisplay(), System.getProperty("user.dir")
        + "/images" + "/" + "delete.png");
    removeLoanButton = new Button(this, SWT.NONE);
    removeLoanButton.setImage(deleteImage);
    removeLoanButton.addSelectionListener(new SelectionAdapter() {
      
      @Override
      public void widgetSelected(SelectionEvent e) {
        handleRemoveLoanButtonWidgetSelected();
      }
    });

    GridData gd_removeLoanButton = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
    gd_removeLoanButton.widthHint = 75;
    removeLoanButton.setLayoutData(gd_removeLoanButton);
    removeLoanButton.setText("Usu\u0144");

    Image printerImage = new Image(getDisplay(), System.getProperty("user.dir")
        + "/images" + "/" + "printer.png");
    // Unlike the other buttons this one is kept in no field, so updateButtons never disables it;
    // its handler checks the selection instead.
    Button confirmationPrintButton = new Button(this, SWT.NONE);
    confirmationPrintButton.setImage(printerImage);
    confirmationPrintButton.addSelectionListener(new SelectionAdapter() {
      
      @Override
      public void widgetSelected(SelectionEvent e) {
        handleConfirmationPrintButtonWidgetSelected();
      }
    });
    // Right alignment keeps the print button at the far end of the button row.
    confirmationPrintButton.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
    confirmationPrintButton.setText("Wydruk potwierdzenia");

    loansTable = new Table (this, SWT.BORDER | SWT.FULL_SELECTION);
    loansTable.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 5, 1));
    loansTable.setHeaderVisible(true);
    loansTable.setLinesVisible(true);
    
    // Column order is fixed: populateLoansTable writes values in this order, and index 3 (return
    // date) is read back by updateButtons and the return handler.
    TableColumn loanDateColumn = new TableColumn(loansTable, SWT.NONE);
    loanDateColumn.setWidth(120);
    loanDateColumn.setText("Data wypo\u017Cyczenia");
    
    TableColumn departmentColumn = new TableColumn(loansTable, SWT.NONE);
    departmentColumn.setWidth(120);
    departmentColumn.setText("Wydzia\u0142");
    
    TableColumn employeeColumn = new TableColumn(loansTable, SWT.NONE);
    employeeColumn.setWidth(160);
    employeeColumn.setText("Pracownik");
    
    TableColumn backDateColumn = new TableColumn(loansTable, SWT.NONE);
    backDateColumn.setWidth(120);
    backDateColumn.setText("Data zdania");
    
    TableColumn controlColumn = new TableColumn(loansTable, SWT.NONE);
    controlColumn.setWidth(80);
    controlColumn.setText("Do kontroli");
    
    TableColumn remarksColumn = new TableColumn(loansTable, SWT.NONE);
    remarksColumn.setWidth(240);
    remarksColumn.setText("Uwagi");
  }
  
  /**
   * Initialize view.
   */
  public void init() {
    // Register message listener for element.
    final MessageListener savedListener = new MessageListener() {
          
          @Override
          public void onMessage(String messageType, Element element) {
            // Only the element-saved message is handled; any other type passed to this listener is
            // ignored.
            if (MessageManager.ELEMENT_SAVED.equals(messageType)) {
              // The reload happens only while the panel shows a new element, so the element just
              // saved is opened here. An element whose status is ZLOMOWANY is opened as in the
              // trash, which leaves the loan buttons off.
              if (elementId == null) {
                openElement(element.getId(), 
                    Status.ZLOMOWANY.longValue() == element.getStatus());
              }
            }
          }
    };
    // The listener is registered once per init call, so calling init twice would register two
    // listeners.
    MessageManager.getInstance().addMessageListener(MessageManager.ELEMENT_SAVED, savedListener);
    // The listener goes with this panel, so a disposed panel is no longer called.
    addDisposeListener(event -> MessageManager.getInstance().removeMessageListener(MessageManager.ELEMENT_SAVED, savedListener));
  }
  
  /**
   * Add new element.
   */
  public void addNewElement() {
    // Clearing the id alone is enough to disable every loan button; isTrash keeps its old value
    // but is not consulted while the id is null.
    elementId = null;
    loansTable.removeAll();
    updateButtons();
  }

  /**
   * Load loan list and control buttons.
   * @param elementId Element identifier.
   * @param isTrash Whether the element is in the trash.
   */
  public void openElement(Long elementId, boolean isTrash) {
    this.elementId = elementId;
    this.isTrash = isTrash;
    // The trash flag must be set before loadList, because loadList ends by calling updateButtons,
    // which reads it.
    loadList(elementId);
  }

  /**
   * Load loan list from database.
   * @param elementId Element identifier.
   */
  private void loadList(Long elementId) {
    // The wait cursor is set before the query; the arrow cursor is restored only after the table
    // and buttons are updated.
    setCursor(waitingCursor);
    DBManager dbManager = new DBManager();
    List<Loan> loansList = dbManager.getLoans(elementId);
    populateLoansTable(loansList);
    updateButtons();
    setCursor(arrowCursor);
  }
  
  /**
   * Load data to loans table.
   * @param loansList
   */
  private void populateLoansTable(List<Loan> loansList) {
    // Old rows are removed first, so an empty list leaves an empty table rather than the previous
    // element's loans.
    loansTable.removeAll();
    for (Loan loan : loansList) {
      TableItem item = new TableItem(loansTable, SWT.NONE);
      // Missing dates and names become empty strings; a blank return date in column 3 is what
      // marks a loan as still out.
      item.setText(new String[] {
          loan.getDatawypozyczenia() == null ? "" : dateFormat.format(loan.getDatawypozyczenia()),
          loan.getWydzial() == null ? "" : loan.getWydzial().getName(),
          loan.getPracownik() == null ? "" : loan.getPracownik().getName(),
          loan.getDatazdania() == null ? "" : dateFormat.format(loan.getDatazdania()),
          loan.getDokontroli() == null ? "" : loan.getDokontroli().getName(),
          loan.getUwagi()
      });
      // The Loan object is kept on its row so the return, edit, delete and print handlers can get
      // it back without querying again.
      item.setData(loan);
    }
  }

  /**
   * Update control buttons status (edit/delete). If element is new or in the trash 
   *    loan operations (add/return/edit/delete) are not availables.
   */
  private void updateButtons() {
    // A new or trashed element disables all four loan buttons and skips the role checks below.
    if (elementId == null || isTrash) {
      addLoanButton.setEnabled(false);
      editLoanButton.setEnabled(false);
      returnLoanButton.setEnabled(false);
      removeLoanButton.setEnabled(false);
      return;
    }
    
    // An empty table counts as available, so the first loan can be added. With a first row whose
    // return date is blank, loanAvailable becomes false: for a loaner, Return is enabled and Add
    // is disabled.
    boolean loanAvailable = true;
    if (loansTable.getItemCount() > 0) {
      if (loansTable.getItem(0).getText(3).length() == 0) {
        loanAvailable = false;
      }
    }
    
    // Add and return also need the loaner role; edit and delete depend only on the admin role,
    // whatever the loan state.
    addLoanButton.setEnabled(loanAvailable && LoginContext.getInstance().isLoaner());
    returnLoanButton.setEnabled(!loanAvailable && LoginContext.getInstance().isLoaner());
    editLoanButton.setEnabled(LoginContext.getInstance().isAdmin());
    removeLoanButton.setEnabled(LoginContext.getInstance().isAdmin());
  }

  /**
   * Handle addLoanButton widget selected.
   */
  protected void handleAddLoanButtonWidgetSelected() {
    DBManager dbManager = new DBManager();
    // The element is read again from the database, so its current status is checked, not the one
    // held when the panel was opened.
    Element element = dbManager.getElementById(elementId);
    // Equipment with status NIE_SPELNIA_WYMAGAN cannot be lent; the user is told and no dialog
    // opens.
    if (element.getStatus() == Status.NIE_SPELNIA_WYMAGAN.intValue()) {
      MessageBox dialog = new MessageBox(getShell(), SWT.ICON_INFORMATION | SWT.OK);
      dialog.setText("Uwaga");
      dialog.setMessage("Nie mo\u017cna wypo\u017cyczy\u0107 wyposa\u017cenia, " +
      		"kt\u00f3re nie spe\u0142nia wymaga\u0144.");
      dialog.open();
      return;
    }
    LoanEditDialog dialog = new LoanEditDialog(getShell());
    // A null result means no loan was created, so the list is reloaded only for a non-null loan.
    Loan newLoan = dialog.open(LoanEditDialog.LoanActionType.LOAN, elementId, null);
    if (newLoan != null) {
      loadList(elementId);
    }
  }
  
  /**
   * Handle returnLoanButton widget selected.
   */
  protected void handleReturnLoanButtonWidgetSelected() {
    
    // Same test as updateButtons: the first row must exist and have a blank return date, so only
    // the latest open loan can be returned.
    if (loansTable.getItemCount() > 0  //there is at least one loan 
        && loansTable.getItem(0).getText(3).length() == 0) {  //latest loan is not returned yet
      LoanEditDialog dialog = new LoanEditDialog(getShell());
      // The first row's Loan is passed, not the selected one; the selection plays no part in
      // returning.
      Loan returnLoan = dialog.open(LoanEditDialog.LoanActionType.RETURN, elementId, 
          (Loan)loansTable.getItem(0).getData());
      if (returnLoan != null) {
        loadList(elementId);
      }
    } else {
      MessageBox dialog = new MessageBox(getShell(), SWT.ICON_INFORMATION | SWT.OK);
      dialog.setText("Uwaga");
      dialog.setMessage("Brak wypo\u017cyczenia, kt\u00f3re mo\u017cna zwr\u00F3ci\u0107.");
      dialog.open();
    }
  }
  
  /**
   * Handle editLoanButton widget selected.
   */
  protected void handleEditLoanButtonSelected() {
    
    // Editing works on the selected row, which can be any loan, returned or not.
    if (loansTable.getSelectionCount() > 0) {  //there is selection
      LoanEditDialog dialog = new LoanEditDialog(getShell());
      Loan returnLoan = dialog.open(LoanEditDialog.LoanActionType.EDIT, elementId, 
          (Loan)loansTable.getSelection()[0].getData());
      if (returnLoan != null) {
        loadList(elementId);
      }
    } else {
      MessageBox dialog = new MessageBox(getShell(), SWT.ICON_INFORMATION | SWT.OK);
      dialog.setText("Uwaga");
      dialog.setMessage("Aby edytowa\u0107 wypo\u017cyczenie, najpierw zaznacz je na li\u015Bcie.");
      dialog.open();
    }
  }
  

  /**
   * Handle removeLoanButton widget selected.
   */
  protected void handleRemoveLoanButtonWidgetSelected() {
    
    if (loansTable.getSelectionCount() > 0) {  //there is selection
      // The loan is read from the selected row before the question is asked; the row is removed
      // later by the selection index.
      Loan loan = (Loan)loansTable.getSelection()[0].getData();
      MessageBox askDialog = new MessageBox(getShell(), SWT.ICON_QUESTION | SWT.YES | SWT.NO);
      askDialog.setText("Pytanie");
      askDialog.setMessage("Czy chcesz usun\u0105\u0107 zaznaczone wypo\u017cyczenie?");
      int response = askDialog.open();
      if (response == SWT.YES) {
        DBManager dbManager = new DBManager();
        try {
          // The row is removed only after removeLoan returns without an exception, so a failed
          // delete keeps the table as it was. The list is not reloaded; the buttons follow the
          // rows left.
          dbManager.removeLoan(loan);
          loansTable.remove(loansTable.getSelectionIndex());
          // Example: deleting an open loan in the first row makes the next, returned loan first,
          // so for a loaner Add becomes enabled and Return disabled.
          updateButtons();
          MessageBox dialog = new MessageBox(getShell(), SWT.ICON_INFORMATION | SWT.OK);
          dialog.setText("Uwaga");
          dialog.setMessage("Wypo\u017cyczenie usuni\u0119te.");
          dialog.open();
        } catch (Exception e) {
          ExceptionHandler.warning(getShell(), "B\u0142ad podczas usuwania z " +
              "bazy danych.", e.getLocalizedMessage());
        }
      }
    } else {
      MessageBox dialog = new MessageBox(getShell(), SWT.ICON_INFORMATION | SWT.OK);
      dialog.setText("Uwaga");
      dialog.setMessage("Aby usun\u0105\u0107 wypo\u017cyczenie, najpierw zaznacz je na li\u015Bcie.");
      dialog.open();
    }
  }
  
  /**
   * Handle confirmationPrintButton widget selected.
   */
  protected void handleConfirmationPrintButtonWidgetSelected() {
    // Printing needs a selected row; without one only an information box is shown and the cursor
    // is not changed.
    if (loansTable.getSelectionCount() > 0) {
      setCursor(waitingCursor);
      Loan loan = (Loan)loansTable.getSelection()[0].getData();
      String reportPath = System.getProperty("user.dir") + "/reports" 
          + "/" + "report3.jrxml";
      try {
        // The template is compiled from reports/report3.jrxml under the working directory on each
        // click, so edits to the file take effect without a restart.
        JasperReport jr = JasperCompileManager.compileReport(reportPath);
        Map<String, Object> parameters = getDataForPrint(loan);
        // JREmptyDataSource(1) supplies one empty record, so the report's detail is filled once
        // and its data comes only from the parameters map.
        JasperPrint jp = JasperFillManager.fillReport(jr, parameters, new JREmptyDataSource(1));
        JasperViewer jv = new JasperViewer(jp, false);
        jv.setTitle("Wydruk potwierdzenia");
        jv.setVisible(true);
        // The arrow cursor is restored on both the success and the failure path.
        setCursor(arrowCursor);
      } catch (Exception e) {
        ExceptionHandler.warning(getShell(), "B\u0142\u0105d podczas generowania wydruku.", 
            e.getLocalizedMessage());
        setCursor(arrowCursor);
      }
    } else {
      MessageBox dialog = new MessageBox(getShell(), SWT.ICON_INFORMATION | SWT.OK);
      dialog.setText("Uwaga");
      dialog.setMessage("Aby wydrukowa\u0107 potwierdzenie wypo\u017cyczenia, " +
          "najpierw zaznacz je na li\u015Bcie.");
      dialog.open();
    }
  }

  /**
   * Build report parameters for the loan confirmation printout.
   * @param loan Loan to print.
   * @return Report parameters.
   */
  public Map<String, Object> getDataForPrint(Loan loan) {

    // Company data goes in first, then the element's fields, then the loan's fields; a later put
    // with the same key replaces the earlier value.
    Map<String, Object> parameters = CompanyContext.getInstance().getDataForPrint();
    DBManager dbManager = new DBManager();
    parameters.putAll(dbManager.getElementForPrintById(loan.getElementid()));
    // Department, employee and loan date are used with no null check here; a null one throws, and
    // the print handler catches it and shows a warning.
    parameters.put("NWFLD40", loan.getWydzial().getName());
    parameters.put("NWFLD41", loan.getPracownik().getName());
    parameters.put("NWFLD42", dateFormat.format(loan.getDatawypozyczenia()));
    parameters.put("NWFLD43", loan.getUwagi());
    // A loan not yet returned, or one with no control person, prints "-" in that field instead of
    // an empty value.
    parameters.put("NWFLD44", loan.getDatazdania() == null
        ? "-" : dateFormat.format(loan.getDatazdania()));
    parameters.put("NWFLD45", loan.getDokontroli() == null
        ? "-" : loan.getDokontroli().getName());
    parameters.put("NWFLD46", loan.getUpdateperson());
    return parameters;
  }
}
