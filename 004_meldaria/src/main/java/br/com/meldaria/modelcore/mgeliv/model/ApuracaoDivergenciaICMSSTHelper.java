/*
 * Manages ICMS-ST divergence assessment records keyed by the note's unique number (NUNOTA). It
 * creates a record and its items from a note, marks records as released by setting STATUS to "L",
 * and generates one Financeiro entry per released record, linking it back through NUFIN. To build
 * the items, the code captures each item's stored tax values, runs a tax recalculation inside a
 * transaction that is then cancelled, and reads the recalculated values. Creation can run inline
 * or as a background task. The batch methods loop over note numbers, and gerarGuiaFinanceiroLote
 * summarises its results in a RespostaLote.
 */
package br.com.meldaria.modelcore.mgeliv.model;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.jape.util.ProcedureCaller;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.comercial.impostos.ImpostosHelpper;
import br.com.meldaria.modelcore.dwfdata.vo.ItemNotaVO;
import br.com.meldaria.modelcore.util.AsyncAction;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ejb.FinderException;

import org.jdom.Element;

public class ApuracaoDivergenciaICMSSTHelper {

    /**
     * Facade used by the instance methods to find, save, create and remove entities; the static
     * methods obtain their own DWF facade instead.
     */
    private EntityFacade dwfEntityFacade;
    private JdbcWrapper jdbc;
    /**
     * Name under which the background assessment-creation task is registered with AsyncAction.
     */
    private static final String ASYNCTASK_ADD_APURACAO = "ApuracaoDivergenciaICMSSTHelper.asyncInserirApuracao";

	/**
	 * Status codes placed in RespostaLote.resposta: full success, partial success or total failure
	 * of a batch.
	 */
	public static final String SUCESSO = "S";
	public static final String PARCIAL = "P";
	public static final String ERRO = "E";

    public ApuracaoDivergenciaICMSSTHelper(EntityFacade dwfEntityFacade, JdbcWrapper jdbc) {
        this.dwfEntityFacade = dwfEntityFacade;
        this.jdbc = jdbc;
    }

    /**
     * Obtains the DWF facade from the factory and takes the JDBC wrapper from that same facade.
     */
    public ApuracaoDivergenciaICMSSTHelper() {
        this.dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
        this.jdbc		        = dwfEntityFacade.getJdbcWrapper();
    }

    /**
     * Processes each note independently, so one failing note does not stop the others; its
     * exception message is appended to the error text, one line per failure. isLote is true only
     * for lists with more than one element, so a single-note list still throws on validation
     * failures, and those failures end up in the message. Example: three notes where two succeed
     * and one is skipped for its status give qtdSucesso 2 and qtdTotal 3, so resposta is "P".
     */
    public RespostaLote gerarGuiaFinanceiroLote(List<BigDecimal> nunotaList, BigDecimal codUsuario) throws Exception {
    	int qtdSucesso = 0;
    	StringBuilder msgErro = new StringBuilder();

    	for(BigDecimal nunota : nunotaList) {
    		try {
    			// A note skipped silently in batch mode counts toward the total but not toward
    			// successes, and it adds no message.
    			if (gerarGuiaFinanceiro(nunota, codUsuario, nunotaList.size() > 1)) {
    				qtdSucesso++;
    			}
    		} catch (Exception e) {
    			e.printStackTrace();
    			msgErro.append(e.getMessage()+"\n");
    		}
    	}

    	return new RespostaLote(qtdSucesso, nunotaList.size(), msgErro.toString());
    }

