/*
 * Turns confirmed sales notes into shipping ("remessa") notes, confirms them and starts NF-e lot
 * generation, collecting messages and print requests for the caller. gerarNotasRemessa loops over
 * note numbers and asks ValidadorNotaRemessa whether each needs a remessa. For each one it calls
 * gerarNotaRemessa, which runs configuraHelper, copiaDatasValidade and faturaRemessa in that
 * order, then records, links and confirms every note produced. configuraHelper fills the fields
 * that the later steps read, so it must run first for each note. dadosBarramento gathers the
 * messages and print requests that getAvisos and getImpressaoSolicitada return.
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
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.comercial.BarramentoRegra;
import br.com.meldaria.modelcore.comercial.CentralFaturamento;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.comercial.ConfirmacaoNotaHelper;
import br.com.meldaria.modelcore.comercial.ImpressaoSolicitada;
import br.com.meldaria.modelcore.comercial.nfe.NFeUtils;
import br.com.meldaria.modelcore.comercial.nfe.ServicosNFeHelper2;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceCanceledException;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.ejb.FinderException;

public class NotaRemessaHelper {

	/**
	 * Header of the note currently being processed, loaded by configuraHelper and read by the
	 * later steps and by atualizaChaveNfe.
	 */
	private DynamicVO notaVO;

	/**
	 * Operation type (TOP) found through the source TOP's CODTIPOPERREM; supplies the remessa's
	 * TIPMOV and the NAOINCCONF flag.
	 */
	private DynamicVO topRemessaVO;

	/**
	 * Optional model note named by the source TOP's NUNOTAMODELO; when set, it supplies series,
	 * sale type, company and fallback partner.
	 */
	private DynamicVO notaModeloVO;

	private BigDecimal codigoTopRemessa;

	private BigDecimal numeroNotaModelo;

	/**
	 * Partner that receives the remessa, resolved by getParceiroRemessa at the start of
	 * faturaRemessa.
	 */
	private int codigoParceiroDestino;

	/**
	 * Collects messages, print requests and merged confirmation data. Set or created in
	 * gerarNotaRemessa, so the two getters at the end need that method to have run first.
	 */
	private BarramentoRegra.DadosBarramento dadosBarramento;

	/**
	 * Running count of remessas passed to gerarLote. It keeps growing across calls, including
	 * recursive ones through gerarLote, until setNotasGeradas resets it.
	 */
	private int notasGeradas;

	public void gerarNotasRemessa(final Collection<BigDecimal> notas) throws Exception {
		// Defaults to rethrowing confirmation failures instead of turning them into messages.
		this.gerarNotasRemessa(notas, true);
	}

	/**
	 * Opens a session, then handles one note at a time: validate, generate its remessas, then
	 * start lots for each. A failure stops the loop, and the finally block still closes the
	 * session.
	 */
	public void gerarNotasRemessa(final Collection<BigDecimal> notas, final boolean propagaErroConfirmacao) throws Exception {
		JapeSession.SessionHandle hnd = null;
		final List<BigDecimal> notasRemessas = new ArrayList<BigDecimal>();
		try {
			hnd = JapeSession.open();
			final ValidadorNotaRemessa validador = new ValidadorNotaRemessa();
			for (final BigDecimal numeroNota : notas) {
				validador.inicializaNota(numeroNota);

				if (validador.deveGerarRemessa()) {
					// When the caller already holds a transaction, generation joins it. Otherwise
					// each note runs in its own transaction through execWithTX, so its remessas
					// commit or roll back as a unit.
					if (JapeSession.hasCurrentSession() && JapeSession.getCurrentSession().hasTransaction()) {
						notasRemessas.addAll(gerarNotaRemessa(numeroNota, propagaErroConfirmacao));
					} else {
						hnd.execWithTX(new JapeSession.TXBlock() {

							@Override
							public void doWithTx() throws Exception {
								notasRemessas.addAll(gerarNotaRemessa(numeroNota, propagaErroConfirmacao));
							}

						});
					}

					// The lots are started only after the transaction block has returned. The list
					// is cleared afterwards so it holds only the current note's remessas.
					if (!notasRemessas.isEmpty()) {
						for (final BigDecimal nuNota : notasRemessas) {
							this.gerarLote(nuNota, propagaErroConfirmacao);
							++notasGeradas;
						}
						
						notasRemessas.clear();
					}
				}
			}
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Gera a remessa(s) para uma nota de venda, mas nao acessa a SEFAZ dos Estados. Ao final, retorna os NUNOTA das novas notas de remessa.
	 * 
	 * @throws Exception
	 */
	public Collection<BigDecimal> gerarNotaRemessa(final BigDecimal nuNota) throws Exception {
		return gerarNotaRemessa(nuNota, true);
	}

	/**
	 * Reads the TOP flag that ignores the source note's observation. A fresh header is loaded only
	 * while notaVO is still unset; otherwise the header already held from an earlier call is used.
	 */
	public Collection<BigDecimal> gerarNotaRemessa(final BigDecimal nuNota, boolean propagaErroConfirmacao) throws Exception {

		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
		boolean ignoraObsOrigem;
		if(notaVO == null) {
			DynamicVO cabVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", nuNota);
			ignoraObsOrigem = cabVO.asBoolean("TipoOperacao.IGNOBSORIGREM");
		} else {
			ignoraObsOrigem = notaVO.asBoolean("TipoOperacao.IGNOBSORIGREM");	
		}

		// Stores both values as session properties under these keys. Nothing here removes them, so
		// they stay set for the rest of the session.
		JapeSession.putProperty("br.com.meldaria.mgecom.NotaRemessaHelper.gerarNotaRemessa", true);
		JapeSession.putProperty("br.com.meldaria.mgecom.NotaRemessaHelper.ignoraObservacaoOrigem", ignoraObsOrigem);
		
		configuraHelper(nuNota);

		// Takes the rule-bus data from the current service context when there is one. If neither
		// this nor an earlier call provided it, an empty DadosBarramento is created, so the
		// addMensagem calls below and in faturaRemessa always have a target.
		BarramentoRegra barramento = (BarramentoRegra) ServiceContext.getCurrent().getAttribute("barramento.regras.confirmacao");
		
		if (barramento != null) {
			dadosBarramento = barramento.getDadosBarramento();
		}

		if (dadosBarramento == null) {
			dadosBarramento = new BarramentoRegra.DadosBarramento();
		}

		copiaDatasValidade(nuNota);

		Collection<BigDecimal> notasGeradas = faturaRemessa(nuNota);

		// faturaRemessa can return an empty list when the numbering check fails. Null or zero note
		// numbers are skipped one by one.
		if (notasGeradas != null && notasGeradas.size() > 0) {

			for (BigDecimal nuNotaRemessa : notasGeradas) {
				if (BigDecimalUtil.getValueOrZero(nuNotaRemessa).intValue() != 0) {
					salvaNumeroRemessaNaNotaOriginal(nuNota, nuNotaRemessa);

					if (isCopiarOrigens()) {
						copiaOrigensParaRemessa(nuNota, nuNotaRemessa);
					}

					// The NF-e key is passed on only when the source note has one.
					// atualizaChaveNfe then writes it only when the remessa is a third-party NF-e.
					if (!StringUtils.isEmpty(notaVO.asString("CHAVENFE"))) {
						atualizaChaveNfe(nuNotaRemessa);
					}

					StringBuffer msgFinal = new StringBuffer();
					try {
						if (isConfirmarNotaRemessa()) {
							try {
								confirmaNotaRemessa(nuNotaRemessa);
								msgFinal.append("Nota de Remessa nro. ").append(nuNotaRemessa).append(" foi gerada e confirmada.");
							} catch (ServiceCanceledException e) {
								if (ServiceContext.getCurrent().getClientEvents().containsKey("br.com.meldaria.mgecomercial.event.compensacao.credito.debito")) {
									ServiceContext.getCurrent().getClientEvents().remove("br.com.meldaria.mgecomercial.event.compensacao.credito.debito");
									msgFinal.append("Nota de Remessa nro. ").append(nuNotaRemessa).append(" foi gerada e não foi confirmada, pois existem decisões de crédito de cliente em andamento, sendo necessário confirma la manualmente.");
								} else {
									throw e;
								}
							}
						} else {
							msgFinal.append("Nota de Remessa nro. ").append(nuNotaRemessa).append(" foi gerada, porém não confirmada (TOP marcada para 'Nunca incluir Confirmada').");
						}
					} catch (Exception e) {
						// When propagation is on, a confirmation error aborts the whole
						// generation, and inside a transaction that rolls it back. When it is off,
						// the remessa stays generated and the error text is kept as a message.
						if (propagaErroConfirmacao) {
							throw e;
						} else {
							msgFinal.append("Nota de Remessa nro. ").append(nuNotaRemessa).append(" foi gerada, no entanto não pôde ser confirmada.").append("\nMensagem da confirmação: ").append(e.getMessage());
						}
					}

					dadosBarramento.addMensagem(msgFinal.toString());
				}
			}
		}
		return notasGeradas;
	}

	public void gerarLote(BigDecimal nuNota) throws Exception {
		gerarLote(nuNota, true);
	}

	/**
	 * Acts only on confirmed notes (STATUSNOTA "L"). An NF-e gets its lot through
	 * ServicosNFeHelper2, an NFS-e raises an error, and any other note that the validator accepts
	 * is sent back through gerarNotasRemessa. This lets a remessa produce its own remessa on the
	 * same instance.
	 */
	public void gerarLote(BigDecimal nuNota, boolean propagaErroConfirmacao) throws Exception {
		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();

		DynamicVO cabVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", nuNota);

		if ("L".equals(cabVO.asString("STATUSNOTA"))) {
			Collection<BigDecimal> notasConfirmadas = new ArrayList<BigDecimal>();

			notasConfirmadas.add(nuNota);

			if (ComercialUtils.ehNFE(cabVO)) {
				ServicosNFeHelper2 helper2 = ServicosNFeHelper2.build();
				helper2.gerarLotes(notasConfirmadas);

				ServicosNFeHelper2.RelatorioServicosNfe relatorioServicosNfe = helper2.getRelatorioServicos();
				// Print requests are kept only when this instance already holds rule-bus data,
				// which is the case after gerarNotaRemessa has run.
				if (dadosBarramento != null) {
					dadosBarramento.addImpressaoSolicitada(relatorioServicosNfe.getImpressoesSolicitadas());
				}
			} else if (ComercialUtils.ehNFSE(cabVO)) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03210", new Exception("Geração de remessa para nota fiscal de serviço ainda não implementada."));
			} else if (ValidadorNotaRemessa.deveGerarRemessa(cabVO)) {
				this.gerarNotasRemessa(Arrays.asList(nuNota), propagaErroConfirmacao);
			}
		}
	}

	/**
	 * Loads the persistent remessa entity so that setValueObject writes the copied CHAVENFE back.
	 */
	private void atualizaChaveNfe(BigDecimal nuNotaRemessa) throws Exception {
		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
		PersistentLocalEntity notaRemessaEntity = dwfFacade.findEntityByPrimaryKey("CabecalhoNota", nuNotaRemessa);
		DynamicVO notaRemessaVO = (DynamicVO) notaRemessaEntity.getValueObject();

		if(NFeUtils.ehNFeDeTerceiro(notaRemessaVO)) {
			notaRemessaVO.setProperty("CHAVENFE", notaVO.asString("CHAVENFE"));
			notaRemessaEntity.setValueObject((EntityVO) notaRemessaVO);
		}
	}

	/**
	 * Loads the source header and checks that it is confirmed. For sales (TIPMOV "V"), an NF-e or
	 * NFS-e must also be approved. The TOP must name a remessa TOP that exists, and any model note
	 * it names must exist too. Each failure is registered through SKError and thrown.
	 */
	private void configuraHelper(BigDecimal numeroNota) throws Exception {
		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();

		notaVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", numeroNota);

		if (!"L".equals(notaVO.asString("STATUSNOTA"))) {
			throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E03211", new IllegalArgumentException("Nota Nro. Único " + numeroNota + " não está confirmada!"));
		} else if ("V".equals(notaVO.asString("TIPMOV"))) {
			if (ComercialUtils.ehNFE(notaVO) && !ComercialUtils.ehNFEAprovada(notaVO)) {
				throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E03212", new IllegalArgumentException("Nota " + numeroNota + " é NF-e e precisa estar aprovada para gerar remessa!"));
			} else if (ComercialUtils.ehNFSE(notaVO) && !ComercialUtils.ehNFSEAprovada(notaVO)) {
				throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E03213", new IllegalArgumentException("Nota " + numeroNota + " é NFS-e e precisa estar aprovada para gerar remessa!"));
			}
		}

		numeroNotaModelo = notaVO.asBigDecimal("TipoOperacao.NUNOTAMODELO");
		codigoTopRemessa = notaVO.asBigDecimal("TipoOperacao.CODTIPOPERREM");

		// Null becomes zero here, so a missing CODTIPOPERREM and a zero one both raise
		// CORE_E03214.
		if (BigDecimalUtil.getValueOrZero(codigoTopRemessa).intValue() == 0) {
			throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E03214", new IllegalArgumentException("TOP da nota " + numeroNota + " não possui CODTIPOPERREM configurada!"));
		}

		FinderWrapper finderTopRemessa = new FinderWrapper("TipoOperacao", "this.CODTIPOPER = ?");
		finderTopRemessa.setFinderArguments(new Object[] { codigoTopRemessa });
		Collection<DynamicVO> topsAtuais = dwfFacade.findByDynamicFinderAsVO(finderTopRemessa);
		if (topsAtuais.isEmpty()) {
			throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E03215", new IllegalArgumentException("Não foi possível carregar a TOP " + codigoTopRemessa));
		}

		// Only the first match is used. It is found by primary-key value, so at most one row is
		// expected.
		topRemessaVO = (DynamicVO) topsAtuais.iterator().next();

		if (numeroNotaModelo != null) {
			try {
				notaModeloVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", numeroNotaModelo);
			} catch (FinderException e) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03216", new Exception("A TOP " + notaVO.asInt("CODTIPOPER") + " está configurada para usar um modelo de nota remessa não existente: " + numeroNotaModelo));
			}
		}
	}

	/**
	 * Runs queDtValOrig.sql for the note and passes every row to alterarOuIncluirDataValidade. The
	 * inner finally releases the query and the outer one closes the JDBC session, even if a row
	 * fails.
	 */
	private void copiaDatasValidade(BigDecimal numeroNota) throws Exception {
		JdbcWrapper jdbc = null;

		try {
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			NativeSql queDtValOrigSql = new NativeSql(jdbc);

			queDtValOrigSql.loadSql(this.getClass(), "queDtValOrig.sql");
			queDtValOrigSql.setNamedParameter("NUNOTA", numeroNota);

			ResultSet rset = null;
			try {
				rset = queDtValOrigSql.executeQuery();
				while (rset.next()) {
					alterarOuIncluirDataValidade(rset);
				}
			} finally {
				NativeSql.releaseResources(queDtValOrigSql);
			}
		} finally {
			JdbcWrapper.closeSession(jdbc);
		}
	}

	/**
	 * Copies expiry and manufacturing dates into stock rows of the remessa company with partner 0.
	 * Rows without an expiry date are ignored.
	 */
	private void alterarOuIncluirDataValidade(ResultSet rset) throws Exception {
		Timestamp dataValidade = rset.getTimestamp("DTVAL");
		Timestamp dataFabricacao = rset.getTimestamp("DTFABRICACAO");

		if (dataValidade == null) {
			return;
		}

		// The model note's company wins when there is one. For example, a row with CODEMP 1 and a
		// model note with CODEMP 3 updates the stock of company 3.
		BigDecimal empresaRemessa = (notaModeloVO != null) ? notaModeloVO.asBigDecimal("CODEMP") : rset.getBigDecimal("CODEMP");

		String where = "this.CODPROD = ? AND this.CODLOCAL = ? AND this.CONTROLE = ? AND this.CODEMP = ? AND this.CODPARC = 0";
		Object[] args = { rset.getBigDecimal("CODPROD"), rset.getBigDecimal("CODLOCALORIG"), rset.getString("CONTROLE"), empresaRemessa };

		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();

		Collection<PersistentLocalEntity> estoqueEntities = dwfFacade.findByDynamicFinder(new FinderWrapper("Estoque", where, args));


		// Every matching stock row gets both dates. When none match, one row with zero quantity is
		// created so the dates have somewhere to be stored.
		if (!estoqueEntities.isEmpty()) {
			for (PersistentLocalEntity estoqueEntity : estoqueEntities) {
				DynamicVO estoqueVO = (DynamicVO) estoqueEntity.getValueObject();
				estoqueVO.setProperty("DTVAL", dataValidade);
				estoqueVO.setProperty("DTFABRICACAO", dataFabricacao);
				estoqueEntity.setValueObject((EntityVO) estoqueVO);
			}
		} else {
			DynamicVO estoqueVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("Estoque");
			estoqueVO.setProperty("CODPROD", rset.getBigDecimal("CODPROD"));
			estoqueVO.setProperty("CODLOCAL", rset.getBigDecimal("CODLOCALORIG"));
			estoqueVO.setProperty("CODEMP", empresaRemessa);
			estoqueVO.setProperty("ESTOQUE", BigDecimal.ZERO);
			estoqueVO.setProperty("CONTROLE", rset.getString("CONTROLE"));
			estoqueVO.setProperty("DTVAL", dataValidade);
			estoqueVO.setProperty("DTFABRICACAO", dataFabricacao);

			dwfFacade.createEntity("Estoque", (EntityVO) estoqueVO);
		}
	}

	/**
	 * Builds a billing configuration from the source note, the remessa TOP and the optional model
	 * note. It checks the numbering base first and then bills through CentralFaturamento. Problems
	 * become messages in dadosBarramento, not exceptions.
	 */
	private Collection<BigDecimal> faturaRemessa(BigDecimal numeroNota) throws Exception {
		codigoParceiroDestino = getParceiroRemessa();

		CentralFaturamento.ConfiguracaoFaturamento faturamentoConfig = new CentralFaturamento.ConfiguracaoFaturamento();

        faturamentoConfig.setUsarEmpresaOrigemParaRemessa(MGECoreParameter.getParameterAsBoolean("mgecom.usa.empresa.origem.para.remessa"));
        
		// Dados da nota modelo
		if (notaModeloVO != null) {
			faturamentoConfig.setSerie(notaModeloVO.asString("SERIENOTA"));
			faturamentoConfig.setNuNotaModelo(numeroNotaModelo);
			faturamentoConfig.setCodTipVendaNovo(notaModeloVO.asBigDecimal("CODTIPVENDA"));
			// Only called here because forcaRefazerFinanceiro reads notaModeloVO, which is
			// non-null inside this block.
			faturamentoConfig.setForcaRefazerFinacneiro(forcaRefazerFinanceiro());
		}

		// Dados da TOP de Remessa
		faturamentoConfig.setCodTipOper(codigoTopRemessa);
		faturamentoConfig.setCodParcRemessa(BigDecimal.valueOf(codigoParceiroDestino));
		faturamentoConfig.setTipMov(notaVO.asString("TIPMOV"));
		faturamentoConfig.setTipMovDest(topRemessaVO.asString("TIPMOV"));

		// Dados do Faturamneto
		faturamentoConfig.setAtualizarQtdAtendida(atualizarQtdAtendida());
		faturamentoConfig.setFaturarDestinatario(false);
		faturamentoConfig.setFaturaEmEstoque(false);
		faturamentoConfig.setDeixarItemPendente(true);
		faturamentoConfig.setFaturarMarcadoSolCompra("S".equals(notaVO.asString("TipoOperacao.SOLCOMPRA")));
		faturamentoConfig.setUsaTopDestino(false);
		// The remessa is billed unconfirmed (setConfirmarNota false). Confirmation happens later
		// in gerarNotaRemessa, after NUREM and the origin rows have been written.
		faturamentoConfig.setDtEntSai(new Timestamp(TimeUtils.getZeroDate()));
		faturamentoConfig.setDtFaturamento(TimeUtils.getNow());
		faturamentoConfig.setConfirmarNota(false);
		faturamentoConfig.setUmaNotaPorPedido(true);
		faturamentoConfig.setUmaNota(true);
		faturamentoConfig.setFaturamentoRemessa(true);

		// A non-null result means the numbering base is invalid. The sale stays confirmed, a
		// message is recorded and no remessa is billed.
		String msgErroBaseNum = ValidadorNotaRemessa.validaBaseNumeracao(notaVO, topRemessaVO, faturamentoConfig);
		if (msgErroBaseNum != null) {
			StringBuffer msg = new StringBuffer();
			msg.append(" A nota de venda foi confirmada, porém não foi possível gerar a nota de remessa.\n\n");
			msg.append("Motivo: \n").append(msgErroBaseNum);
			dadosBarramento.addMensagem(msg.toString());
			return Collections.<BigDecimal> emptyList();
		}

		CentralFaturamento faturamento = new CentralFaturamento();
		faturamento.setConfiguracaoFaturamento(faturamentoConfig);

		JdbcWrapper jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();

		// Returning from finally means any exception leaving the try or catch is dropped. The
		// caller always gets the notes the billing recorded, possibly none, while a fatura1
		// failure survives only as the stack trace and message.
		try {
			faturamento.fatura1(numeroNota, jdbc);
		} catch (Exception ignored) {
		    ignored.printStackTrace();
			StringBuffer msg = new StringBuffer();
			msg.append(" A nota de venda foi confirmada, porém não foi possível faturar a nota de remessa.\n\n");
			msg.append("Motivo: \n").append(ignored.getMessage());
			dadosBarramento.addMensagem(msg.toString());
		} finally {
			JdbcWrapper.closeSession(jdbc);
			return faturamento.getNotasFaturadas();
		}
	}

	/**
	 * True unless the source and model notes have the same company. For example, CODEMP 1 against
	 * 2 gives true. BigDecimal.equals also compares scale, so 1 and 1.00 count as different.
	 */
	private boolean forcaRefazerFinanceiro() {
		boolean forcaRefazerFinanceiro = true;

        BigDecimal empresaNota = notaVO.asBigDecimal("CODEMP");
        BigDecimal empresaModelo = notaModeloVO.asBigDecimal("CODEMP");
        
         if(empresaNota.equals(empresaModelo)) { forcaRefazerFinanceiro = false;}

		return forcaRefazerFinanceiro;
	}

	/**
	 * For example, GERARPARCDEST "N" with a remessa TIPMOV "C" finds "C" at index 2 in "V-C-J" and
	 * returns false, while TIPMOV "T" finds nothing and returns true.
	 */
	private boolean atualizarQtdAtendida() {

		boolean atualizarQtdAtendida = true;

		// Se gera Parceiro de destino, não atualiza a quantidade atendida.
		if ("S".equals(notaVO.asString("TipoOperacao.GERARPARCDEST"))) {
			atualizarQtdAtendida = false;
		}

		// Se a TOP da nota de remessa for de tipo de movimento V, C ou J, também não atualiza a quantidade atendida.
		if (atualizarQtdAtendida && "V-C-J".indexOf(topRemessaVO.asString("TIPMOV")) > -1) {
			atualizarQtdAtendida = false;
		}

		return atualizarQtdAtendida;
	}

	/**
	 * Uses the note's destination partner, otherwise the model note's partner, otherwise fails.
	 * With GERARPARCDEST "S" and CODPARCDEST 0, it fails before the fallback. With "N",
	 * CODPARCDEST 0 and model CODPARC 150, it returns 150.
	 */
	private int getParceiroRemessa() {
		int parceiroDestino = notaVO.asInt("CODPARCDEST");

		boolean gerarSeParceiroDestinoPreenchido = ("S".equals(notaVO.asString("TipoOperacao.GERARPARCDEST")));
		boolean parceiroDestinoPreenchido = (parceiroDestino != BigDecimal.ZERO.intValue());

		if (gerarSeParceiroDestinoPreenchido && !parceiroDestinoPreenchido) {
			throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E03217", new IllegalArgumentException("Parceiro de Destino precisa ser preenchido para geração de Remessa"));
		}
		if ((parceiroDestino == BigDecimal.ZERO.intValue()) && (notaModeloVO != null)) {
			parceiroDestino = notaModeloVO.asInt("CODPARC");
		}
		if (parceiroDestino == BigDecimal.ZERO.intValue()) {
			throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E03218", new IllegalArgumentException("Parceiro p/gerar Remessa indefinido."));
		}

		return parceiroDestino;
	}

	/**
	 * Called once per generated remessa, so when one sale yields several remessas, NUREM keeps the
	 * last one written.
	 */
	private void salvaNumeroRemessaNaNotaOriginal(BigDecimal numeroNota, BigDecimal numeroNotaRemessa) throws Exception {
		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();

		PersistentLocalEntity notaEntity = dwfFacade.findEntityByPrimaryKey("CabecalhoNota", numeroNota);
		DynamicVO notaVO = (DynamicVO) notaEntity.getValueObject();

		notaVO.setProperty("NUREM", numeroNotaRemessa);
		notaEntity.setValueObject((EntityVO) notaVO);
	}

	/**
	 * USARPRECOCUSTO "O" (any case) turns on copying the source note's own origin links to the
	 * remessa.
	 */
	private boolean isCopiarOrigens() {
		return "O".equalsIgnoreCase(notaVO.asString("TipoOperacao.USARPRECOCUSTO"));
	}

	/**
	 * Runs queVarOrigemDaOrigem.sql for the source note and creates one CompraVendavariosPedido
	 * row per result. Each row links the remessa's sequence to the original origin note, sequence
	 * and served quantity, with the remessa's status.
	 */
	private void copiaOrigensParaRemessa(BigDecimal numeroNotaOrigem, BigDecimal numeroNotaDestino) throws Exception {
		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
		NativeSql origemDaOrigemSql = null;
		JdbcWrapper jdbc = null;

		try {
			jdbc = dwfFacade.getJdbcWrapper();
			origemDaOrigemSql = new NativeSql(jdbc);
			origemDaOrigemSql.loadSql(this.getClass(), "queVarOrigemDaOrigem.sql");
			origemDaOrigemSql.setNamedParameter("NUNOTA", numeroNotaOrigem);

			DynamicVO notaDestinoVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", numeroNotaDestino);

			String statusNota = notaDestinoVO.asString("STATUSNOTA");

			// Status X é gravado como P nas linhas de origem.
			if ("X".equals(statusNota)) {
				statusNota = "P";
			}

			ResultSet rset = null;
			rset = origemDaOrigemSql.executeQuery();
			while (rset.next()) {
				DynamicVO novaLinhaVarVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("CompraVendavariosPedido");
				novaLinhaVarVO.setProperty("NUNOTA", numeroNotaDestino); // destino
				novaLinhaVarVO.setProperty("SEQUENCIA", rset.getBigDecimal("SEQUENCIA")); // destino
				novaLinhaVarVO.setProperty("NUNOTAORIG", rset.getBigDecimal("NUNOTAORIG")); // origemDaOrigem
				novaLinhaVarVO.setProperty("SEQUENCIAORIG", rset.getBigDecimal("SEQUENCIAORIG")); // origemDaOrigem
				novaLinhaVarVO.setProperty("QTDATENDIDA", rset.getBigDecimal("QTDATENDIDA")); // origemDaOrigem
				novaLinhaVarVO.setProperty("STATUSNOTA", statusNota);

				dwfFacade.createEntity("CompraVendavariosPedido", (EntityVO) novaLinhaVarVO);
			}
			rset.close();

		} finally {
			NativeSql.releaseResources(origemDaOrigemSql);
			JdbcWrapper.closeSession(jdbc);
		}
	}

	/**
	 * Only NAOINCCONF "S" on the remessa TOP blocks confirmation; any other value, null included,
	 * allows it.
	 */
	private boolean isConfirmarNotaRemessa() {
		return (!"S".equals(topRemessaVO.asString("NAOINCCONF")));
	}

	/**
	 * Confirms the remessa through its own rule bus built from regrasConfirmacaoCAC.xml. Its
	 * results are merged into this helper's data when that exists, so the caller sees the
	 * remessa's messages and print requests as well.
	 */
	public void confirmaNotaRemessa(BigDecimal numeroNotaRemessa) throws Exception {
		BarramentoRegra barramento = BarramentoRegra.build(this.getClass(), "regrasConfirmacaoCAC.xml", AuthenticationInfo.getCurrent());
		ConfirmacaoNotaHelper.confirmarNota(numeroNotaRemessa, barramento);

		BarramentoRegra.DadosBarramento dadosBarramentoRemessa = barramento.getDadosBarramento();
		if (dadosBarramento != null) {
			dadosBarramento.addDadosBarramento(dadosBarramentoRemessa);
		}
	}

	public int getNotasGeradas() {
		return notasGeradas;
	}

	public void setNotasGeradas(int notasGeradas) {
		this.notasGeradas = notasGeradas;
	}

	/**
	 * Reads from dadosBarramento, so it needs gerarNotaRemessa to have run on this instance first;
	 * getAvisos has the same need.
	 */
	public Collection<ImpressaoSolicitada> getImpressaoSolicitada() {
		return dadosBarramento.getImpressoesSolicitadas();
	}

	public Collection<String> getAvisos() {
		return dadosBarramento.getMensagens();
	}

}
