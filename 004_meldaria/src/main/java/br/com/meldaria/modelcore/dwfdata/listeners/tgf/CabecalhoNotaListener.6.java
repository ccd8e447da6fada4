package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.dao.StatementContext;
import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.event.TransactionListener;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.comercial.ConfirmacaoNotaHelper;
import br.com.meldaria.modelcore.comercial.GestaoVerbaHelper;
import br.com.meldaria.modelcore.comercial.nfe.ServicosNFeHelper2;
import br.com.meldaria.modelcore.gateway.sincronizador.bmv.ComplianceRegistrosHelper;
import br.com.meldaria.modelcore.helper.ArmazensGeraisHelper;
import br.com.meldaria.modelcore.helper.VendaAssistidaHelper;
import br.com.meldaria.modelcore.labs.homologacao.RegistroBaseHelper;
import br.com.meldaria.modelcore.profile.ApplicationProfileManager;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Collection;

public class CabecalhoNotaListener extends PersistenceEventAdapter implements TransactionListener {

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
	    ComplianceRegistrosHelper.isAmbBloq();
        DynamicVO notaVO = (DynamicVO) event.getVo();
        
        VendaAssistidaHelper.validaSeNotaProvenienteVendaRapida(notaVO.asBigDecimal("NUNOTA"));
        GestaoVerbaHelper.validarVinculoDestinacao(notaVO.asBigDecimal("NUNOTA"), "msgErrAlterarDestinacaoProduto");

        // Defaults to false when the session has no central flag. It is used only for the
        // discount/surcharge recalculation.
        boolean ehCentral = (boolean) JapeSessionContext.getProperty("br.com.meldaria.com.CentralCompraVenda", Boolean.FALSE);

        RegistroBaseHelper.validaRegistroCarencia();
        // The license is checked for both the issuing company and the negotiating company.
        ApplicationProfileManager.getInstance().validaLicencaEmpresa(notaVO.asBigDecimal("CODEMP"),event.getJdbcWrapper());
        ApplicationProfileManager.getInstance().validaLicencaEmpresa(notaVO.asBigDecimal("CODEMPNEGOC"),event.getJdbcWrapper());

        DynamicVO oldNotaVO = (DynamicVO) event.getOldVO();

        this.validarDAV(notaVO);

        DynamicVO topVO = (DynamicVO) notaVO.getProperty("TipoOperacao");
        DynamicVO oldTopVO = null;

        // Puts the goals-update flag on the current statement. It is true for TIPMOV J, or for a
        // pending note whose TOP has TIPATUALFIN P and ATUALFIN -1.
        StatementContext.getCurrent().put("atu.metas", "J".equals(topVO.asString("TIPMOV"))
            || ("S".equals(notaVO.asString("PENDENTE")) && "P".equals(topVO.asString("TIPATUALFIN")) && (topVO.asInt("ATUALFIN") == -1)));

        String oldAtualEst = null;
        String oldAdiaAtualEst = null;
        BigDecimal oldAtualEstMP = null;

        if (oldNotaVO != null) {
            oldTopVO = (DynamicVO) oldNotaVO.getProperty("TipoOperacao");
            
            oldAtualEst = oldTopVO.asString("ATUALEST");
            oldAdiaAtualEst = oldTopVO.asString("ADIARATUALEST");
            oldAtualEstMP = oldTopVO.asBigDecimal("ATUALESTMP");
        }

        // With no old VO, all three old values are null, so any non-null stock setting on the TOP
        // raises the stock-update session flag.
        if (isDifferent(topVO.asString("ATUALEST"), oldAtualEst) || isDifferent(topVO.asBigDecimal("ATUALESTMP"), oldAtualEstMP)
                || isDifferent(topVO.asString("ADIARATUALEST"), oldAdiaAtualEst)) {
            JapeSession.putProperty("br.com.meldaria.mgecom.centralnotas.AtualizarAtualEstoque", "S");
        }

