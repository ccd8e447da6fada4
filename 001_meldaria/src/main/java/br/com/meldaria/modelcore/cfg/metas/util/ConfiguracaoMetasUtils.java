/*
 * Static helpers that validate goal (meta) configurations and read who may change them.
 * ValidarLimitacoes is the entry point for single-interval limits. It rejects dimensions filled on
 * both records, then, for an active configuration, checks each TipoMeta operation type. Failures
 * are BusinessExceptions registered through SKError with a CORE_E code and a localized message
 * from the ConfiguracaoMetasListener bundle.
 */
package br.com.meldaria.modelcore.cfg.metas.util;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.auth.MGEAuthorizationManager;
import br.com.meldaria.modelcore.comercial.util.TipoOperacaoUtils;
import br.com.meldaria.modelcore.dwfdata.listeners.tgf.ConfiguracaoMetasListener;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.I18nServerSideBundle;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.BusinessException;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.jdom.Element;

public class ConfiguracaoMetasUtils
{
	/**
	 * Order here fixes the order of names returned by getListaCamposSignificativos; each name is
	 * read as an int from the configuration VO.
	 */
	public static final String[] camposDisponiveis = {"EMPRESA", "CODPARC", "DATA", "LOCAL", "REGIAO", "PRODUTO", "GRUPO", "CENTRORESULTADO", "NATUREZA", "UF", "CIDADE", "PAIS", "PERFIL", "VENDITEM", "EXECUTANTE", "VENDEDOR", "PROJETO", "MARCA", "GRUPONAT", "CODGER"};
	private static final String ESPECIAIS = "EPC";
	/**
	 * An isSup value equal to this grants access in temAcessosEspeciais without checking child
	 * elements.
	 */
	private static final String ACESSO_SUP = "S";
	
	public static void ValidarLimitacoes(DynamicVO configMetaVO, DynamicVO limitIntervalUnicoVO) throws Exception
	{
		// Each pair check rejects a dimension with a nonzero code on both records. For example,
		// EMPRESA 1 on the configuration and EMPRESA 2 on the limit throws CORE_E02644, while zero
		// on either side passes; the first failure stops the method.
		if (configMetaVO.asInt("EMPRESA") != 0 && limitIntervalUnicoVO.asInt("EMPRESA") != 0)
			throw (BusinessException) SKError.registry(TSLevel.ERROR, "CORE_E02644", new BusinessException(I18nServerSideBundle.getString("msglimitEmpresa", ConfiguracaoMetasListener.class) + "."));

		if (configMetaVO.asInt("CODPARC") != 0 && limitIntervalUnicoVO.asInt("CODPARC") != 0)
			throw (BusinessException) SKError.registry(TSLevel.ERROR, "CORE_E02645", new BusinessException(I18nServerSideBundle.getString("msglimitParceiro", ConfiguracaoMetasListener.class) + "."));

		// The limit record uses different column names here, CODCENCUS for centro de resultado
		// and, below, CODPROJ for projeto.
		if (configMetaVO.asInt("CENTRORESULTADO") != 0 && limitIntervalUnicoVO.asInt("CODCENCUS") != 0)
			throw (BusinessException) SKError.registry(TSLevel.ERROR, "CORE_E02646", new BusinessException(I18nServerSideBundle.getString("msglimitCentroResul", ConfiguracaoMetasListener.class) + "."));
		
		if (configMetaVO.asInt("PROJETO") != 0 && limitIntervalUnicoVO.asInt("CODPROJ") != 0)
			throw (BusinessException) SKError.registry(TSLevel.ERROR, "CORE_E02647", new BusinessException(I18nServerSideBundle.getString("msglimitProjeto", ConfiguracaoMetasListener.class) + "."));
		
		Collection<DynamicVO> tipoMetasVO = configMetaVO.asCollection("TipoMeta");
		// Operation types are checked only for an active configuration with at least one TipoMeta
		// row.
		if (configMetaVO.asBoolean("ATIVO") && tipoMetasVO != null && !tipoMetasVO.isEmpty())
			for (DynamicVO tipoMetaVO : tipoMetasVO)
			{
				DynamicVO topVO = TipoOperacaoUtils.getTopVO(tipoMetaVO.asBigDecimal("CODTIPOPER"));
				// The type check runs before the date query, so an unsupported movement type fails
				// without touching the database.
				validaTopIntervaloUnico(topVO);
				validaDataIncialIntervaloUnicoTOP(configMetaVO.asBigDecimal("CODMETA"), topVO, limitIntervalUnicoVO.asTimestamp("DTINIC"));
			}
	}
			
	
	public static void validaDataIncialIntervaloUnicoTOP(BigDecimal codMeta, DynamicVO topVO, Timestamp dtInicial) throws Exception
	{

		JdbcWrapper jdbc = null;
		NativeSql query = null;

		try
		{
			// The finally block releases the query and closes this session on every path,
			// including the thrown business errors.
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			query = new NativeSql(jdbc);

			query.setNamedParameter("CODMETA", codMeta);
			query.setNamedParameter("CODTIPOPER", topVO.asBigDecimal("CODTIPOPER"));
			query.setNamedParameter("DAT", dtInicial);
			   
			ResultSet rs = null;
			if ("I".equals(topVO.asString("TIPMOV")))
			{
				query.loadSql(ConfiguracaoMetasListener.class, "ConfiguracaoMetasListener_queValFin.sql");
				rs = query.executeQuery();
				if (rs.next() && rs.getInt("QTD") > 0)				
					throw (BusinessException) SKError.registry(TSLevel.ERROR, "CORE_E02649", new BusinessException(I18nServerSideBundle.getString("msgExisteFinDataInicial", ConfiguracaoMetasListener.class, topVO.asBigDecimal("CODTIPOPER"), topVO.asString("DESCROPER")) + "."));								
				rs.close();
			}
			else
			{
				query.loadSql(ConfiguracaoMetasListener.class, "ConfiguracaoMetasListener_queValCFGI.sql");
				rs = query.executeQuery();
				if (rs.next() && rs.getInt("QTD") > 0)				
					throw (BusinessException) SKError.registry(TSLevel.ERROR, "CORE_E02648", new BusinessException(I18nServerSideBundle.getString("msgExistPeNoDevDataInicial", ConfiguracaoMetasListener.class, topVO.asBigDecimal("CODTIPOPER"), topVO.asString("DESCROPER")) + "."));								
				rs.close();
			}

		}
		finally
		{
			NativeSql.releaseResources(query);
			JdbcWrapper.closeSession(jdbc);
		}
	}

	
	public static boolean ehIntervaloUnico(DynamicVO configVO)
	{		
		// compareTo ignores scale, so PERIODO 10 and 10.00 both return true, and a null PERIODO
		// reads as zero and returns false.
		return BigDecimal.TEN.compareTo(configVO.asBigDecimalOrZero("PERIODO")) == 0;	      
	}
	
