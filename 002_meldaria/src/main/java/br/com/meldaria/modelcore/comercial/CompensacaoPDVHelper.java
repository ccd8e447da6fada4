/*
 * Handles credit compensation at the point of sale. It reads a document's compensation setup from
 * its operation type, settles the financial records that hold credits against the note's own
 * record, and removes the note's other financial records. It also produces the credit letter,
 * either as a PDF kept in the HTTP session or as a printed job. getConfigByCab supplies the setup,
 * such as the report model and title type, to the other steps. Settlement is delegated to one
 * shared CompensacaoDevolucaoHelper instance, and its numeroDevolucao field is set here, so that
 * helper carries state between calls on the same object.
 */
package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.comercial.util.print.PrintManager;
import br.com.meldaria.modelcore.comercial.util.print.converter.PrintConversionService;
import br.com.meldaria.modelcore.comercial.util.print.model.PrintInfo;
import br.com.meldaria.modelcore.impressao.ImpressaoUtils;
import br.com.meldaria.modelcore.impressao.InfoImpressao;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.Report;
import br.com.meldaria.modelcore.util.ReportManager;
import br.com.meldaria.modelcore.util.ReportPrinter;
import br.com.meldaria.sps.enumeration.DocTaste;
import br.com.meldaria.sps.enumeration.DocType;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.SessionFile;
import com.meldaria.util.UIDGenerator;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import net.sf.jasperreports.engine.JasperExportManager;
import net.sf.jasperreports.engine.JasperPrint;

/**
 * Helper para a funcionalidade de Compensação de Créditos através do PDV. 
 */
public class CompensacaoPDVHelper {
	
	/**
	 * Facade used by every lookup, finder and removal in this class.
	 */
	EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
	/**
	 * One instance per helper, so the numeroDevolucao set on it in compensarFinanceiro is still in
	 * place for the later baixar call in compensarCreditoDebitoIdentificado.
	 */
	CompensacaoDevolucaoHelper devolucaoHelper = new CompensacaoDevolucaoHelper();
	
	public static final String SIMULACAO_FORMA_PGTO_COMP_CREDITO = "simulacao.forma.pgto.comp.credito";
	/**
	 * Attachment type passed to getInfoImpressaoJRXML when the printer and copy count are resolved
	 * in imprimeCartaDeCredito.
	 */
	public static final String TIPO_ANEXO_IMPRESSAO = "I";
	
    public CompensacaoPDVHelper() { }
	
    /**
     * Cria um VO com a configuração vinculada ao documento.
     * Utiliza o setup existente no TOP.
     * 
     * @param cabVO VO do cabecalho do documento a ser avaliado
     * @return O VO criado com a configuracao de compensacao. Este VO sempre existirá,
     * porém verificar se há um setup para o CODCONFCRED.
     * @see ConfigCompensacaoPDV#hasConfig()
     * @throws Exception
     */
	public ConfigCompensacaoPDV getConfigByCab(DynamicVO cabVO) throws Exception {
		DynamicVO confCompCredVO = null;
	    // The TOP is keyed by both CODTIPOPER and DHTIPOPER, so the setup read belongs to the
	    // operation-type version the header points to.
	    DynamicVO topVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("TipoOperacao", new Object[] { cabVO.asBigDecimal("CODTIPOPER"), cabVO.asTimestamp("DHTIPOPER") });
	    BigDecimal codConfCompCred = topVO.asBigDecimalOrZero("CONFCOMPCRED");
	    // An empty or zero CONFCOMPCRED means the TOP has no compensation setup; an empty config
	    // with id 0 is returned, so callers test hasConfig() instead of checking for null.
	    if(codConfCompCred.compareTo(BigDecimal.ZERO)==0)
	    	return new ConfigCompensacaoPDV();
	    // Loads the setup row; its CODCONFCRED then decides in the constructor whether the other
	    // columns are read.
	    confCompCredVO = (DynamicVO)dwfEntityFacade.findEntityByPrimaryKeyAsVO("ConfCompCredito", new Object[] {codConfCompCred});
	    ConfigCompensacaoPDV config = new ConfigCompensacaoPDV(confCompCredVO);
	    return config;
	}
	
