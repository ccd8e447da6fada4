/*
 * Keeps asset records in the Imobilizado entity in step with a note item and, for purchases,
 * computes their depreciation, acquisition and CIAP values. atualizaImobilizado is the entry
 * point: it opens a session, takes a facade and JDBC wrapper, removes the Bems listed for
 * deletion, then sends the remaining Bems to one handler chosen by the atualBem code. The purchase
 * handler creates new records. The other handlers stamp a note number on records that already
 * exist. Each handler links every Bem to the note through a Local entry and a BemNotafiscal row.
 * calcularValoresImobilizado is also public and needs cabVo and a JDBC wrapper set first, through
 * carregarNota and setJdbcWrapper. ICMS and product values are cached per item SEQUENCIA in
 * instance maps.
 */
package br.com.meldaria.modelcore.comercial.centrais;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.comercial.impostos.DadosCalculoDifICMS;
import br.com.meldaria.modelcore.comercial.impostos.ImpostosHelpper;
import br.com.meldaria.modelcore.comercial.util.CentralNotaBemUtil;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;

import javax.ejb.FinderException;

public class ImobilizadoHelper {

	/**
	 * When true, VLRDEP is product value minus ICM value, and the CIAP deductions are not applied
	 * again. calcularValoresImobilizado throws if this and subCredICMSCiap are both true.
	 */
	private Boolean consideraVlrAquisicaoSemImposto;
	/**
	 * When true, the acquisition value in the CIAP branch is set to the reduced depreciation
	 * value.
	 */
	private Boolean subCredICMSCiap;
	/**
	 * Together with a purchase TIPMOV "C", a positive VLRSUBST and USOPROD "C" or "I", this turns
	 * off the per-item difference calculation in DadosCalculoDifICMS.
	 */
	private Boolean isGERDIFICMSEMST;
    /**
     * Number of months added to the month start of DTENTSAI to get DTFIMREFCIAP. It is also stored
     * as QTDMESESCIAP.
     */
    private int qtdMesesCiap;
    /**
     * Threshold that VLRDEP must exceed, compared as truncated integers, for TEMDEPRECIACAO to
     * become "S".
     */
    private BigDecimal vlrMinAquisicaoDepreciacao;

	/**
	 * Opened and closed only inside atualizaImobilizado, so the other methods that use the facade
	 * rely on being reached from there.
	 */
	private JapeSession.SessionHandle hnd = null;
	private EntityFacade entityFacade = null;
    /**
     * Used by the native queries in getValoresIcms and inserirLocalImobilizado. Set by
     * atualizaImobilizado or injected through setJdbcWrapper.
     */
    private JdbcWrapper jdbcWrapper = null;

    /**
     * Lets calcularValoresImobilizado load the parameters itself when it is called without
     * atualizaImobilizado.
     */
    private boolean parametroIniciado = false;

    /**
     * Header of the note being processed. Set by the purchase handler or by carregarNota, and read
     * by the value calculation, getValoresProduto and getImpostosHelpper.
     */
    private DynamicVO cabVo;
    private ImpostosHelpper impostosHelpper = null;
    /**
     * Keyed by item SEQUENCIA alone, not by note number.
     */
    private HashMap<BigDecimal, ValoresIcms> mapValoresIcms = new HashMap<BigDecimal, ValoresIcms>();
    private HashMap<BigDecimal, CentralNotaBemUtil.ValoresProduto> mapValoresProduto = new HashMap<BigDecimal, CentralNotaBemUtil.ValoresProduto>();

    /**
     * Every call resets hnd, entityFacade and jdbcWrapper and closes them in the finally block.
     * With a null argument, the method only opens and closes the session. An unknown atualBem code
     * leaves the Bems untouched, although deletions still run.
     */
    public void atualizaImobilizado(ParamImobilizado paramImobilizado) throws Exception {
        try {
            hnd = JapeSession.open();
            entityFacade = EntityFacadeFactory.getDWFFacade();

            jdbcWrapper = entityFacade.getJdbcWrapper();

	        if (paramImobilizado != null) {

                // Parameters are reread on every call, so changes take effect without a new helper
                // instance.
                inicializaParametros();

		        // Deletions run before the dispatch, so a Bem removed and sent again in the same
		        // call is recreated afterwards rather than deleted.
		        if (paramImobilizado.getBensDeletados() != null) {
		        	deletarBens(paramImobilizado);
		        }

		        if (paramImobilizado.getBens() != null) {
		    		// The codes "C", "B", "T", "D" and "E" select purchase, baixa, transfer,
		    		// return and sale-return handling. The comparisons are null-safe, so a null
		    		// code matches none.
		    		if ("C".equals(paramImobilizado.getAtualBem())) {
		    			atualizarCompraImobilizado(paramImobilizado);
		    		} else if ("B".equals(paramImobilizado.getAtualBem())) {
		    			atualizarBaixaImobilizado(paramImobilizado);
		    		} else if ("T".equals(paramImobilizado.getAtualBem())) {
		    			atualizarTransferenciaImobilizado(paramImobilizado);
		    		} else if ("D".equals(paramImobilizado.getAtualBem())) {
		    			atualizarRetornoImobilizado(paramImobilizado);
		    		} else if ("E".equals(paramImobilizado.getAtualBem())) {
                        atualizarDevolucaoVendaBensImobilizado(paramImobilizado);
                    }
		    	}
    		}
    	} finally {
            // Both resources are released even when a handler throws, which happens for example
            // when a Bem is rejected.
            JapeSession.close(hnd);
            JdbcWrapper.closeSession(jdbcWrapper);
    	}
   	}

	/**
	 * Uses its own facade instance. For each deleted Bem it removes the BemNotafiscal row, keyed
	 * by note, sequence, Bem and product, and the Local row, keyed by product, Bem and
	 * DTINICIODEP. Any exception for one Bem is swallowed and the loop moves on to the next.
	 */
	private void deletarBens(ParamImobilizado paramImobilizado) throws Exception {
    	EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
		for(Bem bem: paramImobilizado.getBensDeletados()) {
			try {
				entityFacade.removeEntity("BemNotafiscal",
		                new Object[]{paramImobilizado.getNunota(), paramImobilizado.getSequencia(), bem.getCodBem(), paramImobilizado.getCodProd()});

				entityFacade.removeEntity("Local",
		                new Object[]{paramImobilizado.getCodProd(), bem.getCodBem(), bem.getDtInicioDep()});

			}catch(Exception e) {}
		}
    }

