package pl.lorrilin.ewplus.application;

/**
 * Connection data of the database and the file storage folder. Application.loadProperties fills
 * it from config.properties; DBUpgrader, DBManager and DictionaryManager read it.
 */
public class DbContext {

	private static final DbContext instance = new DbContext();

	private String url;
	private String user;
	private String password;
	private String fileStorage;

	private DbContext() {
		//empty
	}

	public static DbContext getInstance() {
		return instance;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getFileStorage() {
		return fileStorage;
	}

	public void setFileStorage(String fileStorage) {
		this.fileStorage = fileStorage;
	}

	public String getDriver() {
		return "org.postgresql.Driver";
	}

	public String getLoggingLevel() {
		return "WARNING";
	}

	/**
	 * NULL rejects only a null id, so the dictionaries' "not set" entries with id 0 can be read
	 * and written.
	 */
	public String getIdValidation() {
		return "NULL";
	}
}