	/**
	 * Pairs the financial record that holds a credit (nuFin) with the amount of it to consume;
	 * compensarFinanceiro reads both fields directly.
	 */
	public static class CreditoIdentificado {
		BigDecimal nuFin;
		BigDecimal vlrCompensado;
	
		public CreditoIdentificado(BigDecimal nuFin, BigDecimal vlrCompensado) {
			this.nuFin = nuFin;
			this.vlrCompensado = vlrCompensado;
		}
	}
	
	/**
	 * Compensa os financeiros de origem de crédito (compensação de crédito) com os valores informados
	 * @param nuNota
	 * @param codTiptit
	 * @throws Exception 
	 */
	public void compensarCreditoDebitoIdentificado(BigDecimal nuNota, BigDecimal codTiptit, Collection<CreditoIdentificado> creditosIdentificados) throws Exception {
		//recupera financeiro da devolução que está sob efeito da compensação de crédito.
		if(codTiptit.intValue() == 0) 
			throw (Exception) SKError.registry(TSLevel.ERROR, null, new Exception("O tipo de título deve ser informado na Configuração de Comp. de Crédito."));
		// Looks up the note's financial record with the configured title type; when several match,
		// only the first one returned is used.
		FinderWrapper finderfinanceiroTroca = new FinderWrapper("Financeiro", "this.CODTIPTIT = ? AND this.NUNOTA = ?", new Object[] {codTiptit, nuNota});
		Collection<PersistentLocalEntity> financeiros = dwfEntityFacade.findByDynamicFinder(finderfinanceiroTroca);
		DynamicVO financeiroVO = null;
		if(financeiros != null && !financeiros.isEmpty()) {
			financeiroVO = (DynamicVO) ((PersistentLocalEntity)financeiros.iterator().next()).getValueObject();
		}
		// The net value is read before the credits are compensated, and this full amount is what
		// baixar later receives to settle the note's own record.
		BigDecimal vlrNota = devolucaoHelper.getVlrLiquido(financeiroVO);
		// Credits are settled first and the note's record afterwards, with the record's own
		// RECDESP value passed through.
		compensarFinanceiro(nuNota,creditosIdentificados);
		devolucaoHelper.baixar(financeiroVO, vlrNota, financeiroVO.asBigDecimal("RECDESP"));
		
	}
	
	
	/**
	 * Remove todos os financeiros não compensáveis de uma nota.
	 * @param nuNota
	 * @param codTiptit
	 * @throws Exception 
	 */
	public void removerFinanceirosNaoCompensaveis(BigDecimal nuNota, BigDecimal codTiptit) throws Exception {
		// Deletes every financial record of the note whose CODTIPTIT differs from the given one,
		// leaving only records of the compensation title type.
		FinderWrapper finderFinanceiros = new FinderWrapper("Financeiro", "this.NUNOTA = ? AND this.CODTIPTIT != ?", new Object[] {nuNota, codTiptit});
		Collection<PersistentLocalEntity> financeirosToRemove = dwfEntityFacade.findByDynamicFinder(finderFinanceiros);
		for(PersistentLocalEntity financeiroPersistent:financeirosToRemove) {
			financeiroPersistent.remove();
		}
	}
	
	
	/**
	 * Compensa o financeiro que originou o credito.
	 * 
	 * @param nuNota
	 * @param creditosIdentificados
	 * @throws Exception
	 */
	private void compensarFinanceiro(BigDecimal nuNota, Collection<CreditoIdentificado> creditosIdentificados) throws Exception {
		// Each credit is handled on its own; an empty collection does nothing.
		for(CreditoIdentificado creditoIdentificado:creditosIdentificados) {
			PersistentLocalEntity financeiro = dwfEntityFacade.findEntityByPrimaryKey("Financeiro", new Object[] {creditoIdentificado.nuFin});
			DynamicVO finVO = (DynamicVO) financeiro.getValueObject();
			BigDecimal vlrDesdob = finVO.asBigDecimal("VLRDESDOB");
			// Remainder left on the credit record after consuming vlrCompensado: with VLRDESDOB
			// 100 and 30 compensated it is 70; with 100 compensated it is 0.
			BigDecimal vlrDiferenca = vlrDesdob.subtract(creditoIdentificado.vlrCompensado);
			// Both steps run before each generate or settle call below, so every credit is
			// processed with freshly prepared helper state and the negated note number.
			devolucaoHelper.carregarValidarTopsReceitaDespesa();
			devolucaoHelper.numeroDevolucao = nuNota.negate();
			// Partial use: a settled record for the compensated part is generated and the original
			// is reduced to the remainder (100 and 30 give a new settled 30 and the original at
			// 70). A zero or negative remainder takes the else branch and settles the record by
			// vlrCompensado.
			if(vlrDiferenca.doubleValue() > 0) {
				DynamicVO newFinVO = devolucaoHelper.gerarFinanceiroBaixado(finVO, creditoIdentificado.vlrCompensado);
				// VLRVENDOR of the generated record is carried into the update of the original; it
				// is zero when nothing was generated.
				BigDecimal vlrVendor = newFinVO == null ? BigDecimal.ZERO : newFinVO.asBigDecimalOrZero("VLRVENDOR");
				devolucaoHelper.alterarFinanceiro(financeiro, vlrDiferenca, vlrVendor);
			} else {
				devolucaoHelper.baixar(finVO, creditoIdentificado.vlrCompensado, finVO.asBigDecimal("RECDESP"));
			}
		}
		
	}
	
