/*
 * Shows SWT message boxes. info displays its text as given, while warning first swaps known error
 * details for a short message. patterns and results are parallel lists matched by index.
 */
package pl.lorrilin.ewplus.utils;

import java.util.Arrays;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;

public class ExceptionHandler {

	public static void warning(Shell shell, String message, String details) { 
		details = changeTheText(details);
		
		MessageBox dialog = new MessageBox(shell, SWT.ICON_WARNING | SWT.OK); 
		dialog.setText("Uwaga"); 
		// Null details come out as the word null through string concatenation.
		dialog.setMessage(message + " Komunikat: \n\n" + details); 

		dialog.open(); 
	}
	
	public static void info(Shell shell, String text) { 

		MessageBox dialog = new MessageBox(shell, SWT.ICON_INFORMATION | SWT.OK); 
		dialog.setText("Informacja"); 
		dialog.setMessage(text); 
 
		dialog.open(); 
	}

	private static String changeTheText(String text) {
		if (text == null) return null;
		// The first pattern found anywhere in the text wins, and the whole text is replaced by the
		// result at the same index. When nothing matches, the text is returned unchanged.
		for (int i=0; i<patterns.size(); i++) {
			if (text.contains(patterns.get(i))) {
				return results.get(i);
			}
		}

		return text;
	}

	private static List<String> patterns = Arrays.asList(
			"podwójna wartość klucza narusza ograniczenie unikalności",
			"java.sql.SQLException: [SQLITE_CONSTRAINT]  Abort due to constraint violation (element.nazwa may not be NULL)",
			"La Plata");
	private static List<String> results = Arrays.asList(
			"Podana nazwa istnieje już w słowniku", 
			"Nazwa przyrządu nie może być pusta", 
			"La Plata");
}