    /**
     * Returns true only when a Financeiro was created and linked. In batch mode, validation
     * failures return false instead of throwing; outside batch mode every failure throws.
     */
    private boolean gerarGuiaFinanceiro(BigDecimal nunota, BigDecimal codUsuario, boolean isLote) throws Exception{
    	// Atualiza configs de diverg
    	ApuracaoDivergenciaICMSSTConfig config	= new ApuracaoDivergenciaICMSSTConfig();

        // A null or zero note number is rejected even in batch mode, because it is never a valid
        // key.
        if (BigDecimalUtil.getValueOrZero(nunota).compareTo(BigDecimal.ZERO) == 0) {
           	throw SKError.registry(TSLevel.ERROR, "CORE_E06591", new IllegalArgumentException("Erro Interno: Não é possível gerar guia de financeiro para nota de Nro. Único igual a 0."));
        }

        // The header needed for the Financeiro fields is reached through the CabecalhoNota
        // relation of the assessment record.
        DynamicVO apuracaoICMSSTVO 		= (DynamicVO) this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("ApuracaoDivergenciaICMSST", nunota);
        DynamicVO cabVO 				= apuracaoICMSSTVO.asDymamicVO("CabecalhoNota");
        BigDecimal vlrApuracao	 		= apuracaoICMSSTVO.asBigDecimalOrZero("VLRTOTDIVSUBST");
        BigDecimal nuFinanceiro 		= apuracaoICMSSTVO.asBigDecimalOrZero("NUFIN");

        // Only released assessments (STATUS "L") may generate a Financeiro; see liberarApuracao.
        if(!"L".equalsIgnoreCase(apuracaoICMSSTVO.asString("STATUS"))){
        	if(!isLote) {
    			throw SKError.registry(TSLevel.ERROR, "CORE_E06595", new Exception("Guia não foi gerada devido ao Status da Apuração estar diferente de \"Liberada\"."));
    		}
            return false;
        }

        if (vlrApuracao.compareTo(BigDecimal.ZERO) == 0) {
        	if(!isLote) {
    			throw SKError.registry(TSLevel.ERROR, "CORE_E06594", new Exception("Não é possível gerar um financeiro para o \"Valor de Apuração\" igual a 0"));
    		}
        	return false;
        }

        // If a Financeiro is already linked, it is replaced only when the configuration allows
        // recalculation: the old entry is deleted and a new one is created below. On this path the
        // operation-type check in the else branch is not applied.
        if (nuFinanceiro.compareTo(BigDecimal.ZERO) != 0) {
            if (!config.isRecalcularFinanceiro()) {
            	if(!isLote) {
        			throw SKError.registry(TSLevel.ERROR, "CORE_E06593", new Exception("Já existe um financeiro gerado para a Apuração de ICMS-ST de Nro. Único: " + nunota.toString()));
        		}
            	return false;
            }

        	// Remover financeiro
        	this.dwfEntityFacade.removeEntity("Financeiro", new Object[] { nuFinanceiro });
        } else {
            // When no Financeiro exists yet, a configured operation type is required before one is
            // created.
            if (BigDecimalUtil.isEmpty(config.getCodTipOper())) {
            	if(!isLote) {
        			throw SKError.registry(TSLevel.ERROR, "CORE_E06592", new Exception("Não é permitido gerar um financeiro com Tipo de Operação vazia ou igual a 0!"));
        		}
            	return false;
            }
        }

        // Criar financeiro
        try {
			// Starts from the entity's default values and overrides only the fields set below.
			DynamicVO financeiroVO = (DynamicVO) this.dwfEntityFacade.getDefaultValueObjectInstance("Financeiro");

            financeiroVO.setProperty("CODEMP"     	, cabVO.asBigDecimalOrZero("CODEMP"));
            financeiroVO.setProperty("NUMNOTA"		, cabVO.asBigDecimal("NUMNOTA"));
            financeiroVO.setProperty("DTNEG"		, cabVO.asTimestamp("DTNEG"));
            financeiroVO.setProperty("CODPARC"	 	, cabVO.asBigDecimalOrZero("CODPARC"));
            financeiroVO.setProperty("CODTIPOPER"   , config.getCodTipOper());
            financeiroVO.setProperty("DHTIPOPER"	, null);
            financeiroVO.setProperty("CODTIPTIT"    , config.getCodTipoTitulo());
            financeiroVO.setProperty("CODCENCUS"    , config.getCodCenCus());
            financeiroVO.setProperty("CODNAT"    	, config.getCodNatureza());
            financeiroVO.setProperty("CODPROJ"    	, config.getCodProjeto());
            financeiroVO.setProperty("VLRDESDOB"    , vlrApuracao);
            // The due date is set equal to the note's negotiation date.
            financeiroVO.setProperty("DTVENC"		, cabVO.asTimestamp("DTNEG"));
            // The fixed RECDESP, ORIGEM, PROVISAO and DESDOBRAMENTO values below do not depend on
            // the note or on the configuration.
            financeiroVO.setProperty("RECDESP"		, new BigDecimal(-1));
            financeiroVO.setProperty("ORIGEM"		, "E");
            financeiroVO.setProperty("DTENTSAI"		, cabVO.asTimestamp("DTENTSAI"));
            financeiroVO.setProperty("PROVISAO"		, "N");
            financeiroVO.setProperty("DESDOBRAMENTO", "0");

            this.dwfEntityFacade.createEntity("Financeiro", (EntityVO) financeiroVO);

            // Vincula financeiro
            nuFinanceiro = financeiroVO.asBigDecimal("NUFIN");

            apuracaoICMSSTVO.setProperty("NUFIN", nuFinanceiro);
            this.dwfEntityFacade.saveEntity("ApuracaoDivergenciaICMSST", (EntityVO) apuracaoICMSSTVO);
            return true;
        } catch (Exception e) {
        	e.printStackTrace();
        	throw SKError.registry(TSLevel.ERROR, "CORE_E06025", new Exception("Erro ao tentar gerar guia do Financeiro.\n"+e.getMessage()));
        }
    }

