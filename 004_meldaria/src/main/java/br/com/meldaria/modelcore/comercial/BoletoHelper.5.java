package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.impressao.ImpressaoUtils;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.TimeUtils;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import org.jdom.Element;

/**
 * Works on one note at a time: inicializaNota must load the header, operation type and negotiation
 * type before validacoesImpressaoBoleta reads them.
 */
public class BoletoHelper
{
    private Collection<ImpressaoSolicitada> impressoesSolicitadas;
    /**
     * Static, so every helper instance shares the same facade.
     */
    private static EntityFacade dwfEntityFacade;
    /**
     * Must be set before validation, which writes the selected records into it.
     */
    private ConfiguracaoBoleto configBoleto;
	private DynamicVO cabVO;
	private DynamicVO topVO;
	private DynamicVO tpvVO;
	private DynamicVO contaBancariaVO = null;
	private DynamicVO filaImpressaoVO = null;
	private DynamicVO finVO = null;
    private boolean isBoletoVendaMais = false;
    
    /**
     * True while at least one requested print is still in the collection.
     */
    public boolean hasImpressoesPendentes()
    { 
    	return !impressoesSolicitadas.isEmpty(); 
    }

    /**
     * Loads the header by primary key, then takes the operation type and the negotiation type from
     * that header, so all three come from the same note.
     */
    private void inicializaNota(BigDecimal nuNota) throws Exception
    {
    	cabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[]{nuNota});
    	topVO = cabVO.asDymamicVO("TipoOperacao");
    	tpvVO = cabVO.asDymamicVO("TipoNegociacao");
    }
    
    /**
     * The header checks run in a fixed order and stop at the first rule that fails. The note must
     * be 'L', neither the operation type nor the negotiation type may be 'P', and the operation
     * type must update the financial module. After these checks, the financial records are
     * scanned.
     */
    private void validacoesImpressaoBoleta(boolean ingorarParcelasVista, boolean ehPedidoWeb) throws Exception
    {
    	if(cabVO == null)
    	{
    		throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01393", new Exception("Erro interno: Cabeçalho nota não inicializada!"));
    	}
    	if(!"L".equals(cabVO.asString("STATUSNOTA")))
        {
    		throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E01394", new IllegalArgumentException("Confirme a nota antes de imprimir."));
        }
        if("P".equals(topVO.asString("EMITEBOLETA")))
        {
        	throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E01395", new IllegalArgumentException("TOP proíbe impressão de Boleto/Duplicata."));
        }
        if(topVO.asInt("ATUALFIN") == 0)
        {
        	throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E01396", new IllegalArgumentException("TOP não atualiza financeiro."));
        }
        if("P".equals(tpvVO.asString("EMITEBOLETA")))
        {
        	throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E01397", new IllegalArgumentException("Tipo de Negociação proíbe impressão de Boleto/Duplicata."));
        }
        // Takes only this note's records that have no DESDOBDUPL and a nonzero NUMNOTA. A title
        // type with no row or a null flag counts as 'N', so its records are allowed.
        FinderWrapper finder = new FinderWrapper("Financeiro", "this.NUNOTA = ? AND this.DESDOBDUPL IS NULL AND NUMNOTA <> 0 AND nullValue((SELECT nullValue(T.PROIBIMPBOL, 'N') FROM TGFTIT T WHERE T.CODTIPTIT = this.CODTIPTIT), 'N') = 'N'", new Object[]{cabVO.asBigDecimal("NUNOTA")});
        // The selected list keeps this order, by company and then by due date.
        finder.setOrderBy("this.CODEMP, this.DTVENC");
        finder.setMaxResults(-1);
        Collection<PersistentLocalEntity> financeirosPersistent = dwfEntityFacade.findByDynamicFinder(finder);
        // A new list on every call, so any earlier selection in the configuration is discarded.
        configBoleto.financeirosSelecionados = new ArrayList<BigDecimal>();
        if(financeirosPersistent != null && !financeirosPersistent.isEmpty())
        {
        	// valida o tipo de titulo configurado manualmente (se parametro passado em tela por exemplo)
        	if(configBoleto.tipoTitulo != null && configBoleto.tipoTitulo.intValue() > 0)
                validaTipoTitulo(configBoleto.tipoTitulo);

        	boolean temContaQueImprime = false;
        	Map<Integer, String> contas = new HashMap<Integer, String>();
            for(Iterator<?> ite = financeirosPersistent.iterator(); ite.hasNext();)
            {
                // This local shadows the finVO field, which the loop never touches.
                DynamicVO finVO = (DynamicVO)((PersistentLocalEntity)ite.next()).getValueObject();
                // Não imprimir títulos a vistas
                if(TimeUtils.getDifference(finVO.asTimestamp("DTNEG"), finVO.asTimestamp("DTVENC")) > 0 && finVO.asTimestamp("DHBAIXA") == null)
                	configBoleto.financeirosSelecionados.add(finVO.asBigDecimal("NUFIN"));
                // Runs for every record found, including paid or at-sight ones that were not
                // selected, so their accounts still count in the check below.
                if (!BigDecimalUtil.isEmpty(finVO.asBigDecimal("CODCTABCOINT"))) {
                    DynamicVO cntBancVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ContaBancaria", new Object[]{finVO.asBigDecimal("CODCTABCOINT")});
                    
                    if(!"S".equals(cntBancVO.asString("EMITEBOLETA"))) {
                    	// Keyed by account code, so an account used by several records is listed
                    	// once.
                    	contas.put(finVO.asInt("CODCTABCOINT"), cntBancVO.asString("DESCRICAO")); // contas que não emitem boleto
                    } else {
                    	// One emitting account anywhere in the list is enough to pass, even if
                    	// other accounts do not emit.
                    	temContaQueImprime = true;
                    }
                }
                
                if(configBoleto.tipoTitulo == null || configBoleto.tipoTitulo.intValue() == 0) // nao configurado manualmente
                	validaTipoTitulo(finVO.asBigDecimal("CODTIPTIT"));
            }
            
            // The selection is stored in the queue before the checks below, so this happens even
            // when they go on to throw or to return early.
            filaImpressaoVO = ImpressaoUtils.getFilaImpressao(dwfEntityFacade);
            ImpressaoUtils.setFilaImpressao(dwfEntityFacade, filaImpressaoVO, configBoleto.financeirosSelecionados);
            // The queue's account can also satisfy the check. If it emits, the note passes even
            // when no record's own account does.
            if (filaImpressaoVO != null && filaImpressaoVO.asInt("CODCTABCOINT") != 0) {
                // Considera o valor contido na coluna de conta da fila de impressão
                DynamicVO contaBancariaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ContaBancaria", filaImpressaoVO.asBigDecimal("CODCTABCOINT"));
                if("S".equals(contaBancariaVO.asString("EMITEBOLETA"))) {
                	temContaQueImprime = true;
                }
            }
            // Calls from the NFe service skip this account check entirely.
            if(!configBoleto.chamdoPeloServicoNFe && !temContaQueImprime)
	        {
	        	// Builds the message as "code - description" pairs joined by ", ". For example,
	        	// {12 -> "A", 15 -> "B"} gives "12 - A, 15 - B". HashMap order is not fixed, so
	        	// the pairs may come out in either order. When no record had an account, the list
	        	// is empty.
	        	StringBuffer strContas = new StringBuffer();
	        	for(Map.Entry<Integer, String> conta : contas.entrySet()) {
	        		if(strContas.length() > 0) {
	        			strContas.append(", ");
	        		}
	        		strContas.append(conta.getKey().toString()).append(" - ").append(conta.getValue());
	        	}
                throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E06610", new IllegalArgumentException("Conta(s) "+strContas.toString()+" utilizada(s) no lançamento, não está(â)o configurada(s) para emissão de boletos. VERIFIQUE (Configurações >> Cadastros >> Bancários >> Contas >> ABA: boletos/duplicatas: campo: EMITE)."));
	        }
            // Empty means every record found was at sight or already settled.
            if(configBoleto.financeirosSelecionados.isEmpty())
            {
            	// Returns with an empty selection instead of failing, but only when records exist.
            	// When no records were found at all, the caller gets the error below.
            	if(ingorarParcelasVista)
            		return;
            	throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01399", new Exception("Financeiros não encontrados para imprimir boleta!"));
            }
        }
        else if (!configBoleto.chamdoPeloServicoNFe)
        {
        	throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01398", new Exception("O Financeiro não foi encontrado para imprimir boleto!"));
        }
    }

    /**
     * Options for boleto printing and sending. Validation reads chamdoPeloServicoNFe and
     * tipoTitulo and overwrites financeirosSelecionados.
     */
    public static class ConfiguracaoBoleto
    {
        /**
         * Não envia e-mail para nenhum contato
         */
        public static final String TIPOENVIOEMAILCONTATO_NAO_ENVIAR 				= "";
        
        /**
         * Utiliza o filtro de e-mail para contato conforme utilizado no e-mail da nota.
         */
        public static final String TIPOENVIOEMAILCONTATO_USAFILTRO = "EMAIL_CONTATO_USAFILTRO";
        
        /**
         * Somente envia o e-mail para contato que está marcado para receber boleto/duplicata por e-mail.
         */
        public static final String TIPOENVIOEMAILCONTATO_RECEBEMAILBOLETO = "EMAIL_CONTATO_RECEBEMBOLETOEMAIL";

        private boolean bcoIgualConta;
        private boolean empIgualConta;
        private boolean gerarNumeroBoleto;
        private boolean alterarTipo;
        private boolean reimprimirBoleta;
        private boolean dupRenegociadas;
        private boolean enviarEmail;
        private boolean procBoletoConfigParceiro;
        private boolean usaContaBcoFinanceiros;
        private boolean registraConta;
        private boolean enviarEmailParceiro;
        private boolean enviarNotaJuntoComBoleto;
        private boolean enviarTudoOuNada;
        private boolean visualizaPDFBoleto;
        private boolean apenasPreparar;
        private boolean destinatariosCompensacao;
        private boolean reimpressao;
        private boolean boletoRapido;
        private boolean reimpressaoPeloModeloDaConta;
        private String tipoEnvioContatoParceiro;
        private String tipoReimpressao;
        private String nroBoletoIni;
        private String nroBoletoFim;
        private String destinatarios;
        private String formatoImpressao;
        /**
         * Replaced by every validation run, so a value passed to the setter does not survive one.
         */
        private Collection<BigDecimal> financeirosSelecionados;
        private Collection<BigDecimal> notasGeradasFaturamento;
        private BigDecimal codigoRelatorio;
        private BigDecimal nossoNumComecando;
        private BigDecimal codEmp;
        private BigDecimal codBco;
        private BigDecimal codigoConta;
        /**
         * Only values above zero are validated once up front. Null or zero means each record's own
         * type is validated. A negative value triggers neither check.
         */
        private BigDecimal tipoTitulo;
        private BigDecimal codCtaBcoInt;
        private Element personalizedFilter;
        private boolean gerarVarTitVencidos;
        /**
         * Defaults to 1.
         */
        private int agrupamentoBoleto = 1;
        /**
         * Defaults to 0.
         */
        private int tipoSaidaBoleto = 0;
        /**
         * Defaults to 1, the same value getORDEM_PARCEIRO_NENHUMA returns.
         */
        private int tipoOrdemParceiro = 1;
        /**
         * When true, validation does not fail for missing financial records or for accounts that
         * do not emit.
         */
        private boolean chamdoPeloServicoNFe = false;
        private boolean isBoletoVendaMais;
        private boolean emiteBlocoExecucao;
        private boolean isMultiTransacional;
        
        public int getTipoSaidaBoleto()
        {
        	return tipoSaidaBoleto;
        }
        
        public void setTipoSaidaBoleto(int tipoSaidaBoleto) 
        {
			this.tipoSaidaBoleto = tipoSaidaBoleto;
		}
        
        public void setAgrupamentoBoleto(int agrupamentoBoleto)
        {
        	this.agrupamentoBoleto = agrupamentoBoleto;
        }
        
        public int getAgrupamentoBoleto()
        {
        	return agrupamentoBoleto;
        }
        
        public BigDecimal getCodigoConta()
        {
        	return codigoConta;
        }
        
        public BigDecimal getCodBco()
        {
        	return codBco;
        }
        
        public BigDecimal getCodEmp() 
        {
        	return codEmp;
        }

        public BigDecimal getNossoNumComecando() 
        {
        	return nossoNumComecando;
        }

        public BigDecimal getTipoTitulo() 
        {
        	return tipoTitulo;
        }

        public BigDecimal getCodCtaBcoInt() 
        {
        	return codCtaBcoInt;
        }

        public boolean isGerarNumeroBoleto() 
        {
        	return gerarNumeroBoleto;
        }

        public boolean isAlterarTipo() 
        {
        	return alterarTipo;
        }

        public boolean isBcoIgualConta() 
        {
        	return bcoIgualConta;
        }

        public boolean isEmpIgualConta() 
        {
        	return empIgualConta;
        }

        public boolean isReimprimirBoleta() 
        {
        	return reimprimirBoleta;
        }

        public String getTipoReimpressao() 
        {
        	return tipoReimpressao;
        }

        public String getNroBoletoIni() 
        {
        	return nroBoletoIni;
        }

        public String getNroBoletoFim() 
        {
        	return nroBoletoFim;
        }

        public Collection<BigDecimal> getFinanceirosSelecionados() 
        {
        	return financeirosSelecionados;
        }

        public BigDecimal getCodigoRelatorio() 
        {
        	return codigoRelatorio;
        }

        public int getTipoOrdemParceiro() 
        {
        	return tipoOrdemParceiro;
        }

        public boolean isGerarVarTitVencidos() 
        {
        	return gerarVarTitVencidos;
        }
        
        public boolean isRegistraConta() 
        {
        	return registraConta;
        }
        
        public boolean isDupRenegociadas() 
        {
        	return dupRenegociadas;
        }
        
        public boolean isEnviarEmail() 
        {
        	return enviarEmail;
        }
        
        public boolean isProcBoletoConfigParceiro() 
        {
        	return procBoletoConfigParceiro;
        }
        
        public Element getPersonalizedFilter() 
        {
        	return personalizedFilter;
        }

        /**
         * The partner ordering codes are 1 for none, 2 for name and 3 for corporate name, and they
         * are stored in tipoOrdemParceiro.
         */
        public static int getORDEM_PARCEIRO_NENHUMA()
        {
        	return 1;
        }
        
        public static int getORDEM_PARCEIRO_NOME()
        {
        	return 2;
        }
        
        public static int getORDEM_PARCEIRO_RAZAO_SOCIAL()
        {
        	return 3;
        }

        public boolean isVisualizaPDFBoleto()
        {
        	return visualizaPDFBoleto;
        }
        
        public void setCodigoConta(BigDecimal codigoConta) 
        {
        	this.codigoConta = codigoConta;
        }

        public void setCodBco(BigDecimal codBco) 
        {
        	this.codBco = codBco;
        }

        public void setCodEmp(BigDecimal codEmp) 
        {
        	this.codEmp = codEmp;
        }

        public void setNossoNumComecando(BigDecimal nossoNumComecando) 
        {
        	this.nossoNumComecando = nossoNumComecando;
        }

        public void setTipoTitulo(BigDecimal tipoTitulo) 
        {
        	this.tipoTitulo = tipoTitulo;
        }

        public void setCodCtaBcoInt(BigDecimal codCtaBcoInt) 
        {
        	this.codCtaBcoInt = codCtaBcoInt;
        }

        public void setGerarNumeroBoleto(boolean gerarNumeroBoleto) 
        {
        	this.gerarNumeroBoleto = gerarNumeroBoleto;
        }

        public void setAlterarTipo(boolean alterarTipo) 
        {
        	this.alterarTipo = alterarTipo;
        }

        public void setBcoIgualConta(boolean bcoIgualConta) 
        {
        	this.bcoIgualConta = bcoIgualConta;
        }

        public void setEmpIgualConta(boolean empIgualConta) 
        {
        	this.empIgualConta = empIgualConta;
        }

        public void setReimprimirBoleta(boolean reimprimirBoleta) 
        {
        	this.reimprimirBoleta = reimprimirBoleta;
        }

        public void setTipoReimpressao(String tipoReimpressao) 
        {
        	this.tipoReimpressao = tipoReimpressao;
        }

        public void setNroBoletoIni(String nroBoletoIni) 
        {
        	this.nroBoletoIni = nroBoletoIni;
        }

        public void setNroBoletoFim(String nroBoletoFim) 
        {
        	this.nroBoletoFim = nroBoletoFim;
        }

        /**
         * Stores the given collection itself. The next validation run replaces it with a new list.
         */
        public void setFinanceirosSelecionados(Collection<BigDecimal> financeirosSelecionados) 
        {
        	this.financeirosSelecionados = financeirosSelecionados;
        }

        public void setCodigoRelatorio(BigDecimal codigoRelatorio) 
        {
        	this.codigoRelatorio = codigoRelatorio;
        }

        public void setTipoOrdemParceiro(int ordParceiro) 
        {
        	this.tipoOrdemParceiro = ordParceiro;
        }

        public void setGerarVarTitVencidos(boolean gerarVarTitVencidos) 
        {
        	this.gerarVarTitVencidos = gerarVarTitVencidos;
        }
        
        public void setRegistraConta(boolean registraConta) 
        {
        	this.registraConta = registraConta;
        }

        public void setDupRenegociadas(boolean dupRenegociadas) 
        {
        	this.dupRenegociadas = dupRenegociadas;
        }

        public void setEnviarEmail(boolean enviarEmail) 
        {
        	this.enviarEmail = enviarEmail;
        }

        public void setProcBoletoConfigParceiro(boolean procBoletoConfigParceiro)
        {
        	this.procBoletoConfigParceiro = procBoletoConfigParceiro; 
        }

        public void setPersonalizedFilter(Element personalizedFilter) 
        {
        	this.personalizedFilter = personalizedFilter;
        }

		public boolean isUsaContaBcoFinanceiros() 
		{
			return usaContaBcoFinanceiros;
		}
		
		public void setUsaContaBcoFinanceiros(boolean usaContaBcoFinanceiros) 
		{
			this.usaContaBcoFinanceiros = usaContaBcoFinanceiros;
		}
		
		public boolean isEnviarEmailParceiro() 
		{
			return enviarEmailParceiro;
		}
		
		public void setEnviarEmailParceiro(boolean enviarEmailParceiro) 
		{
			this.enviarEmailParceiro = enviarEmailParceiro;
		}
		
		public String getTipoEnvioContatoParceiro()
		{
			return tipoEnvioContatoParceiro;
		}
		
		public void setTipoEnvioContatoParceiro(String tipoEnvioContatoParceiro)
		{
			this.tipoEnvioContatoParceiro = tipoEnvioContatoParceiro;
		}
		
		public boolean isEnviarNotaJuntoComBoleto()
		{
			return enviarNotaJuntoComBoleto;
		}
		
		public void setEnviarNotaJuntoComBoleto(boolean enviarNotaJuntoComBoleto)
		{
			this.enviarNotaJuntoComBoleto = enviarNotaJuntoComBoleto;
		}
		
		public boolean isEnviarTudoOuNada() 
		{
			return enviarTudoOuNada;
		}
		
		public void setEnviarTudoOuNada(boolean enviarTudoOuNada) 
		{
			this.enviarTudoOuNada = enviarTudoOuNada;
		}

		public Collection<BigDecimal> getNotasGeradasFaturamento() 
		{
			return notasGeradasFaturamento;
		}
		
		public void setNotasGeradasFaturamento(Collection<BigDecimal> notasGeradasFaturamento) 
		{
			this.notasGeradasFaturamento = notasGeradasFaturamento;
		}
		
		public void setVisualizaPDFBoleto(boolean visualizaPDFBoleto)
		{
			this.visualizaPDFBoleto = visualizaPDFBoleto;
		}
		
		public void setApenasPreparar(boolean apenasPreparar)
		{
			this.apenasPreparar = apenasPreparar;
		}
		
		public boolean isApenasPreparar() 
		{
			return apenasPreparar;
		}

		public boolean isDestinatariosCompensacao()
		{
			return destinatariosCompensacao;
		}

		public void setDestinatariosCompensacao(boolean destinatariosCompensacao)
		{
			this.destinatariosCompensacao = destinatariosCompensacao;
		}

		public String getDestinatarios()
		{
			return destinatarios;
		}

		public void setDestinatarios(String destinatarios)
		{
			this.destinatarios = destinatarios;
		}
		
		public boolean isBoletoRapido() 
		{
			return boletoRapido;
		}
		
		public void setBoletoRapido(boolean boletoRapido) 
		{
			this.boletoRapido = boletoRapido;
		}
		
		public String getFormatoImpressao() 
		{
			return formatoImpressao;
		}

		public void setFormatoImpressao(String formatoImpressao) 
		{
			this.formatoImpressao = formatoImpressao;
		}
		
		public boolean isReimpressaoPeloModeloDaConta() 
		{
			return reimpressaoPeloModeloDaConta;
		}
		
		public void setReimpressaoPeloModeloDaConta(boolean reimpressaoPeloModeloDaConta) 
		{
			this.reimpressaoPeloModeloDaConta = reimpressaoPeloModeloDaConta;
		}
		
		public boolean isReimpressao() 
		{
			return reimpressao;
		}
		
		public void setReimpressao(boolean reimpressao) 
		{
			this.reimpressao = reimpressao;
		}

		public boolean isChamdoPeloServicoNFe() 
		{
			return chamdoPeloServicoNFe;
		}

		public void setChamdoPeloServicoNFe(boolean chamdoPeloServicoNFe) 
		{
			this.chamdoPeloServicoNFe = chamdoPeloServicoNFe;
		}
		
		public boolean isBoletoVendaMais() {
			return isBoletoVendaMais;
		}
		
		public void setBoletoVendaMais(boolean isBoletoVendaMais) {
			this.isBoletoVendaMais = isBoletoVendaMais;
		}
		
		public void setEmiteBlocoExecucao(boolean emiteBlocoExecucao) {
			this.emiteBlocoExecucao = emiteBlocoExecucao;
		}
		
		public boolean isEmiteBlocoExecucao() {
			return emiteBlocoExecucao;
		}
		
		public boolean isMultiTransacional() {
			return isMultiTransacional;
		}
		
		public void setIsMultiTransacional(boolean isMultiTransacional) {
			this.isMultiTransacional = isMultiTransacional;
		}
    }
}
