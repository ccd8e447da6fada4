/*
 * Lists the units a product can be handled in: its base unit from TGFPRO with quantity 1, plus its
 * active alternative units from TGFVOA with their conversion factors. loadCustomData reads the
 * product code, and optionally a unit filter, from the finder values. It runs a UNION native
 * select through the CRUD facade held by the current HTTP request and builds one Volume value
 * object per row with a transient QUANTIDADE. visitMetadata adds VolumeAlternativo's QUANTIDADE
 * field so that column can be shown.
 */
package br.com.meldaria.modelcore.pesquisa.listener;

import br.com.meldaria.jape.dao.EntityPrimaryKey;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.facades.DWFCRUDFacade;
import br.com.meldaria.modelcore.facades.DWFUtilsFacade;
import br.com.meldaria.modelcore.facades.DWFUtilsFacadeHome;
import br.com.meldaria.modelcore.facades.MGEFrontFacade;
import br.com.meldaria.modelcore.helper.pesquisa.PesquisaHelper;
import br.com.meldaria.modelcore.metadata.FieldMetadata;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.ServiceLocator;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;

public class UnidadeAlternativaPesquisaListener extends PesquisaHelper.Html5PesquisaListenerAdapter {
	public Collection<DynamicVO> loadCustomData(FinderWrapper finder) throws Exception {
		DWFCRUDFacade crudFacade = null;
		Collection<DynamicVO> result = new ArrayList<DynamicVO>();
		int paramsSize = finder.getValues() != null ? finder.getValues().length : 0;
		// At least one value is required; with none, an IllegalStateException is registered under
		// CORE_E06259 and thrown.
		if (paramsSize == 0) {
			throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E06259", new IllegalStateException("Erro interno: UnidadeAlternativaPesquisaListener precisa de parametros."));
		}
		// With two or more values, index 0 is the unit filter and index 1 the product; with a
		// single value it is the product and no unit filter applies. Values past index 1 are not
		// read.
		BigDecimal codProd = (BigDecimal) (paramsSize > 1 ? finder.getValues()[1] : finder.getValues()[0]);
		String codVol = (String) (paramsSize > 1 ? finder.getValues()[0] : "");

		// Order follows the placeholders in each UNION branch: product, then the unit for the
		// equality test and its upper case for LIKE. For example, values ["cx", 10] give [10,
		// "cx", "CX", 10, "cx", "CX"], and a single value 10 gives [10, 10].
		Collection parameter = (paramsSize > 1) ? 
				Arrays.asList(new Serializable[] { codProd, codVol, codVol.toUpperCase(), codProd, codVol, codVol.toUpperCase() }) :
			    Arrays.asList(new BigDecimal[]{codProd, codProd});

		crudFacade = (DWFCRUDFacade) this.getMGEFrontFacade().getDWFCrudFacade();
		StringBuffer sqlBuffer = new StringBuffer();
		sqlBuffer.append("SELECT VOL.CODVOL ");
		sqlBuffer.append("  , VOL.DESCRVOL ");
		sqlBuffer.append("  , 1.0  AS QTD ");
		sqlBuffer.append(" FROM TGFVOL VOL ");
		sqlBuffer.append(" WHERE EXISTS( SELECT 1 FROM TGFPRO PRO WHERE PRO.CODPROD = ? AND PRO.CODVOL = VOL.CODVOL ) ");
		sqlBuffer.append(paramsSize > 1 ? " AND (VOL.CODVOL = ? OR VOL.CODVOL LIKE ?) " : "");
		sqlBuffer.append(" UNION ");
		sqlBuffer.append(" SELECT DISTINCT VOL.CODVOL ");
		sqlBuffer.append(" , VOL.DESCRVOL AS LOONOME ");
		// QTD is 1 when no quantity is set, 1/QUANTIDADE when DIVIDEMULTIPLICA is 'D', and
		// otherwise QUANTIDADE itself; for example, 12 with 'D' becomes 1/12.
		sqlBuffer.append(" , CASE WHEN VOA.QUANTIDADE IS NULL THEN 1 WHEN VOA.DIVIDEMULTIPLICA = 'D' THEN 1/VOA.QUANTIDADE ELSE VOA.QUANTIDADE END AS QTD ");
		sqlBuffer.append(" FROM TGFVOL VOL ");
		sqlBuffer.append("   , TGFVOA VOA ");
		sqlBuffer.append(" WHERE VOA.CODPROD = ? ");
		sqlBuffer.append(paramsSize > 1 ? " AND (VOL.CODVOL = ? OR VOL.CODVOL LIKE ?) " : "");
		sqlBuffer.append("   AND VOA.ATIVO = 'S' ");
		sqlBuffer.append("   AND VOA.CODVOL = VOL.CODVOL ");
		// Sorts the combined result by CODVOL; UNION also drops rows that repeat across both
		// branches.
		sqlBuffer.append(" ORDER BY 1 ");

		Collection unidades = crudFacade.runNativeSelect(sqlBuffer.toString(), parameter, 0);

		if (!unidades.isEmpty()) {
			// A single default Volume object is cloned for each row, so every result starts from
			// the same defaults.
			DynamicVO baseVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().getDefaultValueObjectInstance("Volume");
			Iterator ite = unidades.iterator();
			while (ite.hasNext()) {
				Object[] unidade = (Object[]) ite.next();
				DynamicVO dynamicVO = baseVO.buildClone();
				// Rows are keyed by CODVOL alone, taken from the first select column.
				EntityPrimaryKey pk = new EntityPrimaryKey(new Object[] { unidade[0] });
				dynamicVO.setPrimaryKey(pk);
				dynamicVO.setAceptTransientProperties(true);
				dynamicVO.setProperty("CODVOL", unidade[0]);
				dynamicVO.setProperty("DESCRVOL", unidade[1]);
				// The third column, QTD, is exposed as QUANTIDADE, the field added by
				// visitMetadata.
				dynamicVO.setProperty("QUANTIDADE", unidade[2]);
				result.add(dynamicVO);
			}
		}

		return result;
	}

	public void visitMetadata(Collection<FieldMetadata> fieldsMetadata) throws Exception {

		DWFUtilsFacade utilsFacade = this.getDWFUtilsFacade();
		FieldMetadata field = utilsFacade.getCampo("VolumeAlternativo", "QUANTIDADE");
		field.setDescription(field.getDescription());
		fieldsMetadata.add(field);

	}

	private MGEFrontFacade getMGEFrontFacade() {
		// The front facade is read from a request attribute keyed by the class name, so this works
		// only inside a request that stored it.
		MGEFrontFacade result = (MGEFrontFacade) ServiceContext.getCurrent().getHttpRequest().getAttribute(MGEFrontFacade.class.getName());
		return result;
	}

	private DWFUtilsFacade getDWFUtilsFacade() throws Exception {
		// A new facade is created from the home at this JNDI name on every call.
		DWFUtilsFacadeHome home = (DWFUtilsFacadeHome) ServiceLocator.getHome("mge/modelcore/ejb/session/DWFUtilsFacade", DWFUtilsFacadeHome.class);
		return home.create();
	}
}
