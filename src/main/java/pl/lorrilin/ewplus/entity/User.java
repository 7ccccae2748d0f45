/*
 * Maps one application user: login data, the role letters that switch menu items on, and the saved
 * layout strings. The persistence provider sets the id from the sequence on the first save.
 */
package pl.lorrilin.ewplus.entity;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

/**
 * Row of table uzytkownik ("user" is reserved in PostgreSQL). role holds the letters O, T, L and
 * A; guivalues and leftcolumnvalues keep the user's sash weights and list column widths.
 */
@Entity
@Table(name = "uzytkownik")
public class User {

	/**
	 * With allocationSize 1 each insert takes the next sequence value on its own, with no block
	 * reserved ahead. There is no setter, so the id stays null until the user is saved.
	 */
	@Id
	@SequenceGenerator(name = "seq_uzytkownik", sequenceName = "uzytkownik_id_seq", allocationSize = 1)
	@GeneratedValue(generator = "seq_uzytkownik")
	private Long id;

	private String name;
	private String pass;
	private String description;
	/**
	 * StartTest expects T to enable test card templates, L to enable loans, and A to enable
	 * dictionaries and parameters.
	 */
	private String role;
	/**
	 * Comma-separated numbers, as in LayoutTest's "1,3" for the sash weights and
	 * "50,60,70,80,90,100" for the widths of the list's six columns.
	 */
	private String guivalues;
	private String leftcolumnvalues;
	private boolean active;

	public Long getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPass() {
		return pass;
	}

	public void setPass(String pass) {
		this.pass = pass;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getRole() {
		return role;
	}

	public void setRole(String role) {
		this.role = role;
	}

	public String getGuivalues() {
		return guivalues;
	}

	public void setGuivalues(String guivalues) {
		this.guivalues = guivalues;
	}

	public String getLeftcolumnvalues() {
		return leftcolumnvalues;
	}

	public void setLeftcolumnvalues(String leftcolumnvalues) {
		this.leftcolumnvalues = leftcolumnvalues;
	}

	public void setActive(boolean active) {
		this.active = active;
	}
}
