/*
 * Returns the item's ARQUIVO blob as the exported content, with no packing or conversion.
 */
package br.com.meldaria.modelcore.snkstore;

import br.com.meldaria.jape.vo.DynamicVO;

public class SSModuloExporter extends SSTemplateExporter {
	
	@Override
	public byte[] export( DynamicVO itemVO ) throws Exception {
		return (byte[])itemVO.asBlob( "ARQUIVO" );
	}

}
