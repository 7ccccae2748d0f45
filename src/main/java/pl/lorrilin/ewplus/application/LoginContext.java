package pl.lorrilin.ewplus.application;

/**
 * The Class LoginContext.
 */
public class LoginContext {
	
	/** The id. */
	private long id;
	
	/** The name. */
	private String name;
	
	/** The description. */
	private String description;
	
	/** The guivalues. */
	private String guivalues;
	
	/** The leftcolumnvalues. */
	private String leftcolumnvalues;
	
	/** The role. */
	private String role;
	
	/**
	 * Days used for the yellow field. It is 7 when the setting cannot be read.
	 */
	private int yellowFieldDays;
	
	/**
	 * Characters offered through Ctrl-K.
	 */
	private String symbols;
	
	/**
	 * One of AUTO, END or MANU, according to the settings text. It is AUTO when the setting cannot
	 * be read.
	 */
	private String nextTestDateMode;

	
	/**
	 * Instantiates a new login context.
	 */
	private LoginContext() {
		//empty
	}
	
	/**
	 * The Instance class.
	 */
	private static class Instance {
		
		/** The singleton. */
		private static final LoginContext instance = new LoginContext();
	}
	
	/**
	 * Gets the single instance of LoginContext.
	 *
	 * @return single instance of LoginContext
	 */
	public static LoginContext getInstance() {
		// The holder idiom creates the single instance on first use, and class loading makes that
		// creation thread-safe. All callers share one logged-in user for the whole process.
		return Instance.instance;
	}
	
	/**
	 * Gets the id.
	 *
	 * @return the id
	 */
	public long getId() {
		return id;
	}
	
	/**
	 * Sets the id.
	 *
	 * @param id the new id
	 */
	public void setId(long id) {
		this.id = id;
	}
	
	/**
	 * Gets the name.
	 *
	 * @return the name
	 */
	public String getName() {
		return name;
	}
	
	/**
	 * Sets the name.
	 *
	 * @param name the new name
	 */
	public void setName(String name) {
		this.name = name;
	}
	
	/**
	 * Gets the description.
	 *
	 * @return the description
	 */
	public String getDescription() {
		return description;
	}
	
	/**
	 * Sets the description.
	 *
	 * @param description the new description
	 */
	public void setDescription(String description) {
		this.description = description;
	}
	
	/**
	 * Gets the guivalues.
	 *
	 * @return the guivalues
	 */
	public String getGuivalues() {
		return guivalues;
	}
	
	/**
	 * Sets the guivalues.
	 *
	 * @param guivalues the new guivalues
	 */
	public void setGuivalues(String guivalues) {
		// Sash weights as "left,right", for example "2,3". Application falls back to 2:3 when they
		// cannot be parsed.
		this.guivalues = guivalues;
	}
	
	/**
	 * Gets the leftcolumnvalues.
	 *
	 * @return the leftcolumnvalues
	 */
	public String getLeftcolumnvalues() {
		return leftcolumnvalues;
	}
	
	/**
	 * Sets the leftcolumnvalues.
	 *
	 * @param leftcolumnvalues the new leftcolumnvalues
	 */
	public void setLeftcolumnvalues(String leftcolumnvalues) {
		this.leftcolumnvalues = leftcolumnvalues;
	}
	
	/**
	 * Gets the role.
	 *
	 * @return the role
	 */
	public String getRole() {
		return role;
	}
	
	/**
	 * Sets the role.
	 *
	 * @param role the new role
	 */
	public void setRole(String role) {
		this.role = role;
	}
	
	/**
	 * Checks if is admin.
	 *
	 * @return true, if is admin
	 */
	public boolean isAdmin() {
		// The role is a string of letter flags, so a user may hold several. For example, "AT" is
		// both admin and tester. A null role throws NullPointerException.
		return role.contains("A");
	}
	
	/**
	 * Checks if is operator.
	 *
	 * @return true, if is operator
	 */
	public boolean isOperator() {
		return role.contains("O");
	}
	
	/**
	 * Checks if is tester.
	 *
	 * @return true, if is tester
	 */
	public boolean isTester() {
		return role.contains("T");
	}
	
	/**
	 * Checks if is loaner.
	 *
	 * @return true, if is loaner
	 */
	public boolean isLoaner() {
		return role.contains("L");
	}

	public int getYellowFieldDays() {
		return yellowFieldDays;
	}

	public void setYellowFieldDays(int yellowFieldDays) {
		this.yellowFieldDays = yellowFieldDays;
	}

	public String getSymbols() {
		return symbols;
	}

	public void setSymbols(String symbols) {
		this.symbols = symbols;
	}

	public String getNextTestDateMode() {
		return nextTestDateMode;
	}

	public void setNextTestDateMode(String nextTestDateMode) {
		this.nextTestDateMode = nextTestDateMode;
	}
}