    /**
     * Single-note entry point: isLote is false, so every validation failure throws an error
     * instead of returning false.
     */
    public boolean gerarGuiaFinanceiro(BigDecimal nunota, BigDecimal codUsuario) throws Exception{
    	return gerarGuiaFinanceiro(nunota, codUsuario, false);
    }

    /**
     * A Financeiro is generated only when the note was actually released by this call (not already
     * "L") and the configuration asks for it. Exceptions are not caught here, so an error stops
     * the loop and leaves earlier notes already released.
     */
    public void liberarApuracaoLote(List<BigDecimal> nunotaList, BigDecimal codUsuario) throws Exception {
    	ApuracaoDivergenciaICMSSTConfig config	= new ApuracaoDivergenciaICMSSTConfig();

    	for(BigDecimal nunota : nunotaList) {
    		if(liberarApuracao(nunota) && config.isGerarFinanceiroAoLiberar()) {
    			gerarGuiaFinanceiro(nunota, codUsuario, nunotaList.size() > 1);
    		}
    	}
    }

    /**
     * Returns false without saving when STATUS is already "L"; otherwise any other status is
     * overwritten with "L" and the record is saved.
     */
    public boolean liberarApuracao(BigDecimal nunota) throws Exception {
        DynamicVO vo 		= (DynamicVO)this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("ApuracaoDivergenciaICMSST", nunota);
    	boolean liberado 	= "L".equalsIgnoreCase(vo.asString("STATUS"));

        if(liberado){
        	// Apuracao de difereça de ICMS ST já está liberado.
            return false;
        }

        vo.setProperty("STATUS", "L");
        this.dwfEntityFacade.saveEntity("ApuracaoDivergenciaICMSST", (EntityVO) vo);
        return true;
    }

    /**
     * A missing record is only logged to standard output. Any other exception propagates to the
     * caller.
     */
    public static void removerApuracaoDivergencia(final BigDecimal nunota) throws Exception {
		try {
            EntityFacade dwf = EntityFacadeFactory.getDWFFacade();
            dwf.removeEntity("ApuracaoDivergenciaICMSST", new Object[] { nunota });
        } catch (FinderException ignored) {
        	System.out.println("Não foi encontrado a Apuração de Divergência de ICMS-ST de Nro. Único: " + nunota.toString());
        }
    }

