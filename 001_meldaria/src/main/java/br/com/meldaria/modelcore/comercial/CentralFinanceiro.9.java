package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Map;

import javax.ejb.FinderException;

public class CentralFinanceiro {

	private DynamicVO cabVO, 
					  oldCabVO, 
					  topVO;
	private EntityFacade dwfEntityFacade;

	private boolean	paramAvisarClienteCredito,
					paramAvisarFornecDebito,
			  paramUsaSimulacaoFormasPagamento;

	private int paramCodBcoPadrao,
				paramCodTipoTituloComp,
				paramContaPadraoFinanceiro;

	private boolean umaNotaPorPedido;

	/**
	 * Financeiros excluídos, indexados por "NUNOTA_SEQUENCIA".
	 */
	private Map financeirosExcluidos;

	private Boolean paramGerarImpostosNoFinanceiro,
					paramRecalcFinAoDigitarImp,
					paramConsideraImpRetidoNota,
					paramUsaDescontoEspecialParceiro;

	private boolean paramReterImpostosParceiroNota,
					paramUsaProcFormulaPPG,
					paramRecalcularDtVencParcelasVencidas;

	private void somarValor(DynamicVO receptorVO, DynamicVO doadorVO, String[] campos) throws Exception {
		for (String campo : campos) {
			// Missing fields count as zero, and each sum is rounded to 2 decimals.
			BigDecimal result = receptorVO.asBigDecimalOrZero(campo).add(doadorVO.asBigDecimalOrZero(campo),
					BigDecimalUtil.MATH_CTX);
			receptorVO.setProperty(campo, BigDecimalUtil.getRounded(result, 2));
		}
	}

	private void removerImpostosDigitados(BigDecimal nuFin) throws Exception {
		FinderWrapper finder = new FinderWrapper("ImpostoFinanceiro",
				"this.NUFIN = ? and this.DIGITADO = 'S'", new Object[]{nuFin});
		// Only taxes typed by hand are removed. Calculated ones stay.
		dwfEntityFacade.removeByCriteria(finder);
	}

	/**
	 * Retorna os financeiros da nota, ordenados pelo vencimento.
	 * Quando há tipo de título de GNRE configurado, desconsidera os financeiros com esse tipo de título
	 * e com o tipo de título de GNRE FCP ST da UF do parceiro.
	 *
	 * @param cabVO
	 * @return Coleção de PersistentLocalEntity
	 * @throws Exception
	 */
	private Collection<PersistentLocalEntity> getFinanceirosNota(DynamicVO cabVO) throws Exception {
		BigDecimal codTipTitGnre = (BigDecimal) MGECoreParameter.getParameter("com.tipo.titulo.gnre.st");

		StringBuffer where = new StringBuffer();
		where.append(" this.NUNOTA = ? ");
		where.append(" AND this.CODEMP = ? ");
		where.append(" AND this.CODPARC = ? ");
		where.append(" AND this.NUNOTA <> 0 ");
		where.append(" AND this.NUFIN > 0 ");
		where.append(" AND (? = 0 OR (this.CODTIPTIT <> ? AND NOT EXISTS (SELECT 1 FROM TGFPAR PAR, TSICID CID, TSIUFS UFS WHERE PAR.CODPARC = ? AND PAR.CODCID = CID.CODCID AND CID.UF = UFS.CODUF AND this.CODTIPTIT = nullValue(UFS.TIPTITGNREFCPST,-1)))) ");
		where.append(" AND (this.DESDOBDUPL IS NULL OR this.DESDOBDUPL NOT IN('M','V','F','K','T')) ");

		FinderWrapper finderDest = new FinderWrapper("Financeiro", where.toString(), new Object[]{
				cabVO.asBigDecimal("NUNOTA"),
				cabVO.asBigDecimal("CODEMP"),
				cabVO.asBigDecimal("CODPARC"),
				codTipTitGnre,
				codTipTitGnre,
				cabVO.asBigDecimal("CODPARC")
		});

		// Callers receive the parcels in due-date order.
		finderDest.setOrderBy("DTVENC");

		return dwfEntityFacade.findByDynamicFinder(finderDest);
	}

	private String[] buildCamposFinanceiro() throws Exception {
		String listaDeCamposParaAgrupar = "VLRDESDOB,VLRJURO,VLRDESC,VLRMULTA,CARTAODESC,DESPCART,VLRVENDOR,VLRJURONEGOC,VLRMULTANEGOC,VLRJUROLIB,VLRMULTALIB,VLRVARCAMBIAL,VLRJUROEMBUT,VLRMULTAEMBUT";
		return listaDeCamposParaAgrupar.split(",");
	}

