/*
 * Checks the minimum note value for CIF freight, but only while a note is being confirmed, on both
 * insert and update. For CIF, the minimum comes from the delivery region or from the
 * com.limite.frete.cif parameter. A note below it may raise a limit approval request for event 12
 * on TGFCAB; otherwise any such request is deleted. A non-CIF note with a freight value but no
 * carrier is rejected.
 */
package br.com.meldaria.modelcore.comercial.regras;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.comercial.ContextoRegra;
import br.com.meldaria.modelcore.comercial.LiberacaoAlcadaHelper;
import br.com.meldaria.modelcore.comercial.LiberacaoSolicitada;
import br.com.meldaria.modelcore.comercial.RegraAdapter;
import br.com.meldaria.modelcore.metadata.DataDictionaryUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;

import java.math.BigDecimal;

public class VerificacoesFreteCIF extends RegraAdapter {

	@Override
	public void beforeInsert(ContextoRegra controlador) throws Exception {
		this.validacoes(controlador);
	}

	@Override
	public void beforeUpdate(ContextoRegra controlador) throws Exception {
		this.validacoes(controlador);
	}

	private void validacoes(ContextoRegra controlador) throws Exception {
		// The session flag defaults to false, so outside confirmation nothing is checked.
		boolean confirmando = JapeSession.getPropertyAsBoolean("CabecalhoNota.confirmando.nota", false);

		if (!confirmando)
			return;

		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		DynamicVO cabVO = controlador.getPrePersistEntityState().getNewVO();
		DynamicVO topVO = cabVO.asDymamicVO("TipoOperacao");

		// Complement operations skip all freight checks.
		if ("S".equals(topVO.asString("COMPLEMENTO")))
			return;

		int codCid = 0;
		BigDecimal codReg = BigDecimal.ZERO;

		if (ComercialUtils.isFreteCIF(cabVO.asString("CIF_FOB"))) {
			double limiteCIF = 0;
			String strCIF = null;
			DynamicVO parceiroVO = cabVO.asDymamicVO("Parceiro");

			// The partner's city and region are used by default; they are replaced by the
			// contact's when the parameter is on, the partner has ENTREGAENDCONTATO set and a
			// contact exists.
			codCid = parceiroVO.asInt("CODCID");
			codReg = parceiroVO.asBigDecimal("CODREG");

			if (MGECoreParameter.getParameterAsBoolean("mge.com.usa.endereco.entrega.contato")) {
				boolean usaEndEntregaDoContato = parceiroVO.asBoolean("ENTREGAENDCONTATO");
				/* Se usa o endereço de entrega do contato/pessoa */
				if (usaEndEntregaDoContato) {
					DynamicVO contatoVO = cabVO.asDymamicVO("Contato");
					if (contatoVO != null) {
						codCid = contatoVO.asInt("CODCID");
						codReg = contatoVO.asBigDecimal("CODREG");
					}
				}
			}

			// The region minimum applies only with a nonzero region code and an operation that
			// moves finance; strCIF records the source for the message.
			if (codReg != null && codReg.intValue() != 0 && topVO.asInt("ATUALFIN") != 0) {
				DynamicVO regiaoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Regiao",
						new Object[] { codReg });

				limiteCIF = regiaoVO.asDouble("FRETEMIN");

				if (cabVO.asDouble("VLRNOTA") < limiteCIF) {
					strCIF = "(Cadastro de Região).";
				}
			}

			double limCIF = 0;

			// The parameter limit applies only to TIPMOV P or V.
			if ("P,V".indexOf(cabVO.asString("TIPMOV")) != -1) {
				limCIF = BigDecimalUtil
						.getValueOrZero((BigDecimal) MGECoreParameter.getParameter("com.limite.frete.cif"))
						.doubleValue();
			}

			// The parameter is used only when the region gave no minimum and the delivery city
			// differs from the company's. Example: FRETEMIN 0, LIMCIF 500, VLRNOTA 300, cities 10
			// and 20 give limiteCIF 500; with equal cities it stays 0 and no approval is raised.
			if (limiteCIF == 0 && limCIF != 0) {
				if (cabVO.asDouble("VLRNOTA") < limCIF) {
					DynamicVO empresaVO = cabVO.asDymamicVO("Empresa");

					if (codCid != empresaVO.asInt("CODCID")) {
						limiteCIF = limCIF;
						strCIF = "(Parâmetro LIMCIF).";
					}
				}
			}

			if (cabVO.asDouble("VLRNOTA") < limiteCIF) {
				// Gera Liberacao se necessário;

				double limite = -1 * limiteCIF;
				// Example: limiteCIF 500 and VLRNOTA 300 send limite -500 and total 300 to the
				// request.
				double total = cabVO.asDouble("VLRNOTA");

				// An approval request is raised only when the limit-release parameter is true.
				if (Boolean.valueOf(((Boolean) MGECoreParameter.getParameter("com.usa.liberacao.limite")))) {
					BigDecimal codRequisit = ((AuthenticationInfo) ServiceContext.getCurrent().getAutentication())
							.getUserID();

					// The requester defaults to the logged user, and AD_REQUISIT replaces it when
					// that field exists on TGFCAB and is not empty.
					if (DataDictionaryUtils.campoExisteEmTabela("AD_REQUISIT", "TGFCAB")
							&& !BigDecimalUtil.isEmpty(cabVO.asBigDecimal("AD_REQUISIT"))) {
						codRequisit = cabVO.asBigDecimal("AD_REQUISIT");
					}

					LiberacaoSolicitada liberacao = new LiberacaoSolicitada(cabVO.asBigDecimal("NUNOTA"), "TGFCAB", 12,
							BigDecimal.ZERO, "CIF", BigDecimalUtil.valueOf(limite), BigDecimal.ZERO,
							BigDecimalUtil.valueOf(total), BigDecimal.ZERO, codRequisit);

					liberacao.setCodTipOper(cabVO.asBigDecimal("CODTIPOPER"));
					liberacao.setCodCenCus(cabVO.asBigDecimal("CODCENCUS"));
					LiberacaoAlcadaHelper.processarLiberacao(liberacao);

					// Only a request still pending after processing is added to the bus, together
					// with a message naming the limit source.
					if (liberacao.isPendente()) {
						controlador.getBarramentoRegra().addLiberacaoSolicitada(liberacao);
						controlador.getBarramentoRegra().addMensagem(
								"Valor mínimo de Nota p/frete CIF não atingido " + strCIF + " Liberação pendente.");
					}
				}
			} else {
				// Apaga liberação se necessário;
				LiberacaoAlcadaHelper.apagaSolicitacoEvento(12, cabVO.asBigDecimal("NUNOTA"), "TGFCAB");
			}
		} else {
			// An empty or FOB freight type with no carrier (CODPARCTRANSP 0) and a nonzero freight
			// value fails with CORE_E02065.
			if ((StringUtils.isEmpty(cabVO.asString("CIF_FOB"))
					|| ComercialUtils.isFreteFOB(cabVO.asString("CIF_FOB"))) && (cabVO.asInt("CODPARCTRANSP") == 0)
					&& cabVO.asDouble("VLRFRETE") != 0) {
				throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E02065",
						new IllegalStateException("Frete FOB exige que a transportadora seja informada."));
			}
			// Apaga liberação se necessário;
			LiberacaoAlcadaHelper.apagaSolicitacoEvento(12, cabVO.asBigDecimal("NUNOTA"), "TGFCAB");
		}
	}
}
