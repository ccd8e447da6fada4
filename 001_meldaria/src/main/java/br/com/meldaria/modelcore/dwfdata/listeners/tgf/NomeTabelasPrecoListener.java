/*
 * Validates price-table name records flagged for INTEGRAECONECT before they are inserted or
 * updated, raising a registered error on the first rule broken. Inserts always run the checks,
 * while updates run them only when CODTAB, OBS or INTEGRAECONECT change. The checks themselves
 * apply only when optional 30676 is enabled and the flag is true.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.I18nServerSideBundle;
import br.com.meldaria.modelcore.util.SASUtil;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.StringUtils;

import java.sql.ResultSet;

public class NomeTabelasPrecoListener extends PersistenceEventAdapter {

	public NomeTabelasPrecoListener() {
		super();
	}

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();
		validacoesIntegrarEConect(vo);
	}

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		ModifingFields modifingFields = event.getModifingFields();
		if (modifingFields.isModifingAny("CODTAB,OBS,INTEGRAECONECT")) {
			DynamicVO vo = (DynamicVO) event.getVo();
			validacoesIntegrarEConect(vo);
		}
	}

	protected void validacoesIntegrarEConect(DynamicVO nomeTabPrecoVO)
			throws Exception {
		if (SASUtil.temOpcional("30676")
				&& nomeTabPrecoVO.asBoolean("INTEGRAECONECT")) {
			// asBigDecimalOrZero treats a null CODTAB as 0, so a missing code fails here too; that
			// also keeps the asBigDecimal(...).toString() call below from ever seeing null.
			if (nomeTabPrecoVO.asBigDecimalOrZero("CODTAB").intValue() == 0) {
				throw SKError
						.registry(TSLevel.ERROR, "CORE_E01426",
								new Exception(I18nServerSideBundle
										.getString(
												"msgNaoIntegrarEConectComTab0",
												NomeTabelasPrecoListener.class)));
			} else if (StringUtils.isNotEmpty(nomeTabPrecoVO.asString("OBS"))
					&& nomeTabPrecoVO.asString("OBS").length() > 20) {
				throw SKError
						.registry(TSLevel.ERROR, "CORE_E01425",
								new Exception(I18nServerSideBundle
										.getString(
												"msgEConectObsTam20Chars",
												NomeTabelasPrecoListener.class)));
			}

			NativeSql sql = new NativeSql(EntityFacadeFactory.getDWFFacade()
					.getJdbcWrapper());

			// Any TIPO 'P' row in TGFEXC tied through NUTAB to a TGFTAB entry with this CODTAB
			// blocks the record; CODTAB is bound as its string form.
			sql.appendSql("SELECT DISTINCT 1 FROM TGFEXC EXC ")
					.appendSql(
							"INNER JOIN TGFTAB TAB ON (EXC.NUTAB = TAB.NUTAB AND TAB.CODTAB = :CODTAB) ")
					.appendSql("WHERE TIPO = :TIPOEXC ");

			sql.setNamedParameter("CODTAB", nomeTabPrecoVO
					.asBigDecimal("CODTAB").toString());
			sql.setNamedParameter("TIPOEXC", "P");

			ResultSet rset = sql.executeQuery();
			if (rset.next()) {
				throw SKError
						.registry(TSLevel.ERROR, "CORE_E01424",
								new Exception(I18nServerSideBundle
										.getString(
												"msgEConectNaoPermExcPerc",
												NomeTabelasPrecoListener.class)));
			}
		}
	}
}
