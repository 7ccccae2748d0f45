package pl.lorrilin.ewplus.application;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

import org.eclipse.swt.internal.C;
import org.eclipse.swt.internal.Converter;
import org.eclipse.swt.internal.gtk.GTK;
import org.eclipse.swt.internal.gtk.OS;
import org.eclipse.swt.internal.gtk3.GTK3;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

import pl.lorrilin.ewplus.entity.Element;
import pl.lorrilin.ewplus.entity.dictionary.Location;
import pl.lorrilin.ewplus.entity.dictionary.Status;
import pl.lorrilin.ewplus.entity.dictionary.YesNo;
import pl.lorrilin.ewplus.managers.DBManager;

/**
 * Starts the tests behind the installation check: the contexts that Application.loadProperties
 * and the login fill are set here, pointed at the test database (EWPLUS_TEST_DB_URL, by default
 * the README's ewplus_test on localhost).
 */
public final class TestSupport {

	private static int counter = 0;

	private TestSupport() {
	}

	private static String env(String name, String defaultValue) {
		String value = System.getenv(name);
		return value == null ? defaultValue : value;
	}

	public static void useTestDatabase() throws Exception {
		DbContext db = DbContext.getInstance();
		db.setUrl(env("EWPLUS_TEST_DB_URL", "jdbc:postgresql://localhost:5432/ewplus_test"));
		db.setUser(env("EWPLUS_TEST_DB_USER", "ewplus"));
		db.setPassword(env("EWPLUS_TEST_DB_PASSWORD", "ewplus"));
		db.setFileStorage(Files.createTempDirectory("ewplus-storage").toString());
		CompanyContext company = CompanyContext.getInstance();
		company.setName("Firma Testowa");
		company.setStreet("Długa 1");
		company.setTown("Łódź");
		LoginContext login = LoginContext.getInstance();
		login.setId(queryLong("select id from uzytkownik where name = 'admin'"));
		login.setName("admin");
		login.setDescription("Administrator");
		login.setRole("OTLA");
		login.setYellowFieldDays(7);
		login.setSymbols("°±μ");
		login.setNextTestDateMode("AUTO");
	}

	public static Connection connect() throws Exception {
		DbContext db = DbContext.getInstance();
		return DriverManager.getConnection(db.getUrl(), db.getUser(), db.getPassword());
	}

	public static void execute(String sql) throws Exception {
		try (Connection connection = connect(); Statement statement = connection.createStatement()) {
			statement.execute(sql);
		}
	}

	public static long queryLong(String sql) throws Exception {
		try (Connection connection = connect(); Statement statement = connection.createStatement();
				ResultSet rs = statement.executeQuery(sql)) {
			return rs.next() ? rs.getLong(1) : -1;
		}
	}

	public static String queryString(String sql) throws Exception {
		try (Connection connection = connect(); Statement statement = connection.createStatement();
				ResultSet rs = statement.executeQuery(sql)) {
			return rs.next() ? rs.getString(1) : null;
		}
	}

	/** A unique text for numbers and names, so runs on a used database do not clash. */
	public static String unique(String prefix) {
		return prefix + "-" + System.nanoTime() % 100000000 + "-" + (++counter);
	}

	/** Saves a new, testable element through DBManager, as the element card does. */
	public static Element saveElement(String name, java.util.Date nextTest, long status) throws Exception {
		Element element = new Element();
		element.setNrewidencyjny(unique("NR"));
		element.setNazwa(name);
		element.setNrfabryczny(unique("F"));
		element.setLokalizacja(Location.BRAK.intValue());
		element.setPodlegakontroli(YesNo.YES.intValue());
		element.setStatus((int) status);
		element.setNexttest(nextTest);
		element.setCzasokreskontroli(12);
		element.setNexttestmode("AUTO");
		new DBManager().saveElement(element);
		return new DBManager().getElementById(element.getId());
	}

