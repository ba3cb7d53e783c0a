package net.cyraren.teenotifier.to;

/**
 * Tienda en la que se vende una camiseta
 */
public class Marketplace {

	private String code;

	private String description;

	public Marketplace() {
	}

	public Marketplace(String code, String description) {
		this.code = code;
		this.description = description;
	}

	public String getCode() {
		return code;
	}

	public String getDescription() {
		return description;
	}
}