    /**
     * Validation, and removal of an existing record when refazer is true, always run synchronously
     * on the caller's thread. Only the Runnable is deferred when isAsync is true.
     */
    public static void criarApuracaoDivergencia(final BigDecimal nunota, final boolean incluirItens, final boolean refazer, final boolean isAsync) throws Exception {
        // Validações
        if (BigDecimalUtil.isEmpty(nunota)) {
            throw SKError.registry(TSLevel.ERROR, "CORE_E06596", new Exception("Não é possível apurar divergência(s) de ICMS-ST para Nota ainda não salva."));
        }

        // Counts existing rows in TGFADST for this note; a non-empty count means an assessment
        // already exists.
        BigDecimal count = NativeSql.getBigDecimal("COUNT(1)", "TGFADST", "NUNOTA = " + nunota);

        if (!BigDecimalUtil.isEmpty(count)) {
            if (!refazer) {
                throw SKError.registry(TSLevel.ERROR, "CORE_E06597", new Exception("Já existe uma \"Apuração de Divergência de ICMS-ST\" configurada para a Nota de Nro. Único: " + nunota + "!"));
            }

            removerApuracaoDivergencia(nunota);
        }

        // Chama o CalculoImpostos para recalcular o ICMSST
        Runnable runsAddApuracao = new Runnable() {

			@Override
			public void run() {
				try {
					 // Executar calculo do ICMSST para preencher a apuração!
		            EntityFacade dwf = EntityFacadeFactory.getDWFFacade();
		            PersistentLocalEntity persistentLocalEntity = dwf.findEntityByPrimaryKey("CabecalhoNota", nunota);
		            final DynamicVO cabVO = (DynamicVO) persistentLocalEntity.getValueObject();
		            final DynamicVO apuracaoVO = (DynamicVO) dwf.getDefaultValueObjectInstance("ApuracaoDivergenciaICMSST");
		            // Keyed by item SEQUENCIA so the second pass can find the VO built for each
		            // item. Because it is a HashMap, items are later created in no guaranteed
		            // sequence order.
		            final Map<BigDecimal, DynamicVO> itemApuracaoPorSequenciaItem = new HashMap();

		            apuracaoVO.setProperty("NUNOTA", nunota);
		            apuracaoVO.setProperty("NUMNOTA", cabVO.getProperty("NUMNOTA"));
		            apuracaoVO.setProperty("DTNEG", cabVO.getProperty("DTNEG"));

		            // Gerar o valor Do Imposto ICMS-ST, do Meldaria e armazenar em Cache.
		            if (incluirItens) {
		                // Only items with a positive sequence and CST 0, 10, 30, 60 or 70 are
		                // included. These are the same codes atualizarInfoSubstTrib accepts, so
		                // the first pass never reaches its error branch.
		                final FinderWrapper finderItens = new FinderWrapper("ItemNota", "this.NUNOTA = ? AND this.SEQUENCIA > 0 AND this.CODTRIB IN ('0', '10', '30', '60', '70') ");
		                finderItens.setFinderArguments(new Object[] { nunota });
		                finderItens.setOrderBy("SEQUENCIA");

		                Collection<DynamicVO> itensCollection = dwf.findByDynamicFinderAsVO(finderItens);

		                for(DynamicVO itemVO : itensCollection) {
		                    DynamicVO itemApuracaoVO = (DynamicVO) dwf.getDefaultValueObjectInstance("ItemDivergenciaICMSST");
		                    ItemNotaVO itemNota = (ItemNotaVO) itemVO.wrapInterface( ItemNotaVO.class );

		                    itemApuracaoPorSequenciaItem.put(itemNota.getSEQUENCIA(), itemApuracaoVO);

		                    itemApuracaoVO.setProperty("NUNOTA", itemNota.getNUNOTA());
		                    itemApuracaoVO.setProperty("SEQUENCIA", itemNota.getSEQUENCIA());
		                    itemApuracaoVO.setProperty("CODPROD", itemNota.getCODPROD());
		                    itemApuracaoVO.setProperty("CODTRIB", itemNota.getCODTRIB());
		                    itemApuracaoVO.setProperty("BASEICMSITE", itemNota.getBASEICMS());
		                    itemApuracaoVO.setProperty("VLRICMSITE", itemNota.getVLRICMS());

		                    // Records the item's current ICMS-ST base and value in the ...ITEM
		                    // fields, before any recalculation.
		                    atualizarInfoSubstTrib(itemApuracaoVO, itemNota, false);
		                }

		                JapeSession.SessionHandle hnd = null;

		                try {
		                    hnd = JapeSession.open();
		                    hnd.execWithTX(new JapeSession.TXBlock() {
								public void doWithTx() throws Exception {
									JdbcWrapper jdbcWrapper = null;
							        NativeSql sqlSomaImp = null;
							        ResultSet rsSomaImp = null;

							        try {
							            final EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
							            jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
							            jdbcWrapper.openSession();
							            // Puts user 0 into the session context for the work done
							            // in this transaction.
							            JapeSessionContext.putProperty("usuario_logado", BigDecimalUtil.valueOf(0));
							            sqlSomaImp = new NativeSql(jdbcWrapper);
							            sqlSomaImp.appendSql(" SELECT SUM(BASE) AS BASE, SUM(BASERED) AS BASERED, SUM(VALOR) AS VALOR ");
							            sqlSomaImp.appendSql(" FROM TGFDIN DIN ");
							            sqlSomaImp.appendSql(" WHERE DIN.NUNOTA  = :NUNOTA ");
							            sqlSomaImp.appendSql(" AND DIN.SEQUENCIA = :SEQUENCIA ");
							            sqlSomaImp.appendSql(" AND DIN.CODIMP    = 2 ");
							            // The statement is reused because it runs once per item
							            // with new parameters.
							            sqlSomaImp.setReuseStatements(true);

							            // Chama Procedure de atualização.
							            ProcedureCaller procedureCaller = new ProcedureCaller("STP_SET_ATUALIZANDO");
							            procedureCaller.addInputParameter("S");
							            procedureCaller.execute(jdbcWrapper.getConnection());

							            ImpostosHelpper impostosHelpper = new ImpostosHelpper();

							            impostosHelpper.referenciarNota(cabVO, persistentLocalEntity);
							            impostosHelpper.setAtualizaImpostos(true);
							            impostosHelpper.setSalvarImposto(true);
							            // Recalculates and saves ICMS and the proportional taxes
							            // for the note within this transaction, so the query below
							            // reads the recalculated item values.
							            impostosHelpper.calculaICMS(true);
							            impostosHelpper.calcularImpostosProporcional();

							            // Atualiza informações do item da apuração
							            Collection<DynamicVO> itensCollection = dwfEntityFacade.findByDynamicFinderAsVO(finderItens);
						                for(DynamicVO itemVO : itensCollection) {
						                    ItemNotaVO itemNota = (ItemNotaVO) itemVO.wrapInterface( ItemNotaVO.class );
						                    DynamicVO itemApuracaoVO = itemApuracaoPorSequenciaItem.get(itemNota.getSEQUENCIA());

						                    itemApuracaoVO.setProperty("BASEICMSCALC", itemNota.getBASEICMS());
						                    itemApuracaoVO.setProperty("VLRICMSCALC", itemNota.getVLRICMS());

						                    sqlSomaImp.setNamedParameter("NUNOTA", itemNota.getNUNOTA());
											sqlSomaImp.setNamedParameter("SEQUENCIA", itemNota.getSEQUENCIA());
											rsSomaImp = sqlSomaImp.executeQuery();

											// Sums the TGFDIN rows with tax code 2 for this item;
											// sums that come back null are treated as zero.
											if (rsSomaImp.next()) {
												BigDecimal base = BigDecimalUtil.getValueOrZero(rsSomaImp.getBigDecimal("BASE"));
												BigDecimal baseRed = BigDecimalUtil.getValueOrZero(rsSomaImp.getBigDecimal("BASERED"));
												BigDecimal valor = BigDecimalUtil.getValueOrZero(rsSomaImp.getBigDecimal("VALOR"));

												// The calculated ST base is the smaller of base and
												// reduced base. Example: BASE 100 and BASERED 80
												// store 80.
												itemApuracaoVO.setProperty("BASESUBSTITCALC", BigDecimalUtil.min(base, baseRed));
												itemApuracaoVO.setProperty("VLRSUBSTCALC", valor);
											} else {
												atualizarInfoSubstTrib(itemApuracaoVO, itemNota, true);
											}
						                }
							        } finally {
							        	// Errors while resetting the flag are swallowed so the
							        	// result set, statement and session below are still
							        	// released.
							        	try {
							        		ProcedureCaller procedureCaller = new ProcedureCaller("STP_SET_ATUALIZANDO");
								            procedureCaller.addInputParameter("N");
								            procedureCaller.execute(jdbcWrapper.getConnection());
							        	} catch (Exception e1) {}

							            JdbcUtils.closeResultSet(rsSomaImp);
							            NativeSql.releaseResources(sqlSomaImp);
							            JdbcWrapper.closeSession(jdbcWrapper);
							        }

							        // Cancel Transaction de cálculo de impostos.
            						throw SKError.registry(TSLevel.ERROR, "CORE_E06029", new JapeSession.CanceledTransactionException());
								}
		                    });
		                } finally {
		                    // The session handle is closed even when the block throws.
		                    JapeSession.close(hnd);
		                }

		            }

		            // The header and items are persisted together in a second transaction, header
		            // first and then every mapped item.
		            JapeSession.SessionHandle hnd = null;

		            try {
		                hnd = JapeSession.open();
		                hnd.execWithTX(new JapeSession.TXBlock() {
		                	public void doWithTx() throws Exception {
		                		EntityFacade dwf = EntityFacadeFactory.getDWFFacade();
		                		dwf.createEntity("ApuracaoDivergenciaICMSST", (EntityVO)apuracaoVO);

		                		for(DynamicVO itemApuracaoVO : itemApuracaoPorSequenciaItem.values()) {
		                			dwf.createEntity("ItemDivergenciaICMSST", (EntityVO)itemApuracaoVO);
		                		}
		                	}
		                });
		            } finally {
		                JapeSession.close(hnd);
		            }

				} catch (Exception e) {
					// Any failure in the task is wrapped in an IllegalStateException. In async
					// mode it is raised on the task's thread, not returned to the caller of
					// criarApuracaoDivergencia.
					throw SKError.registry(TSLevel.ERROR, "CORE_E06028", new IllegalStateException(e));
				}

			}
        };

        // Verificar se deve executar em background.
        if (isAsync) {
            // After this task is enqueued the method returns at once. With refazer, the old record
            // has already been removed before the new one exists.
            AsyncAction.AsyncTask taskInserirApuracao = new AsyncAction.AsyncTask(ASYNCTASK_ADD_APURACAO, true, false);

            taskInserirApuracao.setTaskBody(runsAddApuracao);

            AsyncAction.addTask(taskInserirApuracao);
        }else {
        	runsAddApuracao.run();
        }
    }

