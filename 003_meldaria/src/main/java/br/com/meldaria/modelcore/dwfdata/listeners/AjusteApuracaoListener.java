/*
 * Checks and completes TGFAJA adjustment rows. Before insert it defaults CODUF to zero, checks a
 * non-empty CODAJUSTE against TIPAPURACAO, numbers the row with the next SEQUENCIA in its group
 * and then applies the DIFAL rules. After an update it repeats the code check. Before an update it
 * reruns the DIFAL rules only when TIPAPURACAO, TIPIMPOSTO, CODAJUSTE or CODUF changes. Every rule
 * reports failure with an IllegalArgumentException.
 */
package br.com.meldaria.modelcore.dwfdata.listeners;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.I18nServerSideBundle;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.Arrays;

/**
 * Listener da TGFAJA
 */
public class AjusteApuracaoListener extends PersistenceEventAdapter {

	/**
	 * TIPIMPOSTO codes treated as DIFAL: they skip the CODAJUSTE format check and are the only
	 * codes validacoesDifal restricts.
	 */
	private static final String ICMS_DIFAL = "D";
	private static final String ICMS_DIFAL_FCP = "F";
	
	/**
	 * TIPAPURACAO values that validacoesDifal refuses for the DIFAL tax codes.
	 */
	private static final int CONTROLE_ICMS_EXTRA_APURACAO = 101;
	private static final int DEBITO_ESPECIAL = 100;
	
	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		DynamicVO ajusteVO = (DynamicVO) event.getVo();
		// CODUF is defaulted before it becomes a query parameter for the sequence lookup and
		// before validacoesDifal runs. Because validacoesDifal rejects a zero CODUF for DIFAL
		// rows, a DIFAL insert without CODUF fails.
		if (ajusteVO.asBigDecimal("CODUF") == null) {
			ajusteVO.setProperty("CODUF", BigDecimal.ZERO);
		}
		String codAjuste = StringUtils.getEmptyAsNull(ajusteVO.asString("CODAJUSTE"));
		if (codAjuste != null) {
			validarCampoCodAjuste(ajusteVO);
		}
		
