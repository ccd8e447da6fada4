package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.comercial.centrais.CACHelper;
import br.com.meldaria.modelcore.comercial.centrais.KitIndependenteHelper;
import br.com.meldaria.modelcore.helper.WmsHelper;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import com.meldaria.util.CollectionUtils;
import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class CentralFaturamento {
	private ConfiguracaoFaturamento cfg;
	private DynamicVO cabOrigemVO, cabFaturamentoParceiroVO;

    private EntityFacade dwfEntityFacade;
    private JdbcWrapper jdbcWrapper;

    private boolean agrupaTipNegoc;
    private boolean faturaPeloEstWMS;

    private boolean paramCACAgrupaTipNegoc;
    private boolean paramCAFAgrupaTipNegoc;
    private boolean paramDescIndenizacao;
    private boolean paramDevQTipVenda;
    private boolean paramSTEmbut;
    private boolean paramZeraQtdConf;
    private boolean paramZeraQtdConfDev;
	private Collection<String> mensagens;
	private Collection<BigDecimal> notasFaturadas;

	private Map<String, Object> valoresMandatoriosFaturamento;

    /**
     * Checks that the source and target TOPs do not update stock or financials twice for the same
     * movement, throwing a registered error when they would. Returns "S" when the origin TOP
     * reserved stock with VALEST on, and "N" otherwise.
     */
    public String validarAtualizacaoFinanceira(DynamicVO topFaturaVO, DynamicVO topOrigemVO, String tipMovCabOrigem) throws Exception {

		String reservaAnterior = "N";


		int fAtualEstAnt = 0;
		boolean fatDevArm = false;


		int fAtualEst;
		if ("B".equals(topFaturaVO.asString("ATUALEST"))) {
			fAtualEst = -1;
		} else if ("R".equals(topFaturaVO.asString("ATUALEST"))
				|| "E".equals(topFaturaVO.asString("ATUALEST"))) {
			fAtualEst = 1;
		} else {
			fAtualEst = 0;
		}

		// Origin stock flag: B gives -1 and E gives 1. R counts as a reservation only when VALEST
		// is S; that case, and R without VALEST, leave the flag at 0.
		if ("B".equals(topOrigemVO.asString("ATUALEST"))) {
			fAtualEstAnt = -1;
		} else if ("R".equals(topOrigemVO.asString("ATUALEST"))
				&& "S".equals(topOrigemVO.asString("VALEST"))) {
			reservaAnterior = "S";
		} else if ("E".equals(topOrigemVO.asString("ATUALEST"))) {
			fAtualEstAnt = 1;
		}

		String provisaoAnt;
		if (topOrigemVO.asInt("ATUALFIN") != 0 && "P".equals(topOrigemVO.asString("TIPATUALFIN"))) {
			provisaoAnt = "S";
		} else {
			provisaoAnt = "N";
		}

		boolean temArmGerais = false;

		// An origin TIPMOV 1 that enters stock, billed by a TIPMOV 2 that reserves, is the
		// general-warehouse return. Only that case may repeat the stock update below.
		if ("1".equals(topOrigemVO.asString("TIPMOV")) && "E".equals(topOrigemVO.asString("ATUALEST")) && "2".equals(topFaturaVO.asString("TIPMOV")) && "R".equals(topFaturaVO.asString("ATUALEST"))) {
			fatDevArm = true;
		}

		if ("S".equals(provisaoAnt) && !"S".equals(topFaturaVO.asString("TEMFINORIGEM")) && isValidarAtualizacaoFinanceiro(topOrigemVO, topFaturaVO)) {
			if ("P".equals(topFaturaVO.asString("TIPATUALFIN")) && !"P".equals(topFaturaVO.asString("TIPMOV"))) {
				throw (Exception)SKError.registry(TSLevel.ERROR, "CORE_E04609", new Exception("O Pedido/Nota de origem provisionou financeiro, a TOP de destino não pode provisionar."));
			} else if (topFaturaVO.asInt("ATUALFIN") == 0 && !"D".equals(topFaturaVO.asString("TIPMOV"))) {
				throw (Exception)SKError.registry(TSLevel.ERROR, "CORE_E04608", new Exception("O Pedido/Nota de origem provisionou financeiro, a TOP de destino tem que atualizar o financeiro."));
			}
		}

		if ("P".equals(tipMovCabOrigem) && fAtualEstAnt == 1 && fAtualEst == -1) {
			if (!"S".equals(topFaturaVO.asString("TEMFINORIGEM")) && topFaturaVO.asInt("ATUALFIN") != 0 && "N".equals(provisaoAnt)) {
				throw (Exception)SKError.registry(TSLevel.ERROR, "CORE_E04613", new Exception("A TOP de origem atualizou o financeiro, a TOP de destino não pode atualizar."));
			}
		} else if ("P-O".indexOf(tipMovCabOrigem) > -1) {
			// Both sides move stock and not in opposite directions, so the stock would be moved
			// twice. For example, origin E (1) with destination B (-1) passes, since 1 equals -1 *
			// -1, but origin E with destination R (1 and 1) is rejected.
			if ("N".equals(reservaAnterior) && fAtualEstAnt != 0 && fAtualEst != 0 && fAtualEstAnt != fAtualEst * -1) {
				throw (Exception)SKError.registry(TSLevel.ERROR, "CORE_E04614", new Exception("A TOP de origem já atualizou estoque, a TOP de destino não pode atualizar."));
			}

			if (!"S".equals(topFaturaVO.asString("TEMFINORIGEM")) && topOrigemVO.asInt("ATUALFIN") != 0 && "N".equals(provisaoAnt)
					&& topFaturaVO.asInt("ATUALFIN") != 0 && topOrigemVO.asInt("ATUALFIN") == topFaturaVO.asInt("ATUALFIN")) {
				throw (Exception)SKError.registry(TSLevel.ERROR, "CORE_E04613", new Exception("A TOP de origem atualizou o financeiro, a TOP de destino não pode atualizar."));
			}
			if (!"N".equals(topFaturaVO.asString("UTILIZAWMS")) && !"N".equals(topOrigemVO.asString("UTILIZAWMS"))) {
				throw (Exception)SKError.registry(TSLevel.ERROR, "CORE_E04615", new Exception("A TOP de origem utiliza WMS, a TOP de destino não pode utilizar."));
			}
		} else if ("V".equals(topFaturaVO.asString("TIPMOV")) && "V".equals(topOrigemVO.asString("TIPMOV"))) {
			if (fAtualEstAnt == fAtualEst && fAtualEstAnt != 0 && "N".equals(topFaturaVO.asString("COMPLEMENTO"))) {
				throw (Exception)SKError.registry(TSLevel.ERROR, "CORE_E04610", new Exception("A atualização de estoque deve ser diferente entre a TOP de origem e a TOP de destino."));
			}
			if ("S".equals(provisaoAnt)) {
				if (topFaturaVO.asInt("ATUALFIN") == 0) {
					throw (Exception)SKError.registry(TSLevel.ERROR, "CORE_E04612", new Exception("A Nota de origem provisionou financeiro, a TOP de destino tem que atualizar o financeiro."));
				}
			}
			if (!"S".equals(topFaturaVO.asString("TEMFINORIGEM")) && topOrigemVO.asInt("ATUALFIN") != 0 && "N".equals(provisaoAnt) && topFaturaVO.asInt("ATUALFIN") != 0) {
				throw (Exception)SKError.registry(TSLevel.ERROR, "CORE_E04613", new Exception("A TOP de origem atualizou o financeiro, a TOP de destino não pode atualizar."));
			}
		} else if (!temArmGerais) {
			// a devolucao de armazem geral pode repetir a atualizacao de estoque
			if (fAtualEstAnt == fAtualEst && fAtualEstAnt != 0 && "N".equals(topFaturaVO.asString("COMPLEMENTO")) && !fatDevArm) {
				throw (Exception)SKError.registry(TSLevel.ERROR, "CORE_E04610", new Exception("A atualização de estoque deve ser diferente entre a TOP de origem e a TOP de destino."));
			}

			if (!"S".equals(topFaturaVO.asString("TEMFINORIGEM")) && topOrigemVO.asInt("ATUALFIN") == topFaturaVO.asInt("ATUALFIN") && topOrigemVO.asInt("ATUALFIN")!=0 && "N".equals(topFaturaVO.asString("COMPLEMENTO"))) {
				throw (Exception)SKError.registry(TSLevel.ERROR, "CORE_E04611", new Exception("A atualização do financeiro deve ser diferente entre a TOP de origem e a TOP de destino."));
			}
		}
		return reservaAnterior;
    }

    public void addValorMandatorioFaturamento(String campo, Object valor) {
        // Setting the same field again replaces the earlier value.
        valoresMandatoriosFaturamento.put(campo, valor);
    }

	@SuppressWarnings("unchecked")
	public Set<BigDecimal> fatura1(BigDecimal nuNota, JdbcWrapper jdbcWrapper) throws Exception {
		abreCabecalhoNotaOrigem(nuNota, !cfg.isUmaNotaPorPedido());

		return fatura2(Arrays.asList(nuNota), null, jdbcWrapper);
	}

	public Set<BigDecimal> fatura2(Collection<BigDecimal> notasSelecao, BigDecimal nuNotaOrigem, JdbcWrapper jdbcWrapper) throws Exception {
		// The set is reset on every call, so it holds only the notes from the current billing.
		notasFaturadas.clear();

		DynamicVO cabVO;

		Set<BigDecimal> setNunota = new LinkedHashSet<BigDecimal>();

		// Pending approvals are checked for every selected note before any session is opened or
		// data is changed.
		for (BigDecimal nuNota : notasSelecao) {
			LiberacaoAlcadaHelper.validarLiberacoesPendentes(nuNota);
		}

		if (jdbcWrapper == null) {
			throw (IllegalArgumentException)SKError.registry(TSLevel.ERROR, "CORE_E04616", new IllegalArgumentException("Erro interno " + CentralFaturamento.class.getName() + ": JdbcWrapper não informado."));
		}
		this.jdbcWrapper = jdbcWrapper;
		this.jdbcWrapper.openSession();


		// Validação do faturamento p/destinatário com opções de desconto de indenização e de
		// ST embutida
		if (cfg.isFaturarDestinatario() && paramDescIndenizacao) {
			throw (Exception)SKError.registry(TSLevel.ERROR, "CORE_E04617", new Exception("Faturamento p/Destinatário não pode ser usado com Desconto por Indenização."));
		}
		if (cfg.isFaturarDestinatario() && paramSTEmbut) {
			throw (Exception)SKError.registry(TSLevel.ERROR, "CORE_E04618", new Exception("Faturamento p/Destinatário não pode ser usado com S.T.Embutida."));
		}

		// A single selected note is always billed one note per order. Several notes keep that mode
		// only when it was already set; otherwise the "uma nota" option decides.
		if (notasSelecao.size() == 1 || (notasSelecao.size() > 1 && cfg.umaNotaPorPedido)) {
			cfg.setUmaNotaPorPedido(true);
		} else {
			cfg.setUmaNotaPorPedido(cfg.isUmaNota());
		}

		this.faturaPeloEstWMS = false;
		// The WMS validations are skipped entirely when the session is running a return from WMS
		// receiving.
		if (!((Boolean)JapeSessionContext.getProperty("br.com.meldaria.mgewms.faturamento.devolucao.recebimento", Boolean.FALSE)).booleanValue()) {
			if (!"N".equals(cabOrigemVO.asString("TipoOperacao.UTILIZAWMS"))) {
				try {
					WmsHelper.CacheCenter.registryInstance(dwfEntityFacade);
					WmsHelper.CacheCenter.getInstance().putJdbcOnCache(jdbcWrapper);
					Iterator<?> ite = notasSelecao.iterator();
					while (ite.hasNext()) {
						BigDecimal nuNota = (BigDecimal)ite.next();
						cabVO = (DynamicVO)dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", nuNota);

						if (WmsHelper.notaUsaWMS(cabVO)) {
							WmsHelper.validaSituacaoWMS(nuNota, cfg.getTipMov(), cabVO.asString("TipoOperacao.TIPATUALWMS"), jdbcWrapper);
						}
						if ("S".equals(cabVO.asString("Empresa.EmpresaFinanceiro.UTILIZAWMS"))
							&& "B".equals(cabVO.asString("TipoOperacao.TIPATUALWMS")))
						{
							WmsHelper.validarFaturamentoWMS(nuNota, jdbcWrapper);
						}

						// The flag does not depend on the note, so every pass through the loop
						// gives it the same value.
						if(!MGECoreParameter.getParameterAsBoolean("wms.validar.estoque.faturamento")) {
							faturaPeloEstWMS = true;
						}
					}
				} finally {
					// The WMS cache is unregistered even when a validation throws, so it is not
					// left holding this facade and connection.
					WmsHelper.CacheCenter.unregistry();
				}
			}
		}

		configurarFaturamentoPelaConferencia(notasSelecao);

		if (!cfg.isFaturarTransbordo() && !cfg.isUmaNotaPorPedido()) {
			// Faturamento agrupado por parceiro das notas selecionadas
			cfg.setFaturarPorParceiro(true);

			NativeSql queParceiros = new NativeSql(jdbcWrapper);
			queParceiros.loadSql(CentralFaturamento.class, "queParceiros.sql");

			inserirFrom(queParceiros);

			// One placeholder per selected note, added in the same order as the parameters. Three
			// notes give "WHERE CAB.NUNOTA IN( ?,?,? )".
			StringBuffer where = new StringBuffer();
			where.append("WHERE CAB.NUNOTA IN( ");
			Iterator<?> ite = notasSelecao.iterator();
			while (ite.hasNext()) {
				BigDecimal nuNotaParam = (BigDecimal)ite.next();
				where.append('?');
				queParceiros.addParameter(nuNotaParam);
				if (ite.hasNext()) {
					where.append(',');
				}
			}
			where.append(" )");
			// The clause replaces the marker comment inside the loaded SQL file, so the file must
			// keep that marker text.
			StringUtils.replaceString("/*WHERE INCLUIDO NO FONTE*/", where.toString(), queParceiros.getSqlBuf(), false);

			// Because && binds tighter than ||, this reads as three alternatives, one per
			// parameter and its group of destination movement types. When any one holds, sale
			// types are collapsed with MIN so each partner yields a single row.
			if (paramDevQTipVenda && ("D".equals(cfg.getTipMovDest()) || "E".equals(cfg.getTipMovDest()))
					|| (paramCACAgrupaTipNegoc && ("P".equals(cfg.getTipMovDest()) || "V".equals(cfg.getTipMovDest())))
					|| (paramCAFAgrupaTipNegoc && ("O".equals(cfg.getTipMovDest()) || "C".equals(cfg.getTipMovDest())))) {
				agrupaTipNegoc = true;
				StringUtils.replaceString(", CAB.CODTIPVENDA", ", MIN(CAB.CODTIPVENDA) AS CODTIPVENDA ", queParceiros.getSqlBuf(), true);
                queParceiros.getSqlBuf().append("GROUP BY CAB.CODPARC");
				
			} else {
				agrupaTipNegoc = false;
				// Without collapsing, one row is produced per partner and sale type, so one
				// partner can be billed more than once.
				queParceiros.getSqlBuf().append("GROUP BY CAB.CODPARC, CAB.CODTIPVENDA");
			}

			inserirGroupBy(queParceiros);
			ResultSet cliParceiros = queParceiros.executeQuery();
			// Each row is billed separately, with its representative note loaded as the partner
			// header and as the origin header before faturaNormal runs.
			while(cliParceiros.next()){
				BigDecimal nuNotaParc = cliParceiros.getBigDecimal("NUNOTA");
				cabFaturamentoParceiroVO = (DynamicVO)dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[] { nuNotaParc });
				carregarDadosFaturamentoEnderecoEntrega();
				abreCabecalhoNotaOrigem(nuNotaParc, !cfg.isUmaNotaPorPedido());
				setNunota.addAll(faturaNormal(notasSelecao, null));
			}
		} else {
			setNunota.addAll(faturaNormal(notasSelecao, nuNotaOrigem));
		}

		// This can delete billed notes that ended up without items, and throws when that happens.
		ajustarComposicaoKitIndependente(setNunota);

		for (BigDecimal nuNotaSelecao : notasSelecao) {
			Collection<?> itensNota = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("ItemNota", "this.NUNOTA = ?", new Object[] { nuNotaSelecao }));
			Iterator<?> ite = itensNota.iterator();
			while (ite.hasNext()) {
				PersistentLocalEntity itemNotaEntity = (PersistentLocalEntity)ite.next();
				DynamicVO itemVO = (DynamicVO)itemNotaEntity.getValueObject();
				boolean alterou = false;
				// Pending is cleared only in single-note billing without confirmation, for items
				// that have a checked quantity above zero and FATURAR N or E.
				if (cfg.isUmaNota() && !cfg.isConfirmarNota() && "S".equals(itemVO.asString("PENDENTE"))
						&& itemVO.asBigDecimal("QTDCONFERIDA").compareTo(BigDecimal.ZERO) > 0 && "N-E".indexOf(StringUtils.getNullAsEmpty(itemVO.asString("FATURAR"))) > -1) {
					itemVO.setProperty("PENDENTE", "N");
					alterou = true;
				}
				// The checked quantity is zeroed either by the parameter, when it is nonzero, or,
				// with the parameter off, for the listed destination movement types.
				if ((paramZeraQtdConf && itemVO.asDouble("QTDCONFERIDA") != 0D)
						|| (!paramZeraQtdConf && "8-N-1-2-3-4".indexOf(cfg.getTipMovDest()) > -1)) {
					itemVO.setProperty("QTDCONFERIDA", BigDecimal.ZERO);
					alterou = true;
				}
				if (paramZeraQtdConfDev
						&& (ehDevolucaoDeCompra(itemVO.asDymamicVO("CabecalhoNota"))|| ehDevolucaoDeVenda(itemVO.asDymamicVO("CabecalhoNota"))) 
						&& itemVO.asDouble("QTDCONFERIDA") != 0D) {
					itemVO.setProperty("QTDCONFERIDA", BigDecimal.ZERO);
					alterou = true;
				}
				// Marca o item como não pendente conforme a TOP de origem
				if (!cfg.isDeixarItemPendente() && "S".equals(cabOrigemVO.asString("TipoOperacao.MARCARNAOPENDENTE"))) {
					itemVO.setProperty("PENDENTE", "N");
					alterou = true;
				}
				// The item is written back only when a field was changed.
				if (alterou) {
					itemNotaEntity.setValueObject((EntityVO)itemVO);
				}
			}
		}

		return setNunota;
	}

	private void ajustarComposicaoKitIndependente(Set<BigDecimal> notasFaturadas) throws Exception {

		if ((cfg.isFaturaEmEstoque() || cfg.isFaturamentoRemessaPlanejamento()) && KitIndependenteHelper.isKitIndependente()) {
			Collection<BigDecimal> notasRemovidas = new LinkedHashSet<BigDecimal>();
			for (BigDecimal nuNotaFat : notasFaturadas) {
				boolean alterouNota = false;
				StringBuffer whereKits = new StringBuffer();
				whereKits.append("this.NUNOTA = ? AND this.SEQUENCIA IN(SELECT SEQUENCIA FROM TGFITE");
				whereKits.append(" WHERE ");
				whereKits.append("  NUNOTA = ?");
				whereKits.append("  AND CODPROD IN(");

				// Produtos que são kit na nota de origem
				whereKits.append("\tSELECT");
				whereKits.append("\t\tI.CODPROD");
				whereKits.append("\tFROM ");
				whereKits.append("\t   TGFVAR V ");
				whereKits.append("\t\t  INNER JOIN TGFITE I ON (I.NUNOTA = V.NUNOTAORIG AND I.SEQUENCIA = V.SEQUENCIAORIG)");
				whereKits.append("\tWHERE ");
				whereKits.append("\t   V.NUNOTA = V.NUNOTAORIG ");
				whereKits.append("\t   AND V.NUNOTA = ?");
				whereKits.append("\t   AND I.USOPROD <> 'D'))");

				// The same billed note is bound to all three placeholders. Kit products are found
				// through TGFVAR rows that point back to the note itself, excluding items with
				// USOPROD D.
				Collection<PersistentLocalEntity> itensNotaKit = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("ItemNota", whereKits.toString(), new Object[] { nuNotaFat, nuNotaFat, nuNotaFat }));
				for (PersistentLocalEntity itemEntity : itensNotaKit) {
					KitIndependenteHelper kitIndependente = new KitIndependenteHelper((DynamicVO)itemEntity.getValueObject());
					if (kitIndependente.possuiConfiguracaoKit() && cfg.isFaturamentoRemessaPlanejamento()) {
						DynamicVO itemVO = (DynamicVO)itemEntity.getValueObject();
						kitIndependente = new KitIndependenteHelper(itemVO);
						kitIndependente.somarPrecoCompAoKit();
						kitIndependente.somarCustoCompAoKit();
						kitIndependente.distribuirKitAosComp();
						kitIndependente.calculaImpostosComponente();
						alterouNota = true;
					} else if (kitIndependente.possuiConfiguracaoKit() && kitIndependente.isFatKitEstCompleto()) {
						alterouNota = validaKitCompleto(itemEntity, alterouNota);
					}
				}
				verificaRestouItemNaNota(notasRemovidas, nuNotaFat);
				// The note total is recalculated only when a kit item changed its prices or
				// composition.
				if (alterouNota) {
					DynamicVO cabVO = (DynamicVO)dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[] { nuNotaFat });
					calcTotalNota(cabVO);
				}
			}
			// Removal happens after the loop, because removing from the set while iterating over
			// it would raise ConcurrentModificationException.
			notasFaturadas.removeAll(notasRemovidas);
		}
	}

    private void verificaRestouItemNaNota(Collection<BigDecimal> notasRemovidas, BigDecimal nuNotaFat) throws Exception {
		Collection<DynamicVO> itensNotaFaturada = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("ItemNota", "this.NUNOTA = ? ", new Object[] { nuNotaFat }));
		if (CollectionUtils.isEmpty(itensNotaFaturada)) {
			// The session flag is set before the deletion so that the deletion runs with it in
			// place.
			JapeSession.putProperty("br.com.meldaria.mgecore.delecao.nota.sem.itens.faturados", true);
			CACHelper cacHelper = new CACHelper();
			cacHelper.excluirNota(nuNotaFat);
			notasRemovidas.add(nuNotaFat);
			StringBuilder sb = new StringBuilder();
			sb.append("Nota de Nro Único " + nuNotaFat + " não foi faturada por não possuir itens com estoque suficiente.<br/><br/>");
			// mensagens is read after processaMensagemFaltaEstoque, and each message is appended
			// on its own line after the note number.
			processaMensagemFaltaEstoque();
			for (String msg : mensagens) {
				sb.append(msg).append("\n");
			}
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E06008", new Exception(sb.toString()));
		}
    }
}
