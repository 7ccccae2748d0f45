/*
 * Shows the file attachments (Picture records) of one element in a table, with buttons to add,
 * remove and open them. openElement stores the element id and trash flag, queries DBManager for
 * the element's pictures, and fills the table. Each row keeps its Picture as item data, so the
 * remove and open handlers work from the selected row without another query. updateButtons enables
 * actions from elementId, isTrash and the operator login, and init must be called for the panel to
 * pick up an element saved while no element was open.
 */
package pl.lorrilin.ewplus.composite;

import java.awt.Desktop;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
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

import pl.lorrilin.ewplus.application.DbContext;
import pl.lorrilin.ewplus.application.LoginContext;
import pl.lorrilin.ewplus.application.MessageListener;
import pl.lorrilin.ewplus.application.MessageManager;
import pl.lorrilin.ewplus.dialog.PictureEditDialog;
import pl.lorrilin.ewplus.entity.Element;
import pl.lorrilin.ewplus.entity.Picture;
import pl.lorrilin.ewplus.entity.dictionary.Status;
import pl.lorrilin.ewplus.managers.DBManager;
import pl.lorrilin.ewplus.utils.ExceptionHandler;

public class PictureComposite extends Composite {
    /*
     * Kursory.
     */
    final private Cursor waitingCursor = new Cursor(getDisplay(), SWT.CURSOR_WAIT);
    final private Cursor arrowCursor = new Cursor(getDisplay(), SWT.CURSOR_ARROW);

    /**
     * Static, so all instances share it; the date is shown to the minute and seconds are dropped.
     */
    private final static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");

    private Table pictureTable;
    /**
     * Null means no element is open, for example a new unsaved element; the buttons are then
     * disabled and the saved listener from init takes effect.
     */
    private Long elementId;
    /**
     * True when the element's status equals ZLOMOWANY; it blocks adding and removing but not
     * opening.
     */
    private boolean isTrash = false;
    private Button addPictureButton;
    private Button removePictureButton;
    private Button openPictureButton;