	private void inicializaParametros() throws Exception {
		// Missing parameters become 0.
		paramCodTipoTituloComp = BigDecimalUtil.getValueOrZero((BigDecimal) MGECoreParameter
				.getParameter("com.tipo.titulo.comp.credito")).intValue();
		paramContaPadraoFinanceiro = BigDecimalUtil.getValueOrZero((BigDecimal) MGECoreParameter
				.getParameter("com.conta.padrao.financeiro")).intValue();

		paramAvisarFornecDebito = (Boolean) MGECoreParameter.getParameter("com.usa.avisar.fornecedor.com.debito");
		paramAvisarClienteCredito = (Boolean) MGECoreParameter.getParameter("com.usa.avisar.cliente.com.credito");
		paramUsaSimulacaoFormasPagamento = (Boolean) MGECoreParameter.getParameter("com.usa.simulacao.formas.pagamento");
		paramGerarImpostosNoFinanceiro = (Boolean) MGECoreParameter.getParameter("com.gerar.impostos.financeiro");
		paramConsideraImpRetidoNota = (Boolean) MGECoreParameter.getParameter("mge.com.considera.imposto.retido.nota");
		paramRecalcFinAoDigitarImp = MGECoreParameter.getParameterAsBoolean("mge.core.recalcula.fin.ao.digitar.imp");
		paramReterImpostosParceiroNota = (Boolean) MGECoreParameter.getParameter("mgefin.reter.impostos.apenas.parceiro.nota");

		//Validando CONSIMPRETNOTA x GERIMPOSTO
		if (paramConsideraImpRetidoNota && paramGerarImpostosNoFinanceiro) {
			ServiceContext sc = ServiceContext.getCurrent();
			String msgDuplicidadeRetencaoImpostos = "Erro de configuração! Os parâmetros CONSIMPRETNOTA e GERIMPOSTO estão ligados." +
					" Assim haverá retenção de impostos em duplicidade (na nota e no financeiro)." +
					" Para evitar a retenção dupla, desligue um dos parâmetros de acordo com sua necessidade.";
			// Without a service context the conflict is fatal. With one, the conflict is only
			// reported through status 2 and initialisation continues.
			if (sc == null) {
				throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E02802",
						new IllegalStateException(msgDuplicidadeRetencaoImpostos));
			} else {
				sc.setStatus(2);
				sc.setStatusMessage(msgDuplicidadeRetencaoImpostos);
			}
		}

		// This runs after the check above, so the check sees the raw values. The result is true
		// whenever CONSIMPRETNOTA is off, and keeps the parameter's own value when it is on.
		paramGerarImpostosNoFinanceiro = !paramConsideraImpRetidoNota || paramGerarImpostosNoFinanceiro;

