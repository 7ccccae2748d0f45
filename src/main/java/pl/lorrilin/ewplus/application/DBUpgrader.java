package pl.lorrilin.ewplus.application;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs once at startup, before login. It reads the schema version and runs every step from that
 * version onward.
 */
public class DBUpgrader {
	public DBUpgrader() throws SQLException {
		Connection connection = getConnection();
		List<String> statements = new ArrayList<>();
		Statement stmt;
		ResultSet rs;
		stmt = connection.createStatement();
		// The version lives in the ustawienia row with id 0. If there are several rows the last
		// one wins, and if there is none, "1.2" is assumed.
		rs = stmt.executeQuery("select nazwa, wartosc from ustawienia where id=0 ");
		
		//assume default
		String version = "1.2";
		while(rs.next()) {
            version = rs.getString("wartosc");
        }
		
		// cases fall through so that every later upgrade step is applied as well
		switch (version) {
			case "1.2": 
				// The 1.2 steps add each column only if it is missing, and the version row if
				// there is none, so that the steps below move it forward.
				statements.add("insert into ustawienia select 0, 'Wersja bazy danych', '1.2', 'Text' where not exists (select id from ustawienia where id = 0);");
				statements.add("DO $$ BEGIN IF not EXISTS (SELECT column_name FROM information_schema.columns WHERE table_schema='public' and table_name='badanie' and column_name='instrukcjasprawdzenia') THEN ALTER TABLE badanie ADD COLUMN instrukcjasprawdzenia text; END IF; END $$");
				statements.add("DO $$ BEGIN IF not EXISTS (SELECT column_name FROM information_schema.columns WHERE table_schema='public' and table_name='badanie' and column_name='warunkisrodowiskowe') THEN ALTER TABLE badanie ADD COLUMN warunkisrodowiskowe text; END IF; END $$");
				statements.add("DO $$ BEGIN IF not EXISTS (SELECT column_name FROM information_schema.columns WHERE table_schema='public' and table_name='badanie' and column_name='wzorce') THEN ALTER TABLE badanie ADD COLUMN wzorce text; END IF; END $$");
				statements.add("DO $$ BEGIN IF not EXISTS (SELECT column_name FROM information_schema.columns WHERE table_schema='public' and table_name='grupawyposazenia' and column_name='instrukcjasprawdzenia') THEN ALTER TABLE grupawyposazenia ADD COLUMN instrukcjasprawdzenia text; END IF; END $$");
				statements.add("DO $$ BEGIN IF not EXISTS (SELECT column_name FROM information_schema.columns WHERE table_schema='public' and table_name='grupawyposazenia' and column_name='wzorce') THEN ALTER TABLE grupawyposazenia ADD COLUMN wzorce text; END IF; END $$");
			case "1.3": 
				// From 1.3 on, each step first moves the version row forward. Its inserts and
				// ALTER are unguarded, so they rely on the version row to run only once: all the
				// statements run in one transaction, so a failed one leaves the version as it was.
				statements.add("update ustawienia set wartosc = '1.4' where id = 0;");
				statements.add("insert into ustawienia values (2, 'Symbole dost\u0119pne przez Ctrl-K', '°±÷μηΔσλ≤α≥∞πΩ', 'Text');");
			case "1.4": 
				statements.add("update ustawienia set wartosc = '1.5' where id = 0;");
				statements.add("insert into ustawienia values (3, 'Tryb daty nast\u0119pnego badania (AUTO, END, MANU)', 'AUTO', 'Text');");
				statements.add("ALTER TABLE element ADD COLUMN nexttestmode text;");
				statements.add("update element set nexttestmode = 'AUTO';");
		}
		
		// Statements run one by one in list order. The first failure throws SQLException to
		// Application.open(), the remaining statements are not run and none is committed.
		connection.setAutoCommit(false);
		try {
			for(String sql : statements) {
				stmt = connection.createStatement();
				stmt.executeUpdate(sql);
			}
			connection.commit();
		} finally {
			connection.close();
		}
	}
	
	/**
	 * Returns null if the PostgreSQL driver is missing. A failed connection throws its
	 * SQLException, which tells why.
	 */
	private Connection getConnection() throws SQLException {
		try {
 			Class.forName("org.postgresql.Driver");
		} catch (ClassNotFoundException e) {
 			System.out.println("No PostgreSQL JDBC Driver. Include it in your library path.");
 			e.printStackTrace();
 			return null;
		}
		Connection connection = null;
		try {
			connection = DriverManager.getConnection(
					DbContext.getInstance().getUrl(), DbContext.getInstance().getUser(),
					DbContext.getInstance().getPassword());
		} catch (SQLException e) {
			System.out.println("Connection failed.");
			e.printStackTrace();
			throw e;
		}
		return connection;
	}
}
