/*
 * Shows one TestCard as a table row of five text columns, always in the same getter order, with
 * the fifth column shaded gray. The card itself is kept as the item's data. Both constructors and
 * update write the same cells. updateError changes only the stored card.
 */
package pl.lorrilin.ewplus.widgets;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;

import pl.lorrilin.ewplus.entity.TestCard;

public class TestCardTableItem extends TableItem {

	/**
	 * Create the instance.
	 * @param parent
	 * @param testCard
	 */
	public TestCardTableItem(Table parent, TestCard testCard, Shell shell) {
		super(parent, SWT.NONE);
		setText(new String[] {testCard.getBadanacecha(), testCard.getWartoscodniesienia(), testCard.getMpemin(), testCard.getMpemax(), testCard.getBladwskazania()});
		// Column index 4 is the fifth cell, the one filled from getBladwskazania. System colors
		// are owned by the display and need no disposal.
		setBackground(4, shell.getDisplay().getSystemColor(SWT.COLOR_GRAY));
		setData(testCard);
	}
	
	/**
	 * Create the instance.
	 * @param parent
	 * @param testCard
	 */
	public TestCardTableItem(Table parent, TestCard testCard, Shell shell, int index) {
		// index is the row position where the item is inserted in the table.
		super(parent, SWT.NONE, index);
		setText(new String[] {testCard.getBadanacecha(), testCard.getWartoscodniesienia(), testCard.getMpemin(), testCard.getMpemax(), testCard.getBladwskazania()});
		setBackground(4, shell.getDisplay().getSystemColor(SWT.COLOR_GRAY));
		setData(testCard);
	}

	@Override
	protected void checkSubclass() {
		// Disable the check that prevents subclassing of SWT components
	}
	
	public void update(TestCard newTestCard, Shell shell) {
		setText(new String[] {newTestCard.getBadanacecha(), newTestCard.getWartoscodniesienia(), newTestCard.getMpemin(), newTestCard.getMpemax(), newTestCard.getBladwskazania()});
		setBackground(4, shell.getDisplay().getSystemColor(SWT.COLOR_GRAY));
		setData(newTestCard);
	}

	public void updateError(String newErrorValue) {
		// Changes the card object in place. The fifth cell keeps its old text until update is
		// called with the card.
		TestCard newTestCard = (TestCard)getData();
		newTestCard.setBladwskazania(newErrorValue);
		setData(newTestCard);
	}

}
