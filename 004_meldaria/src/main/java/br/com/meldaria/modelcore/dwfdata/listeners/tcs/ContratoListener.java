/*
 * Validates and normalizes contract records before they are inserted or updated, and throws
 * registered errors that abort the save. beforeInsert checks the whole record on every insert,
 * while beforeUpdate mostly checks only the fields that the update changes, as reported by
 * ModifingFields. Both methods clear the commission fields when no order is linked, and both share
 * three private validators: a duplicate order number, the free-periodicity requirements and the
 * pro-rata periodicity. Some checks read other data: the title type entity, billing headers in
 * TGFCAB, and other contracts that hold the same order number.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tcs;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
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
	 * Static formatter that yields the day of month as two digits, so a reference date on the 15th
	 * gives "15" and one on the 1st gives "01".
	 */
	private static final SimpleDateFormat onlyDayFormat = new SimpleDateFormat(
			"dd");
	
	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		// With no linked order (0), the commission percentage and installment count are cleared;
		// otherwise the order must not already belong to another contract.
		if(vo.asInt("NUNOTAPEDLOC") == 0){
			vo.setProperty("PERCLOC", null);
			vo.setProperty("QTDPARCPGCOM", null);
		} else {			
			validaExistenciaNumeroPedido(vo);
		}
	
		
		if(vo.asInt("QTDPARCPGCOM")<0){
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03421", new Exception("O campo 'Quantidade de parcelas p/ pagto de comissão:' deverá que ser maior ou igual a 0."));
		}
		
		// A title type code above zero is looked up by primary key, and an inactive type ("N" in
		// ATIVO) rejects the insert.
		if(vo.asInt("TIPOTITULO") > 0) {
			DynamicVO titVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("TipoTitulo", new Object[]{vo.asBigDecimal("TIPOTITULO")});
			if("N".equals(titVO.asString("ATIVO")))
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03422", new Exception("Tipo de título '" + titVO.asInt("CODTIPTIT") + "-" + titVO.asString("DESCRTIPTIT") + "' não está ativo."));
		}				
		
		
		if("S".equals(vo.asString("DIAFIXO")) && vo.asInt("DIAPAG")==0){
    		
    		throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E06786", new Exception("Atenção!\n\n O campo Dia do pagamento está zerado e o Dia fixo para vencimento está ativo. Favor verificar, pois esta combinação não é válida. Coloque um valor diferente de zero ou desmarque o campo Dia fixo para vencimento."));
    		
    	} 
		
		// The accepted range is 0 to 31 inclusive, so 32 or -1 fails while 0 passes here unless
		// DIAFIXO is "S".
		if(vo.asInt("DIAPAG") < 0 || vo.asInt("DIAPAG") > 31){
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03423", new Exception("O limite para inserção de valores para o dia de pagamento é de 0 a 31 dias"));			
		}	
		
		
		if(JapeSession.getPropertyAsBoolean("duplicando.contrato.servico", Boolean.FALSE)){
			//limpa o criterio ao duplicar o contrato
			vo.setProperty("CODCRITERIO", null);
		}
		
		// These run after the field checks above, so a record that breaks a simple field rule
		// never reaches the periodicity, grace-period or license checks.
		validaPeriodicidadePagamentoLivre(vo);
		validaPeriodicidadeProRata(vo);
		RegistroBaseHelper.validaRegistroCarencia();		
		ApplicationProfileManager.getInstance().validaLicencaEmpresa(vo.asBigDecimal("CODEMP"), event.getJdbcWrapper());
    
	}

	

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		
		// Runs before any field is read or changed, so a failure here stops the update before the
		// record is normalized.
		RegistroBaseHelper.validaRegistroCarencia();
		
		ModifingFields modifinfFields = event.getModifingFields();
		DynamicVO vo = (DynamicVO) event.getVo();
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		
		if(vo.asInt("NUNOTAPEDLOC") == 0){
			vo.setProperty("PERCLOC", null);
			vo.setProperty("QTDPARCPGCOM", null);
			// Marks the changed fields for reevaluation, since properties were set inside the
			// event after the update was submitted.
			modifinfFields.setReavaliate(true);
		}
		// Only checked when the order number changes, because the stored row of this same contract
		// would otherwise match its own unchanged order number.
		if(modifinfFields.isModifing("NUNOTAPEDLOC")){			
			validaExistenciaNumeroPedido(vo);
		}
		
		// A new end date clears the email send date.
		if(modifinfFields.isModifing("DTTERMINO")){
			vo.setProperty("DTENVIOEMAIL", null);
			modifinfFields.setReavaliate(true);
		}		
		
		if(modifinfFields.isModifing("QTDPARCPGCOM") && vo.asInt("QTDPARCPGCOM") < 0){
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03424", new Exception("O campo 'Quantidade de parcelas p/ pagto de comissão:' deverá que ser maior ou igual a 0."));
		}
		
		if(modifinfFields.isModifing("TIPOTITULO") && vo.asInt("TIPOTITULO") > 0) {
			DynamicVO titVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("TipoTitulo", new Object[]{vo.asBigDecimal("TIPOTITULO")});
			if("N".equals(titVO.asString("ATIVO")))
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03425", new Exception("Tipo de título '" + titVO.asInt("CODTIPTIT") + "-" + titVO.asString("DESCRTIPTIT") + "' não está ativo."));
		}		
	
		if(modifinfFields.isModifing("TIPPAG")) {			
			NativeSql nativeSql = new NativeSql(event.getJdbcWrapper());
			nativeSql.setReuseStatements(true);
			// Any billing header in TGFCAB that points to this contract blocks a change of payment
			// type. One matching row is enough, and the statement is reused across calls.
			nativeSql.appendSql("SELECT 1 FROM TGFCAB CAB WHERE CAB.NUMCONTRATO = :NUMCONTRATO");	
			nativeSql.setNamedParameter("NUMCONTRATO", vo.asBigDecimal("NUMCONTRATO"));
			ResultSet rs = nativeSql.executeQuery();			
			if(rs.next())
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03426", new Exception("Já existe faturamento para este contrato. Não é permitido modificar o tipo de pagamento."));
			rs.close();
		}
		
		
		// isModifingAny takes a comma-separated list of field names and fires if any one of them
		// changes.
		if(modifinfFields.isModifingAny("TIPO,TIPPAG")) {
			validaPeriodicidadePagamentoLivre(vo);	
		}
		
		if(modifinfFields.isModifingAny("TIPO,FATURPRORATA")){
			validaPeriodicidadeProRata(vo);
		}

		
		if("M".equals(vo.asString("TIPO"))
				&& modifinfFields.isModifing("DTREFPROXFAT") 
							&& vo.asTimestamp("DTREFPROXFAT")!= null){

			// Example: a monthly contract whose next-billing reference is the 15th gives dia 15,
			// and the parameter or the pro-rata flag then rejects it; a reference on the 1st
			// passes.
			Integer dia = new Integer(onlyDayFormat.format(vo.asTimestamp("DTREFPROXFAT")));

			if (dia != 1) {				

				boolean fatcontdia1 = MGECoreParameter.getParameterAsBoolean("com.servico.contrato.fatcontdia1");
				
				boolean isProRata = vo.asBoolean("FATURPRORATA");
				
				if(fatcontdia1 || isProRata) {
						
						// With pro rata on and the parameter off, the message reads "Para
						// contratos pro rata mensais..."; with the parameter on, the "pro rata"
						// part is left out.
						throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03427", new Exception("Para contratos " + ((isProRata & !fatcontdia1) ? "pro rata " : "") + "mensais a <b>Referência próximo faturamento</b>"
								+" deve ser sempre no dia 1o (primeiro)."));
				}
			}

		}
				
		// verifica se o campo foi alterado 
		if(modifinfFields.containsKey("CODEMP")){
		   ApplicationProfileManager.getInstance().validaLicencaEmpresa(vo.asBigDecimal("CODEMP"), event.getJdbcWrapper());
		}
		
		// Both branches require DIAFIXO = "S", so a zero payment day fails whenever the day or the
		// fixed-day flag is changed while the fixed day is active.
		if((modifinfFields.isModifingAny("DIAPAG") && "S".equals(vo.asString("DIAFIXO")))||
				(modifinfFields.isModifingAny("DIAFIXO") && "S".equals(vo.asString("DIAFIXO")))){
			
			if(vo.asInt("DIAPAG")==0)
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E06787", new Exception("Atenção!\n\n O campo Dia do pagamento está zerado e o Dia fixo para vencimento está ativo. Favor verificar, pois esta combinação não é válida. Coloque um valor diferente de zero ou desmarque o campo Dia fixo para vencimento."));
		}
		
		if(modifinfFields.isModifingAny("DIAPAG") && (vo.asInt("DIAPAG") < 0 || vo.asInt("DIAPAG") > 31))
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03428", new Exception("O limite para inserção de valores para o dia de pagamento é de 0 a 31 dias"));
	}

	/**
	 * Queries every Contrato with the same NUNOTAPEDLOC and, if any exist, names the contract
	 * number of the first one returned in the error.
	 */
	private void validaExistenciaNumeroPedido(DynamicVO vo) throws Exception {
		Collection<?> contratosComissao = EntityFacadeFactory.getDWFFacade()
						.findByDynamicFinderAsVO(
								 new FinderWrapper ("Contrato", "this.NUNOTAPEDLOC = ?", new Object[]{vo.asBigDecimal("NUNOTAPEDLOC")}));
		if(!contratosComissao.isEmpty()){
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03429", new Exception("Este Número do Pedido já se encontra inserido para o contrato: "+ 
								((DynamicVO)contratosComissao.iterator().next()).asBigDecimal("NUMCONTRATO")+". Por favor, insira outro pedido."));
		}
	}	
	
	private void validaPeriodicidadeProRata(DynamicVO contratoVO) throws Exception {
		// The check passes only when TIPO is a substring of "M-A": "M" gives index 0 and passes,
		// while "L" gives -1 and fails when pro rata is on.
		if(contratoVO.asBoolean("FATURPRORATA") && "M-A".indexOf(contratoVO.asString("TIPO")) <= -1){
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03430", new Exception("Só é possível utilizar contratos 'Faturamento pro rata' com Periodicidade do Faturamento 'Mensal' ou 'Anual'."));
		}			
	}
	
	/**
	 * A free-periodicity ("L") contract needs payment type "C", a next-billing reference and an
	 * end date, checked in that order; the first missing one throws.
	 */
	private void validaPeriodicidadePagamentoLivre(DynamicVO contratoVO) throws Exception {
    	if("L".equals(contratoVO.asString("TIPO"))) {
    		if(!"C".equals(contratoVO.asString("TIPPAG")))
    			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03431", new Exception("Não é possível inserir \"Tipo de Pagamento\" diferente de Mês corrente para \"Periodicidade do Faturamento\" Livre."));
    		
    		if(contratoVO.asTimestamp("DTREFPROXFAT") == null)
    			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03432", new Exception("A \"Referência próximo faturamento\" deve ser informada"
						+" para \"Periodicidade do Faturamento\" Livre."));
    		
    		if(contratoVO.asTimestamp("DTTERMINO") == null)
    			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03433", new Exception("A \"Data de término\" deve ser informada"
						+" para \"Periodicidade do Faturamento\" Livre."));
    	}
	}
}
