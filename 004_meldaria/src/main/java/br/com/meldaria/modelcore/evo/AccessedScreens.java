/*
 * Holds a resource id paired with an access count, as a plain mutable value with getters, setters
 * and no checks on either field.
 */
package br.com.meldaria.modelcore.evo;

public class AccessedScreens
{
	private String resourceId;
	private int accessCount;

	public AccessedScreens(String resourceId, int accessCount)
	{
		this.resourceId = resourceId;
		this.accessCount = accessCount;
	}

	public String getResourceId()
	{
		return resourceId;
	}

	public void setResourceId(String resourceId)
	{
		this.resourceId = resourceId;
	}

	public int getAccessCount()
	{
		return accessCount;
	}

	public void setAccessCount(int accessCount)
	{
		this.accessCount = accessCount;
	}
}
