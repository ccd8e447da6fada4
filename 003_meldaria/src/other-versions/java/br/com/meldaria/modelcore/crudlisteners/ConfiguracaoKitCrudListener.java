/*
 * Blocks updating a kit configuration when the parameter com.configuracao.kit.independente is on
 * and EXPLODCOMP is "N", if some product with TIPOKIT "D" points at this configuration. The
 * exception message names that product and aborts the update.
 */
package br.com.meldaria.modelcore.crudlisteners;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.CRUDServiceListenerAdapter;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;

import com.meldaria.util.JdbcUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;

public class ConfiguracaoKitCrudListener extends CRUDServiceListenerAdapter {
	
	/**
	 * TIPOKIT value that the error message calls the standard composition kit type.
	 */
	private final static String TIPO_KIT_PADRAO = "D";

	@Override
	public void beforeUpdate(final DynamicVO confKitVO) throws Exception{
		// The parameter is read again on every update.
		boolean confKitInd = MGECoreParameter.getParameterAsBoolean("com.configuracao.kit.independente");
		
		// A null EXPLODCOMP is not "N", so no check runs.
		if (confKitInd && "N".equals(confKitVO.asString("EXPLODCOMP"))){
			// Não é permitido explodir a composição do kit, por isso será verificado se produto padrão da configuração não é do tipo kit padrão.
			buscaProdPadraoDaConf(confKitVO);
		}
	}
	
	private void buscaProdPadraoDaConf(final DynamicVO confKitVO) throws Exception{
		JdbcWrapper jdbc = null;
		ResultSet rset = null;
		try{
			// Essa query irá buscar o nome do produto da configuração que estiver como Tipo kit = Padrão.
			BigDecimal codKit = confKitVO.asBigDecimal("CODCONFKIT");
			// A zero code is rejected before any query runs.
			if (codKit.compareTo(BigDecimal.ZERO) == 0)
				throw new Exception("Não foi possível carregar o código da configuração atual.");
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();
			NativeSql queProdPadraoConf = new NativeSql(jdbc);
			// Grouping by DESCRPROD gives one row per distinct description with its lowest code;
			// only the first row is read, so the message names a single product even if several
			// match.
			queProdPadraoConf.appendSql("SELECT MIN(CODPROD) AS CODPROD, DESCRPROD ");
			queProdPadraoConf.appendSql("FROM TGFPRO ");
			queProdPadraoConf.appendSql(" WHERE TIPOKIT = '"+TIPO_KIT_PADRAO);
			queProdPadraoConf.appendSql("' AND CODCONFKIT = ?");
			queProdPadraoConf.appendSql(" GROUP BY DESCRPROD");
			queProdPadraoConf.addParameter(codKit);
			rset = queProdPadraoConf.executeQuery();
			StringBuilder msg = new StringBuilder();
			// No matching row lets the update go ahead.
			if(rset.next() && rset.getBigDecimal("CODPROD") != null){
				msg.append("Não é possível alterar a configuração, pois a mesma está relacionada ao produto: ");
				msg.append("'"+rset.getBigDecimal("CODPROD"));
				msg.append(" - ");
				msg.append((rset.getString("DESCRPROD").trim())+"'");
				msg.append(" que possui tipo kit 'Composição Padrão', sendo necessária a explosão de componentes.");
				throw new Exception(msg.toString());
			}
		}finally{
			// The result set is closed before the session on both the normal and the exception
			// path.
			JdbcUtils.closeResultSet(rset);
			JdbcWrapper.closeSession(jdbc);
		}
	}
}
