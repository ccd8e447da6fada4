package br.com.meldaria.modelcore.filerepo.dto;

import br.com.meldaria.modelcore.filerepo.utils.FileRepoConstants;

import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;

/**
 * One file of a file field, as stored (in JSON) in the field of the record: display name, name in
 * the repository, size, type, folder, last change, download URL, an external link instead of a
 * stored file, and free properties (for example "fileNameTmp" and "contentType" of a new upload).
 */
public class FileInfo {

	private String name;
	private String internalName;
	private long size;
	private String type;
	private String path;
	private Timestamp lastModifiedDate;
	private String downloadURL;
	private String link;
	private Map<String, String> properties;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getInternalName() {
		return internalName;
	}

	public void setInternalName(String internalName) {
		this.internalName = internalName;
	}

	public void setSize(long size) {
		this.size = size;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public void setLastModifiedDate(Timestamp lastModifiedDate) {
		this.lastModifiedDate = lastModifiedDate;
	}

	public void setDownloadURL(String downloadURL) {
		this.downloadURL = downloadURL;
	}

	public String getLink() {
		return link;
	}

	public void setLink(String link) {
		this.link = link;
	}

	/**
	 * The value of the property, or null when it is not set.
	 */
	public String getProperty(String key) {
		return properties == null ? null : properties.get(key);
	}

	/**
	 * A repeated key keeps the last value.
	 */
	public void addProperty(String key, String value) {
		if (properties == null) {
			properties = new HashMap<>();
		}
		properties.put(key, value);
	}

	/**
	 * An external link: nothing of it is kept in the repository.
	 */
	public boolean isLink() {
		return link != null && !link.isEmpty();
	}

	/**
	 * A file of the old single-object format, kept in the table column and not in the repository.
	 */
	public boolean isLegacy() {
		return FileRepoConstants.SINGLE_FILE_LEGACY_NAME.equals(internalName);
	}

	/**
	 * Already in the repository, that is, it has its internal name; a new upload has not.
	 */
	public boolean isCreated() {
		return internalName != null && !internalName.isEmpty();
	}
}
