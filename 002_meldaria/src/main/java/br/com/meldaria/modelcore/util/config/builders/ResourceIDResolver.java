/*
 * Looks up a legacy identifier for a stored resource ID by running the queLegacyResourceID.sql
 * query through the caller's JDBC wrapper; create an instance with getResolver, then call
 * buildLegacyResourceID.
 */
package br.com.meldaria.modelcore.util.config.builders;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;

import java.sql.ResultSet;

public class ResourceIDResolver {
	private String originalResourceID;
	
	public static ResourceIDResolver getResolver(String originalRsourceID) {
		ResourceIDResolver instance = new ResourceIDResolver();
		instance.setOriginalResourceID(originalRsourceID);
		return instance;
	}

	/**
	 * Binds originalResourceID to RESOURCEID and reads only the first row's VALOR column,
	 * returning null when no row comes back; releaseResources runs in the finally block even on
	 * either return.
	 */
	public String buildLegacyResourceID(JdbcWrapper jdbc) throws Exception {
		NativeSql nativeSql = null; 
		try {
			nativeSql = new NativeSql(jdbc, ResourceIDResolver.class, "queLegacyResourceID.sql");
			nativeSql.setNamedParameter("RESOURCEID", this.originalResourceID);
			ResultSet rs = nativeSql.executeQuery();
			if (rs.next())
				return rs.getString("VALOR"); 
			return null;
		} finally {					
			NativeSql.releaseResources(nativeSql);				
		}
	}	

	public String getOriginalResourceID() {
		return this.originalResourceID;
	}

	public void setOriginalResourceID(String originalResourceID) {
		this.originalResourceID = originalResourceID;
	}
}
