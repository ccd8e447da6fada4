package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.gateway.sincronizador.bmv.ComplianceRegistrosHelper;
import br.com.meldaria.modelcore.util.CentralFinanceirosUtil;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.BusinessException;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.SQLUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.UIDGenerator;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.ejb.FinderException;

public class BoletoHelper {

    private InfoBoleto infoBoleto;

    private static EntityFacade dwfEntityFacade;
    
    private ConfiguracaoBoleto configBoleto;
    
    private DynamicVO cabVO;
    
    private DynamicVO contaBancariaVO = null;

    private DynamicVO filaImpressaoVO = null;

    private DynamicVO finVO = null;

    private DynamicVO naturezaCtaBancariaVO = null;
    
    private boolean isBoletoVendaMais = false;

    /**
     * Builds the boletos for the selected titles in two passes over the same query. The first pass
     * adds up each group's value, and the second assigns numbers, barcodes and accounts and writes
     * them to the Financeiro entities. Afterwards it prints, or it hands back an ImpressaoBoleto
     * for execution-block emission. It returns null when no title is selected, when only
     * preparing, and after printing itself.
     */
    private ImpressaoBoleto gerarBoleto() throws Exception {

        JdbcWrapper jdbc = null;
        NativeSql sqlBoletos;

        String grupo = UIDGenerator.getNextID();

        String financeirosEmprocessamento = null;
        try {
            JapeSession.putProperty("br.com.meldaria.mgecore.impressao.boletos", true);

            if (cabVO != null) {
                // This runs before the empty-selection check, so the note is checked even when no
                // title is selected.
                ComplianceRegistrosHelper.isMovBloq("CAB", cabVO.asBigDecimal("NUNOTA"), "SKIP_JS");
            }

            //
            // Tela geral de financeiros; neste caso, caso a ação seja disparada sem nenhum financeiro
            // selecionado, nenhuma ação será executada.
            //
            if (configBoleto.financeirosSelecionados.size() < 1) {
                return null;
            }

            ComplianceRegistrosHelper.isMovBloq("FIN", configBoleto.financeirosSelecionados);

            // The finally block always passes this to finalizaSessao. On the early return above it
            // is still null.
            financeirosEmprocessamento = CentralFinanceirosUtil.registrarSessaoFinanceiros(configBoleto.financeirosSelecionados);

            jdbc = dwfEntityFacade.getJdbcWrapper();
            jdbc.openSession();

            String inCodFin = SQLUtils.buildINClauseByValues("FIN.NUFIN", configBoleto.financeirosSelecionados);

            sqlBoletos = buildSqlBoletos(inCodFin, jdbc);

            boolean imprimirBoleto = configBoleto.tipoSaidaBoleto == 0;
            boolean firstRegister = true;
            boolean temQuebraAgrupamento = false;
            // These start values stand for the "previous row" when the first real row is compared.
            BigDecimal codParc = BigDecimal.ZERO;
            Timestamp dtVenc = null;
            BigDecimal numDupl = BigDecimal.ZERO;
            String nossoNumAgrupamento = "";
            String codBarraAgrupamento = "";
            String linhaDigAgrupamento = "";
            String nossoNum = "";
            String linhaDig = "";
            String codBarra = "";
            BigDecimal nufin = BigDecimal.ZERO;
            BigDecimal ultIdUnico = BigDecimal.ZERO;

            Collection<Map<String, Object>> todosBoletos = new ArrayList<Map<String, Object>>();

            Map<BigDecimal, BigDecimal> totaisAgrupamento = new HashMap<BigDecimal, BigDecimal>();
            double vlrTotBoleto = 0;

            ResultSet rsTotaisQuebra = null;
            try {

                // Ao gerar o número de boleto, ou reimprimir sem gerar novo número de boleto,
                // é necessário totalizar os títulos agrupados.
                //
                // Para gerar o número de boleto é necessário iterar até o fim da consulta para
                // que o total do agrupamento seja acumulado no HashMap de totaisAgrupamento.
                if (configBoleto.gerarNumeroBoleto || reimprimirComMesmoNossoNumero()) {

                    rsTotaisQuebra = sqlBoletos.executeQuery();

                    while (rsTotaisQuebra.next()) {

                        // Compares the stored values of the previous row with the current row.
                        // Example: A=100 and B=50 are in one group and C=30 starts the next. After
                        // B the running total is 150. When C breaks the group, 150 is recorded
                        // with C's NUFIN and the total restarts at 30.
                        temQuebraAgrupamento = quebraAgrupamento(codParc, dtVenc, numDupl, nossoNum, linhaDig, codBarra, nufin, rsTotaisQuebra);

                        // Adicionar mesmo sem valor ainda. Garante que todos os nufin consultados estejam no map.
                        totaisAgrupamento.put(rsTotaisQuebra.getBigDecimal("NUFIN"), null);

                        if (firstRegister == false && temQuebraAgrupamento == false) {

                            vlrTotBoleto += getTotDupl(jdbc.getConnection(), rsTotaisQuebra.getBigDecimal("NUFIN")).doubleValue();

                        } else {

                            if (firstRegister == false && temQuebraAgrupamento == true) {
                                preencheTotaisAgrupamento(totaisAgrupamento, rsTotaisQuebra.getBigDecimal("NUFIN"), vlrTotBoleto);
                            }

                            vlrTotBoleto = getTotDupl(jdbc.getConnection(), rsTotaisQuebra.getBigDecimal("NUFIN")).doubleValue();
                        }

                        codParc = BigDecimalUtil.getValueOrZero(rsTotaisQuebra.getBigDecimal("CODPARC"));
                        dtVenc = rsTotaisQuebra.getTimestamp("DTVENC");
                        numDupl = BigDecimalUtil.getValueOrZero(rsTotaisQuebra.getBigDecimal("NUMDUPL"));
                        nossoNum = StringUtils.getNullAsEmpty(rsTotaisQuebra.getString("NOSSONUM"));
                        nufin = BigDecimalUtil.getValueOrZero(rsTotaisQuebra.getBigDecimal("NUFIN"));
                        linhaDig = rsTotaisQuebra.getString("LINHADIGITAVEL");
                        codBarra = rsTotaisQuebra.getString("CODIGOBARRA");

                        firstRegister = false;
                    }
                }

                // Reinicializa as variáveis de controle usadas depois.
                codParc = BigDecimal.ZERO;
                dtVenc = null;
                numDupl = BigDecimal.ZERO;
                nossoNum = "";
                nufin = BigDecimal.ZERO;
                linhaDig = "";
                codBarra = "";
            } finally {

                if (rsTotaisQuebra != null) {
                    rsTotaisQuebra.close();
                }
            }

            // No later row breaks the last group, so its total is recorded here with a zero NUFIN.
            // In the example above this records the 30 of C.
            preencheTotaisAgrupamento(totaisAgrupamento, BigDecimal.ZERO, vlrTotBoleto);

            Collection<Map<String, Object>> boletosAgrupados = new ArrayList<Map<String, Object>>();

            // Re-runs the same query. The second pass assumes the rows come back in the same
            // order, so the group boundaries match those used to build the totals.
            ResultSet rsBoletos = sqlBoletos.executeQuery();

            // An empty result is an error here. An empty selection already returned null earlier.
            boolean hasRegister = rsBoletos.next();

            if (!hasRegister) {
                throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01379", new Exception("Nenhum registro encontrado para gerar o boleto."));
            }

            Map<Object, BoletosAnexo> anexosParceiro = new HashMap<Object, BoletosAnexo>();
            firstRegister = true;
            temQuebraAgrupamento = false;
            BigDecimal codEmp = null;
            ((Boolean) MGECoreParameter.getParameter("mgefin.agrupar.titulos.monitorados.remessa.edi")).booleanValue();

            try {
                // A do-while is used because the first row was already fetched by the emptiness
                // check.
                do {

                    PersistentLocalEntity entityFinVO = dwfEntityFacade.findEntityByPrimaryKey("Financeiro", new Object[] { rsBoletos.getBigDecimal("NUFIN") });
                    finVO = (DynamicVO) entityFinVO.getValueObject();

                    if (finVO.asBigDecimal("NUFTC") != null) {
                        throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01380", new Exception("Financeiro nro único: [ " + finVO.asBigDecimal("NUFIN") + " ] pertence a uma fatura de cartão de crédito. \nBoleto deve ser gerado pelo tela 'Financeiro » Rotinas » Operações de Crédito » Resumo de Conta Cartão de Crédito'."));
                    }

                    if (configBoleto.alterarTipo) {
                        if (configBoleto.tipoTitulo != null && configBoleto.tipoTitulo.intValue() > 0) {
                            finVO.setProperty("CODTIPTIT", configBoleto.tipoTitulo);
                        }
                    }

                    if (configBoleto.registraConta) {

                        if (configBoleto.codCtaBcoInt != null && configBoleto.codCtaBcoInt.intValue() > 0 && configBoleto.codBco != null) {

                            finVO.setProperty("CODCTABCOINT", configBoleto.codCtaBcoInt);
                            finVO.setProperty("CODBCO", configBoleto.codBco);
                        }
                    }

                    // The type and account overrides are written back before the account is
                    // resolved. That way the CODCTABCOINT read below already reflects
                    // configBoleto.codCtaBcoInt.
                    entityFinVO.setValueObject((EntityVO) finVO);

                    if (configBoleto.usaContaBcoFinanceiros || configBoleto.visualizaPDFBoleto || reimprimirComMesmoNossoNumero() || configBoleto.isReimpressaoPeloModeloDaConta() || configBoleto.isReimprimirBoleta()) {

                        int codConta = finVO.asInt("CODCTABCOINT");
                        int codBco = finVO.asInt("CODBCO");

                        // Only one key is used. With an account set, the bank code becomes -1. If
                        // that account is missing or does not emit boletos, the default-account
                        // search then looks for bank -1 instead of the title's bank.
                        if (codConta == 0) {
                            codConta = -1;
                        } else {
                            codBco = -1;
                        }

                        boolean contaEncontrada = false;

                        try {
                            if (codConta > 0) {
                                DynamicVO ctaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ContaBancaria", BigDecimal.valueOf(codConta));
                                if (ctaVO.asBoolean("EMITEBOLETA")) {
                                    contaBancariaVO = ctaVO;
                                    contaEncontrada = true;
                                }
                            }
                        } catch (FinderException e) {
                            // Conta não encontrada: busca a conta padrão do banco abaixo.
                        }

                        if (!contaEncontrada) {

                            FinderWrapper finderConta = new FinderWrapper("ContaBancaria", "CODBCO = ? AND CTADEFEMIBOL = 'S'", new Object[] { BigDecimal.valueOf(codBco) });

                            finderConta.setMaxResults(-1);

                            Collection<DynamicVO> contasBancariasVO = dwfEntityFacade.findByDynamicFinderAsVO(finderConta);

                            if (contasBancariasVO.isEmpty()) {
                                // Inside a do-while, continue jumps straight to the while
                                // (hasRegister) test. The cursor must move first or the same row
                                // would be processed forever. A title whose bank has no default
                                // boleto account is skipped without any error.
                                hasRegister = rsBoletos.next();
                                continue;
                            }

                            atualizaContaBancaria(contasBancariasVO);
                        }
                    }

                    boolean contaEmiteBoleta = false;

                    //
                    // Seta dados da conta bancária.
                    //
                    if (configBoleto.gerarNumeroBoleto || configBoleto.usaContaBcoFinanceiros) {

                        // contaBancariaVO is a field and carries over between rows. It is null
                        // here only if no earlier row or caller has set it.
                        if (contaBancariaVO == null) {

                            if (configBoleto.usaContaBcoFinanceiros) {
                                throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01384", new Exception("Cód. Conta Bancária ou Cód. Banco não informados para o financeiro: " + finVO.asBigDecimal("NUFIN")));
                            } else if (configBoleto.isReimpressao() && configBoleto.isBoletoRapido()) {
                                // Fast-boleto reprint without an account on the title falls back
                                // to the account stored with the fast boleto, found by IDUNICO.
                                if (finVO.asBigDecimalOrZero("CODCTABCOINT").compareTo(BigDecimalUtil.ZERO_VALUE) > 0) {
                                    contaBancariaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ContaBancaria", finVO.asBigDecimalOrZero("CODCTABCOINT"));
                                } else {
                                    DynamicVO bolRap = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("BoletoRapido", finVO.asBigDecimalOrZero("IDUNICO"));
                                    contaBancariaVO = bolRap.asDymamicVO("ContaBancaria");
                                }
                            } else {
                                throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01383", new Exception("Cód. Conta Bancária inexistente: " + configBoleto.codCtaBcoInt));
                            }
                        }

                        // An account code of 0 is rejected even when the record exists.
                        if (contaBancariaVO.asInt("CODCTABCOINT") == 0) {
                            throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01385", new Exception("Não é permitido imprimir boletos com conta 0"));
                        }

                        contaEmiteBoleta = contaBancariaVO.asBoolean("EMITEBOLETA");

                        if (!contaEmiteBoleta) {
                            throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01386", new Exception("Conta '" + contaBancariaVO.asString("DESCRICAO") + "' não configurada para impressão de boletos."));
                        }
                    }

                    // The type is "A" by default. "R" is used only when both TIPOBOLETO and
                    // TIPOAPIBOLETO are "R".
                    String tipoBoleto = "A";

                    if (contaBancariaVO != null && contaBancariaVO.getProperty("TIPOBOLETO") != null && "I".indexOf(contaBancariaVO.asString("TIPOBOLETO")) > -1) {
                        tipoBoleto = contaBancariaVO.asString("TIPOBOLETO");
                    } else if (contaBancariaVO != null && "R".equals(contaBancariaVO.getProperty("TIPOBOLETO")) && "R".equals(contaBancariaVO.getProperty("TIPOAPIBOLETO"))) {
                        tipoBoleto = "R";
                    }

                    // Sem relatório informado, usa o modelo de boleto vinculado à conta.
                    if ("A-B".indexOf(tipoBoleto) > -1 && configBoleto.getCodigoRelatorio() == null) {
                        // The model is looked up by the title's own CODCTABCOINT. The report code
                        // is stored on configBoleto, so within one call this lookup runs only for
                        // the first row that reaches it.
                        BigDecimal codModelo = (BigDecimal) NativeSql.getColumnValue("MODBOLETA", "TSICTA", "CODCTABCOINT = ?", new Object[] { finVO.asInt("CODCTABCOINT") }, jdbc);

                        if (codModelo == null) {
                            throw (BusinessException) SKError.registry(TSLevel.ERROR, "CORE_E01381", new BusinessException("A conta selecionada não possui modelo de boleto vinculado. Por favor informe um Modelo de boleto."));
                        }

                        BigDecimal nuRfe = (BigDecimal) NativeSql.getColumnValue("NURFE", "TGFMON", "CODMODNF = ?", new Object[] { codModelo }, jdbc);

                        if (nuRfe == null) {
                            throw (BusinessException) SKError.registry(TSLevel.ERROR, "CORE_E01382", new BusinessException("O modelo de boleto da conta é incompatível. O modelo " + codModelo + " não possui \"Número do relatório modelo\" informado.\n\nPor favor preencha o campo \"Modelo de boleto\"."));
                        }

                        configBoleto.setCodigoRelatorio(nuRfe);
                    } else if ("I".equals(tipoBoleto) && configBoleto.getCodigoRelatorio() == null) {
                        // For Pix the report comes from the account's own Pix model. As above, it
                        // is set once per call.
                        BigDecimal nuRfe = contaBancariaVO.asBigDecimal("NURFEMODBOLETO");
                        if (nuRfe == null) {
                            throw (BusinessException) SKError.registry(TSLevel.ERROR, "CORE_E07261", new BusinessException("Número do relatório modelo não informado.\n\nPor favor preencha o campo \"Modelo Pix Cobrança\"."));
                        } else {
                            configBoleto.setCodigoRelatorio(nuRfe);
                        }
                    }

                    if (configBoleto.usaContaBcoFinanceiros && contaEmiteBoleta == false) {
                        // Same as above: advance the cursor before continue, or the loop would
                        // revisit this row.
                        hasRegister = rsBoletos.next();
                        continue;
                    }

                    Boleto boleto = new Boleto();
                    infoBoleto.setContaBancariaVO(contaBancariaVO);
                    infoBoleto.setFilaImpressaoVO(filaImpressaoVO);
                    infoBoleto.setFinVO(finVO);
                    infoBoleto.setNaturezaCtaBancariaVO(naturezaCtaBancariaVO);
                    infoBoleto.setPersistentFinVO(entityFinVO);
                    infoBoleto.setCodParc(finVO.asBigDecimalOrZero("CODPARC").intValue());

                    // This must run before generation, because it decides whether this row starts
                    // a new boleto or joins the previous one.
                    temQuebraAgrupamento = quebraAgrupamento(codParc, dtVenc, numDupl, nossoNum, linhaDig, codBarra, nufin, rsBoletos);

                    //
                    // Gera número de boleto e linhas digitáveis.
                    //
                    if (configBoleto.usaContaBcoFinanceiros && isBoletoVendaMais == false) {

                        if ("R".equals(tipoBoleto)) {
                            // This path passes a fresh id per title. The path below passes the one
                            // group id created for the whole call.
                            boleto = BoletoRapidoHelper.gerarBoleto(contaBancariaVO, infoBoleto.getFinVO(), UIDGenerator.getNextID(), infoBoleto.getCodParc(), BigDecimalUtil.getRounded(getValorBoletos(infoBoleto), 2), temQuebraAgrupamento);
                        } else if ("I".equals(tipoBoleto)) {
                            boleto = PixComVencimentoHelper.gerarPix(infoBoleto.getFinVO().asBigDecimal("NUFIN"));
                        } else {
                            preparaCalculoNossoNumero(boleto, infoBoleto);
                        }
                    } else if (configBoleto.gerarNumeroBoleto || (reimprimirComMesmoNossoNumero() && isBoletoVendaMais == false)) {
                        // Later rows of the same group reuse the previous row's nosso número,
                        // barcode and digitable line, so the whole group shares one boleto.
                        if (firstRegister == false && temQuebraAgrupamento == false) {
                            boleto.setNossoNumero(nossoNumAgrupamento);
                            boleto.setCodBarra(codBarraAgrupamento);
                            boleto.setLinhaDigitavel(linhaDigAgrupamento);

                        } else {
                            if (configBoleto.reimprimirBoleta || (configBoleto.isReimpressao() && configBoleto.isBoletoRapido())) {
                                boleto.setNossoNumero(finVO.asString("NOSSONUM"));

                                if (configBoleto.isReimpressao() && configBoleto.isBoletoRapido()) {
                                    boleto.setCodBarra(finVO.asString("CODIGOBARRA"));
                                    boleto.setLinhaDigitavel(finVO.asString("LINHADIGITAVEL"));
                                }

                            } else {
                                boleto.setNossoNumero(null);
                            }

                            if ("R".equals(tipoBoleto)
                                    && finVO.asBigDecimal("IDUNICO") != null
                                    && finVO.asString("CODIGOBARRA") != null
                                    && finVO.asString("LINHADIGITAVEL") != null) {
                                boleto.setCodBarra(finVO.asString("CODIGOBARRA"));
                                boleto.setLinhaDigitavel(finVO.asString("LINHADIGITAVEL"));
                            } else if (configBoleto.isReimpressao() == false || configBoleto.isBoletoRapido() == false) {
                                boleto.setCodBarra(null);
                                boleto.setLinhaDigitavel(null);
                            }
                        }

                        // The group total comes from the first pass, keyed by NUFIN. A null here
                        // means the first pass never filled this title.
                        BigDecimal vlrBoleto = totaisAgrupamento.get(rsBoletos.getBigDecimal("NUFIN"));
                        if (vlrBoleto == null) {
                            throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01387", new Exception("Erro interno: Valor do boleto nulo!"));
                        }
                        infoBoleto.setVlrTotBoleto(vlrBoleto);

                        if (boleto.getNossoNumero() == null) {

                            if ("R".equals(tipoBoleto)) {
                                // ultIdUnico keeps the last generated fast-boleto id. Rows that
                                // join the same group therefore also receive it below.
                                boleto = BoletoRapidoHelper.gerarBoleto(contaBancariaVO, infoBoleto.getFinVO(), grupo, infoBoleto.getCodParc(), BigDecimalUtil.getRounded(getValorBoletos(infoBoleto), 2), temQuebraAgrupamento);
                                ultIdUnico = boleto.getIdUnico();
                            } else if ("I".equals(tipoBoleto)) {
                                boleto = PixComVencimentoHelper.gerarPix(infoBoleto.getFinVO().asBigDecimal("NUFIN"));
                            } else {
                                calcularNossoNumero(dwfEntityFacade, infoBoleto, boleto);
                            }
                        }
                        
                        finVO = (DynamicVO) entityFinVO.getValueObject();
                        finVO.setProperty("NOSSONUM", boleto.getNossoNumero());
                        // IDUNICO is written only for fast boletos and only after one was
                        // generated in this call.
                        if("R".equals(tipoBoleto) && BigDecimalUtil.getValueOrZero(ultIdUnico).compareTo(BigDecimal.ZERO)!=0){
                            finVO.setProperty("IDUNICO", ultIdUnico);
                        }
                        //
                        // Verifica mensagens do boleto.
                        //
                        verificarContaBoleto(boleto, finVO);

                        entityFinVO.setValueObject((EntityVO) finVO);
                    }

                    if (boleto.getNossoNumero() != null) {

                        // Barcode and digitable line are calculated only when both are absent.
                        // DH_IMPRESSAO is set only if the title has none yet, so the first print
                        // date is kept.
                        if (boleto.getCodBarra() == null && boleto.getLinhaDigitavel() == null) {
                            infoBoleto.setFinVO(finVO);
                            calcularLinDigitavelCodBarra(infoBoleto, boleto);

                            Timestamp dhImpressao = finVO.asTimestamp("DH_IMPRESSAO");
                            if (dhImpressao == null) {
                                if (configBoleto.reimprimirBoleta == false || (configBoleto.isReimpressao() == false || configBoleto.isBoletoRapido() == false)) {
                                    finVO.setProperty("DH_IMPRESSAO", TimeUtils.getNow());
                                }
                            }
                        }

                        finVO.setProperty("CODIGOBARRA", boleto.getCodBarra());
                        finVO.setProperty("LINHADIGITAVEL", boleto.getLinhaDigitavel());

                        entityFinVO.setValueObject((EntityVO) finVO);
                    }

                    // A partir da segunda iteração, faz-se possível verificar se a anterior foi último título do cliente.
                    // Assim, garante-se que o anexo será enviado somente uma vez com todos os boletos agrupados.
                    if (configBoleto.enviarEmail && firstRegister == false && temQuebraAgrupamento && configBoleto.isMultiTransacional == false) {
                        buildAnexosParceiro(boletosAgrupados, anexosParceiro);
                        boletosAgrupados.clear();
                    }

                    //
                    // Verifica obrigatoriedade dos campos.
                    //
                    StringBuffer msgErro = new StringBuffer();

                    // Pix titles need no barcode or digitable line, and fast and Pix titles need
                    // no nosso número. For VendaMais boletos the missing fields are not reported.
                    if (tipoBoleto.equals("I") == false && StringUtils.getEmptyAsNull(finVO.asString("CODIGOBARRA")) == null) {
                        msgErro.append("\nCampo 'Cód. Barras Receb.' está com valor nulo;");
                    }

                    if (tipoBoleto.equals("I") == false && StringUtils.getEmptyAsNull(finVO.asString("LINHADIGITAVEL")) == null) {
                        msgErro.append("\nCampo 'Linha Dig. Receb.' está com valor nulo;");
                    }

                    if ("R".equals(tipoBoleto)==false && "I".equals(tipoBoleto)==false && StringUtils.getEmptyAsNull(finVO.asString("NOSSONUM")) == null) {
                        msgErro.append("\nCampo 'Nosso Número' está com valor nulo;");
                    }
                    if (msgErro.length() > 0 && isBoletoVendaMais == false) {
                        // The %s is filled with this title's NUFIN by the String.format below.
                        msgErro.insert(0, "Não foi possível gerar o boleto para o financeiro de Nro Único: %s.");
                        throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01388", new Exception(String.format(msgErro.toString(), finVO.asBigDecimal("NUFIN"))));
                    }

                    Map<String, Object> camposQueryBoletos = new HashMap<String, Object>();

                    buildMapFromResultSet(rsBoletos, camposQueryBoletos);

                    buildMapFromEntity("Financeiro", finVO, camposQueryBoletos);

                    if ("I".equals(tipoBoleto)) {
                        buildMapFromPix(finVO, camposQueryBoletos);
                    }

                    // The account code is added only when the query did not already supply it.
                    if (contaBancariaVO != null && !camposQueryBoletos.containsKey("CODCTABCO")) {
                        camposQueryBoletos.put("CODCTABCO", contaBancariaVO.asString("CODCTABCO"));
                    }

                    if (contaBancariaVO != null && (configBoleto.isBoletoRapido() || configBoleto.isGerarNumeroBoleto())) {
                        camposQueryBoletos.put("CODCTABCOINT", contaBancariaVO.asBigDecimal("CODCTABCOINT"));
                    }

                    // With automatic mixed-billing e-mail enabled, a title without a note takes
                    // the NUNOTA of the header, when there is one.
                    if (MGECoreParameter.getParameterAsBoolean("mge.email.enviar.boleto.faturamista.automatico") && BigDecimalUtil.isNullOrZero((BigDecimal) camposQueryBoletos.get("NUNOTA")) && cabVO != null)
                        camposQueryBoletos.put("NUNOTA", cabVO.asBigDecimal("NUNOTA"));

                    // The company is taken from the first title that gets this far.
                    if (codEmp == null) {
                        codEmp = finVO.asBigDecimal("CODEMP");
                    }

                    // Mantém apenas os boletos rápidos que quebram agrupamento nas coleções de boletos.
                    if (temQuebraAgrupamento || configBoleto.isBoletoRapido() == false) {
                        boletosAgrupados.add(camposQueryBoletos);
                        todosBoletos.add(camposQueryBoletos);
                    }

                    codParc = BigDecimalUtil.getValueOrZero(rsBoletos.getBigDecimal("CODPARC"));
                    dtVenc = rsBoletos.getTimestamp("DTVENC");
                    numDupl = BigDecimalUtil.getValueOrZero(rsBoletos.getBigDecimal("NUMDUPL"));
                    nossoNum = StringUtils.getNullAsEmpty(rsBoletos.getString("NOSSONUM"));
                    linhaDig = StringUtils.getNullAsEmpty(rsBoletos.getString("LINHADIGITAVEL"));
                    codBarra = StringUtils.getNullAsEmpty(rsBoletos.getString("CODIGOBARRA"));

                    // These keep the current boleto so following rows in the same group can reuse
                    // it.
                    nossoNumAgrupamento = StringUtils.getNullAsEmpty(boleto.getNossoNumero());
                    codBarraAgrupamento = StringUtils.getNullAsEmpty(boleto.getCodBarra());
                    linhaDigAgrupamento = StringUtils.getNullAsEmpty(boleto.getLinhaDigitavel());
                    nufin = BigDecimalUtil.getValueOrZero(rsBoletos.getBigDecimal("NUFIN"));

                    firstRegister = false;
                    hasRegister = rsBoletos.next();

                } while (hasRegister);

            } finally {
                if (rsBoletos != null) {
                    rsBoletos.close();
                }
            }

            // In prepare-only mode the values have been written to the entities, but nothing is
            // printed or sent.
            if (configBoleto.apenasPreparar) {
                return null;
            }

            if (primeiraImpressaoBoletoHibrido()) {
                
                // Execution-block emission returns everything needed to print later. The other
                // branches print now and return null.
                if (configBoleto.isEmiteBlocoExecucao()) {
                    ImpressaoBoleto configImpressao = new ImpressaoBoleto();
                    configImpressao.setTodosBoletos(todosBoletos);
                    configImpressao.setConfigboleto(configBoleto);
                    configImpressao.setImprimirBoleto(imprimirBoleto);
                    configImpressao.setBoletosAgrupados(boletosAgrupados);
                    configImpressao.setAnexosParceiro(anexosParceiro);
                    configImpressao.setFilaImpressaoVO(filaImpressaoVO);
                    configImpressao.setContaBancariaVO(contaBancariaVO);
                    configImpressao.setCodEmp(codEmp);
                    configImpressao.setCabVO(cabVO);
                    return configImpressao;

                } else {
                    envioBoletoMS(imprimirBoleto, todosBoletos);
                    gerarImpressao(imprimirBoleto, todosBoletos, boletosAgrupados, anexosParceiro, codEmp);
                }
            } else {
                gerarImpressao(imprimirBoleto, todosBoletos, boletosAgrupados, anexosParceiro, codEmp);
            }

            return null;

        } finally {
            CentralFinanceirosUtil.finalizaSessao(financeirosEmprocessamento);
            // jdbc is still null when the method returns before the wrapper is obtained.
            JdbcWrapper.closeSession(jdbc);
        }
    }
}