    /**
     * isCalculado chooses the target fields: ...CALC for the recalculated pass, ...ITEM for the
     * stored item values. Both passes copy the item's BASESUBSTIT and VLRSUBST.
     */
    public static void atualizarInfoSubstTrib(final DynamicVO itemApuracaoVO, final ItemNotaVO itemNotaVO, final boolean isCalculado) throws Exception {
        final String campoBase = isCalculado ? "BASESUBSTITCALC" : "BASESUBSTITITEM";
        final String campoVlr = isCalculado ? "VLRSUBSTCALC" : "VLRSUBSTITEM";

        switch(itemNotaVO.getCODTRIB().intValue()) {
        case 0:
        case 10:
        case 30:
        case 60:
        case 70:
            itemApuracaoVO.setProperty(campoBase, itemNotaVO.getBASESUBSTIT() );
            itemApuracaoVO.setProperty(campoVlr, itemNotaVO.getVLRSUBST());
            return;
        // Any CST outside the supported list raises CORE_E06598, and the message names the item or
        // the calculation depending on isCalculado.
        default:
            throw SKError.registry(TSLevel.ERROR, "CORE_E06598", new Exception("Cálculo de Substituição Tributária por CST " + itemNotaVO.getCODTRIB() + " não preparado! Verifique seu " + (isCalculado ? "cálculo" : "item") + "."));
        }
    }