    public PictureComposite(Composite parent, int style) {
        super(parent, style);
        // Three columns, one for each button in the first row; the table below spans all three.
        setLayout(new GridLayout(3, false));

        // Icons are read from the images folder under the working directory; SWT's Image
        // constructor throws if the file cannot be loaded, so construction would fail.
        Image addImage = new Image(getDisplay(), System.getProperty("user.dir") + "/images" + "/" + "add.png");
        addPictureButton = new Button(this, SWT.NONE);
        addPictureButton.setImage(addImage);
        addPictureButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                handleAddPictureButtonWidgetSelected();
            }
        });
        GridData gd_addPictureButton = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
        gd_addPictureButton.widthHint = 75;
        addPictureButton.setLayoutData(gd_addPictureButton);
        addPictureButton.setText("Dodaj");

        Image deleteImage = new Image(getDisplay(), System.getProperty("user.dir") + "/images" + "/" + "delete.png");
        removePictureButton = new Button(this, SWT.NONE);
        removePictureButton.setImage(deleteImage);
        removePictureButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                handleRemovePictureButtonWidgetSelected();
            }
        });
        GridData gd_removePictureButton = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
        gd_removePictureButton.widthHint = 75;
        removePictureButton.setLayoutData(gd_removePictureButton);
        removePictureButton.setText("Usuń");

        // open picture
        Image openImage = new Image(getDisplay(),
                System.getProperty("user.dir") + "/images" + "/" + "document_layout.png");
        openPictureButton = new Button(this, SWT.NONE);
        openPictureButton.setImage(openImage);
        openPictureButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                handleOpenPictureButtonWidgetSelected();
            }
        });
        GridData gd_openPictureButton = new GridData(SWT.LEFT, SWT.TOP, false, false, 1, 1);
        gd_openPictureButton.widthHint = 75;
        openPictureButton.setLayoutData(gd_openPictureButton);
        openPictureButton.setText("Otwórz");

        // Single selection only, since SWT.MULTI is not set; the handlers read just the first
        // selected row.
        pictureTable = new Table(this, SWT.BORDER | SWT.FULL_SELECTION);
        pictureTable.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseDoubleClick(MouseEvent e) {
                // A double-click opens the file, the same as the Otwórz button.
                handlePictureTableWidgetSelected();
            }
        });
        // Spans the three layout columns and two rows, and grabs the extra space in both
        // directions.
        pictureTable.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 3, 2));
        pictureTable.setHeaderVisible(true);
        pictureTable.setLinesVisible(true);

        // The column order must match the order of the String array in populatePicturesTable.
        TableColumn pictureDateColumn = new TableColumn(pictureTable, SWT.NONE);
        pictureDateColumn.setWidth(100);
        pictureDateColumn.setText("Data dodania");

        TableColumn fileNameColumn = new TableColumn(pictureTable, SWT.NONE);
        fileNameColumn.setWidth(120);
        fileNameColumn.setText("Nazwa pliku");

        TableColumn descriptionColumn = new TableColumn(pictureTable, SWT.NONE);
        descriptionColumn.setWidth(240);
        descriptionColumn.setText("Opis");
    }

    public void init() {
        final MessageListener savedListener = new MessageListener() {
            @Override
            public void onMessage(String type, Element element) {
                // Reacts only while no element is open, that is, after addNewElement. The first
                // save of a new element then switches the panel to that element, with the trash
                // flag taken from the status.
                if (MessageManager.ELEMENT_SAVED.equals(type) && elementId == null) {
                    openElement(element.getId(), Status.ZLOMOWANY.longValue() == element.getStatus());
                }
            }
        };
        // Each call to init registers another listener, so calling it twice would open the element
        // twice.
        MessageManager.getInstance().addMessageListener(MessageManager.ELEMENT_SAVED, savedListener);
        // The listener goes with this panel, so a disposed panel is no longer called.
        addDisposeListener(event -> MessageManager.getInstance().removeMessageListener(MessageManager.ELEMENT_SAVED, savedListener));
    }

    /**
     * Metoda przygotowywuje GUI do wczytania nowego elementu.
     */
    public void addNewElement() {
        // Clearing the id turns the saved listener from init back on and disables the buttons.
        elementId = null;
        pictureTable.removeAll();
        updateButtons();
    }

    public void openElement(Long elementId, boolean isTrash) {
        this.elementId = elementId;
        this.isTrash = isTrash;
        loadList(elementId);
        updateButtons();
    }

    private void updateButtons() {
        // Adding and removing need an open element that is not in the trash, plus an operator
        // login; opening needs only an open element.
        addPictureButton.setEnabled(elementId != null && !isTrash && LoginContext.getInstance().isOperator());
        removePictureButton.setEnabled(elementId != null && !isTrash && LoginContext.getInstance().isOperator());
        openPictureButton.setEnabled(elementId != null);
    }

    private void loadList(Long elementId) {
        // The wait cursor covers the database query, which runs on the UI thread.
        setCursor(waitingCursor);
        DBManager dbManager = new DBManager();
        List<Picture> picturesList = dbManager.getPictures(elementId);
        populatePicturesTable(picturesList);
        setCursor(arrowCursor);
    }

    private void populatePicturesTable(List<Picture> picturesList) {
        // Clears the old rows first so a reload does not duplicate entries.
        pictureTable.removeAll();

        for (Picture picture : picturesList) {
            TableItem item = new TableItem(pictureTable, SWT.NONE);
            // A null date becomes an empty cell; the file name and description are passed through
            // unchanged.
            item.setText(new String[] {
                    (picture.getDatadodania() == null) ? "" : dateFormat.format(picture.getDatadodania()),
                    picture.getNazwapliku(), picture.getOpis() });
            // Keeps the record on the row so the remove and open handlers can read it back from
            // the selection.
            item.setData(picture);
        }
    }

    protected void handleAddPictureButtonWidgetSelected() {
        PictureEditDialog dialog = new PictureEditDialog(getShell());
        // The table is reloaded only when the dialog returns a Picture; a null result leaves it
        // unchanged.
        Picture newPicture = dialog.open(elementId);
        if (newPicture != null) {
            loadList(elementId);
        }
    }

    protected void handleRemovePictureButtonWidgetSelected() {
        if (pictureTable.getSelectionCount() > 0) {
            Picture picture = (Picture) pictureTable.getSelection()[0].getData();

            MessageBox askDialog = new MessageBox(getShell(), SWT.YES | SWT.NO | SWT.ICON_QUESTION);
            askDialog.setText("Pytanie");
            askDialog.setMessage("Czy chcesz usunąć zaznaczony plik?");
            int response = askDialog.open();

            if (response == SWT.YES) {
                DBManager dbManager = new DBManager();
                try {
                    dbManager.removePicture(picture);
                    // The row is removed locally instead of reloading the list, and only after
                    // removePicture returns normally; if it throws, the row stays and a warning is
                    // shown.
                    pictureTable.remove(pictureTable.getSelectionIndex());

                    MessageBox dialog = new MessageBox(getShell(), SWT.ICON_INFORMATION | SWT.OK);
                    dialog.setText("Uwaga");
                    dialog.setMessage("Plik usunięty.");
                    dialog.open();
                } catch (Exception e) {
                    ExceptionHandler.warning(getShell(), "Błąd podczas usuwania z bazy danych.",
                            e.getLocalizedMessage());
                }
            }
        } else {
            MessageBox dialog = new MessageBox(getShell(), SWT.ICON_INFORMATION | SWT.OK);
            dialog.setText("Uwaga");
            dialog.setMessage("Aby usunąć plik, najpierw zaznacz go na liście.");
            dialog.open();
        }
    }

    protected void handleOpenPictureButtonWidgetSelected() {
        if (pictureTable.getSelectionCount() > 0) {
            Picture picture = (Picture) pictureTable.getSelection()[0].getData();
            // The path is the storage root, then docs, then id underscore file name; for example,
            // id 7 with file a.png gives <storage>/docs/7_a.png. Without the id prefix, stored
            // files with the same name would clash.
            String path = DbContext.getInstance().getFileStorage() + "/docs" + "/" + picture.getId() + "_"
                    + picture.getNazwapliku();
            try {
                // Opens the file with the system's default application; any failure, such as a
                // missing file, is reported as a warning.
                Desktop.getDesktop().open(new File(path));
            } catch (Exception e) {
                ExceptionHandler.warning(getShell(), "Błąd podczas otwierania pliku.", e.getLocalizedMessage());
            }
        } else {
            MessageBox dialog = new MessageBox(getShell(), SWT.ICON_INFORMATION | SWT.OK);
            dialog.setText("Uwaga");
            dialog.setMessage("Aby otworzyć plik, najpierw zaznacz go na liście.");
            dialog.open();
        }
    }

    protected void handlePictureTableWidgetSelected() {
        // Shares the open logic, including the message shown when nothing is selected.
        handleOpenPictureButtonWidgetSelected();
    }
}
