package pl.lorrilin.ewplus.application;

import java.util.HashMap;
import java.util.Map;

/**
 * The client's name and address from config.properties, printed at the top of every report.
 */
public class CompanyContext {

	private static final CompanyContext instance = new CompanyContext();

	private String name;
	private String street;
	private String town;

	private CompanyContext() {
		//empty
	}

	public static CompanyContext getInstance() {
		return instance;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getStreet() {
		return street;
	}

	public void setStreet(String street) {
		this.street = street;
	}

	public String getTown() {
		return town;
	}

	public void setTown(String town) {
		this.town = town;
	}

	/**
	 * A new map on every call, so each print adds its own parameters to it: NWFLD20 name,
	 * NWFLD21 street, NWFLD22 town.
	 */
	public Map<String, Object> getDataForPrint() {
		Map<String, Object> parameters = new HashMap<String, Object>();
		parameters.put("NWFLD20", name);
		parameters.put("NWFLD21", street);
		parameters.put("NWFLD22", town);
		return parameters;
	}
}
