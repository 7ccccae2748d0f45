/*
 * Simulates Ctrl+K key releases on the extended text box and inspects its symbol menu, read by
 * reflection. The symbol string set in the login context yields one menu item per character, and
 * selecting an item appends it to the text. The second test disposes the menu's parent shell and
 * checks that a later key press still yields a usable menu.
 */
package pl.lorrilin.ewplus.widgets;

import static org.junit.Assert.assertEquals;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Shell;
import org.junit.Test;

import pl.lorrilin.ewplus.application.LoginContext;

/** Job 14: Ctrl+K offers the configured symbols and appends the one chosen. */
public class TextExtTest {

	/**
	 * Fires a synthetic KeyUp carrying the Ctrl mask and key 'k', which is what the listener
	 * reacts to.
	 */
	private static void pressCtrlK(TextExt text) {
		Event event = new Event();
		event.stateMask = SWT.CTRL;
		event.keyCode = 'k';
		text.notifyListeners(SWT.KeyUp, event);
	}

	@Test
	public void ctrlKOffersTheSymbols() throws Exception {
		LoginContext.getInstance().setSymbols("°±μ");
		Shell shell = new Shell();
		TextExt text = new TextExt(shell, SWT.BORDER);
		text.setText("10");
		pressCtrlK(text);

		Menu menu = pl.lorrilin.ewplus.application.TestSupport.field(text, "menu");
		// The three characters of "°±μ" give three items, so item 1 is the second symbol.
		assertEquals(3, menu.getItemCount());
		assertEquals("±", menu.getItem(1).getText());
		// Selecting "±" when the text is "10" must append it, giving "10±".
		menu.getItem(1).notifyListeners(SWT.Selection, new Event());
		assertEquals("10±", text.getText());
	}

	@Test
	public void ctrlKStillWorksAfterTheMenusWindowIsClosed() throws Exception {
		LoginContext.getInstance().setSymbols("°±");
		// A first box is made on another shell so that the menu read below may be one shared
		// between instances.
		new TextExt(new Shell(), SWT.BORDER);
		TextExt text = new TextExt(new Shell(), SWT.BORDER);
		Menu shared = pl.lorrilin.ewplus.application.TestSupport.field(text, "menu");
		// Disposes the shell that owns the menu; the next press must build a fresh two-item menu
		// rather than reuse the disposed one.
		shared.getParent().dispose();
		pressCtrlK(text);

		Menu menu = pl.lorrilin.ewplus.application.TestSupport.field(text, "menu");
		assertEquals(2, menu.getItemCount());
	}
}
