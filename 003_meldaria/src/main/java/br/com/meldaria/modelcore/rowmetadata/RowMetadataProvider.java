/*
 * Contract for per-row metadata providers: set up with arguments and a JDBC wrapper, queried per
 * row as XML or JSON, then released; getId names the provider.
 */
package br.com.meldaria.modelcore.rowmetadata;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.vo.DynamicVO;

import org.jdom.Element;

public interface RowMetadataProvider {
	
	public void initialize(RowMetadataProviderArguments arguments, JdbcWrapper jdbc);
	public void releaseResources();
	
	public String getId();
	public RowMetadataProviderArguments getArguments();
	
	public Element asXML(DynamicVO row);
	public String asJson(DynamicVO row);

}
