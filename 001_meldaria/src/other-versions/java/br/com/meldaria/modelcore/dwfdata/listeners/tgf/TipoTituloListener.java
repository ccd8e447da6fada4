/*
 * Validates and normalizes title-type rows before they are saved, and blocks deleting one that
 * financial titles still reference. Insert runs every check. Update always runs validarCampo, but
 * runs the E-Conect, due-date and card-preference checks only when their columns are among the
 * modified fields. validarCampo both rejects bad values and rewrites FISCAL and CODPARCTEF, so the
 * row that is saved can differ from the one submitted. Several checks depend on system state: a
 * core parameter, an SAS optional and whether card receipt is in use.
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
		// Valida tipo de título
		validarCampo((DynamicVO) event.getVo());
		// Valida o formato das bandeiras de cartão E-Conect
		validaCamposEConect((DynamicVO) event.getVo());
		validarVencimentoCTF((DynamicVO) event.getVo());
		validarPreferenciasCartao((DynamicVO) event.getVo());
	}

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		// Valida tipo de título
		validarCampo((DynamicVO) event.getVo());
		ModifingFields modifingFields = event.getModifingFields();
		
		// An unchanged brand code is not re-validated, so a value saved while optional 30676 was
		// off stays as it is until this column is edited.
		if(modifingFields.isModifingAny("CODBANDEIRAECONECT")) {
			// Valida o formato das bandeiras de cartão E-Conect
			validaCamposEConect((DynamicVO) event.getVo());
		}
		// Any change to a card-preference column re-runs validarPreferenciasCartao. The due-day
		// range is checked first only when TIPVENC or DIAVENC itself changed.
		if(modifingFields.isModifingAny("TPAGNFCE,SUBTIPOVENDA,OPERACAOCTF,TIPVENC,DIAVENC,QTDPARCELCTF,RECEBANTAPROV")) {
			if(modifingFields.isModifingAny("TIPVENC,DIAVENC")) {
				validarVencimentoCTF((DynamicVO) event.getVo());
				validarPreferenciasCartao((DynamicVO) event.getVo());
			}else {
				validarPreferenciasCartao((DynamicVO) event.getVo());
			}
		}
	}

	private void validarCampo(DynamicVO vo) throws Exception {
		// When this parameter is off, negative interest and penalty percentages are accepted.
		if ((Boolean) MGECoreParameter.getParameter("fin.calcula.multa.juros.tipo.titulo")) {
			if (vo.asDouble("PERCJUROS") < 0)
				throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E01615", new IllegalArgumentException("Campo '% Juros' tem que ser maior ou igual a zero."));
			if (vo.asDouble("PERCMULTA") < 0)
				throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E01616", new IllegalArgumentException("Campo '% Multa' tem que ser maior ou igual a zero."));
		}

		// PRAZO must lie in 0..32767, which is the largest value a Java short holds.
		if ((vo.asInt("PRAZO") < 0) || (vo.asInt("PRAZO") > 32767))
			throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E01617", new IllegalArgumentException("Valores permitidos para o 'Prazo' de 0 a 32767."));

		// With UTILIZAPOS "S", FISCAL is cleared rather than checked, so the TEF subtype rule is
		// not applied to it.
		if ("S".equals(vo.asString("UTILIZAPOS"))) {
			vo.setProperty("FISCAL", null);
		}else {
			validaPreencheFiscal(vo);
		}
		
		validaPreencheCodParcTEF(vo);
	}
	
	private void validaPreencheCodParcTEF(DynamicVO vo) {
		// Se o Subtipo estiver em branco, Cartão de Crédito, Cartão de Débito ou for Voucher
		if("7-8-9".indexOf(vo.asString("SUBTIPOVENDA")) > -1) {
			if(BigDecimalUtil.isEmpty(vo.asBigDecimalOrZero("CODPARCTEF"))) {
				throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E01618", new IllegalArgumentException("Campo \"Parc.Administradora\" deve estar preenchido,\n com a operadora do cartão escolhido no campo \"Forma de Pagamento TEF\"."));
			}
		}else {
			// Outside those subtypes the partner is forced to zero, so a leftover administrator
			// code is not kept.
			if(vo.asInt("CODPARCTEF") != 0) {
				vo.setProperty("CODPARCTEF", BigDecimal.ZERO);
			}
		}
	}

	private void validaPreencheFiscal(DynamicVO vo) {
		// Se o Subtipo estiver em branco, Cartão de Crédito, Cartão de Débito ou for Voucher
		if("7-8-9".indexOf(vo.asString("SUBTIPOVENDA")) > -1) {
			// getEmptyAsNull treats an empty FISCAL like null, so here both count as missing and
			// in the else branch both count as absent.
			if(StringUtils.getEmptyAsNull(vo.asString("FISCAL")) == null) {
				throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E01620", new IllegalArgumentException("Campo \"Forma de Pagamento TEF\" deve ser preenchido \npara Subtipo: Cartão de crédito, Cartão de débito e Voucher."));
			}
		}else {
			// Se o Subtipo NÃO é em branco, Cartão de Crédito, Cartão de Débito ou for Voucher
			if(StringUtils.getEmptyAsNull(vo.asString("FISCAL")) != null) {
				throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E01619", new IllegalArgumentException("Campo \"Forma de Pagamento TEF\" só pode ser preenchido \npara Subtipo: Cartão de crédito, Cartão de débito e Voucher."));
			}
		}
	}

	private void validaCamposEConect(DynamicVO vo) {
		// Runs only when optional 30676 is active and a value is given. The pattern allows
		// comma-separated positive integers with no leading zeros or spaces, so "1,23" passes
		// while "01", "1," and "1, 2" fail.
		if(SASUtil.temOpcional("30676") && !StringUtils.isEmpty(vo.asString("CODBANDEIRAECONECT")) && !vo.asString("CODBANDEIRAECONECT").matches("^([1-9][0-9]*,)*[1-9][0-9]*$")) {
			throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E01621", new IllegalArgumentException(I18nServerSideBundle.getString("msgBandCartaoEConectIncorreto", TipoTituloListener.class)));	
		}
	}


	public void beforeDelete(PersistenceEvent event) throws Exception {
		ResultSet rs = null;
		NativeSql natSql = null;
		JdbcWrapper jdbc = null;

		DynamicVO vo = (DynamicVO) event.getVo();

		try {
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			jdbc.openSession();
			natSql = new NativeSql(jdbc);
			// Any financial row that uses this CODTIPTIT blocks the delete. Only existence
			// matters, so the query selects a constant.
			natSql.appendSql("SELECT 1 FROM TGFFIN WHERE CODTIPTIT = ?");
			natSql.addParameter(vo.asBigDecimalOrZero("CODTIPTIT"));
			rs = natSql.executeQuery();

			if (rs.next()) {
				throw (PersistenceException)SKError.registry(TSLevel.ERROR, "CORE_E01622", new PersistenceException("Este tipo de título já foi usado em títulos do Financeiro, não pode ser excluído."));
			}
		}finally {
			// The session is closed whether the query finds a row and throws, fails, or finds
			// nothing.
			JdbcWrapper.closeSession(jdbc);
		}
	}
	
	private void validarVencimentoCTF(DynamicVO vo) throws Exception {
		// Only fixed-day due dates ("F") with card receipt in use are checked. DIAVENC must then
		// be 1..31, so 0 or 32 fail.
		if(RecebimentoComCartaoHelper.usaRecebimentoComCartao() && (StringUtils.getEmptyAsNull(vo.asString("TIPVENC")) != null && "F".equals(vo.asString("TIPVENC")))) {
			int diaVencimento = vo.asInt("DIAVENC");
			if(diaVencimento < 1 || diaVencimento > 31)
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01623", new Exception("Para o tipo de vencimento 'Dia fixo' não é permitido configuar o 'Vencimento' menor que 1 ou maior que 31."));
		}
	}
	
	private void validarPreferenciasCartao(DynamicVO vo) throws Exception {
		if(RecebimentoComCartaoHelper.usaRecebimentoComCartao()) {
			boolean validarPrefCartao = false;
			// Decides whether the card-preference fields are forbidden. For TPAGNFCE 03 or 04 they
			// are forbidden only when a subtype is set and lies outside 7-8-9, so an empty subtype
			// allows them. For any other TPAGNFCE they are always forbidden.
			if("03".equals(vo.asString("TPAGNFCE")) || "04".equals(vo.asString("TPAGNFCE"))) {
				if(StringUtils.getEmptyAsNull(vo.asString("SUBTIPOVENDA")) != null) {
					if("7-8-9".indexOf(vo.asString("SUBTIPOVENDA")) == -1) {
						validarPrefCartao = true;
					}
				}
			}else {
				validarPrefCartao = true;
			}
			
			if(validarPrefCartao) {
				StringBuffer msg = new StringBuffer();
				msg.append("Para utilizar os campos de Preferências de Cartão o Tipo de Título deve ser configurado como cartão de Crédito ou Débito. ");
				msg.append("Verifique as configurações \"Tipo de pgto para NFC-e / NF-e / CF-e\" e \"Subtipo\"");
				
				// The flag is reused here and becomes true only if some preference field is
				// actually filled. A row with all of them null and RECEBANTAPROV false therefore
				// passes.
				validarPrefCartao = vo.getProperty("OPERACAOCTF") != null
								|| vo.getProperty("TIPVENC") != null
								|| vo.getProperty("DIAVENC") != null
								|| vo.getProperty("QTDPARCELCTF") != null
								|| vo.asBoolean("RECEBANTAPROV");
				
				if(validarPrefCartao) {
					throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01624", new Exception(msg.toString()));
				}
				
			}
		}
	}

}
