/*
 * Builds FileInfo objects through a fluent chain. newFileInfo() is the only way to get a builder,
 * each setter stores one value and returns the same builder, and build() copies every stored value
 * into a new FileInfo. Unset strings and the timestamp stay null, and size stays 0.
 */
package br.com.meldaria.modelcore.filerepo.builder;

import br.com.meldaria.modelcore.filerepo.dto.FileInfo;

import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;

public class FileInfoBuilder {

	private String downloadURL;
	private String name;
    private long size;
    private String type;
    private String internalName;
    private String path;
    private Timestamp lastModifiedDate;
    private String link;
    /**
     * The first property() call creates this map. A builder that never gets a property never
     * allocates it, and build() then skips the property copy.
     */
    private Map<String, String> properties;
    
    private FileInfoBuilder() {}
    
    public static FileInfoBuilder newFileInfo() {
    	return new FileInfoBuilder();
    }
    
    public FileInfoBuilder downloadURL(String downloadURL) {
    	this.downloadURL = downloadURL;
    	return this;
    }
    
    public FileInfoBuilder name(String name) {
    	this.name = name;
    	return this;
    }
    
    public FileInfoBuilder size(long size) {
    	this.size = size;
    	return this;
    }
    
    public FileInfoBuilder type(String type) {
    	this.type = type;
    	return this;
    }
    
    public FileInfoBuilder internalName(String internalName) {
    	this.internalName = internalName;
    	return this;
    }
    
    public FileInfoBuilder path(String path) {
    	this.path = path;
    	return this;
    }
    
    public FileInfoBuilder lastModifiedDate(Timestamp lastModifiedDate) {
    	this.lastModifiedDate = lastModifiedDate;
    	return this;
    }
    
    public FileInfoBuilder link(String link) {
    	this.link = link;
    	return this;
    }
    
    /**
     * Setting the same key again overwrites the earlier value, so the last call wins.
     */
    public FileInfoBuilder property(String key, String value) {
    	if (properties == null) {
    		this.properties = new HashMap<>();
    	}
    	properties.put(key, value);
    	return this;
    }
    
    /**
     * Each call returns a new FileInfo built from the current state, so one builder can produce
     * several objects. Properties reach the result through addProperty, in HashMap iteration
     * order.
     */
    public FileInfo build() {
    	FileInfo fileInfo = new FileInfo();
    	fileInfo.setName(this.name);
    	fileInfo.setDownloadURL(this.downloadURL);
    	fileInfo.setSize(this.size);
    	fileInfo.setLink(this.link);
    	fileInfo.setInternalName(this.internalName);
    	fileInfo.setType(this.type);
    	fileInfo.setLastModifiedDate(this.lastModifiedDate);
    	fileInfo.setPath(this.path);
    	if (properties != null) {
    		properties.forEach((k, v) -> fileInfo.addProperty(k, v));
    	}
    	return fileInfo;
    }
    
}
