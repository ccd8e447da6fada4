/*
 * Generates shipment ("remessa") notes from confirmed notes whose operation type names a remessa
 * operation type, then confirms them and starts batch generation for them. gerarNotasRemessa is
 * the batch entry point: it opens a session, and for each note the validator accepts, it runs
 * gerarNotaRemessa in a transaction and then gerarLote on each remessa note produced.
 * gerarNotaRemessa must call configuraHelper first, because the note, remessa TOP and model-note
 * fields it loads are read by every later step. It then copies validity dates into stock, invoices
 * the remessa and links it back to the original. Messages and print requests gather in one shared
 * dadosBarramento, which getAvisos and getImpressaoSolicitada expose.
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

public class NotaRemessaHelper
{

    /**
     * Source note being processed, loaded by configuraHelper and replaced on each call to
     * gerarNotaRemessa.
     */
    private DynamicVO notaVO;
    /**
     * Operation type found through the source TOP's CODTIPOPERREM; supplies the destination TIPMOV
     * and the NAOINCCONF flag.
     */
    private DynamicVO topRemessaVO;
    /**
     * Model note named by the source TOP's NUNOTAMODELO; when present it supplies series, sale
     * type, company and fallback partner.
     */
    private DynamicVO notaModeloVO;

    private BigDecimal codigoTopRemessa;
    private BigDecimal numeroNotaModelo;

    /**
     * Partner that receives the remessa, resolved by getParceiroRemessa before invoicing.
     */
    private int codigoParceiroDestino;
    /**
     * Collects messages and print requests across all notes and confirmations; it is null until
     * gerarNotaRemessa runs.
     */
    private BarramentoRegra.DadosBarramento dadosBarramento;

    /**
     * Counts remessa notes handed to gerarLote by gerarNotasRemessa; it is never reset between
     * calls, only through setNotasGeradas.
     */
    private int notasGeradas;

    public void gerarNotasRemessa(final Collection<BigDecimal> notas) throws Exception
    {
        gerarNotasRemessa(notas, true);
    }

    /**
     * When propagaErroConfirmacao is false, a failed confirmation becomes a message instead of an
     * exception, both here and in the nested gerarLote calls.
     */
    public void gerarNotasRemessa(final Collection<BigDecimal> notas, final boolean propagaErroConfirmacao) throws Exception
    {
        // The handle stays null if open fails, and the finally block passes it to close either
        // way.
        JapeSession.SessionHandle hnd = null;
        // Declared outside the loop and final so the anonymous transaction block can add to it; it
        // is cleared after each source note.
        final List<BigDecimal> notasRemessas = new ArrayList<BigDecimal>();
        try
        {
            hnd = JapeSession.open();

            // One validator is reused, re-initialised for each note before it decides whether that
            // note needs a remessa.
            ValidadorNotaRemessa validador = new ValidadorNotaRemessa();
            for (final BigDecimal numeroNota : notas)
            {
                validador.inicializaNota(numeroNota);
                if (validador.deveGerarRemessa())
                {
                    // Only the generation runs inside this transaction; batch generation below
                    // runs after it, once per remessa note produced.
                    hnd.execWithTX(new JapeSession.TXBlock()
                    {
                        public void doWithTx() throws Exception
                        {
                            notasRemessas.addAll( gerarNotaRemessa(numeroNota, propagaErroConfirmacao) );
                        }
                    });

                    if (!notasRemessas.isEmpty())
                    {
                        for (final BigDecimal nuNota : notasRemessas) {
                            // For a confirmed non-NF-e note that itself qualifies for a remessa,
                            // gerarLote calls back into gerarNotasRemessa, so remessas can chain.
                            gerarLote(nuNota,  propagaErroConfirmacao);
                            notasGeradas++;
                        }
                        notasRemessas.clear();
                    }
                }
            }
        }
        finally
        {
            JapeSession.close(hnd);
        }
    }

    public Collection<BigDecimal> gerarNotaRemessa(final BigDecimal nuNota) throws Exception
    {
        return gerarNotaRemessa(nuNota, true);
    }

    /**
     * Returns every note the invoicing produced, or an empty list when the numbering-base check
     * fails. Any IllegalArgumentException from the configuration checks stops the call before
     * anything is written.
     */
    public Collection<BigDecimal> gerarNotaRemessa(final BigDecimal nuNota, final boolean propagaErroConfirmacao) throws Exception
    {
        // Marks the current session as running remessa generation; nothing in this class reads or
        // clears the flag.
        JapeSession.putProperty(
                "br.com.meldaria.mgecom.NotaRemessaHelper.gerarNotaRemessa", Boolean.TRUE);

        configuraHelper(nuNota);

        // Reuses the rule bus's data from the service context when one is present, so messages
        // reach the caller's own confirmation; otherwise a fresh container is used.
        BarramentoRegra barramento = (BarramentoRegra) ServiceContext.getCurrent().getAttribute("barramento.regras.confirmacao");
        if (barramento != null)
        {
            dadosBarramento = barramento.getDadosBarramento();
        }
        if (dadosBarramento == null)
        {
            dadosBarramento = new BarramentoRegra.DadosBarramento();
        }

        // Runs before invoicing, so stock rows for the remessa company already carry the validity
        // dates when the new note is built.
        copiaDatasValidade(nuNota);

        // This local collection hides the notasGeradas counter field; the counter is only changed
        // in gerarNotasRemessa.
        Collection<BigDecimal> notasGeradas = faturaRemessa(nuNota);

        if ((notasGeradas != null) && (notasGeradas.size() > 0))
        {
            for (BigDecimal nuNotaRemessa : notasGeradas)
            {

                // Null and zero entries are skipped; for example a list of [0, 501] processes only
                // note 501.
                if (BigDecimalUtil.getValueOrZero(nuNotaRemessa).intValue() != 0)
                {

                    // Called once per generated note, so with several remessa notes the original
                    // ends up pointing at the last one.
                    salvaNumeroRemessaNaNotaOriginal(nuNota, nuNotaRemessa);
                    if (isCopiarOrigens()) {
                        copiaOrigensParaRemessa(nuNota, nuNotaRemessa);
                    }

                    // The key is copied only when the source note has one, and atualizaChaveNfe
                    // copies it only to a third-party NF-e.
                    if (StringUtils.isEmpty(notaVO.asString("CHAVENFE")) == false) {
                        atualizaChaveNfe(nuNotaRemessa);
                    }

                    StringBuffer msgFinal = new StringBuffer();

                    try
                    {
                        if (isConfirmarNotaRemessa())
                        {
                            // Confirmation happens here rather than during invoicing, because
                            // faturaRemessa sets confirmarNota to false.
                            confirmaNotaRemessa(nuNotaRemessa);

                            msgFinal.append("Nota de Remessa nro. ").append(nuNotaRemessa).append(" foi gerada e confirmada.");
                        }
                        else
                        {
                            msgFinal.append("Nota de Remessa nro. ").append(nuNotaRemessa).append(" foi gerada, porém não confirmada (TOP marcada para 'Nunca incluir Confirmada').");
                        }
                    }
                    catch (Exception e)
                    {
                        if (propagaErroConfirmacao)
                        {
                            // Rethrowing leaves the transaction block in gerarNotasRemessa with
                            // this exception, so later source notes in the batch are not reached.
                            throw e;
                        }
                        else
                        {
                            msgFinal.append("Nota de Remessa nro. ").append(nuNotaRemessa).append(" foi gerada, no entanto não pôde ser confirmada.\nMensagem da confirmação: ").append(e.getMessage());
                        }
                    }

                    dadosBarramento.addMensagem(msgFinal.toString());
                }

            }
        }

        return notasGeradas;
    }

    public void gerarLote(final BigDecimal nuNota) throws Exception
    {
        gerarLote(nuNota, true);
    }

    /**
     * Acts only on a note with status L. An NF-e gets its batches generated and its print requests
     * recorded, an NFS-e is rejected, and any other note that qualifies is sent through
     * gerarNotasRemessa.
     */
    public void gerarLote(final BigDecimal nuNota, final boolean propagaErroConfirmacao) throws Exception
    {
        EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
        DynamicVO cabVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", nuNota);
        
        if ("L".equals(cabVO.asString("STATUSNOTA")))
        {
            Collection<BigDecimal> notasConfirmadas = new ArrayList<BigDecimal>();
            notasConfirmadas.add(nuNota);

            if (ComercialUtils.ehNFE(cabVO))
            {
                ServicosNFeHelper2 helper2 = ServicosNFeHelper2.build();
                helper2.gerarLotes(notasConfirmadas);

                ServicosNFeHelper2.RelatorioServicosNfe relatorioServicosNfe = helper2.getRelatorioServicos();

                // dadosBarramento is null when gerarLote is called directly before any remessa
                // generation, so the print requests are then dropped.
                if (dadosBarramento != null)
                {
                    dadosBarramento.addImpressaoSolicitada(relatorioServicosNfe.getImpressoesSolicitadas());
                }
            }
            else if (ComercialUtils.ehNFSE(cabVO))
            {
                throw new Exception("Geração de remessa para nota fiscal de serviço ainda não implementada.");
            }
            else if (ValidadorNotaRemessa.deveGerarRemessa(cabVO))
            {
                gerarNotasRemessa( Arrays.asList(nuNota), propagaErroConfirmacao );
            }
        }

    }

    /**
     * Reads notaVO, so it depends on configuraHelper having loaded the source note for the current
     * call.
     */
    private void atualizaChaveNfe(BigDecimal nuNotaRemessa) throws Exception
    {
    	EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
    	
    	PersistentLocalEntity notaRemessaEntity = dwfFacade.findEntityByPrimaryKey("CabecalhoNota", nuNotaRemessa);
    	DynamicVO notaRemessaVO = (DynamicVO)notaRemessaEntity.getValueObject();
    	
    	if (NFeUtils.ehNFeDeTerceiro(notaRemessaVO)) {
    		
                notaRemessaVO.setProperty("CHAVENFE", notaVO.asString("CHAVENFE"));
                notaRemessaEntity.setValueObject((EntityVO)notaRemessaVO);    		
    	}
	}

	/**
	 * Loads and validates the state every later step relies on, and throws at the first failed
	 * rule. The note must have status L, which the message calls confirmed. A sale (TIPMOV V) that
	 * is an NF-e or NFS-e must also be approved, and the TOP must name a non-zero remessa TOP.
	 */
	private void configuraHelper(BigDecimal numeroNota) throws Exception
    {

        EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();

        notaVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", numeroNota);
        if (!"L".equals(notaVO.asString("STATUSNOTA")))
        {
            throw new IllegalArgumentException("Nota Nro. Único " + numeroNota + " não está confirmada!");
        }

        if ("V".equals(notaVO.asString("TIPMOV")))
        {
            if (ComercialUtils.ehNFE(notaVO) && !ComercialUtils.ehNFEAprovada(notaVO))
            {
                throw new IllegalArgumentException("Nota " + numeroNota + " é NF-e e precisa estar aprovada para gerar remessa!");
            }

            if (ComercialUtils.ehNFSE(notaVO) && !ComercialUtils.ehNFSEAprovada(notaVO))
            {
                throw new IllegalArgumentException("Nota " + numeroNota + " é NFS-e e precisa estar aprovada para gerar remessa!");
            }
        }

        numeroNotaModelo = notaVO.asBigDecimal("TipoOperacao.NUNOTAMODELO");
        codigoTopRemessa = notaVO.asBigDecimal("TipoOperacao.CODTIPOPERREM");

        // A null CODTIPOPERREM counts as zero here, so both give the same error.
        if (BigDecimalUtil.getValueOrZero(codigoTopRemessa).intValue() == 0)
        {
            throw new IllegalArgumentException("TOP da nota " + numeroNota + " não possui CODTIPOPERREM configurada!");
        }

        FinderWrapper finderTopRemessa = new FinderWrapper("TipoOperacao", "this.CODTIPOPER = ?");
        finderTopRemessa.setFinderArguments(new Object[] { codigoTopRemessa });

        Collection<DynamicVO> topsAtuais = dwfFacade.findByDynamicFinderAsVO(finderTopRemessa);

        if (topsAtuais.isEmpty())
        {
            throw new IllegalArgumentException("Não foi possível carregar a TOP " + codigoTopRemessa);
        }

        // Only the first match is used; the finder filters on CODTIPOPER alone.
        topRemessaVO = topsAtuais.iterator().next();

        if (numeroNotaModelo != null)
        {
            try
            {
                // A missing model note becomes an error naming the source TOP and the model
                // number, rather than a FinderException.
                notaModeloVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", numeroNotaModelo);
            }
            catch (FinderException e)
            {
                throw new Exception("A TOP " + notaVO.asInt("CODTIPOPER") + " está configurada para usar um modelo de nota remessa não existente: " + numeroNotaModelo);
            }
        }

    }

    /**
     * Runs the bundled queDtValOrig.sql for the note and passes each row to
     * alterarOuIncluirDataValidade. The statement resources are released before the JDBC session
     * is closed, in nested finally blocks.
     */
    private void copiaDatasValidade(BigDecimal numeroNota) throws Exception
    {
        JdbcWrapper jdbc = null;
        try
        {
            jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();

            NativeSql queDtValOrigSql = new NativeSql(jdbc);
            queDtValOrigSql.loadSql(getClass(), "queDtValOrig.sql");
            queDtValOrigSql.setNamedParameter("NUNOTA", numeroNota);
            ResultSet rset = null;
            try
            {
                rset = queDtValOrigSql.executeQuery();

                while (rset.next())
                {
                    alterarOuIncluirDataValidade(rset);
                }
            }
            finally
            {
                NativeSql.releaseResources(queDtValOrigSql);
            }
        }
        finally
        {
            JdbcWrapper.closeSession(jdbc);
        }
    }

    /**
     * Rows without DTVAL are ignored. Otherwise the date goes to every stock row with CODPARC 0
     * that matches product, origin location, CONTROLE and company, and if no row matches, a
     * zero-quantity row is created with that date.
     */
    private void alterarOuIncluirDataValidade(ResultSet rset) throws Exception
    {
        Timestamp dataValidade = rset.getTimestamp("DTVAL");
        if (dataValidade == null)
        {
            return;
        }

        // With a model note, its company receives the dates, not the company in the query row.
        BigDecimal empresaRemessa = ((notaModeloVO != null) ? notaModeloVO.asBigDecimal("CODEMP") : rset
                .getBigDecimal("CODEMP") );

        String where = "this.CODPROD = ? AND this.CODLOCAL = ? AND this.CONTROLE = ? AND this.CODEMP = ? AND this.CODPARC = 0";
        Object[] args = { rset.getBigDecimal("CODPROD"), rset.getBigDecimal("CODLOCALORIG"),
                rset.getString("CONTROLE"), empresaRemessa };

        EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
        Collection<PersistentLocalEntity> estoqueEntities = dwfFacade.findByDynamicFinder(new FinderWrapper(
                "Estoque", where, args));
        if (!estoqueEntities.isEmpty())
        {
            for (PersistentLocalEntity estoqueEntity : estoqueEntities)
            {
                DynamicVO estoqueVO = (DynamicVO) estoqueEntity.getValueObject();
                estoqueVO.setProperty("DTVAL", dataValidade);
                estoqueEntity.setValueObject((EntityVO) estoqueVO);
            }
            return;
        }

        // vai tentar gerar

        DynamicVO estoqueVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("Estoque");
        estoqueVO.setProperty("CODPROD", rset.getBigDecimal("CODPROD"));
        estoqueVO.setProperty("CODLOCAL", rset.getBigDecimal("CODLOCALORIG"));
        estoqueVO.setProperty("CODEMP", empresaRemessa);
        estoqueVO.setProperty("ESTOQUE", BigDecimal.ZERO);
        estoqueVO.setProperty("CONTROLE", rset.getString("CONTROLE"));
        estoqueVO.setProperty("DTVAL", dataValidade);
        dwfFacade.createEntity("Estoque", (EntityVO) estoqueVO);
    }

    /**
     * Builds a single-note invoicing configuration from the source note, remessa TOP and model
     * note, and invoices the source note into the remessa. If the numbering-base check fails, it
     * records why as a message and returns an empty list, so the caller does nothing more.
     */
    private Collection<BigDecimal> faturaRemessa(BigDecimal numeroNota) throws Exception
    {
        // Stored in the field as well as used below; an undefined partner throws here, before any
        // invoicing.
        codigoParceiroDestino = getParceiroRemessa();

        CentralFaturamento.ConfiguracaoFaturamento faturamentoConfig = new CentralFaturamento.ConfiguracaoFaturamento();
        faturamentoConfig.setUsarEmpresaOrigemParaRemessa(MGECoreParameter.getParameterAsBoolean("mgecom.usa.empresa.origem.para.remessa"));


        if (notaModeloVO != null)
        {
            faturamentoConfig.setSerie(notaModeloVO.asString("SERIENOTA"));
            faturamentoConfig.setNuNotaModelo(numeroNotaModelo);
            faturamentoConfig.setCodTipVendaNovo(notaModeloVO.asBigDecimal("CODTIPVENDA"));
        }

        faturamentoConfig.setCodTipOper(codigoTopRemessa);
        faturamentoConfig.setCodParcRemessa(BigDecimal.valueOf(codigoParceiroDestino));
        faturamentoConfig.setTipMov(notaVO.asString("TIPMOV"));
        faturamentoConfig.setTipMovDest(topRemessaVO.asString("TIPMOV"));
        faturamentoConfig.setAtualizarQtdAtendida(atualizarQtdAtendida());
        faturamentoConfig.setFaturarDestinatario(false);
        faturamentoConfig.setFaturaEmEstoque(false);
        faturamentoConfig.setDeixarItemPendente(true);
        faturamentoConfig.setFaturarMarcadoSolCompra(false);
        faturamentoConfig.setUsaTopDestino(false);
        faturamentoConfig.setDtEntSai(new Timestamp(TimeUtils.getZeroDate()));
        faturamentoConfig.setDtFaturamento(TimeUtils.getNow());
        // Left unconfirmed here so that gerarNotaRemessa can decide on confirmation using the
        // remessa TOP's NAOINCCONF flag.
        faturamentoConfig.setConfirmarNota(false);
        faturamentoConfig.setUmaNotaPorPedido(true);
        faturamentoConfig.setUmaNota(true);
        faturamentoConfig.setFaturamentoRemessa(true);
        
        // A non-null result is the error text; null means numbering can proceed.
        String msgErroBaseNum = ValidadorNotaRemessa.validaBaseNumeracao(notaVO, topRemessaVO, faturamentoConfig);
        if (msgErroBaseNum != null) {
            StringBuffer msg = new StringBuffer();
            msg.append(" A nota de venda foi confirmada, porém não foi possível gerar a nota de remessa.\n\n");
            msg.append("Motivo: \n");
            msg.append(msgErroBaseNum);

            dadosBarramento.addMensagem( msg.toString() );
            return Collections.emptyList();
        }

        CentralFaturamento faturamento = new CentralFaturamento();
        faturamento.setConfiguracaoFaturamento(faturamentoConfig);

        JdbcWrapper jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();

        try
        {
            // The JDBC session is closed even when invoicing throws, and the notes come from the
            // same CentralFaturamento instance that did the work.
            faturamento.fatura1(numeroNota, jdbc);
            return faturamento.getNotasFaturadas();
        }
        finally
        {
            JdbcWrapper.closeSession(jdbc);
        }
    }

    /**
     * Starts true and is turned off by either rule. For example, GERARPARCDEST S gives false.
     * Otherwise a remessa TIPMOV found inside the text V-C, such as V or C, also gives false.
     */
    private boolean atualizarQtdAtendida()
    {
        boolean atualizarQtdAtendida = true;
        if ("S".equals(notaVO.asString("TipoOperacao.GERARPARCDEST")))
        {
            atualizarQtdAtendida = false;
        }
        if ((atualizarQtdAtendida) && ("V-C".indexOf(topRemessaVO.asString("TIPMOV")) > -1))
        {
            atualizarQtdAtendida = false;
        }
        return atualizarQtdAtendida;
    }

    /**
     * Order of choice: the note's CODPARCDEST, then the model note's CODPARC. For example,
     * CODPARCDEST 0 with GERARPARCDEST S throws. CODPARCDEST 0, GERARPARCDEST N and a model
     * partner 15 yields 15. Without a model note, the same case throws.
     */
    private int getParceiroRemessa()
    {
        int parceiroDestino = notaVO.asInt("CODPARCDEST");

        boolean gerarSeParceiroDestinoPreenchido = "S".equals(notaVO.asString("TipoOperacao.GERARPARCDEST"));
        boolean parceiroDestinoPreenchido = parceiroDestino != 0;

        if (gerarSeParceiroDestinoPreenchido && !parceiroDestinoPreenchido)
        {
            throw new IllegalArgumentException("Parceiro de Destino precisa ser preenchido para geração de Remessa");
        }

        if ((parceiroDestino == 0) && (notaModeloVO != null))
        {
            parceiroDestino = notaModeloVO.asInt("CODPARC");
        }
        if (parceiroDestino == 0)
        {
            throw new IllegalArgumentException("Parceiro p/gerar Remessa indefinido.");
        }
        return parceiroDestino;
    }

    private void salvaNumeroRemessaNaNotaOriginal(BigDecimal numeroNota, BigDecimal numeroNotaRemessa) throws Exception {
        EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();

        PersistentLocalEntity notaEntity = dwfFacade.findEntityByPrimaryKey("CabecalhoNota", numeroNota);
        // This local VO hides the notaVO field, so the field is not changed by this write.
        DynamicVO notaVO = (DynamicVO) notaEntity.getValueObject();
        notaVO.setProperty("NUREM", numeroNotaRemessa);
        notaEntity.setValueObject((EntityVO) notaVO);
    }

    private boolean isCopiarOrigens () {
        // The comparison ignores case, so both O and o enable copying origins.
        return "O".equalsIgnoreCase(notaVO.asString("TipoOperacao.USARPRECOCUSTO"));
    }

    /**
     * For each row that queVarOrigemDaOrigem.sql returns for the source note, creates a
     * CompraVendavariosPedido link. The link ties the remessa to NUNOTAORIG/SEQUENCIAORIG with the
     * quantity served.
     */
    private void copiaOrigensParaRemessa(BigDecimal numeroNotaOrigem, BigDecimal numeroNotaDestino) throws Exception  {
    	EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();

    	JdbcWrapper jdbc = null;
    	NativeSql origemDaOrigemSql = null;

    	try {
	    	jdbc = dwfFacade.getJdbcWrapper();
	    	origemDaOrigemSql = new NativeSql( jdbc );
	    	origemDaOrigemSql.loadSql(getClass(), "queVarOrigemDaOrigem.sql");
	    	origemDaOrigemSql.setNamedParameter("NUNOTA", numeroNotaOrigem);

	    	DynamicVO notaDestinoVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", numeroNotaDestino);
	    	// Status is read before confirmation, which gerarNotaRemessa runs only after this
	    	// copy.
	    	String statusNota = notaDestinoVO.asString("STATUSNOTA");
	    	// nota de remessa com status X: as ligações são gravadas com status P
	    	if ("X".equals(statusNota)) {statusNota = "P";}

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
	    		dwfFacade.createEntity("CompraVendavariosPedido", (EntityVO)novaLinhaVarVO);
	    	}
	    	rset.close();
    	} finally {
    		NativeSql.releaseResources(origemDaOrigemSql);
    		JdbcWrapper.closeSession(jdbc);
    	}
    }

    private boolean isConfirmarNotaRemessa () {
        // Confirmation is skipped only when NAOINCCONF is exactly S; null or any other value
        // confirms.
        return "S".equals(topRemessaVO.asString("NAOINCCONF")) == false;
    }

    /**
     * Confirms with a separate rule bus built from regrasConfirmacaoCAC.xml for the current user.
     * Its messages and print requests are then merged into the shared dadosBarramento when one
     * exists.
     */
    public void confirmaNotaRemessa(BigDecimal numeroNotaRemessa) throws Exception {
        BarramentoRegra barramento = BarramentoRegra.build(this.getClass(), "regrasConfirmacaoCAC.xml", AuthenticationInfo.getCurrent());

        ConfirmacaoNotaHelper.confirmarNota(numeroNotaRemessa, barramento);

        BarramentoRegra.DadosBarramento dadosBarramentoRemessa = barramento.getDadosBarramento();
        if (dadosBarramento != null)
        {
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
     * dadosBarramento is only set by gerarNotaRemessa, so this and getAvisos need at least one
     * such call first.
     */
    public Collection<ImpressaoSolicitada> getImpressaoSolicitada() {
        return dadosBarramento.getImpressoesSolicitadas();
    }

    public Collection<String> getAvisos() {
        return dadosBarramento.getMensagens();
    }

}