		incrementeSequenciaAjuste(ajusteVO, event.getJdbcWrapper());
		validacoesDifal(ajusteVO);
	}

    @Override
    public void afterUpdate(PersistenceEvent event) throws Exception {
        DynamicVO ajusteVO = (DynamicVO) event.getVo();
        String codAjuste = StringUtils.getEmptyAsNull(ajusteVO.asString("CODAJUSTE"));
        if (codAjuste != null) {
            validarCampoCodAjuste(ajusteVO);
        }
    }

    public void beforeUpdate(PersistenceEvent event) throws Exception {
		DynamicVO ajusteVO = (DynamicVO) event.getVo();
		ModifingFields modFields = event.getModifingFields();
		if (modFields.isModifingAny("TIPAPURACAO,TIPIMPOSTO,CODAJUSTE,CODUF")) {
			validacoesDifal(ajusteVO);
		}
	}


    /**
     * For non-DIFAL rows, CODAJUSTE must have exactly three characters, and its first two, read as
     * an integer, must equal TIPAPURACAO; prefix 12 with TIPAPURACAO 13 is also accepted. For
     * example, "021" with 2 passes, "031" with 2 fails and "121" with 13 passes. A non-numeric
     * prefix makes Integer.parseInt throw NumberFormatException.
     */
    private void validarCampoCodAjuste(DynamicVO ajusteVO) {
        String codAjuste = StringUtils.getNullAsEmpty(ajusteVO.asString("CODAJUSTE"));
        String tipImposto = StringUtils.getNullAsEmpty(ajusteVO.asString("TIPIMPOSTO"));
        // Não fazer validação para códigos de ICMS DIFAL
        StringBuffer message = new StringBuffer();
        // Lists the accepted prefixes; the list is appended to both error messages.
        message.append("02x p/Outros Débitos\n");
        message.append("03x p/Estornos de Crédito\n");
        message.append("06x p/Outros Créditos\n");
        message.append("07x p/Estornos de Débito\n");
        message.append("13x p/Deduções");
        if (!Arrays.asList(new String[] { ICMS_DIFAL, ICMS_DIFAL_FCP }).contains(tipImposto)) {
            if (codAjuste.length() != 3) {
                throw new IllegalArgumentException("Cód.Ajuste deve ter 3 posições, sendo:\n".concat(message.toString()));
            }

            // Os dois primeiros dígitos indicam o tipo do ajuste
            int intCodAjuste = Integer.parseInt(codAjuste.substring(0, 2));
            if (intCodAjuste != ajusteVO.asBigDecimal("TIPAPURACAO").intValue()) {
                if (!(intCodAjuste == 12 && ajusteVO.asBigDecimal("TIPAPURACAO").intValue() == 13)) {
                    throw new IllegalArgumentException("Cód.Ajuste não confere com o Tipo Ajuste:\n".concat(message.toString()));
                }
            }
        }
    }
	
	/**
	 * Sets SEQUENCIA to one more than the highest SEQUENCIA among rows sharing DTREF, CODEMP,
	 * CODUF, TIPIMPOSTO and TIPAPURACAO, so a current maximum of 4 gives 5.
	 */
	private void incrementeSequenciaAjuste(DynamicVO ajusteVO, JdbcWrapper jdbcWrapper) throws Exception {
		NativeSql sql = new NativeSql(jdbcWrapper);
		sql.appendSql(" SELECT MAX(SEQUENCIA) AS SEQMAX ");
		sql.appendSql(" FROM TGFAJA ");
		sql.appendSql(" WHERE DTREF = :DTREF ");
		sql.appendSql(" AND CODEMP = :CODEMP ");
		sql.appendSql(" AND CODUF = :CODUF ");
		sql.appendSql(" AND TIPIMPOSTO = :TIPIMPOSTO ");
		sql.appendSql(" AND TIPAPURACAO = :TIPAPURACAO ");
		
		sql.setNamedParameter("DTREF", ajusteVO.asTimestamp("DTREF"));
		sql.setNamedParameter("CODEMP", ajusteVO.asBigDecimal("CODEMP"));
		sql.setNamedParameter("CODUF", ajusteVO.asBigDecimal("CODUF"));
		sql.setNamedParameter("TIPIMPOSTO", ajusteVO.asString("TIPIMPOSTO"));
		sql.setNamedParameter("TIPAPURACAO", ajusteVO.asInt("TIPAPURACAO"));
		
		ResultSet rset = sql.executeQuery();
		
		// MAX over no matching rows still returns one row holding NULL. getValueOrZero turns that
		// NULL into 0, so the first row of a group gets 1.
		rset.next();
		
		ajusteVO.setProperty("SEQUENCIA", BigDecimalUtil.getValueOrZero(rset.getBigDecimal("SEQMAX")).add(BigDecimal.ONE));
	}

	/**
	 * For TIPIMPOSTO D or F, rejects TIPAPURACAO 100 or 101 and a zero CODUF, using messages from
	 * the listener's i18n bundle.
	 */
	private void validacoesDifal(DynamicVO ajusteVO) throws Exception {
		if (Arrays.asList(new String[] { ICMS_DIFAL, ICMS_DIFAL_FCP }).contains(ajusteVO.asString("TIPIMPOSTO"))) {
			if (Arrays.asList(new Integer[] { DEBITO_ESPECIAL, CONTROLE_ICMS_EXTRA_APURACAO }).contains(ajusteVO.asInt("TIPAPURACAO"))) {
				throw new IllegalArgumentException(I18nServerSideBundle.getString("validaTipoApuracaoComDifal", AjusteApuracaoListener.class));
			}

			if (ajusteVO.asInt("CODUF") == 0) {
				throw new IllegalArgumentException(I18nServerSideBundle.getString("exigeCodUF", AjusteApuracaoListener.class));
			}
		}
	}

}