		if (paramContaPadraoFinanceiro != 0) {
			try {
				DynamicVO contaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ContaBancaria",
						new Object[]{BigDecimalUtil.valueOf(paramContaPadraoFinanceiro)});
				// The default bank is derived from the default account. An account that does not
				// exist aborts initialisation.
				paramCodBcoPadrao = contaVO.asInt("CODBCO");
			} catch (FinderException e) {
				throw (IllegalStateException) SKError.registry(TSLevel.ERROR,"CORE_E02803",
						new IllegalStateException("A Conta Padrão do Financeiro não existe: " + paramContaPadraoFinanceiro));
			}
		} else {
			paramCodBcoPadrao = 0;
		}

		paramUsaDescontoEspecialParceiro = MGECoreParameter.getParameterAsBoolean("mge.com.usa.desconto.especial.parceiro");
		paramUsaProcFormulaPPG = MGECoreParameter.getParameterAsBoolean("mge.com.usa.proc.parcelas.fin");
		paramRecalcularDtVencParcelasVencidas = MGECoreParameter
				.getParameterAsBoolean("mgecom.recalcular.vencimento.de.parcelas.vencidas.no.faturamento");

	}

	/**
	 * Popula o VO de um Financeiro de um Cabecalho segundo regras contidas no PPG.
	 */
	private void popularFinanceiroVO(DynamicVO finVO, DynamicVO ppgVO, int recDesp,
									 String provisao, BigDecimal codUsuLogado) throws Exception{

		// Passing null makes the formula, if any, be evaluated.
		popularFinanceiroVO(finVO,ppgVO,recDesp,provisao,codUsuLogado,null);
	}

	/**
		 * Popula o VO de um Financeiro de um Cabecalho segundo regras contidas no PPG.
		 */
		private void popularFinanceiroVO(DynamicVO finVO, DynamicVO ppgVO, int recDesp,
										 String provisao, BigDecimal codUsuLogado, Double valorDesdobFormula) throws Exception {

				finVO.setProperty("NUNOTA", cabVO.getProperty("NUNOTA"));
				finVO.setProperty("CODEMP", ComercialUtils.getCodEmp(ppgVO.asString("TIPOEMP"), ppgVO, cabVO));
				finVO.setProperty("NUMNOTA", cabVO.getProperty("NUMNOTA"));
				finVO.setProperty("SERIENOTA", cabVO.getProperty("SERIENOTA"));
				finVO.setProperty("DTNEG", cabVO.getProperty("DTNEG"));
				
				//mantém o que já estiver na parcela; se não tiver, usa o da nota.
				if (finVO.getProperty("CODCENCUS") == null) {
					finVO.setProperty("CODCENCUS", cabVO.getProperty("CODCENCUS"));
					}
				if (finVO.getProperty("CODNAT") == null) {
					finVO.setProperty("CODNAT", cabVO.getProperty("CODNAT"));
					}
				if (finVO.getProperty("CODPROJ") == null) {
					finVO.setProperty("CODPROJ", cabVO.getProperty("CODPROJ"));
				    }

				if (cabVO.getProperty("DTENTSAI") == null) {
					finVO.setProperty("DTENTSAI", null);
				} else {
					finVO.setProperty("DTENTSAI", cabVO.getProperty("DTENTSAI"));
				}

				finVO.setProperty("DHMOV", ComercialUtils.buscarDHMOV(cabVO.asTimestamp("DTMOV"),
						cabVO.asBigDecimal("HRMOV")));

				if (!"D".equals(ppgVO.asString("TIPOPAR"))) {
					finVO.setProperty("CODPARC", ComercialUtils.getCodParc(ppgVO.asString("TIPOPAR"), ppgVO, cabVO));
				} else {
					finVO.setProperty("CODPARC", cabVO.getProperty("CODPARC"));
				}

				// Line 369 sets the note's contact again whenever it is non-null. The null here
				// therefore survives only when the note has no contact.
				if (finVO.asInt("CODPARC") == cabVO.asInt("CODPARC")) {
					finVO.setProperty("CODCONTATO", cabVO.getProperty("CODCONTATO"));
				} else {
					finVO.setProperty("CODCONTATO", null);
				}

				finVO.setProperty("CODTIPOPER", cabVO.getProperty("CODTIPOPER"));
				finVO.setProperty("DHTIPOPER", cabVO.getProperty("DHTIPOPER"));
				finVO.setProperty("CODVEND", cabVO.getProperty("CODVEND"));

				// With SEMMOEDAFIN "S", CODMOEDA and VLRMOEDA are left as they were in finVO.
				if (!"S".equals(topVO.asString("SEMMOEDAFIN"))) {
					finVO.setProperty("CODMOEDA", cabVO.getProperty("CODMOEDA"));
					finVO.setProperty("VLRMOEDA", cabVO.getProperty("VLRMOEDA"));
				}

				finVO.setProperty("ORDEMCARGA", cabVO.getProperty("ORDEMCARGA"));
				finVO.setProperty("NUMCONTRATO", cabVO.getProperty("NUMCONTRATO"));
				// TIPMARCCHEQ is "I" when recDesp is 1 or the movement is "D", and "A" otherwise.
				if (recDesp == 1 || "D".equals(cabVO.asString("TIPMOV"))) {
					finVO.setProperty("TIPMARCCHEQ", "I");
				} else {
					finVO.setProperty("TIPMARCCHEQ", "A");
				}

				finVO.setProperty("CODUSU", codUsuLogado);
				finVO.setProperty("PROVISAO", provisao);

				// RECDESP stays 0 unless the note is "L" or the parcel is a provision.
				if ("L".equals(cabVO.asString("STATUSNOTA")) || !"N".equals(provisao)) {
					finVO.setProperty("RECDESP", BigDecimal.valueOf(recDesp));
				} else {
					finVO.setProperty("RECDESP", BigDecimal.ZERO);
				}

				finVO.setProperty("ORIGEM", "E");

				// TIPMOV "4" forces the note's classification over the parcel's. An existing
				// financeiro found below still overrides it.
				if ("4".equals(cabVO.asString("TIPMOV"))) {
					finVO.setProperty("CODNAT", cabVO.getProperty("CODNAT"));
					finVO.setProperty("CODCENCUS", cabVO.getProperty("CODCENCUS"));
					finVO.setProperty("CODPROJ", cabVO.getProperty("CODPROJ"));
					}

				// Procura um financeiro já existente da nota com a mesma sequência da parcela.
				EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
				DynamicVO financeiroVO = null;
				// A SEQUENCIA of 0 skips every lookup. The parcel then takes PPG defaults, or
				// keeps the note's classification when TIPMOV is "4".
				if(ppgVO.asInt("SEQUENCIA") != 0){
					StringBuffer where = new StringBuffer();
					where.append(" this.NUNOTA = ? ");
					where.append(" AND this.NUNOTA <> 0 ");
					where.append(" AND this.NUFIN > 0 ");
					where.append(" AND (this.DESDOBDUPL is null or this.DESDOBDUPL NOT IN('M','V','F','K','T')) ");
					where.append(" AND ABS(this.SEQUENCIA) = ?");

					FinderWrapper financeiroFinder = new FinderWrapper("Financeiro", where.toString(), new Object[]{
							cabVO.getProperty("NUNOTA"),
							ppgVO.asBigDecimal("SEQUENCIA").abs()
					});

					Collection<DynamicVO> financeiros = entityFacade.findByDynamicFinderAsVO(financeiroFinder);
					// The previous note is searched only when there is one, one note per order is
					// in effect, and the current note found nothing.
					if(financeiros.isEmpty() && oldCabVO != null && umaNotaPorPedido){
						//Procura também no financeiro da nota anterior.

						FinderWrapper financeiroFinderPed = new FinderWrapper("Financeiro", where.toString(), new Object[]{
								oldCabVO.getProperty("NUNOTA"),
								ppgVO.asBigDecimal("SEQUENCIA").abs()
						});

						financeiros = entityFacade.findByDynamicFinderAsVO(financeiroFinderPed);
					}
					if(!financeiros.isEmpty()) {
						// Only the first match is used. The finder sets no order.
						financeiroVO = (DynamicVO) financeiros.iterator().next();
					}

					if(financeiroVO == null && financeirosExcluidos != null && !financeirosExcluidos.isEmpty()){
						// This is consulted only after both database lookups fail. The key uses
						// the absolute sequence, for example "123_2".
						financeiroVO = (DynamicVO) financeirosExcluidos.get(cabVO.getProperty("NUNOTA") + "_" +
								ppgVO.asBigDecimal("SEQUENCIA").abs());
					}
				}
			
				
				if (financeiroVO != null) {
					//Herda a classificação do Financeiro existente.
					BigDecimal tipTitComp = new CompensacaoDevolucaoHelper().getCodtipTitCompensacao(cabVO.asString("TIPMOV"));
					// While the note is being duplicated, an inherited compensation title type is
					// replaced by the PPG default. Otherwise the existing title type is reused as
					// is.
					if (JapeSession.getProperty("Cabecalho.nunota.duplicando") != null
							&& financeiroVO.getProperty("CODTIPTIT") != null 
							&& tipTitComp.intValue() > 0 &&
							tipTitComp.compareTo(financeiroVO.asBigDecimal("CODTIPTIT")) == 0) {
						finVO.setProperty("CODTIPTIT", ppgVO.getProperty("CODTIPTITPAD"));
					} else {
						finVO.setProperty("CODTIPTIT", financeiroVO.getProperty("CODTIPTIT"));
					}
					
					
					
					finVO.setProperty("CODNAT", financeiroVO.getProperty("CODNAT"));
					finVO.setProperty("CODCENCUS", financeiroVO.getProperty("CODCENCUS"));
					finVO.setProperty("CODPROJ", financeiroVO.getProperty("CODPROJ"));
					finVO.setProperty("CODPROJ", financeiroVO.getProperty("CODPROJ"));
					finVO.setProperty("CODBCO", financeiroVO.getProperty("CODBCO"));
					finVO.setProperty("HISTORICO", financeiroVO.getProperty("HISTORICO"));


					if (financeiroVO.asInt("CODCTABCOINT") != 0) {
						finVO.setProperty("CODCTABCOINT", financeiroVO.getProperty("CODCTABCOINT"));
					}

					boolean recalcularVenc;

					// TIPALTDTVENC "R" always recalculates and "M" never does. Any other value
					// defers to the session property, which defaults to false.
					if ("R".equals(topVO.getProperty("TIPALTDTVENC"))) {
						recalcularVenc = true;
					} else if ("M".equals(topVO.getProperty("TIPALTDTVENC"))) {
						recalcularVenc = false;
					} else {
						recalcularVenc = JapeSession.getPropertyAsBoolean("br.com.meldaria.mgefin.checarfinanceiro.RecalcularVencimento", Boolean.FALSE);
					}

					// The existing due date is kept only if DIGVENDA is a substring of "1-2" (a
					// null DIGVENDA becomes empty and also passes), the date is not before DTNEG,
					// and no recalculation was asked for.
					if ("1-2".indexOf(StringUtils.getNullAsEmpty(ppgVO.asString("DIGVENDA"))) >= 0
							&& financeiroVO.getProperty("DTVENC") != null
							&& financeiroVO.asTimestamp("DTVENC").compareTo(cabVO.asTimestamp("DTNEG")) >= 0 && !recalcularVenc) {
						finVO.setProperty("DTVENC", financeiroVO.getProperty("DTVENC"));
					}
				} else if (!"4".equals(cabVO.asString("TIPMOV"))) {
					finVO.setProperty("CODNAT", ppgVO.getProperty("CODNATPAD"));
					finVO.setProperty("CODCENCUS", ppgVO.getProperty("CODCENCUSPAD"));
					finVO.setProperty("CODPROJ", ppgVO.getProperty("CODPROJPAD"));
					finVO.setProperty("CODTIPTIT", ppgVO.getProperty("CODTIPTITPAD"));
					finVO.setProperty("CODBCO", ppgVO.getProperty("CODBCOPAD"));


					//Preencher natureza padrão para o financeiro de devolução de venda.
					BigDecimal natDevolucao = BigDecimalUtil.getValueOrZero((BigDecimal) MGECoreParameter
							.getParameter("com.natureza.padrao.devvendas"));
					// For a "D" movement, a nonzero default return nature replaces CODNATPAD.
					if ("D".equals(cabVO.asString("TIPMOV")) && natDevolucao.intValue() != 0) {
						finVO.setProperty("CODNAT", natDevolucao);
					}
				}

				ComercialUtils.inicializaCODCTABCOINT(finVO, cabVO, ppgVO);

				String exprFormula = StringUtils.getEmptyAsNull(ppgVO.asString("FORMULA"));

				if (exprFormula!=null) {

					// A value passed in by the caller skips evaluation. Otherwise the formula is
					// evaluated with the signed PPG sequence.
					if(valorDesdobFormula==null)
						valorDesdobFormula = avaliaFormula(exprFormula, ppgVO.asInt("SEQUENCIA"));

					// Parcels priced by a formula get a negative SEQUENCIA and the others a
					// positive one, so sequence 3 is stored as -3 or 3. This is why the lookup
					// above compares ABS(this.SEQUENCIA) and takes the absolute value of the PPG
					// sequence.
					finVO.setProperty("SEQUENCIA", BigDecimal.valueOf(Math.abs(ppgVO.asInt("SEQUENCIA")) * (-1)));
					// For example, a formula value of 1000.0 with PERCENTUAL 33.33 gives 333.30.
					finVO.setProperty("VLRDESDOB", BigDecimalUtil.getRounded(
							(valorDesdobFormula * ppgVO.asDouble("PERCENTUAL") / 100), 2));
				} else {

					finVO.setProperty("SEQUENCIA", BigDecimal.valueOf(Math.abs(ppgVO.asInt("SEQUENCIA"))));
					if (isTruncarParcelas()) {
						// Third-party item values are left out of the base. For VLRNOTA 200 and
						// PERCENTUAL 33.3333 the share is 66.6666, which truncates to 66.66 and
						// rounds to 66.67.
						finVO.setProperty("VLRDESDOB", BigDecimalUtil.truncate(
								((cabVO.asDouble("VLRNOTA") - ComercialUtils.getVlrItensTerc(cabVO)) * ppgVO.asDouble("PERCENTUAL") / 100),
								2));
					} else {
						finVO.setProperty("VLRDESDOB", BigDecimalUtil.getRounded(
								((cabVO.asDouble("VLRNOTA") - ComercialUtils.getVlrItensTerc(cabVO)) * ppgVO.asDouble("PERCENTUAL") / 100),
								2));
					}
					finVO.setProperty("VLRVENDOR", BigDecimalUtil.getRounded(
							(cabVO.asDouble("VLRVENDOR") * ppgVO.asDouble("PERCENTUAL") / 100), 2));
				}
				if (cabVO.getProperty("CODCONTATO") != null) {
					finVO.setProperty("CODCONTATO", cabVO.getProperty("CODCONTATO"));
				}
		}

}
