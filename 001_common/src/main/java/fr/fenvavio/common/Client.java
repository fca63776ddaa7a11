/*
 * Plain mutable holder for five client settings. Every field starts at false or an empty string,
 * so a getter returns null only after a setter has stored null.
 */
package fr.fenvavio.common;

/**
 * Holds the client settings read by NDSXmlConfiguration.getClientConf().
 */
public class Client {
	private boolean auto = false;
	private boolean dhcpEnable = false;
	private String dhcpValue = "";
	private String version = "";
	/**
	 * Has its own getter and setter like the other fields, and starts empty rather than null.
	 */
	private String version_date = "";

	public boolean isAuto() {
		return auto;
	}

	public void setAuto(boolean auto) {
		this.auto = auto;
	}

	public boolean isDhcpEnable() {
		return dhcpEnable;
	}

	public void setDhcpEnable(boolean dhcpEnable) {
		this.dhcpEnable = dhcpEnable;
	}

	public String getDhcpValue() {
		return dhcpValue;
	}

	public void setDhcpValue(String dhcpValue) {
		this.dhcpValue = dhcpValue;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getVersion_date() {
		return version_date;
	}

	public void setVersion_date(String versionDate) {
		version_date = versionDate;
	}

}
