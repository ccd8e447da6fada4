/*
 * Checks a price table name before insert, and before any update that touches CODTAB, OBS or
 * INTEGRAECONECT, against the integration rules in validacoesIntegrarEConect. The rules apply only
 * when SASUtil reports the optional and the record has INTEGRAECONECT set. The first rule that
 * fails throws an Exception with a localized message and stops the save.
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

import com.meldaria.util.StringUtils;

import java.sql.ResultSet;

/**
 * <p>Listener de nomes de tabelas de preço. </p>
 * <p> As regras serão: não permitir integrar com a econect para a tabela 0, OBS com no máximo 20 caracteres e que não tenha exceção do tipo percentual vinculada a mesma.</p>
 */
public class NomeTabelasPrecoListener extends PersistenceEventAdapter {

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();
		validacoesIntegrarEConect(vo);
	}

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		 ModifingFields modifingFields = event.getModifingFields();
		// Updates that change none of these three fields skip validation entirely.
		if (modifingFields.isModifingAny("CODTAB,OBS,INTEGRAECONECT")) {
			DynamicVO vo = (DynamicVO) event.getVo();
			validacoesIntegrarEConect(vo);
		}
	}

	protected void validacoesIntegrarEConect(DynamicVO nomeTabPrecoVO) throws Exception {
		if (SASUtil.temOpcional("30676") && nomeTabPrecoVO.asBoolean("INTEGRAECONECT")) {
			// A null CODTAB reads as zero here and is rejected by this branch, which is why the
			// later asBigDecimal("CODTAB").toString() never sees null.
			if (nomeTabPrecoVO.asBigDecimalOrZero("CODTAB").intValue() == 0) {
				throw new Exception(
						I18nServerSideBundle.getString("msgNaoIntegrarEConectComTab0", NomeTabelasPrecoListener.class)
				);
			} else if (StringUtils.isNotEmpty(nomeTabPrecoVO.asString("OBS")) && nomeTabPrecoVO.asString("OBS").length() > 20) {
				// Reached only for OBS longer than 20 characters: exactly 20 passes, while a
				// 21-character OBS throws.
				throw new Exception(
						I18nServerSideBundle.getString("msgEConectObsTam20Chars", NomeTabelasPrecoListener.class)
				);
			} else {
				// Rejects the table if any exception of type P exists on a TGFTAB row with the
				// same CODTAB; a single returned row is enough to fail.
				NativeSql sql = new NativeSql(EntityFacadeFactory.getDWFFacade().getJdbcWrapper());
				sql.appendSql("SELECT DISTINCT 1 FROM TGFEXC EXC ")
						.appendSql("INNER JOIN TGFTAB TAB ON (EXC.NUTAB = TAB.NUTAB AND TAB.CODTAB = :CODTAB) ")
						.appendSql("WHERE TIPO = :TIPOEXC ");
				sql.setNamedParameter("CODTAB", nomeTabPrecoVO.asBigDecimal("CODTAB").toString());
				sql.setNamedParameter("TIPOEXC", "P");
				ResultSet rset = sql.executeQuery();

				if (rset.next()) {
					throw new Exception(
							I18nServerSideBundle.getString("msgEConectNaoPermExcPerc", NomeTabelasPrecoListener.class)
					);

				}

			}
		}
	}

}
