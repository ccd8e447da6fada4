/*
 * Validates and numbers tax-assessment adjustment rows. Before insert it defaults CODUF to 0,
 * checks CODAJUSTE against TIPAPURACAO, assigns the next SEQUENCIA within the row's group, and
 * applies the DIFAL rules. Before update it reapplies the DIFAL rules when a key field changes,
 * and after update it rechecks CODAJUSTE.
 */
package br.com.meldaria.modelcore.dwfdata.listeners;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.I18nServerSideBundle;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.Arrays;

public class AjusteApuracaoListener extends PersistenceEventAdapter {

	private static final String ICMS_DIFAL = "D";
	private static final String ICMS_DIFAL_FCP = "F";
	private static final int CONTROLE_ICMS_EXTRA_APURACAO = 101;
	private static final int DEBITO_ESPECIAL = 100;

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		DynamicVO ajusteVO = (DynamicVO) event.getVo();

		// A null CODUF becomes 0 so the sequence query's CODUF equality can match. It also means a
		// DIFAL insert without a UF is later rejected by the CODUF 0 rule.
		if (ajusteVO.asBigDecimal("CODUF") == null) {
			ajusteVO.setProperty("CODUF", BigDecimal.ZERO);
		}

		String codAjuste = StringUtils.getEmptyAsNull(ajusteVO.asString("CODAJUSTE"));
		if(codAjuste != null) {
			validarCampoCodAjuste(ajusteVO);
		}

		// Uses the event's own JdbcWrapper, so the MAX query runs on the event's connection.
		incrementeSequenciaAjuste(ajusteVO, event.getJdbcWrapper());
		
        validacoesDifal(ajusteVO);
	}

	@Override
	public void afterUpdate(PersistenceEvent event) throws Exception {
		DynamicVO ajusteVO = (DynamicVO) event.getVo();

		String codAjuste = StringUtils.getEmptyAsNull(ajusteVO.asString("CODAJUSTE"));
		if(codAjuste != null) {
			validarCampoCodAjuste(ajusteVO);
		}
	}

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		final DynamicVO ajusteVO = (DynamicVO) event.getVo();
		final ModifingFields modFields = event.getModifingFields();

		// DIFAL rules depend only on these four fields, so other edits skip them.
		if (modFields.isModifingAny("TIPAPURACAO,TIPIMPOSTO,CODAJUSTE,CODUF")) {
			validacoesDifal(ajusteVO);
		}
	}

	/**
	 * For tax types other than D and F, CODAJUSTE must have exactly 3 characters, and its middle
	 * character, read as a digit, must equal TIPAPURACAO. For example, "021" passes only with
	 * TIPAPURACAO 2.
	 */
	private void validarCampoCodAjuste(DynamicVO ajusteVO) {
		
	    String codAjuste = StringUtils.getNullAsEmpty(ajusteVO.asString("CODAJUSTE"));
        String tipImposto = StringUtils.getNullAsEmpty(ajusteVO.asString("TIPIMPOSTO"));

		StringBuffer message = new StringBuffer();

        message.append("02x p/Outros Débitos\n");
        message.append("03x p/Estornos de Crédito\n");
        message.append("06x p/Outros Créditos\n");
        message.append("07x p/Estornos de Débito\n");
        message.append("13x p/Deduções");
		
		if (!Arrays.asList(ICMS_DIFAL, ICMS_DIFAL_FCP).contains(tipImposto)) {
    		
    		if (codAjuste.length() != 3) {
    			throw (IllegalArgumentException)SKError.registry(TSLevel.ERROR, "CORE_E01945", new IllegalArgumentException("Cód.Ajuste deve ter 3 posições, sendo:\n".concat(message.toString())));
    		}
    		
    		int intCodAjuste = 0;
    		
    		try {
    			// Only the single middle character is parsed. A non-digit leaves intCodAjuste at
    			// 0, which then matches only TIPAPURACAO 0.
    			intCodAjuste = Integer.parseInt(codAjuste.substring(1, 2));
    		} 
    		catch (NumberFormatException ignored) {
    		}
    		
    		if (intCodAjuste != ajusteVO.asBigDecimal("TIPAPURACAO").intValue()) {
                if(!(intCodAjuste == 12 && ajusteVO.asBigDecimal("TIPAPURACAO").intValue() == 13)) {
                    throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E01946", new IllegalArgumentException("Cód.Ajuste não confere com o Tipo Ajuste:\n".concat(message.toString())));
                }
            } 
    	}
	}

	/**
	 * Sets SEQUENCIA to one more than the largest existing value for the same DTREF, CODEMP,
	 * CODUF, TIPIMPOSTO and TIPAPURACAO. A maximum of 4 gives 5; an empty group gives a NULL
	 * maximum, which is read as zero, so SEQUENCIA becomes 1.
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
		// An aggregate without GROUP BY always returns one row, so next() is not tested.
		rset.next();
		ajusteVO.setProperty("SEQUENCIA", BigDecimalUtil.getValueOrZero(rset.getBigDecimal("SEQMAX")).add(BigDecimal.ONE));
	}     

    /**
     * For tax types D and F, TIPAPURACAO may not be DEBITO_ESPECIAL (100) or
     * CONTROLE_ICMS_EXTRA_APURACAO (101), and CODUF may not be 0. The messages come from the
     * server-side bundle.
     */
    private void validacoesDifal(DynamicVO ajusteVO) throws Exception {
        if (Arrays.asList(ICMS_DIFAL, ICMS_DIFAL_FCP).contains(ajusteVO.asString("TIPIMPOSTO"))) {
            if(Arrays.asList(DEBITO_ESPECIAL, CONTROLE_ICMS_EXTRA_APURACAO).contains(ajusteVO.asInt("TIPAPURACAO"))) {
                throw (IllegalArgumentException)SKError.registry(TSLevel.ERROR, "CORE_E01947", new IllegalArgumentException(I18nServerSideBundle.getString("validaTipoApuracaoComDifal", AjusteApuracaoListener.class)));
            }    
            if(ajusteVO.asInt("CODUF") == 0) {
                throw (IllegalArgumentException)SKError.registry(TSLevel.ERROR, "CORE_E01948", new IllegalArgumentException(I18nServerSideBundle.getString("exigeCodUF", AjusteApuracaoListener.class)));
            }
        }
    }

}
