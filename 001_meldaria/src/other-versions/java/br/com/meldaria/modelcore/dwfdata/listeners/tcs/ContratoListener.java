/*
 * Validates and normalizes a contract before insert and update. Insert applies every rule to the
 * whole row, while update applies most rules only when the fields they read are among the modified
 * fields. Update also calls setReavaliate after it changes fields on the VO. The private helpers
 * hold the rules both paths share: a new or changed NUNOTAPEDLOC must not already belong to a
 * contract, pro rata billing needs TIPO 'M' or 'A', and TIPO 'L' needs TIPPAG 'C' plus
 * DTREFPROXFAT and DTTERMINO. Every failed rule throws an exception registered through SKError, so
 * the first failure in code order aborts the save.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tcs;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.labs.homologacao.RegistroBaseHelper;
import br.com.meldaria.modelcore.profile.ApplicationProfileManager;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.Collection;

public class ContratoListener extends PersistenceEventAdapter {
	/**
	 * Formats only the day of the month; it is used to check that DTREFPROXFAT falls on day 1.
	 */
	private static final SimpleDateFormat onlyDayFormat = new SimpleDateFormat("dd");

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

		// When NUNOTAPEDLOC reads as 0, PERCLOC and QTDPARCPGCOM are cleared; any other value must
		// not already be used by a contract.
		if (vo.asInt("NUNOTAPEDLOC") == 0) {
			vo.setProperty("PERCLOC", null);
			vo.setProperty("QTDPARCPGCOM", null);
		} else {
			validaExistenciaNumeroPedido(vo);
		}

		// Negative installment counts are rejected, and zero is allowed.
		if (vo.asInt("QTDPARCPGCOM") < 0) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03421",
					new Exception("O campo 'Quantidade de parcelas p/ pagto de comissão:' deverá que ser maior ou igual a 0."));
		}

		// A title type is looked up only for a positive TIPOTITULO, and it fails when its ATIVO is
		// 'N'.
		if (vo.asInt("TIPOTITULO") > 0) {
			DynamicVO titVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("TipoTitulo", new Object[] { vo.asBigDecimal("TIPOTITULO") });

			if ("N".equals(titVO.asString("ATIVO"))) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03422",
						new Exception("Tipo de título '" + titVO.asInt("CODTIPTIT") + "-" + titVO.asString("DESCRTIPTIT") + "' não está ativo."));
			}
		}

		// DIAPAG must lie in 0..31 inclusive, so both 32 and -1 are rejected.
		if (vo.asInt("DIAPAG") < 0 || vo.asInt("DIAPAG") > 31) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03423", new Exception("O limite para inserção de valores para o dia de pagamento é de 0 a 31 dias"));
		}

		validaPeriodicidadePagamentoLivre(vo);
		validaPeriodicidadeProRata(vo);

		// On insert these two checks run after all field rules:
		// RegistroBaseHelper.validaRegistroCarencia first, then the company licence check for
		// CODEMP.
		RegistroBaseHelper.validaRegistroCarencia();

		ApplicationProfileManager.getInstance().validaLicencaEmpresa(vo.asBigDecimal("CODEMP"), event.getJdbcWrapper());
	}

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		// On update this helper runs before any field rule, whereas insert calls it near the end.
		RegistroBaseHelper.validaRegistroCarencia();
		ModifingFields modifinfFields = event.getModifingFields();
		DynamicVO vo = (DynamicVO) event.getVo();
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

		if (vo.asInt("NUNOTAPEDLOC") == 0) {
			vo.setProperty("PERCLOC", null);
			vo.setProperty("QTDPARCPGCOM", null);
			// Unlike insert, this clearing is followed by setReavaliate, so the fields set to null
			// here are reconsidered.
			modifinfFields.setReavaliate(true);
		}

		// Order number uniqueness is checked only when NUNOTAPEDLOC itself changes.
		if (modifinfFields.isModifing("NUNOTAPEDLOC")) {
			validaExistenciaNumeroPedido(vo);
		}

		// A changed DTTERMINO clears DTENVIOEMAIL.
		if (modifinfFields.isModifing("DTTERMINO")) {
			vo.setProperty("DTENVIOEMAIL", null);
			modifinfFields.setReavaliate(true);
		}

		if (modifinfFields.isModifing("QTDPARCPGCOM") && (vo.asInt("QTDPARCPGCOM") < 0)) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03424",
					new Exception("O campo 'Quantidade de parcelas p/ pagto de comissão:' deverá que ser maior ou igual a 0."));
		}

		if (modifinfFields.isModifing("TIPOTITULO") && vo.asInt("TIPOTITULO") > 0) {
			DynamicVO titVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("TipoTitulo", new Object[] { vo.asBigDecimal("TIPOTITULO") });

			if ("N".equals(titVO.asString("ATIVO"))) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03425",
						new Exception("Tipo de título '" + titVO.asInt("CODTIPTIT") + "-" + titVO.asString("DESCRTIPTIT") + "' não está ativo."));
			}
		}

		// TIPPAG cannot change once any TGFCAB row references this contract's NUMCONTRATO.
		if (modifinfFields.isModifing("TIPPAG")) {
			NativeSql nativeSql = new NativeSql(event.getJdbcWrapper());
			nativeSql.setReuseStatements(true);

			nativeSql.appendSql("SELECT 1 FROM TGFCAB CAB WHERE CAB.NUMCONTRATO = :NUMCONTRATO");

			nativeSql.setNamedParameter("NUMCONTRATO", vo.asBigDecimal("NUMCONTRATO"));

			ResultSet rs = nativeSql.executeQuery();

			if (rs.next()) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03426",
						new Exception("Já existe faturamento para este contrato. Não é permitido modificar o tipo de pagamento."));
			}

			rs.close();
		}

		// isModifingAny takes a comma-separated list, so a change to either TIPO or TIPPAG reruns
		// the rule for the free periodicity.
		if (modifinfFields.isModifingAny("TIPO,TIPPAG")) {
			validaPeriodicidadePagamentoLivre(vo);
		}

		if (modifinfFields.isModifingAny("TIPO,FATURPRORATA")) {
			validaPeriodicidadeProRata(vo);
		}

		// For monthly contracts, a changed DTREFPROXFAT must fall on day 1 when the fatcontdia1
		// parameter is on or FATURPRORATA is set. For example, the 15th yields dia 15 and is
		// rejected, while the 1st passes.
		if ("M".equals(vo.asString("TIPO")) && modifinfFields.isModifing("DTREFPROXFAT") && vo.asTimestamp("DTREFPROXFAT") != null) {
			Integer dia = new Integer(onlyDayFormat.format(vo.asTimestamp("DTREFPROXFAT")));

			if (dia != 1) {
				boolean fatcontdia1 = MGECoreParameter.getParameterAsBoolean("com.servico.contrato.fatcontdia1");
				boolean isProRata = vo.asBoolean("FATURPRORATA");

				if (fatcontdia1 || isProRata) {
					// The message includes "pro rata " only when the contract is pro rata and the
					// parameter is off.
					throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03427", new Exception("Para contratos " + (isProRata & !fatcontdia1? "pro rata ":"") + "mensais a <b>Referência próximo faturamento</b> deve ser sempre no dia 1o (primeiro)."));
				}
			}

		}

		// This uses containsKey rather than isModifing, so the licence check runs whenever CODEMP
		// is a key in the modified fields.
		if(modifinfFields.containsKey("CODEMP"))
			ApplicationProfileManager.getInstance().validaLicencaEmpresa(vo.asBigDecimal("CODEMP"), event.getJdbcWrapper());
		
		// Applies the same 0..31 range as insert, but only when DIAPAG changes.
		if(modifinfFields.isModifingAny("DIAPAG") && (vo.asInt("DIAPAG") < 0 || vo.asInt("DIAPAG") > 31)){
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03428", new Exception("O limite para inserção de valores para o dia de pagamento é de 0 a 31 dias"));
		}
	}

	/**
	 * The search covers every contract with this NUNOTAPEDLOC, and the first one returned is named
	 * in the message.
	 */
	private void validaExistenciaNumeroPedido(DynamicVO vo) throws Exception {
		Collection<?> contratosComissao = EntityFacadeFactory.getDWFFacade()
				.findByDynamicFinderAsVO(new FinderWrapper("Contrato", "this.NUNOTAPEDLOC = ?", new Object[] { vo.asBigDecimal("NUNOTAPEDLOC") }));
		if (!contratosComissao.isEmpty()) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03429", new Exception("Este Número do Pedido já se encontra inserido para o contrato: "
					+ ((DynamicVO) contratosComissao.iterator().next()).asBigDecimal("NUMCONTRATO") + ". Por favor, insira outro pedido."));
		}
	}
	
	private void validaPeriodicidadeProRata(DynamicVO contratoVO) throws Exception {
		// "M-A".indexOf gives 0 for 'M' and 2 for 'A', while a type such as 'L' gives -1 and fails
		// when FATURPRORATA is true.
		if(contratoVO.asBoolean("FATURPRORATA") && "M-A".indexOf(contratoVO.asString("TIPO")) <= -1) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03430", new Exception("Só é possível utilizar contratos 'Faturamento pro rata' com Periodicidade do Faturamento 'Mensal' ou 'Anual'."));
		}
	}
	
	private void validaPeriodicidadePagamentoLivre(DynamicVO contratoVO) throws Exception {
		// For TIPO 'L' the checks run in the order TIPPAG, DTREFPROXFAT, DTTERMINO, and the first
		// one that fails is the error reported.
		if("L".equals(contratoVO.asString("TIPO"))) {
			if(!"C".equals(contratoVO.asString("TIPPAG"))) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03431", new Exception("Não é possível inserir \"Tipo de Pagamento\" diferente de Mês corrente para \"Periodicidade do Faturamento\" Livre."));
			}
			
			if(contratoVO.asTimestamp("DTREFPROXFAT") == null) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03432", new Exception("A \"Referência próximo faturamento\" deve ser informada para \"Periodicidade do Faturamento\" Livre."));
			}
			
			if(contratoVO.asTimestamp("DTTERMINO") == null) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03433", new Exception("A \"Data de término\" deve ser informada para \"Periodicidade do Faturamento\" Livre."));
			}
		}
	}
}
