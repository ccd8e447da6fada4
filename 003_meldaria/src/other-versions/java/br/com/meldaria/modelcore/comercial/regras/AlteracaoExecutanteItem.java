/*
 * Limits who may change a sales item, checked before the update is saved and only when parameter
 * com.exec.altera.servico is on. It looks up the logged user's seller code and type through SQL
 * that joins users to sellers by employee and company. Seller type "G" skips all checks. Any other
 * user cannot change CODEXEC, and can change quantity, product, local, controle or volume only
 * when their seller code equals the item's CODEXEC. Type "E" also cannot change unit price or
 * discount.
 */
package br.com.meldaria.modelcore.comercial.regras;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.comercial.ContextoRegra;
import br.com.meldaria.modelcore.comercial.RegraAdapter;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;

public class AlteracaoExecutanteItem extends RegraAdapter {

	@Override
	public void beforeUpdate(ContextoRegra ctx) throws Exception {
		boolean booSoExecAlt = ((Boolean) MGECoreParameter.getParameter("com.exec.altera.servico")).booleanValue();

		if (!booSoExecAlt) {
			return;
		}

		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		DynamicVO iteVO = (DynamicVO) ctx.getPrePersistEntityState().getNewVO();
		DynamicVO oldVO = (DynamicVO) ctx.getPrePersistEntityState().getOldVO();

		DynamicVO cabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota",
				new Object[] { iteVO.getProperty("NUNOTA") });

		if (!ComercialUtils.ehVenda(cabVO.asString("TIPMOV"))) {
			return;
		}

		// User 0 editing an item with no executor passes without checks.
		if ((AuthenticationInfo.getCurrent().getUserID().intValue() == 0) && (iteVO.asInt("CODEXEC") == 0)) {
			return;
		}

		StringBuffer query = new StringBuffer();
		query.append("SELECT ");
		query.append("  VEN.CODVEND, VEN.TIPVEND ");
		query.append("FROM ");
		query.append("  TSIUSU USU, TGFVEN VEN ");
		query.append("WHERE ");
		query.append("  USU.CODUSU = ? AND ");
		query.append("  VEN.CODFUNC = USU.CODFUNC AND ");
		query.append("  VEN.CODEMP = USU.CODEMP ");

		BigDecimal codVend = null;
		String tipVend = null;
		JdbcWrapper jdbcWrapper = null;
		try {
			jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
			NativeSql queAltServ = new NativeSql(jdbcWrapper);
			// The user bound to the query comes from the rule bus's auth info, not from
			// AuthenticationInfo.getCurrent used above.
			queAltServ.addParameter(ctx.getBarramentoRegra().getAuthInfo().getUserID());
			ResultSet rset = queAltServ.executeQuery(query);

			// Only the first row is read. With no row, codVend and tipVend stay null, so the "G"
			// exemption does not apply and any change to the guarded fields below is rejected.
			if (rset.next()) {
				codVend = rset.getBigDecimal(1);
				tipVend = rset.getString(2);
			}
		} finally {
			// The session is closed even when the query throws.
			if (jdbcWrapper != null) {
				jdbcWrapper.closeSession();
			}
		}

		if ("G".equals(tipVend)) {
			return;
		}

		if (oldVO.asInt("CODEXEC") != iteVO.asInt("CODEXEC")) {
			throw new IllegalStateException("Executante não pode ser alterado.");
		}

		// Quantities are compared after rounding to 3 decimals, so 1.0004 and 1.0001 both become
		// 1.000 and count as unchanged.
		if (((BigDecimalUtil.getRoundedDouble(oldVO.asDouble("QTDNEG"), 3) != 
				BigDecimalUtil.getRoundedDouble(iteVO.asDouble("QTDNEG"), 3))
				|| (oldVO.asLong("CODPROD") != iteVO.asLong("CODPROD"))
				|| (oldVO.asInt("CODLOCALORIG") != iteVO.asInt("CODLOCALORIG"))
				|| (!getControle(oldVO.asString("CONTROLE")).equals(getControle(iteVO.asString("CONTROLE")))) || 
				(!oldVO.asString("CODVOL").equals(iteVO.asString("CODVOL")))
				|| (oldVO.asInt("CODEXEC") != iteVO.asInt("CODEXEC"))) && ((codVend == null) || (codVend.intValue() != iteVO.asInt("CODEXEC")))) {

			throw new IllegalStateException("Usuário logado não pode alterar:\nExecutante, Produto, Quantidade, Volume, Local e Controle.");
		}

		// Unit value and discount are compared as raw doubles, without rounding.
		if (((oldVO.asDouble("VLRUNIT") != iteVO.asDouble("VLRUNIT"))
				|| (oldVO.asDouble("VLRDESC") != iteVO.asDouble("VLRDESC"))) && ("E".equals(tipVend))) {
			throw new IllegalStateException("Usuário logado (EXECUTANTE) não pode alterar o valor unitário ou o valor do desconto.");
		}
	}

	/**
	 * Maps a null or empty controle to a single space, so null and "" compare as equal in the
	 * check above.
	 */
	private String getControle(String controle) {
		if (StringUtils.getEmptyAsNull(controle) == null) {
			return " ";
		}

		return controle;
	}
}
