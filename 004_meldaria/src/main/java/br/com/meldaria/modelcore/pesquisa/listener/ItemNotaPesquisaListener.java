/*
 * Lets the item search filter and show the header's NUMNOTA, CODPARC and SERIENOTA as if they were
 * item columns. visitMetadata adds the three header fields as searchable columns. beforeFind
 * rewrites references to them as this.X into the CabecalhoNota-> path. afterResult copies the
 * header values back onto each row under the plain names.
 */
package br.com.meldaria.modelcore.pesquisa.listener;

import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.helper.pesquisa.PesquisaHelper;
import br.com.meldaria.modelcore.metadata.DataDictionaryUtils;
import br.com.meldaria.modelcore.metadata.FieldMetadata;

import com.meldaria.util.CollectionUtils;
import com.meldaria.util.StringUtils;

import java.util.Collection;

public class ItemNotaPesquisaListener extends PesquisaHelper.Html5PesquisaListenerAdapter {

	public void beforeFind(FinderWrapper finder) throws Exception {

		// Rewriting is skipped when getEmptyAsNull yields null for the where clause, so a finder
		// without a filter is left untouched.
		if (StringUtils.getEmptyAsNull(finder.getWhere()) != null) {
			StringBuffer where = new StringBuffer(finder.getWhere());
			StringUtils.replaceString("this.NUMNOTA", "CabecalhoNota->NUMNOTA", where, true);
			StringUtils.replaceString("this.CODPARC", "CabecalhoNota->CODPARC", where, true);
			StringUtils.replaceString("this.SERIENOTA", "CabecalhoNota->SERIENOTA", where, true);
			finder.setWhere(where.toString());
		}
	}

	@Override
	public void afterResult(Collection<DynamicVO> vos) throws Exception {
		if (CollectionUtils.isNotEmpty(vos)) {
			for (DynamicVO vo : vos) {
				// Enabled before the copies below so the value object takes the header values
				// under the plain field names.
				vo.setAceptTransientProperties(true);
				vo.setProperty("NUMNOTA", vo.getProperty("CabecalhoNota.NUMNOTA"));
				vo.setProperty("CODPARC", vo.getProperty("CabecalhoNota.CODPARC"));
				vo.setProperty("SERIENOTA", vo.getProperty("CabecalhoNota.SERIENOTA"));
			}
		}
	}

	@Override
	public void visitMetadata(Collection<FieldMetadata> fieldsMetadata) throws Exception {
		String[] fields = new String[] { "NUMNOTA", "CODPARC", "SERIENOTA" };
		for (String fieldName : fields) {
			// Metadata is taken from CabecalhoNota, so the added columns carry the header's
			// definitions, and setCanSearch makes them usable as filters.
			FieldMetadata fm = DataDictionaryUtils.getFieldMetadata("CabecalhoNota", fieldName);
			fm.setCanSearch(true);
			fieldsMetadata.add(fm);
		}
	}
}
