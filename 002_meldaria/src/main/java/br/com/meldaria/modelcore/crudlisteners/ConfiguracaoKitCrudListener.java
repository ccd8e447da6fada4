/*
 * When the independent-kit parameter is on, blocks updates of a kit configuration that does not
 * explode components if a product with the default kit type still uses it. beforeUpdate checks the
 * parameter and the EXPLODCOMP flag. buscaProdPadraoDaConf then queries TGFPRO and throws a
 * registered CORE_E04505 error naming the product, which propagates out of beforeUpdate. The
 * result set and session are released in finally whether or not it throws.
 */
package br.com.meldaria.modelcore.crudlisteners;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.CRUDServiceListenerAdapter;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.JdbcUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;

public class ConfiguracaoKitCrudListener extends CRUDServiceListenerAdapter {
    private static final String TIPO_KIT_PADRAO = "D";

    @Override
    public void beforeUpdate(DynamicVO confKitVO)
            throws Exception {

        // Both conditions must hold: with the parameter off, or with EXPLODCOMP anything other
        // than 'N' (null included), the check is skipped.
        boolean confKitInd = MGECoreParameter.getParameterAsBoolean("com.configuracao.kit.independente");

        if (confKitInd && "N".equals(confKitVO.asString("EXPLODCOMP"))) //para configurações consideradas independente
            buscaProdPadraoDaConf(confKitVO);

    }

    private void buscaProdPadraoDaConf(DynamicVO confKitVO)
            throws Exception {
        JdbcWrapper jdbc = null;
        ResultSet rset = null;
        try {
            BigDecimal codKit = confKitVO.asBigDecimal("CODCONFKIT");

            // A zero code means no configuration code was loaded, so it is reported as CORE_E04504
            // instead of being used in the query.
            if (codKit.compareTo(BigDecimal.ZERO) == 0)
                throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04504", new Exception("Não foi possível carregar o código da configuração atual."));

            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfEntityFacade.getJdbcWrapper();
            jdbc.openSession();
            NativeSql queProdPadraoConf = new NativeSql(jdbc);
            // Groups by description and takes the smallest code per group, so products sharing a
            // description are named by their lowest CODPROD; only the first row read goes into the
            // message.
            queProdPadraoConf.appendSql("SELECT MIN(CODPROD) AS CODPROD, DESCRPROD ");
            queProdPadraoConf.appendSql("FROM TGFPRO ");
            queProdPadraoConf.appendSql(" WHERE TIPOKIT = '" + TIPO_KIT_PADRAO);
            queProdPadraoConf.appendSql("' AND CODCONFKIT = ?");
            queProdPadraoConf.appendSql(" GROUP BY DESCRPROD");

            queProdPadraoConf.addParameter(codKit);

            rset = queProdPadraoConf.executeQuery();
            StringBuilder msg = new StringBuilder();

            // Example: products 12 and 7, both described 'Kit A', give one row with CODPROD 7, and
            // the message names '7 - Kit A' as the product that needs component explosion.
            if (rset.next() && rset.getBigDecimal("CODPROD") != null) {
                msg.append("Não é possível alterar a configuração, pois a mesma está relacionada ao produto: ");
                msg.append("'" + rset.getBigDecimal("CODPROD"));
                msg.append(" - ");
                msg.append(rset.getString("DESCRPROD").trim() + "'");
                msg.append(" que possui tipo kit 'Composição Padrão', sendo necessária a explosão de componentes.");

                throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04505", new Exception(msg.toString()));
            }
        } finally {
            JdbcUtils.closeResultSet(rset);
            JdbcWrapper.closeSession(jdbc);
        }
    }
}
