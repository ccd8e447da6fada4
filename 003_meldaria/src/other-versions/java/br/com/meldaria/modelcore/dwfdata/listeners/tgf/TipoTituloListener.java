/*
 * Validates title-type records before insert and update, and blocks deleting a type already used
 * in TGFFIN. On save, validarCampo checks the interest and fine percentages (when a parameter
 * enables them) and the PRAZO range. Depending on UTILIZAPOS it then checks or clears FISCAL, and
 * it checks or resets CODPARCTEF by SUBTIPOVENDA. On insert the e-Conect card-brand list is always
 * checked, but on update only when it changes, and a fixed due day is then range-checked. Each
 * failure throws, which aborts the persistence operation.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.I18nServerSideBundle;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modelcore.util.SASUtil;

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
	}

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		validarCampo((DynamicVO) event.getVo());
		ModifingFields modifingFields = event.getModifingFields();
		// An unchanged CODBANDEIRAECONECT was already accepted on an earlier save, so its format
		// is checked again only when the field is modified.
		if (modifingFields.isModifingAny("CODBANDEIRAECONECT")) {
			validaCamposEConect((DynamicVO) event.getVo());
		}
		validarVencimentoCTF((DynamicVO) event.getVo());
	}

	private void validarCampo(DynamicVO vo) throws Exception {

		// The parameter is cast to Boolean, so it is expected to be set. Only when it is true are
		// negative PERCJUROS or PERCMULTA rejected, and zero is allowed.
		if ((Boolean) MGECoreParameter.getParameter("fin.calcula.multa.juros.tipo.titulo")) {
			if (vo.asDouble("PERCJUROS") < 0) {
				throw new IllegalArgumentException("Campo '% Juros' tem que ser maior ou igual a zero.");
			}
			if (vo.asDouble("PERCMULTA") < 0) {
				throw new IllegalArgumentException("Campo '% Multa' tem que ser maior ou igual a zero.");
			}
		}

		// PRAZO must lie in 0..32767, the upper bound of a signed 16-bit value. Any value outside
		// that range skips the branch and reaches the throw below.
		if ((vo.asInt("PRAZO") >= 0) && (vo.asInt("PRAZO") <= 32767)) {
			// When UTILIZAPOS is "S", FISCAL is cleared instead of validated. CODPARCTEF is
			// checked either way.
			if (!"S".equals(vo.asString("UTILIZAPOS"))) {
				validaPreencheFiscal(vo);
			} else {
				vo.setProperty("FISCAL", null);
			}
			validaPreencheCodParcTEF(vo);
			return;
		}
		throw new IllegalArgumentException("Valores permitidos para o 'Prazo' de 0 a 32767.");
	}
	
	private void validaPreencheCodParcTEF(DynamicVO vo) {

		// The subtype is matched by substring search in "7-8-9", so codes 7, 8 and 9 take the card
		// branch. Those subtypes require a non-zero administrator partner, and a null CODPARCTEF
		// counts as zero here.
		if ("7-8-9".indexOf(vo.asString("SUBTIPOVENDA")) > -1) {
			if (BigDecimalUtil.isEmpty(vo.asBigDecimalOrZero("CODPARCTEF")))
				throw new IllegalArgumentException("Campo \"Parc.Administradora\" deve estar preenchido,\n com a operadora do cartão escolhido no campo \"Forma de Pagamento TEF\".");
		} else {
			// For other subtypes any administrator partner is reset to zero rather than rejected.
			if (vo.asInt("CODPARCTEF")!= 0) {
				vo.setProperty("CODPARCTEF", BigDecimal.ZERO);
			}
		}
	}

	private void validaPreencheFiscal(DynamicVO vo) {

		// The same subtype test applies here, but both directions throw: card subtypes need a
		// non-empty FISCAL, and the others must leave it empty.
		if ("7-8-9".indexOf(vo.asString("SUBTIPOVENDA")) > -1) {
			if (StringUtils.getEmptyAsNull(vo.asString("FISCAL")) == null)
				throw new IllegalArgumentException("Campo \"Forma de Pagamento TEF\" deve ser preenchido \n"
						+ "para Subtipo: Cartão de crédito, Cartão de débito e Voucher.");
		} else {
			if (StringUtils.getEmptyAsNull(vo.asString("FISCAL")) != null) {
				throw new IllegalArgumentException("Campo \"Forma de Pagamento TEF\" só pode ser preenchido \n"
						+ "para Subtipo: Cartão de crédito, Cartão de débito e Voucher.");
			}
		}
	}

	private void validaCamposEConect(DynamicVO vo) {
		// Runs only when SASUtil.temOpcional reports option "30676" and the field is not empty.
		if (SASUtil.temOpcional("30676") && !StringUtils.isEmpty(vo.asString("CODBANDEIRAECONECT"))) {
			// The pattern accepts a comma-separated list of positive integers without leading
			// zeros. For example, "1,23" passes, while "01", "1," and "1, 2" fail.
			if( !vo.asString("CODBANDEIRAECONECT").matches("^([1-9][0-9]*,)*[1-9][0-9]*$")) {
				throw new IllegalArgumentException(I18nServerSideBundle.getString("msgBandCartaoEConectIncorreto", TipoTituloListener.class));
			}
		}
	}

	/**
	 * Uses its own session from the DWF facade rather than the event's wrapper and closes it in
	 * the finally block. Finding any TGFFIN row with this CODTIPTIT blocks the delete, and a null
	 * CODTIPTIT is queried as zero.
	 */
	public void beforeDelete(PersistenceEvent event) throws Exception {
		JdbcWrapper jdbc = null;

		DynamicVO vo = (DynamicVO) event.getVo();

		try {
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			jdbc.openSession();
			NativeSql natSql = new NativeSql(jdbc);

			natSql.appendSql("SELECT 1 FROM TGFFIN WHERE CODTIPTIT = ?");
			natSql.addParameter(vo.asBigDecimalOrZero("CODTIPTIT"));

			ResultSet rs = natSql.executeQuery();

			if (rs.next())
				throw new PersistenceException("Este tipo de título já foi usado em títulos do Financeiro, não pode ser excluído.");
		} finally {
			JdbcWrapper.closeSession(jdbc);
		}
	}

	private void validarVencimentoCTF(DynamicVO vo) throws Exception {

		// Only the fixed-day due type "F" constrains DIAVENC, which must be 1..31. Other or empty
		// types leave it unchecked.
		if (StringUtils.getEmptyAsNull(vo.asString("TIPVENC")) != null
				&& "F".equals(vo.asString("TIPVENC"))) {

			int diaVencimento = vo.asInt("DIAVENC");

			if (diaVencimento < 1 || diaVencimento > 31) {
				throw new Exception("Para o tipo de vencimento 'Dia fixo' não é permitido configuar o 'Vencimento' menor que 1 ou maior que 31.");
			}
		}
	}
}
