/*
 * Holds one server's settings as strings, and each default stays until a setter replaces it.
 * NDSXmlConfiguration fills instances from XML child texts, which are null when a child is
 * missing, so a read can replace a default with null.
 */
package fr.fenvavio.common;

public class NDSServer {
	private String name = "";
	private String primary_address = "";
	/**
	 * Ports are kept as text with a default of "443" and are never parsed or range-checked here.
	 */
	private String primary_nvsPort = "443";
	private String secondary_address = "";
	private String secondary_nvsPort = "443";
	private String certificate = "";
	private String username = "";

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getCertificate() {
		return certificate;
	}

	public void setCertificate(String certificate) {
		this.certificate = certificate;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getUserpassword() {
		return userpassword;
	}

	public void setUserpassword(String userpassword) {
		this.userpassword = userpassword;
	}

	/**
	 * Although declared among the accessors, it is initialised with the other fields when an
	 * instance is created, so it starts empty like username.
	 */
	private String userpassword = "";

	public String getUpdateFile() {
		return updateFile;
	}

	public void setUpdateFile(String updateFile) {
		this.updateFile = updateFile;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getExec() {
		return exec;
	}

	public void setExec(String exec) {
		this.exec = exec;
	}

	/**
	 * Defaults that hold until a value is set: an update file path, version "0.0" and a jar name
	 * for exec.
	 */
	private String updateFile = "nds/version.xml";
	private String version = "0.0";
	private String exec = "nhds.jar";

	public String getPrimary_address() {
		return primary_address;
	}

	public void setPrimary_address(String primaryAddress) {
		primary_address = primaryAddress;
	}

	public String getPrimary_nvsPort() {
		return primary_nvsPort;
	}

	public void setPrimary_nvsPort(String primaryNvsPort) {
		primary_nvsPort = primaryNvsPort;
	}

	public String getSecondary_address() {
		return secondary_address;
	}

	public void setSecondary_address(String secondaryAddress) {
		secondary_address = secondaryAddress;
	}

	public String getSecondary_nvsPort() {
		return secondary_nvsPort;
	}

	public void setSecondary_nvsPort(String secondaryNvsPort) {
		secondary_nvsPort = secondaryNvsPort;
	}

}
