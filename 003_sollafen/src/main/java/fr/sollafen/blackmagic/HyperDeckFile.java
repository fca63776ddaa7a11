package fr.sollafen.blackmagic;

/**
 * A file found on a HyperDeck by {@link HyperDeckStudioFTPClient#listFiles()}: its name, its size in
 * bytes and the top-level directory (path) holding it.
 */
public class HyperDeckFile {

	private String hyperDeckAddress;
	private String name;
	private long size;
	private String path;

	public void setHyperDeckAddress(String hyperDeckAddress) {
		this.hyperDeckAddress = hyperDeckAddress;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public long getSize() {
		return size;
	}

	public void setSize(long size) {
		this.size = size;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

}
