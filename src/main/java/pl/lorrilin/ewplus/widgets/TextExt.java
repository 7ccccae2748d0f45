package pl.lorrilin.ewplus.widgets;

import java.util.Arrays;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Text;

import pl.lorrilin.ewplus.application.LoginContext;

/**
 * Extended version of Text class - on Ctrl+K shows a menu
 * of special symbols that can be appended to the text
 *
 */
public class TextExt extends Text {
	
	/**
	 * Static, so all TextExt instances share one menu. It is parented to the first TextExt
	 * created, and made again on the TextExt in use once that one is disposed.
	 */
	private static Menu menu = null;
	
	@Override
	protected void checkSubclass() {
		// Disable the check that prevents subclassing of SWT components
	}

	public TextExt(Composite parent, int style) {
		super(parent, style);
		if (menu == null) {
			menu = new Menu(this);
		}
		addKeyListener (new KeyAdapter() {
			@Override
			public void keyReleased (KeyEvent keyEvent) {
				if ((keyEvent.stateMask & SWT.CTRL) == SWT.CTRL) {
					if (keyEvent.keyCode == 'k') {
						if (menu.isDisposed()) {
							menu = new Menu(TextExt.this);
						}
						// Each Ctrl+K rebuilds the items so they follow the current symbols.
						for (MenuItem mi: menu.getItems()) {
							mi.dispose();
						}
						// split("") yields one string per char. An empty symbols string yields
						// [""], which gives a single item with empty text.
						List<String> chars = Arrays.asList(LoginContext.getInstance().getSymbols().split(""));
						
						for (String txt: chars) {
							MenuItem mntmSymbol = new MenuItem(menu, SWT.NONE);

							mntmSymbol.setText(txt);
							mntmSymbol.addSelectionListener(new SelectionAdapter() {
								@Override
								public void widgetSelected(SelectionEvent selectionEvent) {
									// Adds the symbol at the end of the text, not at the caret.
									append(mntmSymbol.getText());
								}
								
							});
						}	
						
						menu.setVisible(true);
					}
				}
			}
		});
	}
}