        // Callers can set this session property to keep CODUSU and DTALTER untouched. Otherwise
        // the logged user is required, and a missing user aborts the update.
        if (!JapeSession.getPropertyAsBoolean("CabecalhoNota.ignorar.atualizacao.codusu.dhalter", Boolean.FALSE)) {
            BigDecimal codUsuLogado = (BigDecimal) JapeSessionContext.getRequiredProperty("usuario_logado");

            notaVO.setProperty("CODUSU", codUsuLogado);
            notaVO.setProperty("DTALTER", new Timestamp(System.currentTimeMillis()));
        }

        ModifingFields modFields = event.getModifingFields();
        modFields.setReavaliate(true);

        // Substring membership test: a one-letter TIPMOV of 1, 3 or N matches. The same pattern is
        // used for every "x-y" list below.
        if ((modFields.isModifing("CODPARC") || modFields.isModifing("NUMCONTRATO")) && "1-3-N".indexOf(notaVO.asString("TIPMOV")) > -1) {
            BigDecimal pesagem = (BigDecimal) NativeSql.getBigDecimal("NUMPESAGEM", "TGAPESI", "TGAPESI.NUNOTA = ?", new Object[] {notaVO.asBigDecimal("NUNOTA")});

            // A zero weighing number counts as no weighing.
            if ((pesagem != null) && (pesagem.compareTo(BigDecimal.ZERO) != 0)) {
                throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E07337", new Exception(
                    "Alteração não permitida, pois a nota está vinculada à pesagem " + pesagem + ". Caso necessário, exclua o documento e revise a pesagem."));
            }
        }

        // precision() counts significant digits, so 1234567890 (10 digits) is rejected and
        // 123456789 passes. A null guide number reads as zero and passes.
        if (notaVO.asBigDecimalOrZero("NUMGUIA").precision() > 9) {
            throw new Exception("O Campo Número da Guia deve ter no máximo 9 dígitos");
        }

        // The partner must match the contract's partner only for storage contracts (TIPOARM 'A').
        // A null or zero NUMCONTRATO skips the check, and so does a contract with no partner
        // found.
        if (((modFields.isModifing("CODPARC") || modFields.isModifing("NUMCONTRATO")) && "1-2-3-4-8-N".indexOf(notaVO.asString("TIPMOV")) > -1) && ((notaVO.asBigDecimal("NUMCONTRATO") != null) && (BigDecimal.ZERO.compareTo(notaVO.asBigDecimal("NUMCONTRATO")) != 0))) {
            BigDecimal codParc = (BigDecimal) NativeSql.getBigDecimal("CODPARC", "TCSCON", "TCSCON.TIPOARM = 'A' AND TCSCON.NUMCONTRATO = ?", new Object[] {notaVO.asBigDecimal("NUMCONTRATO")});

            if ((codParc != null) && (codParc.compareTo(notaVO.asBigDecimal("CODPARC")) != 0)) {
                throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E07338", new Exception("O parceiro informado deve ser o mesmo do contrato vinculado à nota. (Parceiro: " + codParc + ")"));
            }
        }

        if (modFields.isModifing("NUMNFSE") || modFields.isModifing("CODVEICULO")) {
            // Copies NUMNFSE and CODVEICULO from the header to every financial record of this
            // note.
            FinderWrapper finderWrapper = new FinderWrapper("Financeiro", "this.NUNOTA = ?", new Object[] {notaVO.asBigDecimal("NUNOTA")});

            Collection<PersistentLocalEntity> financeiros = EntityFacadeFactory.getDWFFacade().findByDynamicFinder(finderWrapper);

            for (PersistentLocalEntity finEntity : financeiros) {
                DynamicVO finVO = (DynamicVO) finEntity.getValueObject();

                if (modFields.isModifing("NUMNFSE")) {
                    finVO.setProperty("NUMNFSE", notaVO.asString("NUMNFSE"));
                    JapeSession.putProperty("centralNotas.atualiza.numNFSe.fin", Boolean.TRUE);
                }

                // The vehicle is copied only to records whose vehicle still equals the old header
                // vehicle, with null read as zero on both sides. A record given a different
                // vehicle on its own keeps it. This relies on oldNotaVO being present.
                if (modFields.isModifing("CODVEICULO") && (oldNotaVO.asBigDecimalOrZero("CODVEICULO").intValue() == finVO.asBigDecimalOrZero("CODVEICULO").intValue())) {
                    finVO.setProperty("CODVEICULO", notaVO.asBigDecimal("CODVEICULO"));
                }

                finEntity.setValueObject((EntityVO) finVO);
            }
        }

        // Note number changes are blocked outside confirmation. DAV-numbered TOPs (BASENUMERACAO
        // A) can never be changed.
        if (modFields.isModifing("NUMNOTA") && !JapeSession.getPropertyAsBoolean("CabecalhoNota.confirmando.nota", Boolean.FALSE)) {
            if ("A".equals(topVO.asString("BASENUMERACAO"))) {
                throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E00903", new Exception("Não é permitido alterar o número do pedido 'DAV'"));
            }

            // An automatically numbered, confirmed note (STATUSNOTA L) keeps its number once a
            // nonzero number exists. TOPs with BASENUMERACAO S are exempt.
            if ((topVO.asBoolean("NUMSOMAUT") && "L".equals(notaVO.asString("STATUSNOTA"))) && (!"S".equals(topVO.asString("BASENUMERACAO")) && (oldNotaVO != null)
                    && (oldNotaVO.asBigDecimalOrZero("NUMNOTA").compareTo(BigDecimal.ZERO) != 0))) {
                throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E00902",
                    new IllegalArgumentException("Número da nota não pode ser alterado pois a numeração foi feita automaticamente."));
            }
        }

        // Order matters. This block runs before the HRENTSAI block, so DTENTSAI is already
        // truncated to the date when HRENTSAI is recomputed. If both fields change, HRENTSAI is
        // left here and handled by the next block.
        if (modFields.isModifing("DTENTSAI") && (notaVO.asTimestamp("DTENTSAI") != null)) {
            notaVO.setProperty("DTENTSAI", new Timestamp(TimeUtils.clearTime(notaVO.asTimestamp("DTENTSAI").getTime())));

            // With no hour set, HRENTSAI takes the date itself, which is midnight after clearTime.
            if (notaVO.getProperty("HRENTSAI") == null) {
                notaVO.setProperty("HRENTSAI", notaVO.asTimestamp("DTENTSAI"));
            } else if (!modFields.isModifing("HRENTSAI")) {
                notaVO.setProperty("HRENTSAI", ajudaHrEntSai(notaVO.asTimestamp("DTENTSAI"), notaVO.asTimestamp("HRENTSAI")));
            }
        }

        // Recomputes HRENTSAI from DTENTSAI only when a date exists. Without a date, the hour is
        // kept as sent.
        if (modFields.isModifing("HRENTSAI") && (notaVO.asTimestamp("DTENTSAI") != null)) {
            notaVO.setProperty("HRENTSAI", ajudaHrEntSai(notaVO.asTimestamp("DTENTSAI"), notaVO.asTimestamp("HRENTSAI")));
        }

        if (modFields.isModifing("CODTIPOPER")) {
            // Pre-sale is judged on the old TOP together with the old series PV. Leaving such a
            // note's TOP is refused, while moving into a pre-sale TOP is validated.
            if (ehPreVenda(oldTopVO) && "PV".equals(oldNotaVO.asString("SERIENOTA"))) {
                throw (javax.resource.spi.IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E00904",
                    new javax.resource.spi.IllegalStateException("Não é possível alterar a TOP, pois a mesma é utilizada como pré-venda."));
            } else if (ehPreVenda(topVO)) {
                validarPreVenda(topVO, notaVO);
            }

            // Reads oldTopVO, so a TOP change here expects the old VO to be present.
            if (ehCentral && ("S".equals(oldTopVO.asString("ATUALACDC")) && "N".equals(topVO.asString("ATUALACDC")))) {
                calculaDescontoAcrescimoFlex(notaVO);
            }
        }

        ajustaStatusNFe(notaVO);
        ajustaStatusCTe(notaVO);

        if ((modFields.isModifing("TPLIGACAO") || modFields.isModifing("CODGRUPOTENSAO") || modFields.isModifing("TPASSINANTE") || modFields.isModifing("CODEMP")
                || modFields.isModifing("CODTIPOPER"))) {
            validaCamposImpostos(notaVO, (DynamicVO) notaVO.asDymamicVO("TipoOperacao"));
        }

        if (JapeSession.getPropertyAsBoolean("valida.alteracao.nota.confirmada", Boolean.FALSE) && "L".equals(notaVO.asString("STATUSNOTA"))) {
            throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E00905", new Exception("Não é possível alterar nota confirmada."));
        }

        validaCentroResultado(notaVO);
        validaNatureza(notaVO);
        validaContato(notaVO);
        validaIndPresenca(notaVO, topVO);

        // Contract usage is not revalidated while a note is being duplicated.
        if (JapeSession.getPropertyAsBigDecimal("Cabecalho.nunota.duplicando") == null) {
            validarUtilizacaoContrato(notaVO);
        }

        if (ComercialUtils.ehNFE(notaVO)) {
            DynamicVO empresaVO = ((DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("Empresa", notaVO.asBigDecimal("CODEMP")));
            boolean ehVersaoNFe3 = ComercialUtils.ehVersaoNFe3(topVO.asInt("CODMODDOC"), empresaVO.asInt("EmpresaFinanceiro.VERSAONFE"));
            if (topVO.asBoolean("DIGINFIMPORTA") && ehVersaoNFe3) {
                if (modFields.isModifingAny("TIPPROCIMP,CNPJADQUIRENTE,UFADQUIRENTE")) {
                    DeclaracaoImportacaoListener.validarRegrasNotaImportacao(notaVO);
                }
            }
        }

        // Fetched again because the earlier lookup only exists inside the NF-e block.
        DynamicVO empresaVO = ((DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("Empresa", notaVO.asBigDecimal("CODEMP")));

        // The city match is a substring test of the municipal code against the parameter text.
        if (modFields.isModifing("SERIENOTA") && StringUtils.isNotEmpty(empresaVO.asString("EmpresaFinanceiro.REGAPURTRIBSN"))
            && StringUtils.isNotEmpty(empresaVO.asString("EmpresaFinanceiro.PREFIXSERIENACIONAL"))
            && MGECoreParameter.getParameterAsString("cod.ibge.utilizam.nfse.nacional.broker").contains(String.valueOf(empresaVO.asBigDecimal("Cidade.CODMUNFIS")))) {

            String prefixoSerieNfseNacional = StringUtils.getNullAsEmpty(empresaVO.asString("EmpresaFinanceiro.PREFIXSERIENACIONAL"));
            String serieNota = notaVO.asString("SERIENOTA") != null ? notaVO.asString("SERIENOTA") : "";
            // Series shorter than three characters go through preencheSerieComZeroAEsquerda.
            // Longer series are used as they are, then prefixed with the company's national
            // prefix.
            String serieNfseNacional = serieNota.length() < 3 ? preencheSerieComZeroAEsquerda(serieNota) : serieNota;

            notaVO.setProperty("SERIENFSE", prefixoSerieNfseNacional.concat(serieNfseNacional));
        }

        ajustaPeso(notaVO);

        boolean isRecalculaDifal = modFields.isModifing("DTNEG") && "S".equals(topVO.asString("CALCDIFALPART"));

        if (isRecalculaDifal) {
            if (ComercialUtils.ehNFE(notaVO)) {
                validaPartilhaDifal(oldNotaVO, notaVO, topVO, false);
            } else if (ComercialUtils.ehCTE(notaVO) && topVO.asInt("TIPSERVCTE") == 0) {
                validaPartilhaDifal(oldNotaVO, notaVO, topVO, true);
            }
        }

        // Reads TIPMOV from oldNotaVO unconditionally. On grain contract fixation notes, TOP,
        // contract, partner and company are locked.
        if (("C-E".indexOf(oldNotaVO.asString("TIPMOV")) > -1) && (topVO.asString("ARMTIPAPU") != null) && ("F-C".indexOf(topVO.asString("ARMTIPAPU")) > -1)
                && ArmazensGeraisHelper.ehNotaFixacao(notaVO, event.getJdbcWrapper())) {
            if (modFields.isModifing("CODTIPOPER")) {
                throw (javax.resource.spi.IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E07693", new javax.resource.spi.IllegalStateException(
                    "O campo 'Tipo Operação' não pode ser alterado porque faz parte de um processo de fixação de contrato de comercialização de grãos. Caso necessário, todas as notas devem ser excluídas e a fixação refeita."));
            }

            if (modFields.isModifing("NUMCONTRATO")) {
                throw (javax.resource.spi.IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E07692", new javax.resource.spi.IllegalStateException(
                    "O campo 'Contrato' não pode ser alterado porque faz parte de um processo de fixação de contrato de comercialização de grãos. Caso necessário, todas as notas devem ser excluídas e a fixação refeita."));
            }

            if (modFields.isModifing("CODPARC")) {
                throw (javax.resource.spi.IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E07691", new javax.resource.spi.IllegalStateException(
                    "O campo 'Parceiro' não pode ser alterado porque faz parte de um processo de fixação de contrato de comercialização de grãos. Caso necessário, todas as notas devem ser excluídas e a fixação refeita."));
            }

            if (modFields.isModifing("CODEMP")) {
                throw (javax.resource.spi.IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E07690", new javax.resource.spi.IllegalStateException(
                    "O campo 'Empresa' não pode ser alterado porque faz parte de um processo de fixação de contrato de comercialização de grãos. Caso necessário, todas as notas devem ser excluídas e a fixação refeita."));
            }
        }

        if (modFields.isModifing("CODPARC")) {
            atualizarOrdemServico(notaVO, oldNotaVO);
        }

        // Only one of the NF-e, NFS-e and CT-e branches runs per update, with NF-e checked first.
        // Statuses A, D and S count as finalized.
        if (modFields.isModifing("STATUSNFE")) {
            boolean ehNFeFinalizada = "A".equals(notaVO.asString("STATUSNFE")) || "D".equals(notaVO.asString("STATUSNFE")) || "S".equals(notaVO.asString("STATUSNFE"));
            boolean ehNFCeNaoAprovadaPorErros = "V".equals(notaVO.asString("STATUSNFE")) || "R".equals(notaVO.asString("STATUSNFE"));

            if (ehNFeFinalizada) {
                ConfirmacaoNotaHelper.zerarIcmsDaNotaSimplesNacional(notaVO, true, EntityFacadeFactory.getDWFFacade());
                processaEstornoDevolucao(notaVO, topVO);
            }

            // For model 65 with pre-emission write-off enabled, statuses V and R reverse the
            // financial records already written off.
            if (notaVO.asBoolean("Empresa.EmpresaFinanceiro.BAIXAFINPREEMISSNFCE") && (notaVO.asInt("TipoOperacao.CODMODDOC") == 65 && ehNFCeNaoAprovadaPorErros)) {
                ServicosNFeHelper2.estornaFinanceiroBaixadoDaNota(notaVO);
            }
        } else if (modFields.isModifing("STATUSNFSE") && ("A".equals(notaVO.asString("STATUSNFSE")))) {
            ConfirmacaoNotaHelper.zerarIcmsDaNotaSimplesNacional(notaVO, true, EntityFacadeFactory.getDWFFacade());
        } else if (modFields.isModifing("STATUSCTE")) {
            boolean ehCTeFinalizado = "A".equals(notaVO.asString("STATUSCTE")) || "D".equals(notaVO.asString("STATUSCTE")) || "S".equals(notaVO.asString("STATUSCTE"));

            if (ehCTeFinalizado) {
                ConfirmacaoNotaHelper.zerarIcmsDaNotaSimplesNacional(notaVO, true, EntityFacadeFactory.getDWFFacade());
            }
        }

        // On NF-e status A, the access key is copied to the financial records identified as GNRE
        // titles. A missing title-type parameter reads as zero.
        if (modFields.isModifing("STATUSNFE") && "A".equals(notaVO.asString("STATUSNFE"))) {
            int tipTitGNREST = BigDecimalUtil.getValueOrZero((BigDecimal) MGECoreParameter.getParameter("com.tipo.titulo.gnre.st")).intValue();
            int tipTitGnreFcpSt = notaVO.asInt("Parceiro.Cidade.UnidadeFederativa.TIPTITGNREFCPST");

            FinderWrapper finderNunota = new FinderWrapper("Financeiro", "this.NUNOTA = ?", new Object[] {notaVO.asBigDecimal("NUNOTA")});
            Collection<PersistentLocalEntity> financeiros = EntityFacadeFactory.getDWFFacade().findByDynamicFinder(finderNunota);

            for (PersistentLocalEntity financeiroEntity : financeiros) {
                DynamicVO financeiroVO = (DynamicVO) financeiroEntity.getValueObject();

                if (ehFinanceiroGNRE(tipTitGNREST, tipTitGnreFcpSt, financeiroVO, notaVO)) {
                    financeiroVO.setProperty("CHAVENFEGNRE", notaVO.asString("CHAVENFE"));
                    financeiroEntity.setValueObject((EntityVO) financeiroVO);
                }
            }
        }

        String listFieldName = null;

        // The fields whose change re-resolves the linked MDF-e depend on the document model. Other
        // models never trigger it.
        if (ComercialUtils.ehModeloDocumentoFiscalNFE(notaVO)) {
            listFieldName = "CODEMP,CODPARC,CHAVENFE,VLRNOTA,PESOBRUTO";
        } else if ((topVO.asInt("CODMODDOC") == 1) || (topVO.asInt("CODMODDOC") == 4)) {
            listFieldName = "CODEMP,CODPARC,NUMNOTA,SERIENOTA,DTMOV,VLRNOTA,PESOBRUTO";
        }

        if ((listFieldName != null) && modFields.isModifingAny(listFieldName)) {
            resolveNotaVinculadaMDFe(event.getJdbcWrapper(), notaVO);
        }

        // A carrier chosen by automatic freight simulation cannot be changed. This is lifted when
        // WMS automatic freight is on or the note is being confirmed.
        if (!JapeSession.getPropertyAsBoolean("CabecalhoNota.confirmando.nota", Boolean.FALSE) && (modFields.isModifing("CODPARCTRANSP") && (notaVO.getProperty("NUCFR") != null))) {
            if (topVO.asBoolean("SIMULACAUTOFRETE") && !MGECoreParameter.getParameterAsBoolean("wms.calculo.automatico.frete")) {
                throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E00906",
                    new Exception("A transportadora foi escolhida automaticamente pelo sistema, não é possível alterá-la."));
            }
        }

        // Reuses listFieldName for the list of fields locked on notes imported with
        // PERMALTERCENTRAL N.
        listFieldName = "CODEMP,CODPARC,CODTIPOPER,CODTIPVENDA,SERIENOTA,NUMNOTA,CHAVENFE,OBSERVACAO";
        if(("N".equals(notaVO.asString("PERMALTERCENTRAL"))) && (modFields.isModifingAny(listFieldName))) {
            throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E00907", new Exception(
                "A nota " + notaVO.asBigDecimal("NUNOTA") + " foi importada pelo Portal de Importação de XML e configurada para não permitir alterações na Central. " +
                "Não é possível alterar os seguintes campos: Empresa, Parceiro, Tipo de Operação, Tipo de Negociação, Série da Nota, Nro. da Nota, Chave NF-e ou Observação da Nota."
            ));
        }

        preencherDadosComunicTelecom(true, event, oldNotaVO, topVO);

        // A company change makes each item re-evaluate its EFD document 08 handling against the
        // updated header.
        if (modFields.isModifing("CODEMP")) {
          Collection<DynamicVO> itensNota = (Collection<DynamicVO>) notaVO.asCollection("ItemNota");

          if (!itensNota.isEmpty()) {
            ItemNotaListener itemNotaListener = new ItemNotaListener();

            for (DynamicVO itemVO : itensNota) {
              itemNotaListener.consideraDoc08EFD(itemVO, notaVO, event.getJdbcWrapper());
            }
          }
        }

        // containsKey rather than isModifing: CODEMPNEGOC follows CODEMP unless the caller already
        // supplied CODEMPNEGOC in this update.
        if (MGECoreParameter.getParameterAsBoolean("com.alterar.emp.negociada.durante.alteracao.empresa") && (!modFields.containsKey("CODEMPNEGOC")) && (modFields.containsKey("CODEMP"))) {
            notaVO.setProperty("CODEMPNEGOC", notaVO.asBigDecimal("CODEMP"));
        }

        // Contract tolerance check for storage contracts (TIPOARM 'A'). It runs when DTFATUR
        // changes or the note is being confirmed, and only if the note has no weighing items.
        if (!StringUtils.isEmpty(notaVO.getProperty("NUMCONTRATO")) && "A".equals(notaVO.asString("Contrato.TIPOARM")) && (modFields.isModifing("DTFATUR") || JapeSession.getPropertyAsBoolean("CabecalhoNota.confirmando.nota", Boolean.FALSE))) {
            BigDecimal numContrato = notaVO.asBigDecimal("NUMCONTRATO");
            DynamicVO contratoVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("Contrato", new Object[] {numContrato});
            Collection itensPesagem = EntityFacadeFactory.getDWFFacade().findByDynamicFinderAsVO(new FinderWrapper("ItensPesagem", "this.NUNOTA = ?", new Object[] {notaVO.asBigDecimal("NUNOTA")}));
            BigDecimal qtdAcumulada = BigDecimal.ZERO;
            JdbcWrapper jdbc = null;
            EntityFacade entity = EntityFacadeFactory.getDWFFacade();
            jdbc = entity.getJdbcWrapper();
            ResultSet result;
            if (itensPesagem.isEmpty() && "C".equals(contratoVO.asString("MODALIDADE")) && "V".equals(contratoVO.asString("TIPCON")) && "B".equals(topVO.asString("ATUALEST")) && "V".equals(notaVO.asString("TIPMOV"))) {
                BigDecimal qtdNegociada = contratoVO.asBigDecimal("QTDNEG");
                BigDecimal percExcedente = contratoVO.asBigDecimal("PERCTOLEXCED") != null ? contratoVO.asBigDecimal("PERCTOLEXCED") : BigDecimal.ZERO;
                jdbc.openSession();
                NativeSql sqlQtdAcumulada = new NativeSql(jdbc);
                // Accumulated quantity is sales (V) minus returns (D) on the same contract. Only
                // notes whose TOP version updates stock (E or B) are counted.
                sqlQtdAcumulada.appendSql("SELECT  CAB.NUMCONTRATO, CAB.CODEMP, ITE.CODPROD, ITE.CODVOL, CAB.CODPARC, sum(ITE.QTDNEG *  (CASE WHEN CAB.TIPMOV = 'V' THEN 1 ELSE 0  END)  + ");
                sqlQtdAcumulada.appendSql("(ITE.QTDNEG *  (CASE WHEN CAB.TIPMOV = 'D' THEN 1 ELSE 0  END) * -1))   AS QUANTIDADE ");
                sqlQtdAcumulada.appendSql("FROM  TGFCAB CAB,  TGFITE ITE,  TGFTOP TIO WHERE  ITE.NUNOTA = CAB.NUNOTA AND CAB.CODTIPOPER = TIO.CODTIPOPER ");
                sqlQtdAcumulada.appendSql("AND CAB.TIPMOV IN ('V','D') ");
                sqlQtdAcumulada.appendSql("AND CAB.DHTIPOPER = TIO.DHALTER AND TIO.ATUALEST IN ('E','B') AND CAB.NUMCONTRATO = :NUMCONTRATO ");
                sqlQtdAcumulada.appendSql("GROUP BY CAB.CODEMP, ITE.CODPROD, ITE.CODVOL,CAB.CODPARC,CAB.NUMCONTRATO ");
                sqlQtdAcumulada.setNamedParameter("NUMCONTRATO", numContrato);
                result = sqlQtdAcumulada.executeQuery();
                // Only the first grouped row is read. With no rows, qtdAcumulada stays zero.
                if (result.next()) {
                    qtdAcumulada = result.getBigDecimal("QUANTIDADE");
                }
                result.close();
                // Limit is QTDNEG * (1 + PERCTOLEXCED/100). Example: QTDNEG 1000, tolerance 5,
                // accumulated 1080 gives a limit of 1050 and an excess of 30, so the update is
                // rejected. Dividing by 100 always terminates, so no MathContext is needed. A null
                // tolerance counts as zero.
                BigDecimal excedente = qtdAcumulada.subtract(qtdNegociada.multiply(BigDecimal.ONE.add(percExcedente.divide(BigDecimal.valueOf(100L)))));
                if (excedente.compareTo(BigDecimal.ZERO) > 0) {
                    throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E00895", new Exception("Operação não permitida, pois a confirmação desta nota fará com que o % Tolerância Excedente do contrato #CONTRATO# seja excedido.\r\n\r\nQuantidade excedente: #EXCEDENTE# KG".replace("#CONTRATO#", contratoVO.asBigDecimal("NUMCONTRATO").toString()).replace("#EXCEDENTE#", excedente.toString())));
                }
            } else if (itensPesagem.isEmpty() && "C".equals(contratoVO.asString("MODALIDADE")) && "C".equals(contratoVO.asString("TIPCON")) && "E".equals(topVO.asString("ATUALEST")) && "C".equals(notaVO.asString("TIPMOV"))) {
                BigDecimal qtdNegociada = contratoVO.asBigDecimal("QTDNEG");
                BigDecimal percExcedente = contratoVO.asBigDecimal("PERCTOLEXCED") != null ? contratoVO.asBigDecimal("PERCTOLEXCED") : BigDecimal.ZERO;
                jdbc.openSession();
                NativeSql sqlQtdAcumulada = new NativeSql(jdbc);
                // Mirror of the sales case for purchases: C adds and E subtracts.
                sqlQtdAcumulada.appendSql("SELECT  CAB.NUMCONTRATO, CAB.CODEMP, ITE.CODPROD, ITE.CODVOL, CAB.CODPARC, sum(ITE.QTDNEG *  (CASE WHEN CAB.TIPMOV = 'C' THEN 1 ELSE 0  END)  + ");
                sqlQtdAcumulada.appendSql("(ITE.QTDNEG *  (CASE WHEN CAB.TIPMOV = 'E' THEN 1 ELSE 0  END) * -1))   AS QUANTIDADE ");
                sqlQtdAcumulada.appendSql("FROM  TGFCAB CAB,  TGFITE ITE,  TGFTOP TIO WHERE  ITE.NUNOTA = CAB.NUNOTA AND CAB.CODTIPOPER = TIO.CODTIPOPER ");
                sqlQtdAcumulada.appendSql("AND CAB.TIPMOV IN ('C','E') ");
                sqlQtdAcumulada.appendSql("AND CAB.DHTIPOPER = TIO.DHALTER AND TIO.ATUALEST IN ('E','B') AND CAB.NUMCONTRATO = :NUMCONTRATO ");
                sqlQtdAcumulada.appendSql("GROUP BY CAB.CODEMP, ITE.CODPROD, ITE.CODVOL,CAB.CODPARC,CAB.NUMCONTRATO ");
                sqlQtdAcumulada.setNamedParameter("NUMCONTRATO", numContrato);
                result = sqlQtdAcumulada.executeQuery();
                if (result.next()) {
                    qtdAcumulada = result.getBigDecimal("QUANTIDADE");
                }
                result.close();
                BigDecimal excedente = qtdAcumulada.subtract(qtdNegociada.multiply(BigDecimal.ONE.add(percExcedente.divide(BigDecimal.valueOf(100L)))));
                if (excedente.compareTo(BigDecimal.ZERO) > 0) {
                    throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E00895", new Exception("Operação não permitida, pois a confirmação desta nota fará com que o % Tolerância Excedente do contrato #CONTRATO# seja excedido.\r\n\r\nQuantidade excedente: #EXCEDENTE# KG".replace("#CONTRATO#", contratoVO.asBigDecimal("NUMCONTRATO").toString()).replace("#EXCEDENTE#", excedente.toString())));
                }
            }
        }

        verificarRetornoGerencial(notaVO, event.getJdbcWrapper());
		// Logged last, so the log holds every adjustment made above to notaVO.
		gravarAlteracoesNotaEmLog(event, notaVO, "BEFORE");
    }

}
