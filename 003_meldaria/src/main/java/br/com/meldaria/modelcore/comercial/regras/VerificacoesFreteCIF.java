/*
 * Before a note header is inserted or updated, and only while the session is confirming the note,
 * checks CIF freight against a minimum note value and checks that FOB freight has a carrier. For
 * CIF the minimum comes from the delivery region, which is the partner's region or the contact's
 * when delivery by contact applies. When there is no region minimum, TIPMOV P or V notes fall back
 * to the LIMCIF parameter. A note under the minimum may raise an approval request on the rule bus.
 * Otherwise any request stored under code 12 for the note is erased.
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
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;

import java.math.BigDecimal;

/**
 * <p>
 * Verifica se é necessário disparar a exceção para Frete CIF e FOB.
 * </p>
 * 
 */
public class VerificacoesFreteCIF extends RegraAdapter {



	@Override
	public void beforeInsert(ContextoRegra ctx) throws Exception{
		validacoes(ctx);
	}

	@Override
	public void beforeUpdate(ContextoRegra ctx) throws Exception{
		validacoes(ctx);
	}

	/**
	 * <p>
	 * Verifica se é necessário disparar a exceção para Frete CIF e FOB.
	 * </p>
	 * 
	 * @param ctx contexto da regra
	 * @throws Exception qualquer falha ao disparar exceção
	 */
	private void validacoes(ContextoRegra ctx) throws Exception{

		// The checks run only during confirmation, so ordinary saves of the header pass unchecked.
		boolean confirmando = JapeSession.getPropertyAsBoolean("CabecalhoNota.confirmando.nota", false);
		if (!confirmando) {
			return;
		}

		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		DynamicVO cabVO = ctx.getPrePersistEntityState().getNewVO();

		DynamicVO topVO;

		topVO = cabVO.asDymamicVO("TipoOperacao");
		if ("S".equals(topVO.asString("COMPLEMENTO"))) {
			// A verificação de Frete Cif não se aplica a notas do tipo complemento
			return;

		}

		// City and region start empty and are filled from the partner, or from the contact, before
		// any limit is looked up.
		int codCid = 0;
		BigDecimal codReg = BigDecimal.ZERO;

		if (ComercialUtils.isFreteCIF(cabVO.asString("CIF_FOB"))) {

			double limiteCIF = 0d;
			String strCIF = null;

			DynamicVO parceiroVO = cabVO.asDymamicVO("Parceiro");
			codCid = parceiroVO.asInt("CODCID");
			codReg = parceiroVO.asBigDecimal("CODREG");

			// The contact's city and region replace the partner's only when all three hold: the
			// global parameter is on, the partner has ENTREGAENDCONTATO set, and the note has a
			// contact.
			if (MGECoreParameter.getParameterAsBoolean("mge.com.usa.endereco.entrega.contato")) {
				boolean usaEndEntregaDoContato = parceiroVO.asBoolean("ENTREGAENDCONTATO");
				if (usaEndEntregaDoContato) {
					DynamicVO contatoVO = cabVO.asDymamicVO("Contato");
					if (contatoVO != null) {
						codCid = contatoVO.asInt("CODCID");
						codReg = contatoVO.asBigDecimal("CODREG");
					}
				}
			}

			// A missing or zero region skips the region minimum and leaves limiteCIF at 0, which
			// lets the parameter fallback below apply.
			if (!((codReg == null) || (codReg.intValue() == 0))) {

				// The region's FRETEMIN is used only when the operation type updates finance
				// (ATUALFIN is non-zero).
				if (topVO.asInt("ATUALFIN") != 0) {
					DynamicVO regiaoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Regiao", new Object[] { codReg });
					limiteCIF = regiaoVO.asDouble("FRETEMIN");

					if (cabVO.asDouble("VLRNOTA") < limiteCIF) {

						strCIF = "(Cadastro de Região).";

					}
				} else {
					limiteCIF = 0d;
				}

			}

			double limCIF = 0d;
			// The parameter limit is read only for TIPMOV P or V. For other movements limCIF stays
			// 0 and the fallback is skipped.
			if ("P,V".indexOf(cabVO.asString("TIPMOV")) != -1) {

				limCIF = BigDecimalUtil.getValueOrZero((BigDecimal) MGECoreParameter.getParameter("com.limite" + ".frete.cif")).doubleValue();
			}

			// The parameter is used only when no region minimum is set and the destination city
			// differs from the company's. Example: region minimum 0, LIMCIF 500, note 300 and a
			// different city give limiteCIF 500, so the request below is raised.
			if ((limiteCIF == 0d) && (limCIF != 0d)) {
				if (cabVO.asDouble("VLRNOTA") < limCIF) {
					DynamicVO empresaVO = cabVO.asDymamicVO("Empresa");
					if (codCid != empresaVO.asInt("CODCID")) {
						limiteCIF = limCIF;
						strCIF = "(Parâmetro LIMCIF).";
					}

				}

			}
			// On a shortfall the limit is sent negated and the note total unchanged. When the note
			// meets the limit, the else branch erases any earlier request so the note is no longer
			// held.
			if (cabVO.asDouble("VLRNOTA") < limiteCIF) {
				double limite = limiteCIF * -1;
				double total = cabVO.asDouble("VLRNOTA");

				// When the approval parameter is off, a shortfall passes with no message and no
				// exception.
				if ((Boolean) MGECoreParameter.getParameter("com.usa.liberacao" + ".limite")) {
					BigDecimal codRequisit = ((AuthenticationInfo) ServiceContext.getCurrent().getAutentication()).getUserID();

					// The requester defaults to the logged-in user. It is replaced by the header's
					// AD_REQUISIT only when that column exists in TGFCAB and holds a value.
					if (DataDictionaryUtils.campoExisteEmTabela("AD_REQUISIT", "TGFCAB")) {
						if (!BigDecimalUtil.isEmpty(cabVO.asBigDecimal("AD_REQUISIT"))) {
							codRequisit = cabVO.asBigDecimal("AD_REQUISIT");
						}
					}

					LiberacaoSolicitada liberacao = new LiberacaoSolicitada(cabVO.asBigDecimal("NUNOTA"), "TGFCAB", 12, BigDecimal.ZERO, "CIF", BigDecimalUtil.valueOf(limite), BigDecimal.ZERO, BigDecimalUtil.valueOf(total), BigDecimal.ZERO, codRequisit);				
					liberacao.setCodTipOper(cabVO.asBigDecimal("CODTIPOPER"));
					liberacao.setCodCenCus(cabVO.asBigDecimal("CODCENCUS"));
					
					// processarLiberacao sets the request's state. Only a pending request goes on
					// the rule bus, with a message naming where the limit came from.
					LiberacaoAlcadaHelper.processarLiberacao(liberacao);
					if (liberacao.isPendente()) {
						ctx.getBarramentoRegra().addLiberacaoSolicitada(liberacao);
						ctx.getBarramentoRegra().addMensagem("Valor mínimo de Nota p/frete CIF não atingido " + strCIF + " Liberação pendente.");
					}
				}
			} else {
				LiberacaoAlcadaHelper.apagaSolicitacoEvento(12, cabVO.asBigDecimal("NUNOTA"), "TGFCAB");
			}

		} else {
			// A blank CIF_FOB counts as FOB here. A non-zero freight value with no carrier partner
			// (CODPARCTRANSP 0) aborts the save before the request is erased.
			if ((StringUtils.isEmpty(cabVO.asString("CIF_FOB")) || ComercialUtils.isFreteFOB(cabVO.asString("CIF_FOB")))
					&& (cabVO.asInt("CODPARCTRANSP") == 0) && (cabVO.asDouble("VLRFRETE") != 0d)) {
				throw new IllegalStateException("Frete FOB exige que a transportadora seja informada.");
			}
			LiberacaoAlcadaHelper.apagaSolicitacoEvento(12, cabVO.asBigDecimal("NUNOTA"), "TGFCAB");
		}
	}
}
