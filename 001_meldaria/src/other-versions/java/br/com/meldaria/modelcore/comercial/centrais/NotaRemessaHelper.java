/*
 * Generates remittance notes from confirmed notes and returns or records the outcome. For each
 * note that `ValidadorNotaRemessa` accepts, `gerarNotaRemessa` runs inside a transaction.
 * `configuraHelper` loads the note, its remittance operation type and an optional model note into
 * fields, and the later steps read them. The steps then copy expiry dates into stock rows, invoice
 * the note through `CentralFaturamento`, link each resulting note back to the original, optionally
 * copy origins and the NF-e key, and confirm the new note. After that, `gerarLote` builds NF-e
 * lots or chains into another remittance. Messages and print requests accumulate in a shared
 * `DadosBarramento`.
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
import java.util.Iterator;
import java.util.List;

import javax.ejb.FinderException;

public class NotaRemessaHelper {
	/**
	 * Header of the note being processed, loaded by configuraHelper; the steps after it read its
	 * status, TIPMOV, partner and TipoOperacao paths from here.
	 */
	private DynamicVO notaVO;
	/**
	 * First TipoOperacao row whose CODTIPOPER equals codigoTopRemessa; supplies the destination
	 * TIPMOV and the NAOINCCONF flag.
	 */
	private DynamicVO topRemessaVO;
	/**
	 * Model note named by the operation type's NUNOTAMODELO; when present it supplies series, sale
	 * type, company and a fallback partner.
	 */
	private DynamicVO notaModeloVO;
	private BigDecimal codigoTopRemessa;
	private BigDecimal numeroNotaModelo;
	/**
	 * Partner the remittance is invoiced to, resolved by getParceiroRemessa just before invoicing.
	 */
	private int codigoParceiroDestino;
	/**
	 * Collects messages and print requests for the caller. It is taken from the service context's
	 * confirmation barramento when one exists, otherwise created empty, and kept across notes
	 * afterwards.
	 */
	private BarramentoRegra.DadosBarramento dadosBarramento;
	/**
	 * Incremented once per remittance note passed to gerarLote by gerarNotasRemessa; it is not
	 * reset between calls except through the setter.
	 */
	private int notasGeradas;

	public NotaRemessaHelper() {
	}

	/**
	 * Confirmation failures are propagated as exceptions in this variant.
	 */
	public void gerarNotasRemessa(Collection<BigDecimal> notas) throws Exception {
		this.gerarNotasRemessa(notas, true);
	}

	/**
	 * Opens one Jape session for the whole batch. Generation for each note runs in a transaction
	 * block, and lot generation for the resulting notes runs after that block returns. The list is
	 * final so the anonymous block can fill it.
	 */
	public void gerarNotasRemessa(Collection<BigDecimal> notas, final boolean propagaErroConfirmacao) throws Exception {
		JapeSession.SessionHandle hnd = null;
 
		final List<BigDecimal> notasRemessas = new ArrayList();

		try {
			hnd = JapeSession.open();
			final ValidadorNotaRemessa validador = new ValidadorNotaRemessa();
 
			for (final BigDecimal numeroNota : notas) {
				validador.inicializaNota(numeroNota);
				if (validador.deveGerarRemessa()) {
					// Only the note and remittance creation run inside this block; gerarLote below
					// runs after it, so lots are built from notes already written by the block.
					hnd.execWithTX(new JapeSession.TXBlock() {
						public void doWithTx() throws Exception {
							notasRemessas.addAll(NotaRemessaHelper.this.gerarNotaRemessa( numeroNota, propagaErroConfirmacao));
						}
					});
					if (!notasRemessas.isEmpty()) {
						Iterator iteratorRemessas = notasRemessas.iterator();

						while (iteratorRemessas.hasNext()) {
							BigDecimal nuNota = (BigDecimal) iteratorRemessas.next();
							this.gerarLote(nuNota, propagaErroConfirmacao);
							++this.notasGeradas;
						}

						// Cleared so the next source note does not re-run lots for this note's
						// remittances.
						notasRemessas.clear();
					}
				}
			}
		} finally {
			// Closes the session even when generation or lot building throws.
			JapeSession.close(hnd);
		}

	}

	public Collection<BigDecimal> gerarNotaRemessa(BigDecimal nuNota) throws Exception {
		return this.gerarNotaRemessa(nuNota, true);
	}

	/**
	 * Returns every note number produced by invoicing, including null or zero entries, which are
	 * skipped here. An empty list means the numbering check failed and only a message was
	 * recorded.
	 */
	public Collection<BigDecimal> gerarNotaRemessa(BigDecimal nuNota, boolean propagaErroConfirmacao) throws Exception {
		JapeSession.putProperty("br.com.meldaria.mgecom.NotaRemessaHelper.gerarNotaRemessa", Boolean.valueOf(true));
		this.configuraHelper(nuNota);
		// Reusing the caller's confirmation barramento makes this method's messages appear
		// alongside those of the confirmation that triggered it.
		BarramentoRegra barramento = (BarramentoRegra) ServiceContext.getCurrent().getAttribute("barramento.regras.confirmacao");
		if (barramento != null) {
			this.dadosBarramento = barramento.getDadosBarramento();
		}

		if (this.dadosBarramento == null) {
			this.dadosBarramento = new BarramentoRegra.DadosBarramento();
		}

		// Expiry dates are written to stock before invoicing, so stock rows for the remittance
		// company already carry DTVAL when items move.
		this.copiaDatasValidade(nuNota);
		Collection notasGeradas = this.faturaRemessa(nuNota);
		if (notasGeradas != null && notasGeradas.size() > 0) {
			Iterator iteratorNotas = notasGeradas.iterator();

			while (iteratorNotas.hasNext()) {
				BigDecimal nuNotaRemessa = (BigDecimal) iteratorNotas.next();
				// A null or zero number is treated as no note and gets neither linking, origins,
				// key nor confirmation.
				if (BigDecimalUtil.getValueOrZero(nuNotaRemessa).intValue() != 0) {
					this.salvaNumeroRemessaNaNotaOriginal(nuNota, nuNotaRemessa);
					if (this.isCopiarOrigens()) {
						this.copiaOrigensParaRemessa(nuNota, nuNotaRemessa);
					}

					// The key is copied only when the original note has a non-empty CHAVENFE.
					if (!StringUtils.isEmpty(this.notaVO.asString("CHAVENFE"))) {
						this.atualizaChaveNfe(nuNotaRemessa);
					}

					StringBuffer msgFinal = new StringBuffer();

					try {
						if (this.isConfirmarNotaRemessa()) {
							this.confirmaNotaRemessa(nuNotaRemessa);
							msgFinal.append("Nota de Remessa nro. ").append(nuNotaRemessa).append(" foi gerada e confirmada.");
						} else {
							msgFinal.append("Nota de Remessa nro. ").append(nuNotaRemessa).append(" foi gerada, por\u00e9m n\u00e3o confirmada (TOP marcada para \'Nunca incluir Confirmada\').");
						}
					} catch (Exception e) {
						// With propagaErroConfirmacao false, the failure becomes a message and the
						// remittance stays generated but unconfirmed.
						if (propagaErroConfirmacao) {
							throw e;
						}

						msgFinal.append("Nota de Remessa nro. ").append(nuNotaRemessa).append(" foi gerada, no entanto n\u00e3o p\u00f4de ser confirmada.\nMensagem da confirma\u00e7\u00e3o: ").append(e.getMessage());
					}

					this.dadosBarramento.addMensagem(msgFinal.toString());
				}
			}
		}

		return notasGeradas;
	}

	public void gerarLote(BigDecimal nuNota) throws Exception {
		this.gerarLote(nuNota, true);
	}

	/**
	 * Acts only on notes with STATUSNOTA "L". NF-e notes get lots from ServicosNFeHelper2, and
	 * their print requests are added to dadosBarramento. NFS-e notes raise an error. Any other
	 * note that the validator accepts becomes the source of a further remittance. That further
	 * remittance calls back into this method for its own outputs, so the chain continues while
	 * each new note qualifies.
	 */
	public void gerarLote(BigDecimal nuNota, boolean propagaErroConfirmacao) throws Exception {
		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
		DynamicVO cabVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", nuNota);
		if ("L".equals(cabVO.asString("STATUSNOTA"))) {
			Collection notasConfirmadas = new ArrayList();
			notasConfirmadas.add(nuNota);
			if (ComercialUtils.ehNFE(cabVO)) {
				ServicosNFeHelper2 helper2 = ServicosNFeHelper2.build();
				helper2.gerarLotes(notasConfirmadas);
				ServicosNFeHelper2.RelatorioServicosNfe relatorioServicosNfe = helper2.getRelatorioServicos();
				// dadosBarramento is null when gerarLote is called before any gerarNotaRemessa on
				// this instance.
				if (this.dadosBarramento != null) {
					this.dadosBarramento.addImpressaoSolicitada(relatorioServicosNfe.getImpressoesSolicitadas());
				}
			} else {
				if (ComercialUtils.ehNFSE(cabVO)) {
					throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03210", new Exception("Gera\u00e7\u00e3o de remessa para nota fiscal de servi\u00e7o ainda n\u00e3o implementada."));
				}

				if (ValidadorNotaRemessa.deveGerarRemessa(cabVO)) {
					this.gerarNotasRemessa(Arrays.asList(new BigDecimal[]{nuNota}), propagaErroConfirmacao);
				}
			}
		}

	}

	/**
	 * Copies the original note's CHAVENFE onto the remittance only when NFeUtils classifies the
	 * remittance as a third-party NF-e.
	 */
	private void atualizaChaveNfe(BigDecimal nuNotaRemessa) throws Exception {
		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
		PersistentLocalEntity notaRemessaEntity = dwfFacade.findEntityByPrimaryKey("CabecalhoNota", nuNotaRemessa);
		DynamicVO notaRemessaVO = (DynamicVO) notaRemessaEntity.getValueObject();
		if (NFeUtils.ehNFeDeTerceiro(notaRemessaVO)) {
			notaRemessaVO.setProperty("CHAVENFE", this.notaVO.asString("CHAVENFE"));
			notaRemessaEntity.setValueObject((EntityVO) notaRemessaVO);
		}

	}

	/**
	 * Validates in order and fills the per-note fields. The note must be confirmed ("L"). Sale
	 * notes (TIPMOV "V") that are NF-e or NFS-e must be approved. The operation type must name a
	 * remittance TOP that exists. Any model note it names must exist. Each failure is registered
	 * under its own CORE error code.
	 */
	private void configuraHelper(BigDecimal numeroNota) throws Exception {
		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
		this.notaVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", numeroNota);
		if (!"L".equals(this.notaVO.asString("STATUSNOTA"))) {
			throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E03211", new IllegalArgumentException("Nota Nro. \u00danico " + numeroNota + " n\u00e3o est\u00e1 confirmada!"));
		} else {
			if ("V".equals(this.notaVO.asString("TIPMOV"))) {
				if (ComercialUtils.ehNFE(this.notaVO) && !ComercialUtils.ehNFEAprovada(this.notaVO)) {
					throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E03212", new IllegalArgumentException("Nota " + numeroNota + " \u00e9 NF-e e precisa estar aprovada para gerar remessa!"));
				}

				if (ComercialUtils.ehNFSE(this.notaVO) && !ComercialUtils.ehNFSEAprovada(this.notaVO)) {
					throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E03213", new IllegalArgumentException("Nota " + numeroNota + " \u00e9 NFS-e e precisa estar aprovada para gerar remessa!"));
				}
			}

			this.numeroNotaModelo = this.notaVO.asBigDecimal("TipoOperacao.NUNOTAMODELO");
			this.codigoTopRemessa = this.notaVO.asBigDecimal("TipoOperacao.CODTIPOPERREM");
			// Null and zero both count as not configured, since getValueOrZero maps null to zero.
			if (BigDecimalUtil.getValueOrZero(this.codigoTopRemessa).intValue() == 0) {
				throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E03214", new IllegalArgumentException("TOP da nota " + numeroNota + " n\u00e3o possui CODTIPOPERREM configurada!"));
			} else {
				FinderWrapper finderTopRemessa = new FinderWrapper("TipoOperacao", "this.CODTIPOPER = ?");
				finderTopRemessa.setFinderArguments(new Object[]{this.codigoTopRemessa});
				Collection topsAtuais = dwfFacade.findByDynamicFinderAsVO(finderTopRemessa);
				if (topsAtuais.isEmpty()) {
					throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E03215", new IllegalArgumentException("N\u00e3o foi poss\u00edvel carregar a TOP " + this.codigoTopRemessa));
				} else {
					// Only the first match is used.
					this.topRemessaVO = (DynamicVO) topsAtuais.iterator().next();
					if (this.numeroNotaModelo != null) {
						try {
							this.notaModeloVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", this.numeroNotaModelo);
						} catch (FinderException e) {
							throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03216", new Exception("A TOP " + this.notaVO.asInt("CODTIPOPER") + " est\u00e1 configurada para usar um modelo de nota remessa n\u00e3o existente: " + this.numeroNotaModelo));
						}
					}

				}
			}
		}
	}

	/**
	 * Reads the SQL from the queDtValOrig.sql resource next to this class, with the source note as
	 * NUNOTA, and applies each returned row. The query and the JDBC session are released in nested
	 * finally blocks.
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
					this.alterarOuIncluirDataValidade(rset);
				}
			} finally {
				NativeSql.releaseResources(queDtValOrigSql);
			}
		} finally {
			JdbcWrapper.closeSession(jdbc);
		}

	}

	/**
	 * Rows without DTVAL are ignored. The company comes from the model note when there is one,
	 * otherwise from the row. Every stock row with the same product, origin location, lot, company
	 * and partner 0 gets the date. If none exists, a zero-quantity stock row is created carrying
	 * it.
	 */
	private void alterarOuIncluirDataValidade(ResultSet rset) throws Exception {
		Timestamp dataValidade = rset.getTimestamp("DTVAL");
		if (dataValidade != null) {
			BigDecimal empresaRemessa = this.notaModeloVO != null ? this.notaModeloVO.asBigDecimal("CODEMP") : rset.getBigDecimal("CODEMP");
			String where = "this.CODPROD = ? AND this.CODLOCAL = ? AND this.CONTROLE = ? AND this.CODEMP = ? AND this.CODPARC = 0";
			Object[] args = new Object[]{rset.getBigDecimal("CODPROD"), rset.getBigDecimal("CODLOCALORIG"), rset.getString("CONTROLE"), empresaRemessa};
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			Collection estoqueEntities = dwfFacade.findByDynamicFinder(new FinderWrapper("Estoque", where, args));
			if (!estoqueEntities.isEmpty()) {
				Iterator iteratorEstoque = estoqueEntities.iterator();

				while (iteratorEstoque.hasNext()) {
					PersistentLocalEntity estoqueEntity = (PersistentLocalEntity) iteratorEstoque.next();
					DynamicVO estoqueVO = (DynamicVO) estoqueEntity.getValueObject();
					estoqueVO.setProperty("DTVAL", dataValidade);
					estoqueEntity.setValueObject((EntityVO) estoqueVO);
				}
			} else {
				DynamicVO novoEstoqueVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("Estoque");
				novoEstoqueVO.setProperty("CODPROD", rset.getBigDecimal("CODPROD"));
				novoEstoqueVO.setProperty("CODLOCAL", rset.getBigDecimal("CODLOCALORIG"));
				novoEstoqueVO.setProperty("CODEMP", empresaRemessa);
				novoEstoqueVO.setProperty("ESTOQUE", BigDecimal.ZERO);
				novoEstoqueVO.setProperty("CONTROLE", rset.getString("CONTROLE"));
				novoEstoqueVO.setProperty("DTVAL", dataValidade);
				dwfFacade.createEntity("Estoque", (EntityVO) novoEstoqueVO);
			}
		}

	}

	/**
	 * Builds the invoicing configuration from the loaded fields: one note per order, items left
	 * pending and no confirmation at invoicing, since confirmation happens separately afterwards.
	 */
	private Collection<BigDecimal> faturaRemessa(BigDecimal numeroNota) throws Exception {
		this.codigoParceiroDestino = this.getParceiroRemessa();
		CentralFaturamento.ConfiguracaoFaturamento faturamentoConfig = new CentralFaturamento.ConfiguracaoFaturamento();
		faturamentoConfig.setUsarEmpresaOrigemParaRemessa(MGECoreParameter.getParameterAsBoolean("mgecom.usa.empresa.origem.para.remessa"));
		if (this.notaModeloVO != null) {
			faturamentoConfig.setSerie(this.notaModeloVO.asString("SERIENOTA"));
			faturamentoConfig.setNuNotaModelo(this.numeroNotaModelo);
			faturamentoConfig.setCodTipVendaNovo(this.notaModeloVO.asBigDecimal("CODTIPVENDA"));
		}

		faturamentoConfig.setCodTipOper(this.codigoTopRemessa);
		faturamentoConfig.setCodParcRemessa(BigDecimal.valueOf((long) this.codigoParceiroDestino));
		faturamentoConfig.setTipMov(this.notaVO.asString("TIPMOV"));
		faturamentoConfig.setTipMovDest(this.topRemessaVO.asString("TIPMOV"));
		faturamentoConfig.setAtualizarQtdAtendida(this.atualizarQtdAtendida());
		faturamentoConfig.setFaturarDestinatario(false);
		faturamentoConfig.setFaturaEmEstoque(false);
		faturamentoConfig.setDeixarItemPendente(true);
		faturamentoConfig.setFaturarMarcadoSolCompra(false);
		faturamentoConfig.setUsaTopDestino(false);
		// Entry/exit date is set to TimeUtils' zero date, while the invoicing date is the current
		// time.
		faturamentoConfig.setDtEntSai(new Timestamp(TimeUtils.getZeroDate()));
		faturamentoConfig.setDtFaturamento(TimeUtils.getNow());
		faturamentoConfig.setConfirmarNota(false);
		faturamentoConfig.setUmaNotaPorPedido(true);
		faturamentoConfig.setUmaNota(true);
		faturamentoConfig.setFaturamentoRemessa(true);
		// On a numbering problem, a message is recorded and an empty list is returned instead of
		// throwing, so the caller's loop simply does nothing.
		String msgErroBaseNum = ValidadorNotaRemessa.validaBaseNumeracao(this.notaVO, this.topRemessaVO, faturamentoConfig);
		if (msgErroBaseNum != null) {
			StringBuffer msg = new StringBuffer();
			msg.append(" A nota de venda foi confirmada, por\u00e9m n\u00e3o foi poss\u00edvel gerar a nota de remessa.\n\n");
			msg.append("Motivo: \n");
			msg.append(msgErroBaseNum);
			this.dadosBarramento.addMensagem(msg.toString());
			return Collections.emptyList();
		} else {
			CentralFaturamento faturamento = new CentralFaturamento();
			faturamento.setConfiguracaoFaturamento(faturamentoConfig);
			JdbcWrapper jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
 
			Collection notasFaturadas;
			try {
				// The JDBC session opened for invoicing is closed in the finally block whether
				// fatura1 succeeds or fails.
				faturamento.fatura1(numeroNota, jdbc);
				notasFaturadas = faturamento.getNotasFaturadas();
			} finally {
				JdbcWrapper.closeSession(jdbc);
			}

			return notasFaturadas;
		}
	}

	/**
	 * Returns false when the source operation type has GERARPARCDEST "S", or when the remittance
	 * TIPMOV occurs in "V-C". For example, a TIPMOV of "V" gives indexOf 0, so the result is
	 * false, while "T" gives -1 and leaves it true.
	 */
	private boolean atualizarQtdAtendida() {
		boolean atualizarQtdAtendida = true;
		if ("S".equals(this.notaVO.asString("TipoOperacao.GERARPARCDEST"))) {
			atualizarQtdAtendida = false;
		}

		// TOP de remessa com movimento de venda (V) ou compra (C)
		if (atualizarQtdAtendida && "V-C".indexOf(this.topRemessaVO.asString("TIPMOV")) > -1) {
			atualizarQtdAtendida = false;
		}

		return atualizarQtdAtendida;
	}

	/**
	 * Prefers the note's CODPARCDEST, which is required when GERARPARCDEST is "S", and falls back
	 * to the model note's CODPARC. For example, CODPARCDEST 0 with GERARPARCDEST "N" and a model
	 * partner of 15 returns 15, while 0 everywhere raises CORE_E03218.
	 */
	private int getParceiroRemessa() {
		int parceiroDestino = this.notaVO.asInt("CODPARCDEST");
		boolean gerarSeParceiroDestinoPreenchido = "S".equals(this.notaVO.asString("TipoOperacao.GERARPARCDEST"));
		boolean parceiroDestinoPreenchido = parceiroDestino != 0;
		if (gerarSeParceiroDestinoPreenchido && !parceiroDestinoPreenchido) {
			throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E03217", new IllegalArgumentException("Parceiro de Destino precisa ser preenchido para gera\u00e7\u00e3o de Remessa"));
		} else {
			if (parceiroDestino == 0 && this.notaModeloVO != null) {
				parceiroDestino = this.notaModeloVO.asInt("CODPARC");
			}

			if (parceiroDestino == 0) {
				throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E03218", new IllegalArgumentException("Parceiro p/gerar Remessa indefinido."));
			} else {
				return parceiroDestino;
			}
		}
	}

	/**
	 * Records the remittance number in NUREM of the original note. This local notaVO is the
	 * persistent entity's value object, not the field.
	 */
	private void salvaNumeroRemessaNaNotaOriginal(BigDecimal numeroNota, BigDecimal numeroNotaRemessa) throws Exception {
		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
		PersistentLocalEntity notaEntity = dwfFacade.findEntityByPrimaryKey("CabecalhoNota", numeroNota);
		DynamicVO notaVO = (DynamicVO) notaEntity.getValueObject();
		notaVO.setProperty("NUREM", numeroNotaRemessa);
		notaEntity.setValueObject((EntityVO) notaVO);
	}

	private boolean isCopiarOrigens() {
		return "O".equalsIgnoreCase(this.notaVO.asString("TipoOperacao.USARPRECOCUSTO"));
	}

	/**
	 * Inserts one CompraVendavariosPedido row per result of queVarOrigemDaOrigem.sql for the
	 * source note, pointed at the remittance. Each row carries the remittance's status, except
	 * that "X" is stored as "P".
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
			if ("X".equals(statusNota)) {
				statusNota = "P";
			}

			ResultSet rset = null;
			rset = origemDaOrigemSql.executeQuery();

			while (rset.next()) {
				DynamicVO novaLinhaVarVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("CompraVendavariosPedido");
				novaLinhaVarVO.setProperty("NUNOTA", numeroNotaDestino);
				novaLinhaVarVO.setProperty("SEQUENCIA", rset.getBigDecimal("SEQUENCIA"));
				novaLinhaVarVO.setProperty("NUNOTAORIG", rset.getBigDecimal("NUNOTAORIG"));
				novaLinhaVarVO.setProperty("SEQUENCIAORIG", rset.getBigDecimal("SEQUENCIAORIG"));
				novaLinhaVarVO.setProperty("QTDATENDIDA", rset.getBigDecimal("QTDATENDIDA"));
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
	 * Confirmation is skipped only when the remittance TOP has NAOINCCONF "S".
	 */
	private boolean isConfirmarNotaRemessa() {
		return !"S".equals(this.topRemessaVO.asString("NAOINCCONF"));
	}

	/**
	 * Confirms through a separate barramento built from regrasConfirmacaoCAC.xml for the current
	 * user, then merges its results into this helper's barramento when one exists.
	 */
	private void confirmaNotaRemessa(BigDecimal numeroNotaRemessa) throws Exception {
		BarramentoRegra barramento = BarramentoRegra.build(this.getClass(), "regrasConfirmacaoCAC.xml", AuthenticationInfo.getCurrent());
		ConfirmacaoNotaHelper.confirmarNota(numeroNotaRemessa, barramento);
		BarramentoRegra.DadosBarramento dadosBarramentoRemessa = barramento.getDadosBarramento();
		if (this.dadosBarramento != null) {
			this.dadosBarramento.addDadosBarramento(dadosBarramentoRemessa);
		}

	}

	public int getNotasGeradas() {
		return this.notasGeradas;
	}

	public void setNotasGeradas(int notasGeradas) {
		this.notasGeradas = notasGeradas;
	}

	/**
	 * Valid only after gerarNotaRemessa has set dadosBarramento.
	 */
	public Collection<ImpressaoSolicitada> getImpressaoSolicitada() {
		return this.dadosBarramento.getImpressoesSolicitadas();
	}

	public Collection<String> getAvisos() {
		return this.dadosBarramento.getMensagens();
	}
}