	/**
	 * Cria lista de Parâmetros para impressão
	 * 
	 * @param nuNota
	 * @return
	 * @throws Exception
	 */
	public Map<String, Object> createReportParam(BigDecimal nuNota) throws Exception {
		// Report parameters for the credit letter: the partner comes from the note header and the
		// title type from its setup. CODTIPTIT is null when the TOP has no setup, because the
		// no-setup config leaves it unset.
		Map<String, Object> relatorioParams = new HashMap<String, Object>();
		DynamicVO cabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[] {nuNota});
		ConfigCompensacaoPDV configComp = getConfigByCab(cabVO);
		relatorioParams.put("CODPARC", cabVO.asBigDecimal("CODPARC"));
		relatorioParams.put("CODTIPTIT", configComp.getTipoTitulo());
		
		return relatorioParams;
	}

    /**
     * Gera uma view PDF de carta de crédito. 
     * 
     * @param ctx ServiceContext da Requisição
     * @param nuNota Número único da compensação de crédito
     * @param jdbcWrapper conexão usada para gerar o relatório
     * @throws Exception
     */
    public void geraPDFCartaDeCredito(ServiceContext ctx, BigDecimal nuNota, JdbcWrapper jdbcWrapper) throws Exception { 
    	
    	try {
	    	DynamicVO cabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[] {nuNota});
	
	    	ConfigCompensacaoPDV config = getConfigByCab(cabVO);
	    	BigDecimal modeloImp = config.getModeloImpressao();
	    	// A model of zero means no credit letter report is configured, and nothing is
	    	// produced.
	    	if(modeloImp.doubleValue() != 0) {
				ReportManager reportManager = ReportManager.getInstance();
				Map<String, Object> relatorioParams = createReportParam(nuNota);	   
				Report report = reportManager.getReport(modeloImp, dwfEntityFacade);
				// The report is filled through the connection the caller passes in, with the
				// parameters from createReportParam, which loads the header again.
				JasperPrint jasperPrint = report.buildJasperPrint(relatorioParams, jdbcWrapper.getConnection());
				byte[] conteudo = JasperExportManager.exportReportToPdf(jasperPrint);
				// Each call gets a unique key. The PDF is stored in the HTTP session under that
				// key, and the key is put in the response body attribute chave for the client.
				String key = "cartaCredito_" + UIDGenerator.getNextID();
				SessionFile sessionFile = SessionFile.createSessionFile("cartaDeCredito.pdf", "application/pdf", conteudo);
				ctx.putHttpSessionAttribute(key, sessionFile);
				ctx.getBodyElement().setAttribute("chave", key);		    	
	    	}
    	} catch(Exception e){
    		// Any failure, including a missing header, is printed and not propagated, so the
    		// caller gets no exception and no chave attribute.
    		e.printStackTrace();
    	}
   }
    	
    	/**
    	 * Gera impressão de uma carta de crédito. 
    	 * 
    	 * @param nuNota Número único da compensação de crédito
    	 * @throws Exception
    	 */
    	public void imprimeCartaDeCredito(BigDecimal nuNota) throws Exception { 
    
    		try {
    		DynamicVO cabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[] {nuNota});

    		ConfigCompensacaoPDV config = getConfigByCab(cabVO);
    		BigDecimal modeloImp = config.getModeloImpressao();
    		if(modeloImp.doubleValue() != 0) {
    			PrintManager printManager = PrintManager.getInstance();
	   			ReportManager reportManager = ReportManager.getInstance();
    			// Unlike geraPDFCartaDeCredito, this uses the facade's own JdbcWrapper and passes
    			// NUNOTA instead of CODPARC and CODTIPTIT.
    			JdbcWrapper jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
    			Map<String, Object> relatorioParams = new HashMap<String, Object>();
    			relatorioParams.put("NUNOTA", nuNota);
    			relatorioParams.put("TESTE", "Textoooooo testeeeeeeeeeeeeeee");	   
    			Report report = reportManager.getReport(modeloImp, dwfEntityFacade);
    			JasperPrint jasperPrint = report.buildJasperPrint(relatorioParams, jdbcWrapper.getConnection());	   

    			// The printer and copy count come from the print setup of the report's nuRfe with
    			// attachment type TIPO_ANEXO_IMPRESSAO.
    			InfoImpressao infoImpressao = ImpressaoUtils.getInfoImpressaoJRXML(report.getNuRfe(), null, TIPO_ANEXO_IMPRESSAO);
    			BigDecimal userId = AuthenticationInfo.getCurrent().getUserID();
    			String userName = AuthenticationInfo.getCurrent().getName();
    			byte[] conteudoExportado = PrintConversionService.getInstance().convert(jasperPrint, byte[].class);
    			String localprintername = infoImpressao.getImpressora();
    			String jobDescription = jasperPrint.getName();
    			// A copy count of zero or below falls back to one; 3 stays 3.
    			int copies = infoImpressao.getNumeroCopias() <= 0 ? 1 : infoImpressao.getNumeroCopias();
    			PrintInfo printInfo = new PrintInfo(conteudoExportado, DocTaste.JASPER, DocType.RELATORIO, localprintername, jobDescription, copies, userId, userName, cabVO.asBigDecimal("CODEMP"), nuNota.toString());
    			boolean imprimiu = printManager.print(printInfo);	
    			// When the print manager reports failure, printing falls back to ReportPrinter on
    			// the same printer name, and an exception there counts as not printed. The outcome
    			// is not returned to the caller.
    			if(!imprimiu) {
    				try {
    					ReportPrinter printer = new ReportPrinter(jasperPrint);
    					imprimiu = printer.printPages(localprintername);
    				} catch (Exception e) {
    					imprimiu = false;
   					}
    			}				    		
    		}
    	} catch(Exception e){
    		// Failures are printed and not propagated, as in geraPDFCartaDeCredito.
    		e.printStackTrace();
    	}
	}

    /**
     * Classe para determinar o tipo de regra de credito parcial, total, por empresa ou tipo tradicional
     *
     */
    public static class ConfigCompensacaoPDV {

		/**
		 * Id of the setup; zero means no setup, and then every other field stays null.
		 */
		private BigDecimal codconfcred;
		private String descricao;
		private String credtrad;
		private String avicred;
		private String totcredmsg;
		private String restcredemp;
		private BigDecimal codtiptit;
		private BigDecimal modeloImpressao;
		/**
		 * Code read by the three split-mode tests below: null or R counts as proportional, and P
		 * and U select the other two modes.
		 */
		private String tipcompcredtrad;
    	
    	

    	/**
    	 * No-setup config: the id is zero, so hasConfig() is false and getTipoTitulo and
    	 * getModeloImpressao return null.
    	 */
    	public ConfigCompensacaoPDV() {
    		this.codconfcred = BigDecimal.ZERO;
    	}
    	
    	public ConfigCompensacaoPDV(DynamicVO vo) {
    		// The id is read first, and the remaining columns are loaded only when it is positive;
    		// a zero or negative id leaves the same empty state as the no-arg constructor.
    		this.codconfcred = vo.asBigDecimalOrZero("CODCONFCRED");
    		if(hasConfig()) {
    			this.descricao = vo.asString("DESCRICAO");
    			this.credtrad = vo.asString("CREDTRAD");
    			this.avicred = vo.asString("AVICRED");
    			this.totcredmsg = vo.asString("TOTCREDMSG");
    			this.restcredemp = vo.asString("RESTCREDEMP");
    			this.codtiptit = vo.asBigDecimalOrZero("CODTIPTIT");
    			this.modeloImpressao = vo.asBigDecimalOrZero("MODELO_IMP");
    			this.tipcompcredtrad = vo.asString("TIPCOMPCREDTRAD");
    		}
    	}
    	
    	public BigDecimal getId() {
			return codconfcred;
		}

    	/**
    	 * Verifica se o id utilizado em CODCONFCRED possui um setup existente
    	 * @return
    	 */
    	public Boolean hasConfig() {
			// Only an id above zero counts as a configured setup.
			return this.codconfcred.compareTo(BigDecimal.ZERO) > 0;
		}

		public String getDescricao() {
			return descricao;
		}

		public Boolean ehCreditoTradicional() {
			// These flags are true only for a case-insensitive S; null or any other value is
			// false.
			return credtrad != null && "S".equalsIgnoreCase(credtrad);
		}
		

		public Boolean emiteAvisoCredito() {
			return avicred != null && "S".equalsIgnoreCase(avicred);
		}
		
		public Boolean mostraValorCredito() {
			return totcredmsg != null && "S".equalsIgnoreCase(totcredmsg);
		}	
		
		public Boolean ehCompensacaoPorEmpresa() {
			return restcredemp != null && "S".equalsIgnoreCase(restcredemp);
		}
		
    	public Boolean ehCompensacaoProporcional() {
    		// Null counts as proportional, so a setup without TIPCOMPCREDTRAD, or no setup at all,
    		// reports proportional and neither of the other two modes.
    		return tipcompcredtrad == null || "R".equalsIgnoreCase(tipcompcredtrad);
    	}
    	
    	public Boolean ehCompensacaoPrimeiraParcela() {
    		return tipcompcredtrad != null && "P".equalsIgnoreCase(tipcompcredtrad);
    	}
    	
    	public Boolean ehCompensacaoUltimaParcela() {
    		return tipcompcredtrad != null && "U".equalsIgnoreCase(tipcompcredtrad);
    	}
		
		public BigDecimal getTipoTitulo() {
			return codtiptit;
		}

		public BigDecimal getModeloImpressao() {
			return modeloImpressao;
		}
	}
	
}
