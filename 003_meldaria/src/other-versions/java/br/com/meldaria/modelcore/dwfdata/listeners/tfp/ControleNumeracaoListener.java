/*
 * This listener guards numbering-control records. On insert it requires ARQUIVO. When the session
 * property "cadastro.controlenumeracao.empresax" is present, it assigns SERIE as one more than the
 * highest existing SERIE for the same ARQUIVO and CODEMP. It then enforces the fiscal-model rule
 * and stores an empty SERIE as a single space. Update checks run only when the session property
 * "br.com.meldaria.mgecom.cad.ControleNumeracao" is present.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tfp;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.jape.vo.DynamicVO;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;

public class ControleNumeracaoListener extends PersistenceEventAdapter {

	@Override
	public void beforeInsert( PersistenceEvent event ) throws Exception {
		DynamicVO newVo = ( DynamicVO ) event.getVo();

		if ( newVo.asString( "ARQUIVO" ) == null )
			throw new Exception( "Não é possível inserir um registro sem informar uma TOP" );

		if ( JapeSession.getProperty( "cadastro.controlenumeracao.empresax" ) != null ) {
			NativeSql nativeSqlControleNumeracao = new NativeSql( event.getJdbcWrapper() );
			nativeSqlControleNumeracao.appendSql( "SELECT MAX(SERIE) AS SERIE " );
			nativeSqlControleNumeracao.appendSql( "FROM TGFNUM WHERE ARQUIVO= :ARQUIVO AND CODEMP= :CODEMP" );
			nativeSqlControleNumeracao.setNamedParameter( "ARQUIVO", newVo.asString( "ARQUIVO" ) );
			nativeSqlControleNumeracao.setNamedParameter( "CODEMP", newVo.asBigDecimal( "CODEMP" ) );
			ResultSet controleNumeracaoResultSet = nativeSqlControleNumeracao.executeQuery();

			// MAX over no matching rows still returns one row holding null, which counts as zero
			// and gives "1". An existing maximum of 4 gives "5". SERIE is stored as a string
			// through concatenation.
			if ( controleNumeracaoResultSet.next() )
				newVo.setProperty("SERIE", "" + (BigDecimalUtil.getValueOrZero( controleNumeracaoResultSet.getBigDecimal( "SERIE" ) ).add( BigDecimal.ONE ) ) );
			else
				newVo.setProperty("SERIE", "" + BigDecimal.ZERO );
		}
		validaModDocFiscalSerie(newVo);
		// A SERIE that getEmptyAsNull maps to null is stored as a single space, so the column
		// always holds a value.
		if (StringUtils.getEmptyAsNull(newVo.asString("SERIE")) == null)
			newVo.setProperty("SERIE", " ");
	}

	@Override
	public void beforeUpdate( PersistenceEvent event ) throws Exception {
		if (JapeSession.getProperty("br.com.meldaria.mgecom.cad.ControleNumeracao") != null) {
			DynamicVO oldVO = (DynamicVO) event.getOldVO();
			DynamicVO newVO = (DynamicVO) event.getVo();
			ModifingFields mod = event.getModifingFields();
			BigDecimal codUsuLogado = (BigDecimal) JapeSessionContext.getRequiredProperty("usuario_logado");
			// The check reads CODMODDOC from the old record, so changing the model in the same
			// update does not escape it.
			int codModDoc = oldVO.asInt("CODMODDOC");

			// For models 55 and 65, no user except code 0 may change ULTCOD or AUTOMATICO.
			if (((codModDoc == 55) || (codModDoc == 65)) && (codUsuLogado.intValue() != 0)) {
				if (mod.isModifingAny("ULTCOD,AUTOMATICO")) {
					throw new Exception(String.format(
							"Mod.Doc.Fiscal %s não pode alterar o campo \"Numeração Automática\" e nem o campo \"Último Código\".",
							new Object[]{Integer.valueOf(codModDoc)}));
				}
			}
			
			validaModDocFiscalSerie(newVO);
			// Blanking applies only when SERIE itself is being modified.
			if (mod.isModifing("SERIE") && StringUtils.getEmptyAsNull(newVO.asString("SERIE")) == null) {
				newVO.setProperty("SERIE", " ");
				// The listener changed SERIE itself, so the modifying fields are marked for
				// re-evaluation.
				mod.setReavaliate(true);
			}
		}
	}
	
	private void validaModDocFiscalSerie(DynamicVO newVO) throws Exception {
		// A non-zero CODMODDOC is accepted only when ARQUIVO is "VENDA" or "TGFMDFE"; a zero
		// CODMODDOC always passes.
		if ((newVO.asInt("CODMODDOC") != 0) && (!"VENDA".equals(newVO.asString("ARQUIVO")) && !"TGFMDFE".equals(newVO.asString("ARQUIVO"))))
			throw new Exception("Mod.Doc.Fiscal diferente de zero é permitido somente para Base de Numeração igual a \"Venda\".");
	}

}
