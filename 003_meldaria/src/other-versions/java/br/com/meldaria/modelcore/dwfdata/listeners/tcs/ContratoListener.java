/*
 * Validates contract rows before insert and update, throwing an Exception with a user message at
 * the first broken rule. Insert checks order number uniqueness, commission installments, active
 * title type, payment day range, the free-periodicity and pro-rata rules, and the company licence.
 * Update runs most of these only when the related fields are in ModifingFields. It adds rules on
 * existing billing and on the monthly reference day, and sets the reavaliate flag after it clears
 * fields itself. Both share the private validators below, which read only the VO.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tcs;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.profile.ApplicationProfileManager;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;

import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.Collection;

public class ContratoListener extends PersistenceEventAdapter
{


    /**
     * Formats a timestamp to its two-digit day of month, used to test whether DTREFPROXFAT falls
     * on day 1.
     */
    private static final SimpleDateFormat onlyDayFormat = new SimpleDateFormat("dd");

    @Override
    public void beforeInsert(final PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();
        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

		// Without an order number the commission fields PERCLOC and QTDPARCPGCOM are cleared
		// first, so the installment check below only matters when an order is given.
		if (vo.asInt("NUNOTAPEDLOC") == 0) {
			vo.setProperty("PERCLOC", null);
			vo.setProperty("QTDPARCPGCOM", null);
		} else {
			validaExistenciaNumeroPedido( vo );
		}

		if (vo.asInt("QTDPARCPGCOM") < 0) {
			throw new Exception("O campo 'Quantidade de parcelas p/ pagto de comissão:' deverá que ser maior ou igual a 0.");
		}
		
		if (vo.asInt("TIPOTITULO") > 0) {
			// Looks up the TipoTitulo row by its code; a title type marked inactive with ATIVO N
			// blocks the save.
			DynamicVO titVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("TipoTitulo", new Object[] {vo.asBigDecimal("TIPOTITULO")});
			if ("N".equals(titVO.asString("ATIVO"))) {
				throw new Exception("Tipo de título '" + titVO.asInt("CODTIPTIT") + "-" + titVO.asString("DESCRTIPTIT") + "' não está ativo.");
			}
		}
		
		// Valid range is 0 to 31 inclusive, e.g. 31 passes and 32 fails.
		if (vo.asInt("DIAPAG") < 0 || vo.asInt("DIAPAG") > 31) {
			throw new Exception("O limite para inserção de valores para o dia de pagamento é de 0 a 31 dias");
		}
		
		validaPeriodicidadePagamentoLivre(vo);
		validaPeriodicidadeProRata(vo);
		ApplicationProfileManager.getInstance().validaLicencaEmpresa(vo.asBigDecimal("CODEMP"), event.getJdbcWrapper());
    }

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		ModifingFields modifinfFields = event.getModifingFields();
		DynamicVO vo = ((DynamicVO) event.getVo());
        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		
		// This clearing runs on every update with no order number, whether or not NUNOTAPEDLOC
		// itself changed.
		if (vo.asInt("NUNOTAPEDLOC") == 0) {
			vo.setProperty("PERCLOC", null);
			vo.setProperty("QTDPARCPGCOM", null);
			modifinfFields.setReavaliate(true);
		} 
		
		if (modifinfFields.isModifing("NUNOTAPEDLOC")) {
			validaExistenciaNumeroPedido(vo);
		} 
		
		// A new end date resets DTENVIOEMAIL to null.
		if (modifinfFields.isModifing("DTTERMINO")) {
			vo.setProperty("DTENVIOEMAIL", null);
			modifinfFields.setReavaliate(true);
		}
		
		if (modifinfFields.isModifing("QTDPARCPGCOM") && vo.asInt("QTDPARCPGCOM") < 0) {
			throw new Exception("O campo 'Quantidade de parcelas p/ pagto de comissão:' deverá que ser maior ou igual a 0.");
		}
		
		if (modifinfFields.isModifing("TIPOTITULO") && vo.asInt("TIPOTITULO") > 0) {
			DynamicVO titVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("TipoTitulo", new Object[] {vo.asBigDecimal("TIPOTITULO")});
			if ("N".equals(titVO.asString("ATIVO"))) {
				throw new Exception("Tipo de título '" + titVO.asInt("CODTIPTIT") + "-" + titVO.asString("DESCRTIPTIT") + "' não está ativo.");
			}
		}
		
		// Any TGFCAB row already tied to this NUMCONTRATO means the contract was billed, so the
		// payment type can no longer change.
		if (modifinfFields.isModifing("TIPPAG")) {
			NativeSql nativeSql = new NativeSql(event.getJdbcWrapper());
			nativeSql.setReuseStatements(true);
            nativeSql.appendSql("SELECT 1 FROM TGFCAB CAB WHERE CAB.NUMCONTRATO = :NUMCONTRATO");
            nativeSql.setNamedParameter("NUMCONTRATO", vo.asBigDecimal("NUMCONTRATO"));
            ResultSet rs = nativeSql.executeQuery();
            if (rs.next()) {
				throw new Exception("Já existe faturamento para este contrato. Não é permitido modificar o tipo de pagamento.");
            }
            rs.close();
            
		}
			
		// The free-periodicity rules depend on TIPO and TIPPAG, so a change in either re-runs
		// them; the pro-rata rule likewise depends on TIPO and FATURPRORATA.
		if (modifinfFields.isModifingAny("TIPO,TIPPAG")) {
			validaPeriodicidadePagamentoLivre(vo);
		}
		
		if (modifinfFields.isModifingAny("TIPO,FATURPRORATA")) {
			validaPeriodicidadeProRata(vo);
		}
		
		// periodicidade mensal em data diferente do dia 1
		
		if ("M".equals(vo.asString("TIPO"))) {
			// For monthly contracts a changed DTREFPROXFAT must fall on day 1 when the fatcontdia1
			// parameter is on or the contract is pro rata. For example, day 15 on a pro-rata
			// contract with the parameter off is rejected, and the message then adds "pro rata ".
			if (modifinfFields.isModifing("DTREFPROXFAT") && vo.asTimestamp("DTREFPROXFAT") != null) {
				Integer dia = new Integer(onlyDayFormat.format(vo.asTimestamp("DTREFPROXFAT")));
				if (dia != 1) {
					boolean fatcontdia1 = MGECoreParameter.getParameterAsBoolean("com.servico.contrato.fatcontdia1");
					boolean isProRata = vo.asBoolean("FATURPRORATA");
					if (fatcontdia1 || isProRata) {
						throw new Exception(
							"Para contratos " 
							+ (isProRata & !fatcontdia1 ? "pro rata " : "") 
							+ "mensais a <b>Referência próximo faturamento</b> deve ser sempre no dia 1o (primeiro).");
					}
				}
			}
		}
		
		// The licence check runs whenever CODEMP appears among the modifying fields.
		if (modifinfFields.containsKey("CODEMP")) {
			ApplicationProfileManager.getInstance().validaLicencaEmpresa(vo.asBigDecimal("CODEMP"), event.getJdbcWrapper());			
		}
		if(modifinfFields.isModifingAny("DIAPAG") && (vo.asInt("DIAPAG") < 0 || vo.asInt("DIAPAG") > 31)) {
			throw new Exception("O limite para inserção de valores para o dia de pagamento é de 0 a 31 dias");
		}
	}
	
	/**
	 * Rejects the order number when any Contrato row already holds the same NUNOTAPEDLOC, naming
	 * the first match's NUMCONTRATO.
	 */
	private void validaExistenciaNumeroPedido(DynamicVO vo) throws Exception {
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		Collection contratosComissao = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("Contrato", "this.NUNOTAPEDLOC = ?", new Object[] { vo.asBigDecimal("NUNOTAPEDLOC") }));
		if(!contratosComissao.isEmpty()) {
			throw new Exception("Este Número do Pedido já se encontra inserido para o contrato: " + 
					((DynamicVO)contratosComissao.iterator().next()).asBigDecimal("NUMCONTRATO") + ". Por favor, insira outro pedido.");
		}
	}

	
	private void validaPeriodicidadeProRata(DynamicVO contratoVO) throws Exception {
		// TIPO must occur in the text "M-A", so monthly M and annual A pass while other letters
		// fail when FATURPRORATA is set.
		if (contratoVO.asBoolean("FATURPRORATA") && "M-A".indexOf(contratoVO.asString("TIPO")) <= -1) {
			throw new Exception("Só é possível utilizar contratos 'Faturamento pro rata' com Periodicidade do Faturamento 'Mensal' ou 'Anual'.");
		}
	}
	
	private void validaPeriodicidadePagamentoLivre(DynamicVO contratoVO) throws Exception {
		// Free periodicity L requires payment type C plus both DTREFPROXFAT and DTTERMINO; other
		// types skip all three checks.
		if("L".equals(contratoVO.asString("TIPO"))) {
			if(!"C".equals(contratoVO.asString("TIPPAG"))) {
				throw new Exception("Não é possível inserir \"Tipo de Pagamento\" diferente de Mês corrente para \"Periodicidade do Faturamento\" Livre.");
			}
			
			if(contratoVO.asTimestamp("DTREFPROXFAT") == null) {
				throw new Exception("A \"Referência próximo faturamento\" deve ser informada para \"Periodicidade do Faturamento\" Livre.");
			}
			
			if(contratoVO.asTimestamp("DTTERMINO") == null) {
				throw new Exception("A \"Data de término\" deve ser informada para \"Periodicidade do Faturamento\" Livre.");
			}	
		}
	}

}