    /**
     * Collects the attribute of every child with the given tag, in document order. It returns an
     * empty list when there are no such children; a missing attribute becomes zero, which
     * gerarGuiaFinanceiro later rejects.
     */
    public List<BigDecimal> montaLista(Element el, String tagName, String attribute) throws Exception{
    	List<BigDecimal> lista = new ArrayList<BigDecimal>();
    	List<Element> childrens = el.getChildren(tagName);

    	for(Element children : childrens) {
    		lista.add(XMLUtils.getAttributeAsBigDecimalOrZero(children, attribute));
    	}

    	return lista;
    }

    /**
     * Inner, non-static class, so an instance of the enclosing helper is needed to create it.
     */
    public class RespostaLote {

    	/**
    	 * Derived from the counts in the constructor, after the fields it depends on are set.
    	 */
    	public String resposta;
    	public int qtdSucesso;
    	public int qtdTotal;
    	public String mensagem;

    	public RespostaLote(int qtdSucesso, int qtdTotal, String mensagem) {
    		this.qtdSucesso = qtdSucesso;
    		this.qtdTotal = qtdTotal;
    		this.mensagem = mensagem;
    		this.resposta = checkTotal();
    	}

    	/**
    	 * Examples: total 0 gives "S"; 0 of 3 gives "E"; 3 of 3 gives "S"; 2 of 3 gives "P".
    	 */
    	private String checkTotal() {
    		if (qtdTotal == 0) {
    			return SUCESSO;
    		} else if (qtdSucesso == 0) {
    			return ERRO;
    		} else if (qtdSucesso == qtdTotal) {
    			return SUCESSO;
    		}
    		return PARCIAL;
    	}

    }

}