	public static void validaTopIntervaloUnico(DynamicVO topVO) throws BusinessException
	{
		// Passes when TIPMOV is found in the list string, for example V; a value such as Q is
		// absent and throws CORE_E02650.
		if ("O-C-E-I-P-V-D".indexOf(topVO.asString("TIPMOV")) < 0)
			throw (BusinessException) SKError.registry(TSLevel.ERROR, "CORE_E02650", new BusinessException(I18nServerSideBundle.getString("msgPeriodoMetaIntervalo", ConfiguracaoMetasListener.class, topVO.asBigDecimal("CODTIPOPER"), topVO.asString("DESCROPER")) + "."));
	}

	public static void validaMetaSimplicada(DynamicVO vo) throws BusinessException
	{
		// A null SIMPLIFICADA passes, while V, G or P throws CORE_E02651.
		if (vo.asString("SIMPLIFICADA") != null && "V-G-P".indexOf(vo.asString("SIMPLIFICADA")) > -1)
			throw (BusinessException) SKError.registry(TSLevel.ERROR, "CORE_E02651", new BusinessException(I18nServerSideBundle.getString("metaSimpNaoModif", ConfiguracaoMetasListener.class) + "."));
	}
	
	public static boolean temAcessosEspeciais() throws Exception {
		ServiceContext ctx = ServiceContext.getCurrent();
		
		// The lookup uses the current resource and the logged user, which is zero when no
		// authentication is present.
		Element element = MGEAuthorizationManager.getAuthorizationConfig(ctx.getResourceId(), getCodUsuarioLogado(), false);
		if(ACESSO_SUP.equals(element.getAttribute("isSup").getValue())) {
			return true;
		}else {
		    // For non-supervisors, the first child named EPC decides through its status attribute;
		    // with no such child the method returns false.
		    List<Element> listElement = element.getChildren();
		    for (Element ite : listElement) 
		        if(ESPECIAIS.equals(XMLUtils.getAttributeAsString(ite, "name"))) {
		        	return XMLUtils.getAttributeAsBoolean(ite, "status");
		        }
		}
		return false;
	}
	
	public static BigDecimal getCodUsuarioLogado(){
		AuthenticationInfo authInfo = AuthenticationInfo.getCurrentOrNull();

		if (authInfo != null)
			return authInfo.getUserID();
		else
			return BigDecimal.ZERO;
	}

	public static Collection<String> getListaCamposSignificativos(DynamicVO configMetaVO) {
		Collection<String> campos = new ArrayList<String>();
		// Keeps fields above zero in array order. For example, EMPRESA 1 and PRODUTO 3 with the
		// rest zero yields EMPRESA, PRODUTO, and an all-zero VO yields an empty list.
		for (int i = 0; i < camposDisponiveis.length; i++) {
			if (configMetaVO.asInt(camposDisponiveis[i]) > 0) {
				campos.add(camposDisponiveis[i]);
			}
		}
		return campos;
	}

}
