/*
 * Enforces business rules on bank accounts and keeps the linked partner's CTAADIANT flag in step
 * with them. Inserts and updates first pass validacoesBasicas, which rejects the record with a
 * PersistenceException on the first failing rule. Updates also refuse a currency change once the
 * account has a nonzero balance row or any movement row. After insert, after delete and on a
 * CODPARC change, alterarContaNoParceiro loads the Parceiro entity and writes "S" or "N" to
 * CTAADIANT, with IE validation switched off in the session for that write.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.helper.ContaBancariaHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;

import java.math.BigDecimal;

import javax.ejb.FinderException;

public class ContaBancariaListener extends PersistenceEventAdapter {

	public void afterInsert(PersistenceEvent event) throws Exception {
		DynamicVO novaContaVO = ((DynamicVO) event.getVo());

		// A CODPARC of zero means no partner is linked, so no Parceiro is touched.
		if (novaContaVO.asInt("CODPARC") != 0) {
			alterarContaNoParceiro(novaContaVO.asBigDecimal("CODPARC"), "S");
		}
	}

	public void afterDelete(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();
		if (vo.asInt("CODPARC") != 0) {
			// Deleting the account sets the partner's CTAADIANT back to "N".
			alterarContaNoParceiro(vo.asBigDecimal("CODPARC"), "N");
		}
	}

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		validacoesBasicas(event);
	}

	/**
	 * Loads the partner by primary key, sets only CTAADIANT on its value object and saves it back
	 * through setValueObject.
	 */
	private void alterarContaNoParceiro(BigDecimal codParc, String ctaAdiant) throws Exception {
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

		// não validar IE
		JapeSession.getCurrentSession();
		JapeSession.putProperty("br.com.meldaria.mge.cad.parceiro.ValidarIE", false);

		PersistentLocalEntity parceiroEntity = dwfEntityFacade.findEntityByPrimaryKey("Parceiro", new Object[] { codParc });
		DynamicVO parcVO = (DynamicVO) parceiroEntity.getValueObject();
		parcVO.setProperty("CTAADIANT", ctaAdiant);
		parceiroEntity.setValueObject((EntityVO) parcVO);
	}

	public void beforeUpdate(PersistenceEvent event) throws Exception {
		validacoesBasicas(event);

		ModifingFields modField = event.getModifingFields();
		DynamicVO novaContaVO = ((DynamicVO) event.getVo());

		// The two queries run only when the currency is being changed. The first looks for a
		// balance row with a nonzero real or bank balance, the second for any movement row at all;
		// either hit blocks the change.
		if (modField.isModifing("CODMOEDA")) {
			NativeSql nativeSqlSaldoBancario = new NativeSql(event.getJdbcWrapper());
			nativeSqlSaldoBancario.appendSql("SELECT 1 FROM TGFSBC WHERE CODCTABCOINT = :CODCTABCOINT" + "\tAND (SALDOREAL <> 0 OR SALDOBCO <> 0)");
			nativeSqlSaldoBancario.setNamedParameter("CODCTABCOINT", novaContaVO.asBigDecimalOrZero("CODCTABCOINT"));
			if (nativeSqlSaldoBancario.executeQuery().next()) {
				throw new PersistenceException("Moeda não pode ser alterada em Contas que já tenham movimento.");
			}

			NativeSql nativeSqlMovimentoBancario = new NativeSql(event.getJdbcWrapper());
			nativeSqlMovimentoBancario.appendSql("SELECT 1 FROM TGFMBC WHERE CODCTABCOINT = :CODCTABCOINT");
			nativeSqlMovimentoBancario.setNamedParameter("CODCTABCOINT", novaContaVO.asBigDecimalOrZero("CODCTABCOINT"));
			if (nativeSqlMovimentoBancario.executeQuery().next()) {
				throw new PersistenceException("Moeda não pode ser alterada em Contas que já tenham movimento");
			}
		}

		// The old partner is cleared before the new one is set; e.g. moving the account from
		// partner 10 to 20 writes "N" to 10, then "S" to 20. An old value of null or zero skips
		// the clear.
		if (modField.isModifing("CODPARC")) {
			if (BigDecimalUtil.getValueOrZero((BigDecimal) modField.getOldValue("CODPARC")).intValue() > 0) {
				alterarContaNoParceiro((BigDecimal) modField.getOldValue("CODPARC"), "N");
			}
			if (novaContaVO.asInt("CODPARC") != 0) {
				alterarContaNoParceiro(novaContaVO.asBigDecimal("CODPARC"), "S");
			}
		}
	}

	/**
	 * Shared by beforeInsert and beforeUpdate; each check reads the incoming value object and
	 * throws on the first violation, so later rules are not reached.
	 */
	private void validacoesBasicas(PersistenceEvent event) throws Exception {
		DynamicVO novaContaVO = ((DynamicVO) event.getVo());

		if (novaContaVO.asInt("NUMCHEQ") < 0)
			throw new PersistenceException("Número do último cheque deve ser maior ou igual a zero!");

		// When another account controls the remittance sequence, this account's own sequence and
		// limit fields must all be zero.
		if (novaContaVO.asInt("CODCTABCOINTREM") != 0) {
			if (novaContaVO.asInt("SEQREM") != 0) {
				throw new PersistenceException("Quando o campo 'Conta p/controlar a seq.de remessa' estiver preenchido não é permitido informar valores no campo 'Sequência remessa'.");
			}

			if (novaContaVO.asInt("REMFINAL") != 0) {
				throw new PersistenceException("Quando o campo 'Conta p/controlar a seq.de remessa' estiver preenchido não é permitido informar valores no campo 'Máx.p/Seq.Remessa'.");
			}

			if (novaContaVO.asInt("SEQREM2") != 0) {
				throw new PersistenceException("Quando o campo 'Conta p/controlar a seq.de remessa' estiver preenchido não é permitido informar valores no campo 'Seq.Remessa Alternativa'.");
			}

			if (novaContaVO.asInt("REMFINAL2") != 0) {
				throw new PersistenceException("Quando o campo 'Conta p/controlar a seq.de remessa' estiver preenchido não é permitido informar valores no campo 'Nro Máx.p/Seq.Remessa Alternativa'.");
			}
		}

		if (novaContaVO.asInt("VLRMINBOLETA") < 0) {
			throw new PersistenceException("Valor Mín.Boleta não pode ser menor que zero.");
		}

		if ("S".equals(novaContaVO.asString("EXCLUSIVA")) && novaContaVO.asInt("CODEMP") == 0) {
			throw new PersistenceException("Conta exclusiva precisa da empresa informada.");
		}

		if (novaContaVO.asInt("CODBCO") == 0) {
			throw new PersistenceException("O banco deve ser informado.");
		}

		// The agency must exist for this bank: the composite key (CODAGE, CODBCO) is looked up,
		// and a FinderException is turned into a message.
		if (StringUtils.isEmpty(novaContaVO.asString("CODAGE"))) {
			throw new PersistenceException("A agência deve ser informada.");
		} else {
			try {
				EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKey("AgenciaBancaria",
						new Object[] { novaContaVO.asString("CODAGE"), novaContaVO.asBigDecimal("CODBCO") });
			} catch (FinderException e) {
				throw new PersistenceException("Esta agência não pertence a este banco.");
			}
		}

		if (StringUtils.isEmpty(novaContaVO.asString("CODCTABCO"))) {
			throw new PersistenceException("A Conta Bancária deve ser informada.");
		}

		// Looks for another account of class 'Z' with the same exclusive operator, excluding this
		// account by its own CODCTABCOINT.
		if (novaContaVO.asInt("CODOPEREXCL") != 0) {
			BigDecimal codUsu = novaContaVO.asBigDecimal("CODOPEREXCL");
			BigDecimal codCtabCoint = novaContaVO.asBigDecimal("CODCTABCOINT");

			NativeSql nativeSqlContaBancaria = new NativeSql(event.getJdbcWrapper());
			nativeSqlContaBancaria.appendSql("SELECT CODCTABCOINT FROM TSICTA WHERE CODOPEREXCL = :CODUSU AND CODCTABCOINT <> :CODCTABCOINT AND CLASSE = 'Z'");
			nativeSqlContaBancaria.setNamedParameter("CODUSU", codUsu);
			nativeSqlContaBancaria.setNamedParameter("CODCTABCOINT", codCtabCoint);
			if (nativeSqlContaBancaria.executeQuery().next()) {
				throw new PersistenceException("Operador exclusivo (" + novaContaVO.asBigDecimal("CODOPEREXCL") + "), já possui outra conta (" + codCtabCoint + ")!");
			}
		}

		// An exclusive operator is allowed only on class 'Z' accounts.
		if (novaContaVO.asInt("CODOPEREXCL") != 0 && !"Z".equals(novaContaVO.asString("CLASSE"))) {
			throw new PersistenceException("Operador exclusivo só pode ser usado com Tipo de Conta 'Caixa (PDV)'.");
		}

		// Checked only when a maximum is given; e.g. REMBCOMAX 100 with REMBCO 120 fails, while
		// 120 with 120 passes.
		if ((novaContaVO.asBigDecimal("REMBCOMAX") != null) && (novaContaVO.asInt("REMBCOMAX") < novaContaVO.asInt("REMBCO"))) {
			throw new PersistenceException("Número Máximo p/ Boleta não pode ser menor que Última Boleta.");
		}

		// The helper runs only when nosso número is active and at least one of NOSSONUMERO or
		// MULTIPNOSSONUM is non-empty.
		if (novaContaVO.asBoolean("NOSSONUMATIVO") && ((StringUtils.getEmptyAsNull(novaContaVO.asString("NOSSONUMERO")) != null) || (StringUtils.getEmptyAsNull(novaContaVO.asString("MULTIPNOSSONUM")) != null))) {
			ContaBancariaHelper helper = new ContaBancariaHelper(novaContaVO);
			helper.processarConfiguracaoNossoNumero();
		}
	}
}