	public static Element saveElement(String name) throws Exception {
		return saveElement(name, null, Status.NIE_PODLEGA_KONTROLI);
	}

	/**
	 * Builds the main window as Application.open does after the login, and returns the
	 * Application whose shell holds it.
	 */
	public static Application openMainWindow() throws Exception {
		// The program has one main window: an earlier test's window stops hearing the messages.
		TestSupport.<java.util.Map<?, ?>>field(MessageManager.getInstance(), "listeners").clear();
		Field field = Application.class.getDeclaredField("loginContext");
		field.setAccessible(true);
		field.set(null, LoginContext.getInstance());
		Application application = new Application();
		application.createContents();
		application.shlEwproject.open();
		application.shlEwproject.layout();
		flush();
		return application;
	}

	public static Shell mainShell(Application application) {
		return application.shlEwproject;
	}

	/** Runs the event loop until nothing is waiting. */
	public static void flush() {
		Display display = Display.getDefault();
		while (display.readAndDispatch()) {
			// dispatch
		}
	}

	/**
	 * Answers the next native dialog the program opens: a message box (MessageBox,
	 * ExceptionHandler) with the SWT constant of its button (SWT.OK, SWT.YES, SWT.NO), several
	 * for boxes that come one after another, or a file dialog with the file to choose. Such a dialog runs its own GTK loop, in which SWT timers still fire, so this looks
	 * for it on a timer and sends it its response; the answered one is gone by the next look.
	 */
	public static void answerDialog(int... responses) {
		answer("GtkMessageDialog", null, responses);
	}

	public static void chooseFile(String path) {
		answer("GtkFileChooserDialog", path, GTK.GTK_RESPONSE_ACCEPT);
	}

	private static void answer(final String dialogType, final String path, final int... responses) {
		final Display display = Display.getDefault();
		display.timerExec(200, new Runnable() {
			private int tries = 0;
			private int next = 0;

			@Override
			public void run() {
				long list = GTK.gtk_window_list_toplevels();
				for (long item = list; item != 0; item = OS.g_list_next(item)) {
					long window = OS.g_list_data(item);
					String type = Converter.cCharPtrToJavaString(OS.G_OBJECT_TYPE_NAME(window), false);
					if (!GTK.gtk_widget_get_visible(window) || !dialogType.equals(type)) {
						continue;
					}
					long chosen = path == null ? 0 : GTK3.gtk_file_chooser_get_filename(window);
					if (path != null && chosen == 0) {
						byte[] name = Converter.wcsToMbcs(path, true);
						long buffer = OS.g_malloc(name.length);
						C.memmove(buffer, name, name.length);
						GTK3.gtk_file_chooser_set_filename(window, buffer);
						OS.g_free(buffer);
						break;
					}
					OS.g_free(chosen);
					OS.g_signal_emit_by_name(window, Converter.wcsToMbcs("response", true), responses[next++]);
					break;
				}
				OS.g_list_free(list);
				if (next < responses.length && ++tries < 600) {
					display.timerExec(100, this);
				}
			}
		});
	}

