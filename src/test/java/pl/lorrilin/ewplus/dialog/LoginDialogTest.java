/*
 * Drives the login dialog through a refused login and then an accepted one. Both attempts are
 * queued on the display, so they run only once the blocking open() starts its event loop. The
 * first attempt's outcome is kept in a one-element array, because the lambda cannot assign to a
 * local variable. open() then returns the login context that the second attempt filled in.
 */
package pl.lorrilin.ewplus.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.Test;

import pl.lorrilin.ewplus.application.LoginContext;
import pl.lorrilin.ewplus.application.TestSupport;

/** Job 1: the login, a wrong password first. */
public class LoginDialogTest {

	@Test
	public void wrongPasswordIsRefusedAndRightOneLogsIn() throws Exception {
		TestSupport.useTestDatabase();
		// Clearing the role first means the role asserted at the end can only come from this
		// login.
		LoginContext.getInstance().setRole(null);
		final LoginDialog dialog = new LoginDialog(new Shell(), SWT.NONE);
		final boolean[] refused = new boolean[1];
		// asyncExec defers the runnable until open() spins the event loop; calling performLogin
		// before open would act on a dialog not yet shown.
		Display.getDefault().asyncExec(() -> {
			try {
				Text user = TestSupport.field(dialog, "txtUytkownik");
				Text password = TestSupport.field(dialog, "txtHaso");
				user.setText("admin");
				password.setText("zle");
				dialog.performLogin();
				Label error = TestSupport.field(dialog, "errorLabel");
				// Captured here because the assertion must run on the test thread after open()
				// returns; refusal requires both a visible error and an emptied password box.
				refused[0] = error.getVisible() && password.getText().isEmpty();
				password.setText("admin");
				dialog.performLogin();
			} catch (Exception e) {
				// Rethrown unchecked because a Runnable cannot throw the checked exceptions of the
				// reflective field reads.
				throw new RuntimeException(e);
			}
		});

		LoginContext result = dialog.open();

		assertTrue("the red message shows and the password is cleared", refused[0]);
		assertEquals("OTLA", result.getRole());
		assertEquals("admin", result.getName());
	}
}