    /**
     * The casts require "com.qtd.meses.ciap" and "com.vlr.min.aquisicao.depreciacao.bem" to come
     * back as BigDecimal and "contab.subtrai.credito.icmp.ciap" as Boolean. Otherwise a
     * ClassCastException is raised before parametroIniciado is set.
     */
    private void inicializaParametros() throws Exception{
        consideraVlrAquisicaoSemImposto = MGECoreParameter.getParameterAsBoolean("mge.valor.aquisicao.sem.imposto");
        qtdMesesCiap = ((BigDecimal)MGECoreParameter.getParameter("com.qtd.meses.ciap")).intValue();
        vlrMinAquisicaoDepreciacao = (BigDecimal)MGECoreParameter.getParameter("com.vlr.min.aquisicao.depreciacao.bem");
        subCredICMSCiap = (Boolean)MGECoreParameter.getParameter("contab.subtrai.credito.icmp.ciap");
        isGERDIFICMSEMST = MGECoreParameter.getParameterAsBoolean("liv.gera.aliq.consumo.imob.sem.st");
        parametroIniciado = true;
    }

    /**
     * Return ("D"): only Bems flagged as new are processed. A Bem whose Imobilizado record is
     * missing raises FinderException, which is caught, so that Bem is skipped. Here, unlike the
     * transfer and baixa handlers, Local and BemNotafiscal are inserted only when every match
     * condition holds.
     */
    private void atualizarRetornoImobilizado(ParamImobilizado paramImobilizado) throws Exception {
		DynamicVO cabVO = (DynamicVO) entityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[]{paramImobilizado.getNunota()});
		DynamicVO topVO = cabVO.asDymamicVO("TipoOperacao");
    	for(Bem bem: paramImobilizado.getBens()) {
			if (bem.bemEhNovo) {
		    	try {
		    		PersistentLocalEntity imobilizadoEntity = entityFacade.findEntityByPrimaryKey("Imobilizado",
		                    new Object[]{bem.getCodBem(), paramImobilizado.getCodProd()});

					DynamicVO imobilizadoVO = (DynamicVO) imobilizadoEntity.getValueObject();
			    	// A record qualifies when NUNOTADEV is zero or lower than the current note.
			    	// For example, NUNOTADEV 100 allows note 120 but not note 90, so an older note
			    	// cannot overwrite a newer return.
			    	if (bem.getCodBem().equals(imobilizadoVO.asString("CODBEM")) &&
			    			!"<TODOS>".equals(imobilizadoVO.asString("CODBEM")) &&
			        		validarNumContrato(paramImobilizado.getAtualBem(), topVO.asString("INFCONTRATO"), imobilizadoVO.asBigDecimal("NUMCONTRATO"), cabVO.asBigDecimal("CODPARCDEST")) &&
			        		imobilizadoVO.asLong("CODPROD") == paramImobilizado.getCodProd().longValue() &&
		        			(imobilizadoVO.asInt("NUNOTADEV") == 0 || imobilizadoVO.asInt("NUNOTADEV") < paramImobilizado.getNunota().intValue())) {

		                // A record that already carries NUNOTABAIXA stops the whole call with an
		                // exception instead of skipping the Bem.
		                if (imobilizadoVO.asInt("NUNOTABAIXA") != 0){
		                    throw new Exception("Não é possível transferir um bem que já foi baixado");
		                }

		                // asInt compares integer values, so a contract of 7 on both the note and
		                // the record passes whatever their scale.
		                if (cabVO.asInt("NUMCONTRATO")!= imobilizadoVO.asInt("NUMCONTRATO")) {
		                    throw new Exception("Contrato do bem não confere com o da nota");
		                }

						// Clearing NUMCONTRATO undoes the contract that the transfer handler
						// stamped on the record.
						imobilizadoVO.setProperty("NUMCONTRATO", BigDecimal.ZERO);
		                imobilizadoVO.setProperty("NUNOTADEV", paramImobilizado.getNunota());
		                imobilizadoEntity.setValueObject((EntityVO)imobilizadoVO);

						inserirLocalImobilizado(paramImobilizado, bem);
						inserirBemNotaFiscal(paramImobilizado, bem);

		            }
		        } catch (FinderException e) {
				}
			}
    	}
    }

	/**
	 * Returns false when the record's contract does not fit the operation. A null contract counts
	 * as zero. Because indexOf searches a substring, "D" and "T" both match "D-T". For those
	 * codes, INFCONTRATO "N" with a non-zero contract fails, and "S" with a zero contract fails.
	 * For "B" or "E", any non-zero contract fails. Every other case returns true.
	 */
	private boolean validarNumContrato(String atualBem, String infContrato, BigDecimal codContrato, BigDecimal codigoParcDest){
		if ("D-T".indexOf(atualBem) > -1){
			if (BigDecimalUtil.getValueOrZero(codContrato).intValue() != 0 && "N".equals(infContrato)){
				return false;
			} else if (BigDecimalUtil.getValueOrZero(codContrato).intValue() == 0 && "S".equals(infContrato)){
				return false;
			}
		} else if ("B-E".indexOf(atualBem) > -1){

			if (BigDecimalUtil.getValueOrZero(codContrato).intValue() != 0){
				return false;
			}
		} else if (atualBem == "I" ){

			//Não se deve incluir um bem em uma nota de entrada a partir da Empresa de destino de uma transferencia.
			if (BigDecimalUtil.getValueOrZero(codContrato).intValue() == 0 && BigDecimalUtil.getValueOrZero(codigoParcDest).intValue() != 0) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Sale return ("E"): stamps NUNOTADEVVENDA when it is zero or lower than the current note.
	 * Local and BemNotafiscal are inserted whenever the record exists, even if the match
	 * conditions fail. A missing record skips the Bem.
	 */
	private void atualizarDevolucaoVendaBensImobilizado(ParamImobilizado paramImobilizado) throws Exception {
        for (Bem bem : paramImobilizado.getBens()) {
            if (bem.bemEhNovo) {
                try {
                    PersistentLocalEntity imobilizadoEntity = entityFacade.findEntityByPrimaryKey("Imobilizado",
                            new Object[]{bem.getCodBem(), paramImobilizado.getCodProd()});

                    DynamicVO imobilizadoVO = (DynamicVO) imobilizadoEntity.getValueObject();
                    if (bem.getCodBem().equals(imobilizadoVO.asString("CODBEM")) && !"<TODOS>".equals(imobilizadoVO.asString("CODBEM")) &&
                        imobilizadoVO.asBigDecimal("CODPROD").equals(paramImobilizado.getCodProd()) &&
                        (imobilizadoVO.asInt("NUNOTADEVVENDA") == 0 || imobilizadoVO.asInt("NUNOTADEVVENDA") < paramImobilizado.getNunota().intValue())) {

                        // Storing the current note means a later, higher note can still stamp the
                        // record again.
                        imobilizadoVO.setProperty("NUNOTADEVVENDA", paramImobilizado.getNunota());
                        imobilizadoEntity.setValueObject((EntityVO)imobilizadoVO);
                    }
                    inserirLocalImobilizado(paramImobilizado, bem);
                    inserirBemNotaFiscal(paramImobilizado, bem);
                } catch (FinderException e) {

                }
            }
        }
    }


    /**
     * Transfer ("T"): a record is only stamped when it has no contract and NUNOTASAIDA is zero or
     * lower than the current note. It then receives the note's NUMCONTRATO and NUNOTASAIDA. The
     * Local entry takes CODEMP from codEmpNegoc through getCodEmp.
     */
    private void atualizarTransferenciaImobilizado(ParamImobilizado paramImobilizado) throws Exception {
    	DynamicVO cabVO = (DynamicVO) entityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[]{paramImobilizado.getNunota()});
    	for(Bem bem: paramImobilizado.getBens()) {
			if (bem.bemEhNovo) {
		    	try {
		    		PersistentLocalEntity imobilizadoEntity = entityFacade.findEntityByPrimaryKey("Imobilizado",
		                    new Object[]{bem.getCodBem(), paramImobilizado.getCodProd()});

					DynamicVO imobilizadoVO = (DynamicVO) imobilizadoEntity.getValueObject();
			    	// CODPROD is compared through doubleValue, so 10 and 10.00 match. The baixa
			    	// and sale-return handlers use BigDecimal.equals, which also compares scale.
			    	if (bem.getCodBem().equals(imobilizadoVO.asString("CODBEM")) &&
			    			!"<TODOS>".equals(imobilizadoVO.asString("CODBEM")) &&
			        		imobilizadoVO.asInt("NUMCONTRATO") == 0  &&
			        		imobilizadoVO.asBigDecimal("CODPROD").doubleValue()== paramImobilizado.getCodProd().doubleValue() &&
		        			(imobilizadoVO.asInt("NUNOTASAIDA") == 0 || imobilizadoVO.asInt("NUNOTASAIDA") < paramImobilizado.getNunota().intValue()) ) {

			    		// A Bem that already carries NUNOTABAIXA aborts the whole call, including
			    		// the Bems still left in the loop.
			    		if (imobilizadoVO.asInt("NUNOTABAIXA") != 0){
			    			throw new Exception("Não é possível transferir um bem que já foi baixado");
			    		}

			        	imobilizadoVO.setProperty("NUMCONTRATO", cabVO.asBigDecimal("NUMCONTRATO"));
			        	imobilizadoVO.setProperty("NUNOTASAIDA", paramImobilizado.getNunota());
			        	imobilizadoEntity.setValueObject((EntityVO)imobilizadoVO);
					}
					inserirLocalImobilizado(paramImobilizado, bem);
					inserirBemNotaFiscal(paramImobilizado, bem);
		        } catch (FinderException e) {
				}
			}
    	}
    }

    /**
     * Baixa ("B"): stamps NUNOTABAIXA on matching records whose NUNOTABAIXA is zero or lower than
     * the current note. Local and BemNotafiscal are inserted for every record found, and a missing
     * record skips the Bem.
     */
    private void atualizarBaixaImobilizado(ParamImobilizado paramImobilizado) throws Exception {
    	EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
        String where = "this.CODBEM = ? AND this.CODPROD = ? AND (this.NUNOTABAIXA IS NULL OR this.NUNOTABAIXA < ?)";
    	for(Bem bem: paramImobilizado.getBens()) {
			if (bem.bemEhNovo) {
		    	try {
		    		PersistentLocalEntity imobilizadoEntity = entityFacade.findEntityByPrimaryKey("Imobilizado",
		                    new Object[]{bem.getCodBem(), paramImobilizado.getCodProd()});
					DynamicVO imobilizadoVO = (DynamicVO) imobilizadoEntity.getValueObject();
		    		if(bem.getCodBem().equals(imobilizadoVO.asString("CODBEM")) &&
		    				!"<TODOS>".equals(imobilizadoVO.asString("CODBEM")) &&
		        		imobilizadoVO.asBigDecimal("CODPROD").equals(paramImobilizado.getCodProd())	&&
		    			(imobilizadoVO.asInt("NUNOTABAIXA") == 0 || imobilizadoVO.asInt("NUNOTABAIXA") < paramImobilizado.getNunota().intValue())) {

		    			imobilizadoVO.setProperty("NUNOTABAIXA", paramImobilizado.getNunota());
		    			imobilizadoEntity.setValueObject((EntityVO)imobilizadoVO);
					}
					inserirLocalImobilizado(paramImobilizado, bem);
					inserirBemNotaFiscal(paramImobilizado, bem);
		        } catch (FinderException e) {

				}
			}
    	}

    }

	/**
	 * Purchase ("C"): loads the note item together with its header, operation type and product,
	 * and stores the header in cabVo for the value calculation. New Bems get a fresh Imobilizado
	 * record. Existing Bems only have their description updated.
	 */
	private void atualizarCompraImobilizado(ParamImobilizado paramImobilizado) throws Exception {
		DynamicVO itemNotaVO = (DynamicVO) entityFacade.findEntityByPrimaryKeyAsVO("ItemNota", new Object[]{paramImobilizado.getNunota(), paramImobilizado.getSequencia()});
		cabVo = itemNotaVO.asDymamicVO("CabecalhoNota");
        DynamicVO topVO = cabVo.asDymamicVO("TipoOperacao");
        DynamicVO produtoVO = itemNotaVO.asDymamicVO("Produto");

		boolean temCiap = produtoVO.asBoolean("TEMCIAP");

		for(Bem newBem: paramImobilizado.getBens()) {

        	// The check covers any product. A code already recorded on a different note aborts the
        	// call, while a record from this same note is allowed so the purchase can be processed
        	// again.
        	Collection<DynamicVO> imobilizadosVO = entityFacade.findByDynamicFinderAsVO(new FinderWrapper("Imobilizado", "this.CODBEM = ? AND this.NUNOTA <> ?", new Object[]{newBem.getCodBem(), paramImobilizado.getNunota()}));
			if (!imobilizadosVO.isEmpty()){
				throw new Exception("Bem " + newBem.codBem + " já existe");
			}

			if (newBem.bemEhNovo) {

				// Starts from the entity's default values, so fields not set below keep those
				// defaults.
				DynamicVO imobilizadoVO = (DynamicVO)entityFacade.getDefaultValueObjectInstance("Imobilizado");
				imobilizadoVO.setProperty("CODBEM", newBem.getCodBem());

				imobilizadoVO.setProperty("CODPROD", itemNotaVO.asBigDecimal("CODPROD"));
				imobilizadoVO.setProperty("DESCRBEM", newBem.getDescrBem());
				imobilizadoVO.setProperty("DESCRABREV", newBem.getDescrAbrev());
				imobilizadoVO.setProperty("DTCOMPRA", cabVo.asTimestamp("DTENTSAI"));
				imobilizadoVO.setProperty("NUNOTA", itemNotaVO.asBigDecimal("NUNOTA"));
				imobilizadoVO.setProperty("NUMNOTA", cabVo.asBigDecimal("NUMNOTA"));
				imobilizadoVO.setProperty("NUMCONTRATO", BigDecimal.ZERO);
				imobilizadoVO.setProperty("CODEMP", cabVo.asBigDecimal("CODEMP"));

				// Without an explicit start date, depreciation starts at the note's DTENTSAI.
				if (newBem.getDtInicioDep() == null)
					imobilizadoVO.setProperty("DTINICIODEP", cabVo.asTimestamp("DTENTSAI"));
				else
					imobilizadoVO.setProperty("DTINICIODEP", newBem.getDtInicioDep());

				if (newBem.getDtFimDep() != null)
					imobilizadoVO.setProperty("DTFIMDEP", newBem.getDtFimDep());

				// The CIAP window starts at the month start of DTENTSAI and ends qtdMesesCiap
				// months after it. For example, an entry in the middle of a month with 48 months
				// starts at that month's start and ends at the start of the month 48 months later.
				if (temCiap) {
					imobilizadoVO.setProperty("DTINIREFCIAP", new Timestamp(TimeUtils.getMonthStart(cabVo.asTimestamp("DTENTSAI").getTime())));
					imobilizadoVO.setProperty("DTFIMREFCIAP", new Timestamp(TimeUtils.add(TimeUtils.getMonthStart(cabVo.asTimestamp("DTENTSAI").getTime()), qtdMesesCiap, Calendar.MONTH)));
					imobilizadoVO.setProperty("QTDMESESCIAP", BigDecimal.valueOf(qtdMesesCiap));
				}

                // Values are filled in before createEntity, so the record is inserted already
                // carrying VLRDEP, VLRAQUISICAO and the CIAP values.
                calcularValoresImobilizado(imobilizadoVO, itemNotaVO, topVO, entityFacade);

				entityFacade.createEntity("Imobilizado", (EntityVO)imobilizadoVO);

				// This must follow createEntity, because inserirBemNotaFiscal looks the record up
				// and throws if it is not there yet.
				inserirLocalImobilizado(paramImobilizado, newBem);
				inserirBemNotaFiscal(paramImobilizado, newBem);

		    } else {
		    	updateImobilizado(paramImobilizado, newBem);
		    }
    	}
    }

    /**
     * Needs cabVo to be the header of itemNotaVO's note and a usable jdbcWrapper, both provided by
     * the purchase handler or by carregarNota and setJdbcWrapper. Results are written into
     * imobilizadoVO only. Example, with both flags off: product 1000, ICM 120, no difference, ST
     * or freight, and CIAP enabled give VLRDEP 880 and VLRAQUISICAO 1000. With subCredICMSCiap on,
     * both become 880.
     */
    public void calcularValoresImobilizado(DynamicVO imobilizadoVO, DynamicVO itemNotaVO, DynamicVO topVO, EntityFacade entityFacade) throws Exception {
        if (!this.parametroIniciado) {
            inicializaParametros();
        }
        CentralNotaBemUtil.ValoresProduto valoresProduto = getValoresProduto(topVO, itemNotaVO, entityFacade);
        DynamicVO produtoVO = itemNotaVO.asDymamicVO("Produto");

        // The company's financial record supplies the difference calculation method, and the
        // company's city supplies UF.
        DynamicVO empresaVO = cabVo.asDymamicVO("Empresa");
        DynamicVO empFinanceiroVO = empresaVO.asDymamicVO("EmpresaFinanceiro");

        BigDecimal vlrDepreciacao = BigDecimal.ZERO;
        BigDecimal vlrDiferencialICMS = BigDecimal.ZERO;
        BigDecimal vlrAquisicao = BigDecimal.ZERO;

        boolean temCiap = produtoVO.asBoolean("TEMCIAP");
        BigDecimal qtdNeg = itemNotaVO.asBigDecimal("QTDNEG");
        BigDecimal vlrIcmsSt = BigDecimal.ZERO;

        ValoresIcms valoresIcms = getValoresIcms(itemNotaVO.asBigDecimal("NUNOTA"),
                itemNotaVO.asBigDecimal("SEQUENCIA"));

        DadosCalculoDifICMS dadosCalculoDifICMS = new DadosCalculoDifICMS();
        // Tratamento para escrituração do DIFAL quando o parâmetro estiver ativo (S).
        if ("C".equals(topVO.asString("TIPMOV")) && isGERDIFICMSEMST && itemNotaVO.asBigDecimalOrZero("VLRSUBST").doubleValue() > 0 && "C-I".indexOf(itemNotaVO.asString("USOPROD")) > -1) {
            dadosCalculoDifICMS.setCalcDifItem(false);
        } else {
            dadosCalculoDifICMS.setCalcDifItem(true);
        }

        dadosCalculoDifICMS.setGravarSeparado(true);
        dadosCalculoDifICMS.setMetodoDeCalculo(empFinanceiroVO.asString("METCALCDIFICMS"));
        dadosCalculoDifICMS.setCalcDifICMS(topVO.asString("CALCDIFICMS"));
        dadosCalculoDifICMS.setOrigem("E");

        dadosCalculoDifICMS.setNuNota(itemNotaVO.asBigDecimal("NUNOTA"));
        dadosCalculoDifICMS.setSequencia(itemNotaVO.asBigDecimal("SEQUENCIA"));
        dadosCalculoDifICMS.setUfEmp(empresaVO.asDymamicVO("Cidade").asBigDecimal("UF"));
        dadosCalculoDifICMS.setVlrContabil(BigDecimal.valueOf(valoresProduto.getVlrProduto()));
        dadosCalculoDifICMS.setBaseICMS(valoresIcms.base);
        dadosCalculoDifICMS.setAliqICMS(itemNotaVO.asBigDecimal("ALIQICMS"));
        dadosCalculoDifICMS.setVlrICMS(valoresIcms.vlrIcms);
        dadosCalculoDifICMS.setVlrIPI(itemNotaVO.asBigDecimalOrZero("VLRIPI"));

        // The helper is reused while cabVo refers to the same note, and it fills the difference
        // value into dadosCalculoDifICMS.
        getImpostosHelpper().calculaDiferencialAliqICMS(dadosCalculoDifICMS);

        if (BigDecimalUtil.getValueOrZero(dadosCalculoDifICMS.getVlrDifICMS()).doubleValue() > 0) {
            // The second argument of divide is a rounding mode, ROUND_CEILING, not a scale. The
            // result keeps the dividend's scale, so 100.00 divided by 3 gives 33.34. A zero QTDNEG
            // throws ArithmeticException.
            vlrDiferencialICMS = dadosCalculoDifICMS.getVlrDifICMS().divide(qtdNeg, 2);
        }

        // Recupera o Valor do Icms ST e altera o seu valor para que seja o icms ST
        // unitário.
        vlrIcmsSt = valoresIcms.vlrIcmsSt;
        // ST is made per unit only when positive, which also avoids dividing when QTDNEG is zero
        // and there is no ST.
        if (vlrIcmsSt.doubleValue() > 0)
            vlrIcmsSt = vlrIcmsSt.divide(qtdNeg, 2);

        // The two options would subtract the ICMS credit twice, so the combination is rejected
        // before any value is written.
        if (subCredICMSCiap && consideraVlrAquisicaoSemImposto) {
            throw new MGEModelException(
                    "Os parâmetros VLRAQUISSEMIMP e SUBCREDICMSCIAP estão ligados, apenas um deles pode ficar ligado. Verifique!");
        }

        if (consideraVlrAquisicaoSemImposto) {
            // Both operands are doubles. The difference is rounded to the "com.decimais.custo"
            // places, for example 1000 minus 120 gives 880.
            vlrDepreciacao = BigDecimalUtil.getRounded(valoresProduto.getVlrProduto() - valoresProduto.getVlrICM(),
                    ((BigDecimal) MGECoreParameter.getParameter("com.decimais.custo")).intValue());
        } else {
            // The unit difference computed above is added on top of the product value.
            vlrDepreciacao = BigDecimal.valueOf(valoresProduto.getVlrProduto()).add(vlrDiferencialICMS);
        }

        // Acquisition starts equal to depreciation, and only the CIAP branch with subCredICMSCiap
        // on changes it afterwards.
        vlrAquisicao = vlrDepreciacao;

        if (temCiap && valoresProduto.getVlrICM() > 0) {
            BigDecimal vlrIcmsCiap = BigDecimal.valueOf(valoresProduto.getVlrICM());
            BigDecimal vlrIcmsFreteCiap = BigDecimal.ZERO;

            if (valoresProduto.getIndiceIcmsFreteExtraNota() > 0) {
                // Part of the ICM is assigned to freight by the index. For example, ICM 120 with
                // index 0.25 gives 30 for freight and leaves 90 as VLRICMSCIAP.
                vlrIcmsFreteCiap = BigDecimal.valueOf(valoresProduto.getVlrICM())
                        .multiply(BigDecimal.valueOf(valoresProduto.getIndiceIcmsFreteExtraNota()));
                vlrIcmsCiap = vlrIcmsCiap.subtract(vlrIcmsFreteCiap);
                imobilizadoVO.setProperty("VLRICMSFRTCIAP", BigDecimalUtil.getRounded(vlrIcmsFreteCiap,
                        ((BigDecimal) MGECoreParameter.getParameter("com.decimais.custo")).intValue()));
            }

            imobilizadoVO.setProperty("VLRICMSCIAP", BigDecimalUtil.getRounded(vlrIcmsCiap,
                    ((BigDecimal) MGECoreParameter.getParameter("com.decimais.custo")).intValue()));

            if (vlrDiferencialICMS.doubleValue() > 0) {
                imobilizadoVO.setProperty("VLRICMSDIFCIAP", BigDecimalUtil.getRounded(vlrDiferencialICMS,
                        ((BigDecimal) MGECoreParameter.getParameter("com.decimais.custo")).intValue()));
            }

            if (vlrIcmsSt.doubleValue() > 0) {
                imobilizadoVO.setProperty("VLRICMSSTCIAP", BigDecimalUtil.getRounded(vlrIcmsSt,
                        ((BigDecimal) MGECoreParameter.getParameter("com.decimais.custo")).intValue()));
            }

            // With the tax-free option on, the ICM was already removed above, so subtracting here
            // would deduct it twice.
            if (!consideraVlrAquisicaoSemImposto) {
                vlrDepreciacao = vlrDepreciacao.subtract(vlrIcmsCiap).subtract(vlrDiferencialICMS)
                        .subtract(vlrIcmsFreteCiap).subtract(vlrIcmsSt);
            }

            if (subCredICMSCiap) {
                vlrAquisicao = vlrDepreciacao;
            }

        }

        if (vlrDepreciacao != null) {
            imobilizadoVO.setProperty("VLRDEP", BigDecimalUtil.getRounded(vlrDepreciacao,
                    ((BigDecimal) MGECoreParameter.getParameter("com.decimais.custo")).intValue()));
        }

        if (vlrAquisicao != null) {
            imobilizadoVO.setProperty("VLRAQUISICAO", BigDecimalUtil.getRounded(vlrAquisicao,
                    ((BigDecimal) MGECoreParameter.getParameter("com.decimais.custo")).intValue()));
        }

        // Both sides are truncated by intValue. VLRDEP 1000.99 against a minimum of 1000 compares
        // 1000 with 1000 and gives "N". A null minimum counts as zero.
        if (BigDecimalUtil.getValueOrZero(vlrDepreciacao).intValue() > BigDecimalUtil
                .getValueOrZero(vlrMinAquisicaoDepreciacao).intValue()) {
            imobilizadoVO.setProperty("TEMDEPRECIACAO", "S");
        } else {
            imobilizadoVO.setProperty("TEMDEPRECIACAO", "N");
        }

    }

    /**
     * Returns the ICMS base, ICMS value and ST value of one item. Rows with CODIMP 1 feed BASE and
     * VLRICMS, and rows with CODIMP 2 feed VLRICMSST. A sequence of zero matches every item of the
     * note, so each returned row is cached under its own SEQUENCIA. In that case the last row read
     * is returned. With no rows, a ValoresIcms of zeros is returned and nothing is cached.
     */
    private ValoresIcms getValoresIcms(BigDecimal nuNota, BigDecimal sequencia) throws Exception {
        ValoresIcms result = new ValoresIcms();
        // Verifica se já existe o resultado no mapa de instancia.
        if (mapValoresIcms.containsKey(sequencia)) {
            result = mapValoresIcms.get(sequencia);
        } else {
            ResultSet rs = null;
            try {
                NativeSql sql = new NativeSql(jdbcWrapper);
                sql.appendSql(" SELECT  ");
                sql.appendSql("    SUM(CASE WHEN DIN.CODIMP = 1 THEN nullvalue(DIN.VALOR, 0) ELSE 0 END) AS VLRICMS, ");
                sql.appendSql("    SUM(CASE WHEN DIN.CODIMP = 1 THEN nullvalue(DIN.BASE, 0) ELSE 0 END) AS BASE, ");
                sql.appendSql("    SUM(CASE WHEN DIN.CODIMP = 2 THEN nullvalue(DIN.VALOR, 0) ELSE 0 END) AS VLRICMSST, ");
                sql.appendSql("    DIN.SEQUENCIA ");
                sql.appendSql(" FROM TGFDIN DIN  ");
                sql.appendSql(" WHERE (:SEQUENCIA = 0 OR DIN.SEQUENCIA = :SEQUENCIA) ");
                sql.appendSql("   AND DIN.NUNOTA = :NUNOTA  ");
                sql.appendSql("   AND DIN.CODIMP IN (1, 2) ");
                sql.appendSql("GROUP BY DIN.SEQUENCIA ");

                sql.setNamedParameter("NUNOTA", nuNota);
                sql.setNamedParameter("SEQUENCIA", sequencia);
                rs = sql.executeQuery();

                while (rs.next()) {
                    result = new ValoresIcms();
                    result.base = rs.getBigDecimal("BASE");
                    result.vlrIcms = rs.getBigDecimal("VLRICMS");
                    result.vlrIcmsSt = rs.getBigDecimal("VLRICMSST");
                    // Adiciona o resultado no mapa de instancia, para evitar buscar novamente.
                    mapValoresIcms.put(rs.getBigDecimal("SEQUENCIA"), result);
                }
            } catch (Exception e) {
                // The original exception is printed and rethrown with only its message, so its
                // type and cause do not reach the caller.
                e.printStackTrace();
                throw new Exception(e.getMessage());
            } finally {
                JdbcUtils.closeResultSet(rs);
            }
        }
        return result;
    }

	/**
	 * The record lookup is only an existence check. A missing record becomes an exception naming
	 * the Bem and product, which aborts the whole call. ORDEM comes from the Bem.
	 */
	private void inserirBemNotaFiscal(ParamImobilizado paramImobilizado, Bem newBem) throws Exception {
	    try	{
	    	entityFacade.findEntityByPrimaryKey("Imobilizado", new Object[]{newBem.getCodBem(), paramImobilizado.getCodProd()});

			DynamicVO bemNotaFiscalVO = (DynamicVO)entityFacade.getDefaultValueObjectInstance("BemNotafiscal");
	    		bemNotaFiscalVO.setProperty("NUNOTA", paramImobilizado.getNunota());
	    		bemNotaFiscalVO.setProperty("SEQUENCIA", paramImobilizado.getSequencia());
	    		bemNotaFiscalVO.setProperty("CODPROD", paramImobilizado.getCodProd());
	    		bemNotaFiscalVO.setProperty("CODBEM", newBem.getCodBem());
	    		bemNotaFiscalVO.setProperty("ORDEM", newBem.getOrdemBem());
	    		entityFacade.createEntity("BemNotafiscal", (EntityVO)bemNotaFiscalVO);
	    } catch (FinderException f){
	    	throw new Exception("O bem " + newBem.getCodBem() + " não existe para o produto " + paramImobilizado.getCodProd());
	    }
	}

	/**
	 * First tries a Local entry dated at DTINICIODEP. A purchase rethrows any failure. For other
	 * operations, it looks up the latest DTENTRADA in the window following DTINICIODEP and creates
	 * the entry one minute after it, so a latest entry at 10:00 produces 10:01. If the window
	 * holds no entry, nothing is created and no error is raised.
	 */
	private void inserirLocalImobilizado(ParamImobilizado paramImobilizado, Bem newBem) throws Exception {
		Timestamp dtInic = null;
		boolean naoEhCompra = !"C".equals(paramImobilizado.atualBem);
		try {
			entityFacade.createEntity("Local", (EntityVO) criarLocalImobilizado(paramImobilizado, newBem, newBem.getDtInicioDep()));
		} catch (Exception f){
			if (!naoEhCompra) {
				throw new Exception(f.getMessage());
			} else {
				// Já existe local na data de início: cria um novo logo após a última entrada do período.
				try {
					NativeSql sql = new NativeSql(jdbcWrapper);
					// Statement reuse is enabled on this query object only.
					sql.setReuseStatements(true);

					sql.appendSql(" SELECT ");
					sql.appendSql("		MAX(DTENTRADA) AS DTENTRADA");
					sql.appendSql(" FROM TCILOC");
					sql.appendSql("	WHERE CODPROD = :CODPROD ");
					sql.appendSql(" AND	CODBEM = :CODBEM");
					sql.appendSql(" AND	DTENTRADA >= :DTINI AND DTENTRADA < :DTFIM");

					sql.setNamedParameter("CODPROD", paramImobilizado.getCodProd());
					sql.setNamedParameter("CODBEM", newBem.getCodBem());
					sql.setNamedParameter("DTINI", newBem.getDtInicioDep());
					sql.setNamedParameter("DTFIM", new Timestamp(TimeUtils.add(newBem.getDtInicioDep().getTime(), 1, Calendar.DAY_OF_WEEK)));

					ResultSet rs = sql.executeQuery();

					if (rs.next() && rs.getTimestamp("DTENTRADA") != null){
						dtInic = new Timestamp(TimeUtils.add(rs.getTimestamp("DTENTRADA").getTime(), 1, Calendar.MINUTE));
						entityFacade.createEntity("Local", (EntityVO) criarLocalImobilizado(paramImobilizado, newBem, dtInic));
					}

				}catch(Exception e) {
					throw new Exception(e.getMessage());
				}
			}
		}
	}

	/**
	 * Builds the Local value object without saving it. The caller creates the entity, so a failed
	 * insert leaves no partial state from this method.
	 */
	private DynamicVO criarLocalImobilizado(ParamImobilizado paramImobilizado, Bem newBem, Timestamp dtEntrada) throws Exception {
		DynamicVO novoLocalImobilizadoVO = (DynamicVO)entityFacade.getDefaultValueObjectInstance("Local");
		novoLocalImobilizadoVO.setProperty("CODPROD", paramImobilizado.getCodProd());
		novoLocalImobilizadoVO.setProperty("CODBEM", newBem.getCodBem());
		novoLocalImobilizadoVO.setProperty("DTENTRADA", dtEntrada);

		// Transfers record the entry under the negotiating company, and every other operation
		// records it under the note's company.
		novoLocalImobilizadoVO.setProperty("CODEMP", getCodEmp(paramImobilizado));

		novoLocalImobilizadoVO.setProperty("CODDEPTO", newBem.getCodDepto());
		novoLocalImobilizadoVO.setProperty("NUNOTA", paramImobilizado.getNunota());
		novoLocalImobilizadoVO.setProperty("SEQUENCIA", paramImobilizado.getSequencia());
		novoLocalImobilizadoVO.setProperty("CODUSU", paramImobilizado.getCodUsuLogado());

		return novoLocalImobilizadoVO;
	}

    /**
     * Only DESCRBEM is updated. A missing record or any other failure is ignored, so a purchase
     * processed again with existing Bems never fails here.
     */
    private void updateImobilizado(ParamImobilizado paramImobilizado, Bem bem) throws Exception {
		if ((bem == null) || (paramImobilizado == null))
		    return;

		PersistentLocalEntity imobilizadoPersistentEntity = null;
		DynamicVO imobilizadoVO = null;
		try {
			imobilizadoPersistentEntity = entityFacade.findEntityByPrimaryKey("Imobilizado",
					new Object[]{bem.codBem, paramImobilizado.codProd});

			imobilizadoVO = (DynamicVO) imobilizadoPersistentEntity.getValueObject();
			imobilizadoVO.setProperty("DESCRBEM", bem.descrBem);
			imobilizadoPersistentEntity.setValueObject((EntityVO)imobilizadoVO);
		} catch (Exception e) {

		}
    }

	/**
	 * Returns codEmpNegoc only for atualBem "T" and codEmp for every other code, including null.
	 */
	private BigDecimal getCodEmp(ParamImobilizado paramImobilizado) {
		BigDecimal codEmp = null;

		if ("T".equals(paramImobilizado.getAtualBem())) {
			codEmp = paramImobilizado.getCodEmpNegoc();
		} else {
			codEmp = paramImobilizado.getCodEmp();
		}

		return codEmp;
	}

    /**
     * Input for atualizaImobilizado. The note number, sequence and product identify the item that
     * every Bem is linked to.
     */
    public static class ParamImobilizado {
    	private BigDecimal nunota;
    	private BigDecimal sequencia;
    	private BigDecimal codProd;
    	private BigDecimal codEmp;
    	private BigDecimal codEmpNegoc;
    	private BigDecimal codUsuLogado;
    	/**
    	 * One of "C", "B", "T", "D" or "E". Any other value makes atualizaImobilizado only process
    	 * deletions.
    	 */
    	private String atualBem;
    	/**
    	 * A null collection skips the dispatch. The purchase handler also uses the Bems that are
    	 * not new, to update descriptions.
    	 */
    	private Collection<Bem> bens;
    	/**
    	 * Processed before bens, and a null collection skips deletion.
    	 */
    	private Collection<Bem> bensDeletados;


        public void setCodProd(BigDecimal codProd) {
			this.codProd = codProd;
		}

		public BigDecimal getCodProd() {
			return codProd;
		}

        public void setNunota(BigDecimal nunota) {
			this.nunota = nunota;
		}

		public BigDecimal getNunota() {
			return nunota;
		}

		public void setSequencia(BigDecimal sequencia) {
			this.sequencia = sequencia;
		}

		public BigDecimal getSequencia() {
			return sequencia;
		}

		public void setAtualBem(String atualBem) {
			this.atualBem = atualBem;
		}

		public String getAtualBem() {
			return atualBem;
		}

		public Collection<Bem> getBens() {
			return bens;
		}

		public void setBens(Collection<Bem> bens) {
			this.bens = bens;
		}

		public BigDecimal getCodEmp() {
			return codEmp;
		}

		public void setCodEmp(BigDecimal codEmp) {
			this.codEmp = codEmp;
		}

		public BigDecimal getCodEmpNegoc() {
			return codEmpNegoc;
		}

		public void setCodEmpNegoc(BigDecimal codEmpNegoc) {
			this.codEmpNegoc = codEmpNegoc;
		}

		public Collection<Bem> getBensDeletados() {
			return bensDeletados;
		}

		public void setBensDeletados(Collection<Bem> bensDeletados) {
			this.bensDeletados = bensDeletados;
		}

		public BigDecimal getCodUsuLogado() {
			return codUsuLogado;
		}

		public void setCodUsuLogado(BigDecimal codUsuLogado) {
			this.codUsuLogado = codUsuLogado;
		}

    }

	/**
	 * One asset entry sent with the note item. Its code and the item's product together form the
	 * key of the Imobilizado record.
	 */
	public static class Bem {
		private String codBem;
		private BigDecimal codDepto;
		private String descrBem;
		private String descrAbrev;
		/**
		 * Used both as the DTENTRADA of the first Local entry and, when set, as the record's
		 * DTINICIODEP.
		 */
		private Timestamp dtInicioDep;
		private Timestamp dtFimDep;
		/**
		 * Stored as ORDEM on the BemNotafiscal row.
		 */
		private BigDecimal ordemBem;
		/**
		 * Only Bems flagged true are processed by the handlers other than purchase. Since the
		 * field is primitive, passing null to setBemEhNovo throws NullPointerException on
		 * unboxing.
		 */
		private boolean bemEhNovo;

		public String getCodBem() {
			return codBem;
		}

		public void setCodBem(String codBem) {
			this.codBem = codBem;
		}

		public String getDescrBem() {
			return descrBem;
		}

		public void setDescrBem(String descrBem) {
			this.descrBem = descrBem;
		}

		public String getDescrAbrev() {
			return descrAbrev;
		}

		public void setDescrAbrev(String descrAbrev) {
			this.descrAbrev = descrAbrev;
		}

		public Timestamp getDtInicioDep() {
			return dtInicioDep;
		}

		public void setDtInicioDep(Timestamp dtInicioDep) {
			this.dtInicioDep = dtInicioDep;
		}

		public Timestamp getDtFimDep() {
			return dtFimDep;
		}

		public void setDtFimDep(Timestamp dtFimDep) {
			this.dtFimDep = dtFimDep;
		}

		public BigDecimal getCodDepto() {
			return codDepto;
		}

		public void setCodDepto(BigDecimal codDepto) {
			this.codDepto = codDepto;
		}

		public BigDecimal getOrdemBem() {
			return ordemBem;
		}

		public void setOrdemBem(BigDecimal ordemBem) {
			this.ordemBem = ordemBem;
		}

		public Boolean getBemEhNovo() {
			return bemEhNovo;
		}

		public void setBemEhNovo(Boolean bemEhNovo) {
			this.bemEhNovo = bemEhNovo;
		}
	}

    /**
     * Lets callers of calcularValoresImobilizado or carregarNota supply the connection that the
     * ICMS query runs on.
     */
    public void setJdbcWrapper(JdbcWrapper jdbcWrapper) {
        this.jdbcWrapper = jdbcWrapper;
    }

    /**
     * Sets the header used by the calculation and preloads the ICMS cache for every item of the
     * note with a single query, through sequence zero. jdbcWrapper must be set before this call.
     */
    public void carregarNota(DynamicVO cabVo) throws Exception {
        this.cabVo = cabVo;
        getValoresIcms(cabVo.asBigDecimal("NUNOTA"), BigDecimal.ZERO);
    }

    /**
     * A new helper is built whenever the cached one belongs to a different note number than cabVo.
     */
    private ImpostosHelpper getImpostosHelpper() throws Exception {
        if (impostosHelpper == null || impostosHelpper.getNotaVO().asBigDecimal("NUNOTA").compareTo(cabVo.asBigDecimal("NUNOTA")) != 0) {
            impostosHelpper = new ImpostosHelpper();
            impostosHelpper.carregarNota(cabVo);
        }
        return impostosHelpper;
    }

    /**
     * The cache is keyed by SEQUENCIA. On a miss, the indices are computed from cabVo and the
     * operation's SOMASUBST flag, then the item's values are calculated from them.
     */
    private CentralNotaBemUtil.ValoresProduto getValoresProduto(DynamicVO topVO, DynamicVO itemNotaVO, EntityFacade entityFacade)
            throws Exception {
        CentralNotaBemUtil.ValoresProduto result = null;
        // Verifica se já existe o resultado no mapa de instancia.
        if (mapValoresProduto.containsKey(itemNotaVO.asBigDecimal("SEQUENCIA"))) {
            result = mapValoresProduto.get(itemNotaVO.asBigDecimal("SEQUENCIA"));
        } else {
            CentralNotaBemUtil.Indices indices = CentralNotaBemUtil.calculaIndices(cabVo, topVO.asBoolean("SOMASUBST"), entityFacade);
            result = CentralNotaBemUtil.calcularValoresProduto(itemNotaVO, indices, entityFacade);
            // Adiciona o resultado no mapa de instancia, para evitar buscar novamente.
            mapValoresProduto.put(itemNotaVO.asBigDecimal("SEQUENCIA"), result);
        }
        return result;
    }

    /**
     * The zero defaults give an item with no tax rows a base, ICMS and ST of zero.
     */
    class ValoresIcms {
        BigDecimal base = BigDecimal.ZERO;
        BigDecimal vlrIcms = BigDecimal.ZERO;
        BigDecimal vlrIcmsSt = BigDecimal.ZERO;
    }

}
