/*
 * Validates title-type records before they are inserted or updated, and blocks deleting a type
 * that rows in TGFFIN still reference. beforeInsert runs every check, while beforeUpdate always
 * runs validarCampo but runs the e-Conect, due-day and card-preference checks only when their
 * fields change. loadBandeirasTef checks the FISCAL value against TSIBTEF after insert and after
 * update, and also before update when FISCAL changes. Failures throw errors registered through
 * SKError. Some checks rewrite the VO instead, clearing FISCAL, zeroing CODPARCTEF or resetting
 * ULTILIZAPDVWEB, and the two database checks open their own JDBC session and close it in a
 * finally block.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.financeiro.util.RecebimentoComCartaoHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.I18nServerSideBundle;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modelcore.util.SASUtil;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;

public class TipoTituloListener extends PersistenceEventAdapter {

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		validarCampo((DynamicVO) event.getVo());
		validaCamposEConect((DynamicVO) event.getVo());
		validarVencimentoCTF((DynamicVO) event.getVo());

		validarPreferenciasCartao((DynamicVO) event.getVo());
	}

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		validarCampo((DynamicVO) event.getVo());

		ModifingFields modifingFields = event.getModifingFields();
		if (modifingFields.isModifingAny("CODBANDEIRAECONECT"))
			validaCamposEConect((DynamicVO) event.getVo());

		// Both branches run validarPreferenciasCartao. A change to TIPVENC or DIAVENC first gets
		// the 1 to 31 day-range check.
		if (modifingFields.isModifingAny("TPAGNFCE,SUBTIPOVENDA,OPERACAOCTF,TIPVENC,DIAVENC,QTDPARCELCTF,RECEBANTAPROV")) {
			if (modifingFields.isModifingAny("TIPVENC,DIAVENC")) {
				validarVencimentoCTF((DynamicVO) event.getVo());
				validarPreferenciasCartao((DynamicVO) event.getVo());
			} else {
				validarPreferenciasCartao((DynamicVO) event.getVo());
			}
		}
		
		// FISCAL is checked here, before the write, and again by afterUpdate.
		if (modifingFields.isModifingAny("FISCAL")) {
			loadBandeirasTef(event);
		}

	}

	@Override
	public void afterDelete(PersistenceEvent event) throws Exception {
	}

	@Override
	public void afterInsert(PersistenceEvent event) throws Exception {
		loadBandeirasTef(event);
	}

	@Override
	public void afterUpdate(PersistenceEvent event) throws Exception {
		loadBandeirasTef(event);
	}

	private void validarCampo(DynamicVO vo) throws Exception {
		// Interest and penalty percentages are checked only when this parameter is on. The penalty
		// is checked only if interest passes, so only the first negative value is reported.
		if ((Boolean) MGECoreParameter.getParameter("fin.calcula.multa.juros.tipo.titulo")) {
			if (vo.asDouble("PERCJUROS") < 0) {
				throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E01615", new IllegalArgumentException("Campo '% Juros' tem que ser maior ou igual a zero."));
			} else if (vo.asDouble("PERCMULTA") < 0) {
				throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E01616", new IllegalArgumentException("Campo '% Multa' tem que ser maior ou igual a zero."));
			}
		}

		// PRAZO must lie in the inclusive range 0 to 32767.
		if (vo.asInt("PRAZO") < 0 || vo.asInt("PRAZO") > 32767)
			throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E01617", new IllegalArgumentException("Valores permitidos para o 'Prazo' de 0 a 32767."));
		
		boolean permiteFiscalUtilizaPos = (Boolean) MGECoreParameter.getParameter("mgefin.hab.fiscal.pos.tit");
		
		// When the record uses POS and the parameter does not allow FISCAL with it, FISCAL is
		// cleared instead of validated, so validaPreencheFiscal is skipped.
		if("S".equals(vo.asString("UTILIZAPOS")) && permiteFiscalUtilizaPos == false) {
			vo.setProperty("FISCAL", null);
		}else {
			validaPreencheFiscal(vo);
		}
		
		validaPreencheCodParcTEF(vo);
		validaUtilizaPdvWeb(vo);

		// Empty strings become null, so a blank description counts as absent in the two rules
		// below.
		String tipopagnfce = StringUtils.getEmptyAsNull(vo.asString("TPAGNFCE"));
		String desctipopag = StringUtils.getEmptyAsNull(vo.asString("DESCRTPAGNFCE"));
		// The description is required exactly when the payment type is "99". For example, type
		// "01" with description "x" fails the next check with CORE_E06919.
		if ("99".equals(tipopagnfce) && StringUtils.isEmpty(desctipopag)) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E06920", new Exception("O campo Descri\u00e7\u00e3o do Tipo de Pagto NFC-e/NF-e/CF-e (Outros) \u00e9 obrigat\u00f3rio para o Tipo de Pagamento 99 - Outros."));
		}
		if (!"99".equals(tipopagnfce) && !StringUtils.isEmpty(desctipopag)) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E06919", new Exception("O campo Descri\u00e7\u00e3o do Tipo de Pagto NFC-e/NF-e/CF-e (Outros) n\u00e3o pode ser preenchido quando o Tipo de Pagamento for diferente de 99 - Outros."));
		}
	}
	
	private void validaPreencheCodParcTEF(DynamicVO vo) throws Exception {		
		// Membership is a substring search in "7-8-9". "8" is found at index 2, while "10" gives
		// -1 and falls through to the next branches.
		if ("7-8-9".indexOf(vo.asString("SUBTIPOVENDA")) > -1) {
			if (BigDecimalUtil.isEmpty(vo.asBigDecimalOrZero("CODPARCTEF"))) {
				throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E01618", new IllegalArgumentException( "Campo \"Parc.Administradora\" deve estar preenchido,\n com a operadora do cart\u00e3o escolhido no campo \"Forma de Pagamento TEF\"."));
			}
		}else if("17".equals(vo.asString("TPAGNFCE")) && "10".equals(vo.asString("SUBTIPOVENDA"))) {
			if(BigDecimalUtil.isEmpty(vo.asBigDecimalOrZero("CODPARCTEF"))) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E07917", new Exception("O campo \"Parc.Administradora\" deve estar preenchido com um parceiro v\u00e1lido quando utilizamos a op\u00e7\u00e3o PIX para os campos \"Tipo de pgto para NFC-e / NF-e / CF-e\" e \"Subtipo\" de acordo com a \"Nota T\u00e9cnica 2023.004 - v.1.11\"."));					
			}
		}else if (vo.asInt("CODPARCTEF") != 0) {
			vo.setProperty("CODPARCTEF", BigDecimal.ZERO);			
		}
	}
	
	private void validaPreencheFiscal(DynamicVO vo) {
		// FISCAL is required for subtypes 7, 8 and 9 and forbidden for any other subtype.
		if ("7-8-9".indexOf(vo.asString("SUBTIPOVENDA")) > -1) {
            if (StringUtils.getEmptyAsNull(vo.asString("FISCAL")) == null) {
                throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E01620", new IllegalArgumentException( "Campo \"Forma de Pagamento TEF\" deve ser preenchido \npara Subtipo: Cart\u00e3o de cr\u00e9dito, Cart\u00e3o de d\u00e9bito e Voucher."));
            }
        } else if (StringUtils.getEmptyAsNull(vo.asString("FISCAL")) != null) {
            throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E01619", new IllegalArgumentException( "Campo \"Forma de Pagamento TEF\" s\u00f3 pode ser preenchido \npara Subtipo: Cart\u00e3o de cr\u00e9dito, Cart\u00e3o de d\u00e9bito e Voucher."));
        }
	}

	private void validaCamposEConect(DynamicVO vo) {
		// Runs only when optional 30676 is enabled. The regex accepts a comma-separated list of
		// positive integers with no leading zeros or spaces: "1,23" passes, while "01", "1,,2" and
		// "1, 2" fail.
		if (SASUtil.temOpcional("30676") && !StringUtils.isEmpty(vo.asString("CODBANDEIRAECONECT"))
				&& !vo.asString("CODBANDEIRAECONECT").matches("^([1-9][0-9]*,)*[1-9][0-9]*$"))
			throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E01621",
					new IllegalArgumentException(
							I18nServerSideBundle.getString("msgBandCartaoEConectIncorreto", TipoTituloListener.class)));
	}

	 /**
	  * Any TGFFIN row with this CODTIPTIT blocks the delete. The finally block closes the session
	  * even when the error is thrown.
	  */
	 public void beforeDelete( PersistenceEvent event ) throws Exception {
		 JdbcWrapper jdbc = null;
	     DynamicVO vo = (DynamicVO) event.getVo();

		 try {
			 jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			 jdbc.openSession();

			 NativeSql natSql = new NativeSql(jdbc);
			 natSql.appendSql("SELECT 1 FROM TGFFIN WHERE CODTIPTIT = ?");
			 natSql.addParameter(vo.asBigDecimalOrZero("CODTIPTIT"));

			 ResultSet rs = natSql.executeQuery();
			 if (rs.next()) {
				 throw (PersistenceException) SKError.registry(TSLevel.ERROR, "CORE_E01622", new PersistenceException("Este tipo de t\u00edtulo j\u00e1 foi usado em t\u00edtulos do Financeiro, n\u00e3o pode ser exclu\u00eddo."));
			 }
		 } finally {
			 JdbcWrapper.closeSession(jdbc);
		 }
	 }
	 
	 /**
	  * Only with card receipt in use, and only for TIPVENC "F", DIAVENC must be between 1 and 31.
	  * For example, 0 or 32 fails.
	  */
	 private void validarVencimentoCTF(DynamicVO vo) throws Exception {
        if (RecebimentoComCartaoHelper.usaRecebimentoComCartao()) {
            if(StringUtils.getEmptyAsNull(vo.asString("TIPVENC")) != null && "F".equals(vo.asString("TIPVENC"))) {
                int diaVencimento = vo.asInt("DIAVENC");
                if(diaVencimento < 1 || diaVencimento > 31){
                    throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01623", new Exception( "Para o tipo de vencimento 'Dia fixo' n\u00e3o \u00e9 permitido configuar o 'Vencimento' menor que 1 ou maior que 31."));
                }
            }
        }
    }

    /**
     * Card-preference fields are allowed only for payment types 03, 04 or 17 with a subtype found
     * in "7-8-9-11". Any other payment type, or one of those types with a non-blank subtype
     * outside that list, raises CORE_E01624 if any preference field is set. One of those types
     * with a blank subtype skips the check entirely.
     */
    private void validarPreferenciasCartao(DynamicVO vo) throws Exception {
        if (RecebimentoComCartaoHelper.usaRecebimentoComCartao()) {
            boolean validarPrefCartao = false;
            if ("03".equals(vo.asString("TPAGNFCE")) || "04".equals(vo.asString("TPAGNFCE")) || "17".equals(vo.asString("TPAGNFCE"))) {
                if (StringUtils.getEmptyAsNull(vo.asString("SUBTIPOVENDA")) != null && "7-8-9-11".indexOf(vo.asString("SUBTIPOVENDA")) == -1) {
                    validarPrefCartao = true;
                }
            }else{
                validarPrefCartao = true;
            }

            if(validarPrefCartao){
                StringBuffer msg = new StringBuffer();
                msg.append("Para utilizar os campos de Prefer\u00eancias de Cart\u00e3o o Tipo de T\u00edtulo deve ser configurado como cart\u00e3o de Cr\u00e9dito e D\u00e9bito. ");
                msg.append("Verifique as configura\u00e7\u00f5es \"Tipo de pgto para NFC-e / NF-e / CF-e\" e \"Subtipo\"");
                // The flag is reused to mean that some preference field is set. For example, type
                // "03", subtype "10" and DIAVENC 5 throws.
                validarPrefCartao =  vo.getProperty("OPERACAOCTF")!=null || vo.getProperty("TIPVENC")!=null|| vo.getProperty("DIAVENC")!=null||vo.getProperty("QTDPARCELCTF")!=null
                || vo.asBoolean("RECEBANTAPROV");
                if(validarPrefCartao){
                    throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01624", new Exception( msg.toString()));
                }
            }

        }
    }
    
    private void validaUtilizaPdvWeb(DynamicVO vo) throws Exception {                
        // With the PDV Web flag set, QTDPARCELCTF must be 0, OPERACAOCTF must be 113, 114 or 101,
        // and the flag must be unique among title types.
        if("S".equals(vo.asString("ULTILIZAPDVWEB"))){
        	
        	if(vo.asInt("QTDPARCELCTF") != 0) {
        		throw (Exception) SKError.registry(TSLevel.ERROR, "", new Exception( "Para utilizar a marca\u00e7\u00e3o 'Tip. t\u00edtulo cart\u00e3o principal PDV Web', o campo 'Qtd. parcelas' precisa estar vazio"));
        	}
        	
            // Because && binds tighter than ||, this reads as null, or empty, or (not 114 and not
            // 113 and not 101). Any value outside those three codes fails.
            if (vo.asString("OPERACAOCTF")==null || vo.asString("OPERACAOCTF").equals("") || (!vo.asString("OPERACAOCTF").equals("114") && !vo.asString("OPERACAOCTF").equals("113"))&&!vo.asString("OPERACAOCTF").equals("101")) {
                throw (Exception) SKError.registry(TSLevel.ERROR, "", new Exception( "Para utilizar a marca\u00e7\u00e3o 'Tip. t\u00edtulo cart\u00e3o principal PDV Web', o campo Opera\u00e7\u00e3o CTF tem que estar como Cr\u00e9d. Parcelado Administradora (com juros) ou Cr\u00e9d. Parcelado Lojista (sem juros) ou D\u00e9bito ! "));
            }
            
            validaPreencheUtilizaPdvWeb(vo);
        }
    }
        
    private void validaPreencheUtilizaPdvWeb(DynamicVO vo) throws Exception {		
		JdbcWrapper jdbc = null;		 

		 try {
			 jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			 jdbc.openSession();

			 NativeSql natSql = new NativeSql(jdbc);			 
			 // Looks for another title type, excluding this CODTIPTIT, that already has the flag
			 // for the same UTILIZAPOS and SUBTIPOVENDA pair. A missing code is compared as zero.
			 natSql.appendSql("SELECT 1 FROM TGFTIT WHERE ULTILIZAPDVWEB = 'S' AND UTILIZAPOS = ? AND SUBTIPOVENDA = ? AND CODTIPTIT <> ?");			 
			 natSql.addParameter(vo.asString("UTILIZAPOS"));
			 natSql.addParameter(vo.asString("SUBTIPOVENDA"));
			 natSql.addParameter(vo.asBigDecimalOrZero("CODTIPTIT"));

			 ResultSet rs = natSql.executeQuery();
			 if (rs.next()) {
				 // The flag on the VO is set back to "N" before the error is thrown.
				 vo.setProperty("ULTILIZAPDVWEB", "N");
				 throw (PersistenceException) SKError.registry(TSLevel.ERROR, "", new PersistenceException("Erro de valida\u00e7\u00e3o. A marca\u00e7\u00e3o \"Tip. t\u00edtulo cart\u00e3o principal PDV Web\" poder? ser selecionada em um \u00fanico Tipo de Titulo em cada Subtipo."));
			 }
		 } finally {
			 JdbcWrapper.closeSession(jdbc);
		 }
	}
	
	public void loadBandeirasTef(PersistenceEvent tipTitEvent) throws Exception {
		String bandeiraCadastrada = null;
		String bandeiraInformada = "FISCAL";
		DynamicVO tipEventVO = (DynamicVO) tipTitEvent.getVo();
		if (tipEventVO.asString(bandeiraInformada) == null) {
			return;
		}
		// Spaces are stripped from the typed value, but only the column side is upper-cased. A
		// lowercase entry therefore cannot match an upper-cased brand.
		String nomeBandeira = tipEventVO.asString(bandeiraInformada).replace(" ", "");
		bandeiraCadastrada = NativeSql.getString("upper(concatstr(REPLACE(BANDEIRA, ' ', ''), NULLVALUE(TIPO, '')))", "TSIBTEF", "upper(concatstr(REPLACE(BANDEIRA, ' ', ''), NULLVALUE(TIPO, ''))) = ?", new Object[]{ nomeBandeira });
		// A missing match is registered at WARNING level but still aborts with an exception.
		if(bandeiraCadastrada == null || bandeiraCadastrada.isEmpty()) {
			throw (IllegalArgumentException) SKError.registry(TSLevel.WARNING, null, new IllegalArgumentException("Campo 'Forma Pagamento TEF' digitado não encontrado, pesquise na lupa ou crie na Tela Bandeiras Tef!"));
		}
	}

}
