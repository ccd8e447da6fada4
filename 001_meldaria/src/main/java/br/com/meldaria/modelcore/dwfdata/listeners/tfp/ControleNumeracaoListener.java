/*
 * Guards numbering-control records. On insert it requires ARQUIVO, may assign the next SERIE, and
 * limits nonzero CODMODDOC to ARQUIVO VENDA or TGFMDFE. On update, and only when the
 * ControleNumeracao session property is set, it blocks users other than 0 from changing ULTCOD or
 * AUTOMATICO on model 55 or 65 records. Both paths store a blank SERIE as a single space.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tfp;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;

public class ControleNumeracaoListener extends PersistenceEventAdapter {

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		DynamicVO newVo = (DynamicVO) event.getVo();
		
		if(newVo.asString("ARQUIVO") == null) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E05136", new Exception("Não é possível inserir um registro sem informar uma TOP"));
		}
			
		// SERIE is assigned automatically only when cadastro.controlenumeracao.empresax is set in
		// the session; otherwise the caller's SERIE is kept.
		if(JapeSession.getProperty("cadastro.controlenumeracao.empresax") != null) {
			NativeSql nativeSqlControleNumeracao = new NativeSql(event.getJdbcWrapper());
			nativeSqlControleNumeracao.appendSql("SELECT MAX(SERIE) AS SERIE FROM TGFNUM WHERE ARQUIVO= :ARQUIVO AND CODEMP= :CODEMP");
			nativeSqlControleNumeracao.setNamedParameter("ARQUIVO", newVo.asString("ARQUIVO"));
			nativeSqlControleNumeracao.setNamedParameter("CODEMP", newVo.asBigDecimal("CODEMP"));
			
			ResultSet controleNumeracaoResultSet = nativeSqlControleNumeracao.executeQuery();
			
			if(controleNumeracaoResultSet.next()) {
				// The new SERIE is the largest existing value for this ARQUIVO and CODEMP plus
				// one, stored as text: a maximum of 4 gives "5".
				newVo.setProperty("SERIE", "" + BigDecimalUtil.getValueOrZero(controleNumeracaoResultSet.getBigDecimal("SERIE")).add(BigDecimal.ONE));
			} else {
				newVo.setProperty("SERIE", "" + BigDecimal.ZERO);
			}
		}
		
		validaModDocFiscalSerie(newVo);
		
		// This runs after numbering and validation, so a SERIE that getEmptyAsNull turns into null
		// is saved as a single space.
		if(StringUtils.getEmptyAsNull(newVo.asString("SERIE")) == null) {
			newVo.setProperty("SERIE", " ");
		}
	}
	
	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		if (JapeSession.getProperty("br.com.meldaria.mgecom.cad.ControleNumeracao") != null) {
			// No before. Estou atualizando CONTROLENUMERACAO
			DynamicVO oldVO = (DynamicVO)event.getOldVO();
			DynamicVO newVO = (DynamicVO)event.getVo();
			ModifingFields mod = event.getModifingFields();
			BigDecimal codUsuLogado = (BigDecimal)JapeSessionContext.getRequiredProperty("usuario_logado");
			
			// Estou atualizando o CONTROLENUMERACAO.CODMODDOC = {55,65}?
			// Então se cod.usu.logado <> super E (ULTCOD OU AUTOMATICO foi modificada) então será pego por alguma exception
			int codModDoc = oldVO.asInt("CODMODDOC");
			
			// CODMODDOC comes from the old record. For example, user 12 changing ULTCOD on a
			// stored model 55 row is rejected, while user 0 may make the same change.
			if ((codModDoc == 55 || codModDoc == 65) && codUsuLogado.intValue() != 0 && 
					mod.isModifingAny("ULTCOD,AUTOMATICO")) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E05137", new Exception(String.format(
						"Mod.Doc.Fiscal %s não pode alterar o campo \"Numeração Automática\" e nem o campo \"Último Código\".", codModDoc)));
			}
				
			validaModDocFiscalSerie(newVO);
			
			// On update the space fill applies only when SERIE itself is being changed. After the
			// rewrite, the modified-field set is flagged with setReavaliate(true).
			if(mod.isModifing("SERIE")) {
				if(StringUtils.getEmptyAsNull(newVO.asString("SERIE")) == null) {
					newVO.setProperty("SERIE", " ");
					mod.setReavaliate(true);
				}
			}
		}		
	}

	/**
	 * Throws CORE_E05138 when CODMODDOC is nonzero and ARQUIVO is neither VENDA nor TGFMDFE. A
	 * zero model passes for any ARQUIVO.
	 */
	private void validaModDocFiscalSerie(DynamicVO newVO) throws Exception {
		if(newVO.asInt("CODMODDOC") != 0 && !"VENDA".equals(newVO.asString("ARQUIVO")) && !"TGFMDFE".equals(newVO.asString("ARQUIVO"))) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E05138", new Exception("Mod.Doc.Fiscal diferente de zero é permitido somente para Base de Numeração igual a \"Venda\"."));
		}
	}
}