	/** Runs the steps inside the event loop of the window or dialog that the caller opens next. */
	public static void whenOpen(final Step step) {
		Display.getDefault().asyncExec(() -> {
			try {
				step.run();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
	}

	public interface Step {
		void run() throws Exception;
	}

	/** Runs the step while the database cannot be reached: a database of that name is not there. */
	public static void withDatabaseDown(Step step) throws Exception {
		DbContext db = DbContext.getInstance();
		String url = db.getUrl();
		db.setUrl(url + "_brak");
		try {
			step.run();
		} finally {
			db.setUrl(url);
		}
	}

	/** Reads a private field of the program's own classes, such as a dialog's text box. */
	@SuppressWarnings("unchecked")
	public static <T> T field(Object owner, String name) throws Exception {
		Class<?> type = owner.getClass();
		while (true) {
			try {
				Field field = type.getDeclaredField(name);
				field.setAccessible(true);
				return (T) field.get(owner);
			} catch (NoSuchFieldException e) {
				type = type.getSuperclass();
				if (type == null) {
					throw e;
				}
			}
		}
	}

	/** Calls a method of the program's own classes that the windows reach through their events. */
	public static Object call(Object owner, String name) throws Exception {
		java.lang.reflect.Method method = owner.getClass().getDeclaredMethod(name);
		method.setAccessible(true);
		return method.invoke(owner);
	}

	/**
	 * Compiles a template from the working folder's reports/ and fills it as the print buttons do,
	 * and returns all the text on its pages.
	 */
	public static String fillReport(String report, java.util.Map<String, Object> parameters,
			net.sf.jasperreports.engine.JRDataSource dataSource) throws Exception {
		net.sf.jasperreports.engine.JasperReport compiled = net.sf.jasperreports.engine.JasperCompileManager
				.compileReport(System.getProperty("user.dir") + "/reports/" + report + ".jrxml");
		net.sf.jasperreports.engine.JasperPrint print = net.sf.jasperreports.engine.JasperFillManager
				.fillReport(compiled, parameters, dataSource);
		StringBuilder text = new StringBuilder();
		for (net.sf.jasperreports.engine.JRPrintPage page : print.getPages()) {
			for (net.sf.jasperreports.engine.JRPrintElement element : page.getElements()) {
				if (element instanceof net.sf.jasperreports.engine.JRPrintText) {
					text.append(((net.sf.jasperreports.engine.JRPrintText) element).getFullText()).append('\n');
				}
			}
		}
		return text.toString();
	}

	/** The open shell with this title: a dialog or window that a handler created itself. */
	public static Shell shell(String title) {
		for (Shell shell : Display.getDefault().getShells()) {
			if (!shell.isDisposed() && title.equals(shell.getText()) && shell.isVisible()) {
				return shell;
			}
		}
		throw new AssertionError("no open shell " + title);
	}

	/** The widgets of a type inside a composite, in the order they were created. */
	public static <T> java.util.List<T> widgets(org.eclipse.swt.widgets.Composite parent, Class<T> type) {
		java.util.List<T> result = new java.util.ArrayList<T>();
		for (org.eclipse.swt.widgets.Control child : parent.getChildren()) {
			if (type.isInstance(child)) {
				result.add(type.cast(child));
			}
			if (child instanceof org.eclipse.swt.widgets.Composite) {
				result.addAll(widgets((org.eclipse.swt.widgets.Composite) child, type));
			}
		}
		return result;
	}

	/** Presses the button with this text as a click does. */
	public static void press(org.eclipse.swt.widgets.Composite parent, String text) {
		for (org.eclipse.swt.widgets.Button button : widgets(parent, org.eclipse.swt.widgets.Button.class)) {
			if (text.equals(button.getText())) {
				button.notifyListeners(org.eclipse.swt.SWT.Selection, new org.eclipse.swt.widgets.Event());
				return;
			}
		}
		throw new AssertionError("no button " + text);
	}

	/** Selects a table row as a click does. */
	public static void select(org.eclipse.swt.widgets.Table table, int row) {
		table.setSelection(row);
		org.eclipse.swt.widgets.Event event = new org.eclipse.swt.widgets.Event();
		event.item = table.getItem(row);
		table.notifyListeners(org.eclipse.swt.SWT.Selection, event);
	}

	/** Saves a new active dictionary entry with a unique name, as the dictionary dialog does. */
	public static <D extends pl.lorrilin.ewplus.entity.dictionary.Dictionary> D saveEntry(D entry, String name) {
		entry.setName(unique(name));
		entry.setActive(true);
		new pl.lorrilin.ewplus.managers.DictionaryManager().saveDictionaryEntry(entry);
		return entry;
	}
}
