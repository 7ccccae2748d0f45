package pl.lorrilin.ewplus.application;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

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
}
