/*
 * Handles card payments (TEF and POS) in the financial module. It reads parameters to decide
 * whether card receipt is on and which gateway code is in use, and blocks deleting, editing or
 * un-renegotiating titles that came from a card receipt. It expands each DadosRecebimento built
 * from the client's XML into installment clones keyed "NSU_desdobramento", giving each one a fee
 * and a due date taken from the title type; buscarTipoTitulo caches that title type per
 * JapeSession. gravarTGFTEF stores each installment, and confirmarRecebimento later marks the
 * stored rows confirmed by NSU. Receipt text arrives as JSON arrays of {"linha": ...} objects for
 * each cupom kind. It is flattened, joined with five-newline gaps or rendered through a template,
 * and sent to the printer, while each confirmation or cancellation also writes a MonitoriaTEF row.
 */
package br.com.meldaria.modelcore.financeiro.util;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.jape.vo.VOProperty;
import br.com.meldaria.jape.wrapper.JapeFactory;
import br.com.meldaria.jape.wrapper.JapeWrapper;
import br.com.meldaria.jape.wrapper.fluid.FluidCreateVO;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.comercial.processors.AmbienteImpressaoComprovanteTEF;
import br.com.meldaria.modelcore.comercial.processors.EnvironmentProcessor;
import br.com.meldaria.modelcore.comercial.processors.TextPlainProcessor;
import br.com.meldaria.modelcore.comercial.util.print.PrintManager;
import br.com.meldaria.modelcore.comercial.util.print.model.PrintInfo;
import br.com.meldaria.modelcore.helper.CaixaHelper;
import br.com.meldaria.modelcore.util.ArquivoModeloUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.FeriadoUtil;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.sps.enumeration.DocTaste;
import br.com.meldaria.sps.enumeration.DocType;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.JsonUtils;
import com.meldaria.util.SWTextReportUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.ejb.FinderException;

import org.jdom.Element;

public class RecebimentoComCartaoHelper {
    /**
     * Read once, when the class loads, from a JVM system property, so changing the property later
     * has no effect. isCertificacao also requires a gateway code above zero.
     */
    private static final boolean MODO_CERTIFICACAO_TEF = Boolean.valueOf(System.getProperty("sankhyaw.tef.modo.certificacao", "false"));

    /**
     * Operation codes compared with DadosRecebimento.getOperacaoAsInt() and with the title type's
     * OPERACAOCTF. isDebito, isCredito and ExtratorDadosComprovante.extrair group them into debit
     * and credit families.
     */
    private static final int DEBITO = 101;
    private static final int DEBITO_PREDATADO = 103;
    private static final int DEBITO_PARCELADO = 104;
    private static final int DEBITO_PARCELADO_PARCELA_VISTA = 105;
    private static final int DEBITO_VOUCHER = 106;
    private static final int CREDITO_A_VISTA = 112;
    private static final int CREDITO_PARCELADO_LOGISTA = 113;
    private static final int CREDITO_PARCELADO_ADMINISTRADORA = 114;
    private static final int CANCELAMENTO = 128;
    /**
     * Tested only by isOperacaoAdminstrativa; extrair rejects it like any other code outside the
     * debit and credit families.
     */
    private static final int OPERACAO_ADMINISTRATIVA = -99;

    /**
     * Captures a known label, a colon, whitespace and then a run of digits and / : , . -
     * characters. "NUMERO DE PARCELAS: 3" gives group 1 "NUMERO DE PARCELAS" and group 2 "3".
     * Because \s+ also matches line breaks, a value printed on the line after its label is still
     * captured, and the value stops at the first space or letter.
     */
    private static final Pattern DADOS_PATTERN = Pattern.compile("(DATA|HORA|NSU BERGS|VALOR|NUMERO DE PARCELAS|AGENCIA|CONTA|DEBITO EM|CUPOM|MAC|NSU_CTF|LOJA|PDV)\\:\\s+([\\d/:,.-]+)", Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL);
    /**
     * Matches a header of three words drawn from PARCELA, DEBITO and VALOR, in any order and
     * separated by whitespace. extrairParcelas reads the lines after such a header as the
     * installment table.
     */
    private static final Pattern PARCELAS_PATTERN = Pattern.compile("(PARCELA|DEBITO|VALOR)\\s+(PARCELA|DEBITO|VALOR)\\s+(PARCELA|DEBITO|VALOR)", Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL);
    /**
     * Group 1 is an amount with optional thousand dots and a comma decimal, such as "1.234,56".
     * Group 2 is a slash-separated day, month and year with a year of one to four digits, which
     * buildTimestamp later parses as dd/MM/yyyy.
     */
    private static final Pattern PARCELA_PATTERN = Pattern.compile("(\\d*\\.*\\d*\\.*\\d+\\,\\d+)\\s+(\\d{1,2}/+\\d{1,2}/+\\d{1,4}+)", Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL);
    /**
     * Each whitespace character in a label is replaced by an underscore, so "DEBITO EM" is stored
     * under "DEBITO_EM".
     */
    private static final Pattern ESPACO_PATTERN = Pattern.compile("\\s", Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL);
    
    /**
     * Written to TEF.PROCESSO by gravarTGFTEF and echoed by logDetalhadoRecebimento.
     */
    public static final String PROCESSO = "SANKHYAW";
    
    /**
     * JapeSession property key. While it is true, the deletion block in validarExclusaoFinanceiro
     * and the field-lock check in validarAlteracaoFinanceiro are skipped; the renegotiation-undo
     * block still applies.
     */
    public static final String RECEBIMENTO_COM_CARTAO = "br.com.meldaria.mgefin.rotina.recebimento.com.cartao";
    /**
     * Client event names. An event is added only when ServiceContext reports it as registered.
     */
    public static final String RECEBER_CARTAO_ANTES_APROVAR = "br.com.meldaria.recebimento.com.cartao.antes.aprovacao.sefaz";
    public static final String APROVAR_NOTA_APOS_RECEBIMENTO = "br.com.meldaria.aprovar.nota.apos.recebimento.cartao";
    
    /**
     * These keys name the arrays inside the receipt JSON and also the entries of the maps returned
     * by buildComprovantesPorTipo.
     */
    public static final String CUPOM_ESTABELECIMENTO = "cupomEstabelecimento";
    public static final String CUPOM_CLIENTE = "cupomCliente";
    public static final String CUPOM_REDUZIDO = "cupomReduzido";

    /**
     * True when the card-receipt parameter is on or a gateway code above zero is set. Parameters
     * are read again on each call, with no caching here.
     */
    public static boolean usaRecebimentoComCartao() throws Exception {
        return MGECoreParameter.getParameterAsBoolean("mgefin.usa.recebimento.cartao.ctfclient") || usaGateway();
    }
    
    /**
     * A gateway code of 0 or less means no gateway. Codes 1, 2 and 3 are the values tested by
     * isAuttar, isPayGo and isSiTef.
     */
    public static int getGateway() throws Exception {
        return MGECoreParameter.getParameterAsInt("mgefin.tef.gateway");
    }

    public static boolean usaGateway() throws Exception {
        return getGateway() > 0;
    }

    public static boolean isCertificacao() throws Exception {
        return MODO_CERTIFICACAO_TEF && usaGateway();
    }
    
    /**
     * True for code 1, and also for code 0 when the card-receipt parameter is on, so a setup
     * without a gateway follows this path too.
     */
    public static boolean isAuttar() throws Exception {
        return (getGateway() == 1) || (getGateway() == 0 && MGECoreParameter.getParameterAsBoolean("mgefin.usa.recebimento.cartao.ctfclient"));
    }
    
    public static boolean isPayGo() throws Exception {
        return getGateway() == 2;
    }
    
    public static boolean isSiTef() throws Exception {
        return getGateway() == 3;
    }

    /**
     * Throws CORE_E03461 when a title with RECEBCARTAO 'S' is deleted outside the card-receipt
     * flow, and also for 'A' unless administrative edits are allowed. The block is skipped when
     * the title's TOP has ALTNFCONF. Undoing a renegotiation of such a title separately throws
     * CORE_E03460, even inside the card-receipt flow and whatever the TOP says.
     */
    public static void validarExclusaoFinanceiro(DynamicVO finVO, boolean ehDesfazimentoRenegociacao) throws Exception {
        boolean ehRecebimentoComCartao = JapeSession.getPropertyAsBoolean(RECEBIMENTO_COM_CARTAO, false);
        boolean editFinRecAdm = MGECoreParameter.getParameterAsBoolean("mgefin.permite.editar.titulo.recebimento.administrativo");

        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
        DynamicVO tipTitVO = buscarTipoTitulo(dwfEntityFacade, (BigDecimal) finVO.asBigDecimal("CODTIPTIT"));
        DynamicVO topVO = buscarTipoOperacaoFin(dwfEntityFacade, finVO);
        
        boolean ehPos = "S".equals(tipTitVO.asString("UTILIZAPOS"));
        // A title with no CODTIPOPER, or whose TOP cannot be found, counts as not allowing
        // changes, so the deletion check runs.
        boolean permiteAltConfigNF = (topVO != null ? topVO.asBoolean("ALTNFCONF") : false);
        // Only used to word the error messages.
        String tipoPag = (ehPos ? "POS's" : "TEF's");

        if (!permiteAltConfigNF) {
            // The inner test exempts a title only when POS deletion is permitted and its title
            // type has UTILIZAPOS 'S'. TEF titles stay blocked whatever that parameter says.
            if (!ehRecebimentoComCartao && (("S".equals(finVO.asString("RECEBCARTAO"))) || ("A".equals(finVO.asString("RECEBCARTAO")) && !editFinRecAdm))) {
                if (!MGECoreParameter.getParameterAsBoolean("com.per.excluir.fin.pos") || !ehPos) {
                    throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03461", new Exception("Não é permitido a exclusão de " + tipoPag + " por essa rotina."));
                }
            }
        }

        if (ehDesfazimentoRenegociacao) {
            if (("S".equals(finVO.asString("RECEBCARTAO"))) || ("A".equals(finVO.asString("RECEBCARTAO")) && !editFinRecAdm)) {
                throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03460", new Exception("Não é permitido desfazer a renegociação de " + tipoPag + "."));
            }
        }
    }
    
    /**
     * Blocks deleting the note or order nuNota when any of its TGFFIN rows has RECEBCARTAO 'S'.
     * Rows marked 'A' are not counted. The query is skipped when card receipt is off, or when POS
     * deletion is permitted and ehPos is true. ehPos is unboxed once the permission parameter is
     * on, so it must not be null then.
     */
    public static void validarExclusaoPedidoNota(BigDecimal nuNota, Boolean ehPos) throws Exception {
        if (usaRecebimentoComCartao() && (!MGECoreParameter.getParameterAsBoolean("com.per.excluir.fin.pos") || !ehPos)) {
            JdbcWrapper jdbc = null;
            NativeSql queFinTEF = null;
            try {
                jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
                jdbc.openSession();

                queFinTEF = new NativeSql(jdbc);
                // COUNT(1) always returns one row, so rs.next() is true whenever the query runs.
                queFinTEF.appendSql("SELECT COUNT(1) AS QTD FROM TGFFIN F WHERE F.NUNOTA = :NUNOTA AND F.RECEBCARTAO = 'S'");
                queFinTEF.setNamedParameter("NUNOTA", nuNota);

                ResultSet rs = null;
                try {
                    rs = queFinTEF.executeQuery();
                    if (rs.next()) {
                        int qtd = rs.getInt("QTD");
                        if (qtd > 0) {
                            StringBuffer msg = new StringBuffer();
                            msg.append("O documento de número único ").append(nuNota).append(" não pode ser excluído.");
                            String tipoPag = (ehPos ? "POS." : "TEF.");
                            // A count of 1 gives the singular sentence; 2 or more give the plural
                            // one.
                            String msgErro = (qtd == 1 ? (" Existe parcela recebida com " + tipoPag) : " Existem parcelas recebidas com " + tipoPag);
                            msg.append(msgErro);

                            throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03462", new Exception(msg.toString()));
                        }
                    }
                } finally {
                    // The result set is closed in its own finally, so the outer finally can still
                    // release the statement and the session when the error above is thrown.
                    JdbcUtils.closeResultSet(rs);
                }
            } finally {
                NativeSql.releaseResources(queFinTEF);
                JdbcWrapper.closeSession(jdbc);
            }
        }
    }
    
    /**
     * Rejects with CORE_E03463 a change to any of the listed fields of a card-receipt title made
     * outside the card-receipt flow. The lock applies when the title type's FASTUSA is not 'S' and
     * either RECEBCARTAO is 'S', or it is 'A' while administrative edits are not allowed. With
     * FASTUSA 'S' the inner check lets every change through.
     */
    public static void validarAlteracaoFinanceiro(DynamicVO finVO, ModifingFields modifingFields) throws Exception {
        boolean ehRecebimentoComCartao = JapeSession.getPropertyAsBoolean(RECEBIMENTO_COM_CARTAO, false);
        // Logged on every call at SEVERE level with the flag's value, whatever the outcome.
        Logger.getLogger(RecebimentoComCartaoHelper.class.getSimpleName()).log(Level.SEVERE, "validarAlteracaoFinanceiro.ehRecebimentoComCartao = " + Boolean.toString(ehRecebimentoComCartao), "");
        boolean editFinRecAdm = MGECoreParameter.getParameterAsBoolean("mgefin.permite.editar.titulo.recebimento.administrativo");
        // isModifingAny takes one comma-separated list of field names; a change to any one of them
        // sets the flag.
        boolean modificouCampoBloqueado = modifingFields.isModifingAny("CARTAODESC,VLRDESC,VLRMULTA,VLRJURO,DESPCART,VLRINSS,VLRISS,VLRIRF,VLRDESDOB,CODTIPOPER,CODTIPTIT,DTNEG,DTVENC,DTENTSAI,RECDESP,CODEMP,PROVISAO,CODMOEDA,VLRMOEDA");
        JapeWrapper tipoTituloDAO = JapeFactory.dao("TipoTitulo");
        // Loaded through JapeFactory rather than buscarTipoTitulo, so this read does not use the
        // session cache. A missing CODTIPTIT is looked up as zero.
        DynamicVO tipTituloVO = (DynamicVO) tipoTituloDAO.findByPK(new Object[]{finVO.asBigDecimalOrZero("CODTIPTIT")});
        boolean pdvAlteraTitulo = tipTituloVO.asString("FASTUSA").equals("S");

        if (!ehRecebimentoComCartao) {
            if ((("S".equals(finVO.asString("RECEBCARTAO")) && !pdvAlteraTitulo) || ("A".equals(finVO.asString("RECEBCARTAO")) && !editFinRecAdm)) && modificouCampoBloqueado) {
                if (!pdvAlteraTitulo) {
                    StringBuffer msg = new StringBuffer();
                    msg.append("Nos movimentos originados de recebimento com cartão não é possível alterar os campos:\n");
                    msg.append("Taxa Administradora, Vlr Desconto, Vlr Multa, Vlr Juros, Despesas c/ Cartório, Vlr INSS, Vlr ISS, Vlr IRF,\n");
                    msg.append("Valor do Desdobramento, TOP, Tipo de Título, Datas de Entrada e Saída, Data de Vencimento, Data de Negociação,\n");
                    msg.append("Receita/Despesa, Parceiro, Empresa, Provisão, Cód. e Valor da Moeda.");
                    throw (PersistenceException) SKError.registry(TSLevel.ERROR, "CORE_E03463", new PersistenceException(msg.toString()));
                }
            }
        }
    }

    /**
     * Creates the TEF row of financial title nuFin from one installment produced by
     * gerarTEFPorDadosRecebimento; a null tef is ignored. When mgecore.fazer.backup.controle.tef
     * is on, each property of the VO just created is also copied into a BKPTEF row.
     */
    public static void gravarTGFTEF(EntityFacade dwfFacade, BigDecimal nuFin, DadosRecebimento tef) throws Exception {
        if (tef != null) {
            DynamicVO tefVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("TEF");
            char[] comprovante = null;
            String strComprovante = tef.getComprovantes();
            // COMPROVANTE is stored as a char array; null or empty receipt text leaves it null.
            if (StringUtils.getEmptyAsNull(strComprovante) != null) {
                comprovante = new char[strComprovante.length()];
                strComprovante.getChars(0, strComprovante.length(), comprovante, 0);
            }

            // CONFIRMADO is 'S' here only when the confirmation response is already present.
            // Otherwise it stays 'N' until confirmarRecebimento finds the row by NSU.
            boolean confirmouTranCartao = StringUtils.getEmptyAsNull(tef.getRetornoConfirmacao()) != null;

            tefVO.setProperty("NUFIN", nuFin);
            tefVO.setProperty("AUTORIZACAO", tef.getAutorizacao());
            tefVO.setProperty("VLRTRANSACAO", tef.getVlrTransacao());
            tefVO.setProperty("VLRTAXA", tef.getVlrTaxa());
            tefVO.setProperty("DTTRANSACAO", tef.getDtTransacao());
            tefVO.setProperty("NUMNSU", tef.getNumNsu());
            tefVO.setProperty("NUMCV", tef.getNumCv());
            tefVO.setProperty("BANDEIRA", tef.getBandeira());
            tefVO.setProperty("DESDOBRAMENTO", tef.getDesdobramento());
            tefVO.setProperty("COMPROVANTE", comprovante);
            tefVO.setProperty("CODUSU", tef.getCodUsu());
            tefVO.setProperty("PROCESSO", PROCESSO);
            tefVO.setProperty("CONFIRMADO", confirmouTranCartao ? "S" : "N");
            tefVO.setProperty("NOMEREDE", tef.getRede());
            tefVO.setProperty("OPERACAOTEF", tef.getOperacao());
            tefVO.setProperty("IDENTIFICACAOTEF", tef.getIdentificacao());
            
            // Logged before createEntity, so the details are printed even if the insert then
            // fails.
            logDetalhadoRecebimento(nuFin, "[gravarTGFTEF]", tef);
            dwfFacade.createEntity("TEF", (EntityVO) tefVO);
            
            Boolean usabkpControlTef = MGECoreParameter.getParameterAsBoolean("mgecore.fazer.backup.controle.tef");
            if(usabkpControlTef){
                DynamicVO bkpTefVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("BKPTEF");
    	        // The copy takes the values exactly as set above, NUFIN and the char-array
    	        // COMPROVANTE included.
    	        Iterator it = tefVO.iterator();
    	        while (it.hasNext()) {
    	            VOProperty property = (VOProperty) it.next();
    	            String fieldName = property.getName();
    	            bkpTefVO.setProperty(fieldName, property.getValue());
    	        }
    	       dwfFacade.createEntity("BKPTEF", (EntityVO) bkpTefVO);
            }
        }
    }

    /**
     * Records a cash movement for a card-paid title. The amount and NSU come from the title's TEF
     * row rather than from the title itself, with origin 'F', no bank account and the current
     * user. When no TEF row is found under the title's NUFIN, the FinderException is swallowed and
     * nothing is recorded.
     */
    public static void gravarMovimentoCaixaRecebimentoCartao(DynamicVO finVO) throws Exception {
        EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
        DynamicVO tefVO = null;
        try {
            tefVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("TEF", new Object[]{finVO.asBigDecimal("NUFIN")});
        } catch (FinderException ex) {
        }
        if (tefVO != null) {
            CaixaHelper.CaixaParam cxParam = new CaixaHelper.CaixaParam();
            cxParam.setCodUsu(AuthenticationInfo.getCurrent().getUserID());
            cxParam.setNroUnico(finVO.asBigDecimal("NUFIN"));
            cxParam.setRecDesp(finVO.asBigDecimal("RECDESP"));
            cxParam.setNuBco(null);
            cxParam.setOrigem("F");
            cxParam.setValor(tefVO.asBigDecimal("VLRTRANSACAO"));
            cxParam.setNumNsu(tefVO.asString("NUMNSU"));
            CaixaHelper.gravarMovimentoCaixa(cxParam);
        }
    }

    /**
     * Reverses a cash movement by inserting a clone with RECDESP negated (1 becomes -1) and
     * DTALTER one second after the original's. The reversal therefore gets a distinct, later
     * DTALTER, and the original row is left unchanged. DTALTER and RECDESP must be non-null on the
     * input.
     */
    public static void gravarMovimentoCaixaEstornoCartao(DynamicVO movCaixaVO) throws Exception {
        Calendar cal = Calendar.getInstance();
        cal.setTime(movCaixaVO.asTimestamp("DTALTER"));
        cal.add(Calendar.SECOND, + 1);
        Timestamp dtAlter = new Timestamp(cal.getTimeInMillis());
        DynamicVO newMovCaixaVO = movCaixaVO.buildClone();
        newMovCaixaVO.setProperty("RECDESP", movCaixaVO.asBigDecimal("RECDESP").negate());
        newMovCaixaVO.setProperty("DTALTER", dtAlter);
        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
        dwfEntityFacade.createEntity("MovimentacaoCaixa", (EntityVO) newMovCaixaVO);
    }
    
    /**
     * Finds the movement written by gravarMovimentoCaixaRecebimentoCartao for a title and NSU
     * (origin 'F', no bank). Returns the first one the finder yields, or null when there is none.
     */
    public static DynamicVO getMovimentoCaixaRecebimentoCartao(BigDecimal nroUnico, String numNsu) throws Exception {
        Collection<DynamicVO> movsCaixa = EntityFacadeFactory.getDWFFacade().findByDynamicFinderAsVO(new FinderWrapper("MovimentacaoCaixa", "this.ORIGEM = 'F' AND NUBCO IS NULL AND this.NROUNICO = ? AND this.NUMNSU = ?", new Object[] { nroUnico, numNsu }));
        return movsCaixa.isEmpty() ? null : movsCaixa.iterator().next();
    }

    /**
     * For each receipt, first writes a confirming MonitoriaTEF entry, then sets CONFIRMADO 'S' on
     * each TEF row whose NUMNSU equals the NSU left-padded with zeros to 15 characters; "123" is
     * searched as "000000000000123". An NSU with no rows adds nothing to the result. Null or empty
     * input returns null rather than an empty map.
     */
    public static Map<String, DynamicVO> confirmarRecebimento(EntityFacade dwfEntityFacade, Map<String, DadosRecebimento> recebimentos) throws Exception {
        if (recebimentos != null && !recebimentos.isEmpty()) {
            Map<String, DynamicVO> tefsVO = new HashMap<>();
            for (Iterator<Map.Entry<String, DadosRecebimento>> it = recebimentos.entrySet().iterator(); it.hasNext(); ) {
                Map.Entry<String, DadosRecebimento> entry = it.next();
                DadosRecebimento recebimento = entry.getValue();
                logRecebimento(recebimento, true);
                Collection<PersistentLocalEntity> tefsEntities = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("TEF", "this.NUMNSU = ?", new Object[]{recebimento.getNumNsuLeftPadZero()}));
                for (PersistentLocalEntity tefEntity : tefsEntities) {
                    DynamicVO tefVO = (DynamicVO) tefEntity.getValueObject();
                    // Keyed by the stored, padded NSU. When an NSU has several installment rows,
                    // each one is confirmed, but the map keeps only the last VO found.
                    tefsVO.put(tefVO.asString("NUMNSU"), tefVO);
                    tefVO.setProperty("CONFIRMADO", "S");
                    tefEntity.setValueObject((EntityVO) tefVO);
                }
            }
            return tefsVO;
        } else {
            return null;
        }
    }

    /**
     * Entry point for the XML confirmation list. It builds receipts keyed by the raw NSUCTF and
     * delegates; an empty list returns null.
     */
    public static Map<String, DynamicVO> confirmarRecebimento(EntityFacade dwfEntityFacade, List lista) throws Exception {
        Map<String, DadosRecebimento> recebimentos = buildDadosRecebimentoConfirmacao(lista);
        if (recebimentos != null && !recebimentos.isEmpty()) {
            return confirmarRecebimento(dwfEntityFacade, recebimentos);
        } else {
            return null;
        }
    }

    /**
     * Only writes one confirming cancellation entry to MonitoriaTEF per receipt; no TEF row is
     * read or changed here.
     */
    public static void confirmarCancelamento(EntityFacade dwfEntityFacade, List lista) throws Exception {
        Map<String, DadosRecebimento> recebimentos = buildDadosRecebimentoConfirmacao(lista);
        if (recebimentos != null && !recebimentos.isEmpty()) {
            for (Iterator<Map.Entry<String, DadosRecebimento>> it = recebimentos.entrySet().iterator(); it.hasNext(); ) {
                Map.Entry<String, DadosRecebimento> entry = it.next();
                DadosRecebimento recebimento = entry.getValue();
                logCancelamento(recebimento, true);
            }
        }
    }

    /**
     * Each list item is cast to a JDOM Element, so any other type fails with ClassCastException.
     * Only NSUCTF and the confirmation request and response are read. A repeated NSUCTF keeps only
     * the later element.
     */
    private static Map<String, DadosRecebimento> buildDadosRecebimentoConfirmacao(List lista) throws Exception {
        Map<String, DadosRecebimento> recebimentos = new HashMap<>();
        for (Iterator<Element> it = lista.iterator(); it.hasNext(); ) {
            Element recebimentoElem = it.next();
            DadosRecebimento recebimento = new DadosRecebimento();
            recebimento.setNumNsu(XMLUtils.getContentChildAsString(recebimentoElem, "NSUCTF"));
            recebimento.setRequisicaoConfirmacao(XMLUtils.getContentChildAsString(recebimentoElem, "REQUISICAOCONFIRMACAO"));
            recebimento.setRetornoConfirmacao(XMLUtils.getContentChildAsString(recebimentoElem, "RETORNOCONFIRMACAO"));
            recebimentos.put(recebimento.getNumNsu(), recebimento);
        }
        return recebimentos;
    }

    public static void imprimirComprovante(AuthenticationInfo authInfo, Collection<String> collComprovantes, BigDecimal nuFin) throws Exception {
        if (collComprovantes != null && !collComprovantes.isEmpty()) {        
	        // Company of the title, used to route the print job.
	        BigDecimal codEmp = NativeSql.getBigDecimal("CODEMP", "TGFFIN", "NUFIN = " + nuFin);
	        String comprovantes = buildComprovantesParaImpressaoPorTEF(collComprovantes);
	        if (StringUtils.getEmptyAsNull(comprovantes) != null) {
	            // Skipped when every receipt was null or rendered to an empty string.
	            imprimirComprovante(authInfo, comprovantes, codEmp);
	        }
        }
    }

    /**
     * Sends the text as a single copy of a plain-text job to the printer name IMPRESSORATEF,
     * tagged with the user and the company. getBytes has no charset argument, so the JVM's default
     * charset decides the bytes. Null or empty text prints nothing.
     */
    public static void imprimirComprovante(AuthenticationInfo authInfo, String comprovantes, BigDecimal codEmp) throws Exception {
        if(StringUtils.getEmptyAsNull(comprovantes) == null) return;

        byte[] conteudo = comprovantes.getBytes();
        String impressora = "IMPRESSORATEF";
        PrintManager printManager = PrintManager.getInstance();

        PrintInfo printInfo = new PrintInfo();
        printInfo.setCopies(1);
        printInfo.setDocument(conteudo);

        printInfo.setDocTaste(DocTaste.TEXT);
        printInfo.setDocType(DocType.OUTRO);
        printInfo.setLocalPrinterName(impressora);
        printInfo.setJobDescription("COMPROVANTE");
        printInfo.setUserId(authInfo.getUserID());
        printInfo.setUserName(authInfo.getName());
        printInfo.setCodEmp(codEmp);

        printManager.print(printInfo);
    }

    /**
     * Picks one cupom for on-screen display: the establishment cupom first, then the reduced one,
     * then the customer one. Returns null when none is present or the input is empty.
     */
    public static String buildComprovanteParaVisualizacao(String strComprovante) {
        Map<String, String> comprovantes = buildComprovantesPorTipo(strComprovante);
        String comprovante = comprovantes.get(CUPOM_ESTABELECIMENTO);
        if (StringUtils.getEmptyAsNull(comprovante) == null) {
            comprovante = comprovantes.get(CUPOM_REDUZIDO);
        }
        if (StringUtils.getEmptyAsNull(comprovante) == null) {
            comprovante = comprovantes.get(CUPOM_CLIENTE);
        }
        return comprovante;
    }

    /**
     * Joins the receipts of several payments in the map's iteration order. With a template path
     * configured, each receipt is rendered by the template and appended with no separator.
     * Otherwise each default rendering is trimmed and separated from the next by five newlines.
     */
    public static String buildComprovantesParaImpressaoPorRecebimento(Map<String, DadosRecebimento> recebimentos) throws Exception {
        StringBuffer comprovantes = new StringBuffer();
        String pathModelo = (String) MGECoreParameter.getParameter("mgefin.modelo.para.impressao.comprovante.tef");

        for (Iterator<Map.Entry<String, DadosRecebimento>> it = recebimentos.entrySet().iterator(); it.hasNext();) {
            Map.Entry<String, DadosRecebimento> entry = it.next();
            DadosRecebimento recebimento = entry.getValue();
            if (StringUtils.getEmptyAsNull(pathModelo) != null) {
                comprovantes.append(buildComprovantesParaImpressaoPorModelo(pathModelo, recebimento.getComprovantes()));
            } else {
                comprovantes.append(StringUtils.trim(buildComprovantesParaImpressaoPadrao(recebimento.getComprovantes())));
                if (it.hasNext()) {
                    comprovantes.append("\n\n\n\n\n");
                }
            }
        }
        return comprovantes.toString();
    }

    /**
     * Renders one receipt JSON through the template when a path is given, and through the default
     * layout otherwise.
     */
    public static String buildComprovantesParaImpressao(String pathModelo, String strComprovante) throws Exception {
        if (StringUtils.getEmptyAsNull(pathModelo) != null) {
            return buildComprovantesParaImpressaoPorModelo(pathModelo, strComprovante);
        } else {
            return buildComprovantesParaImpressaoPadrao(strComprovante);
        }
    }

    /**
     * Builds the print text from raw receipt JSON strings, skipping null entries; a null
     * collection gives "". Without a template, five newlines go between entries. After the last
     * entry come five more newlines, the escape sequence when isCorteBematechEnabled is on, and
     * the guilhotinaElgin call for printer types 1 and 2. With a template, nothing is added after
     * the rendered texts.
     */
    private static String buildComprovantesParaImpressaoPorTEF(Collection<String> collComprovantes) throws Exception {
        StringBuilder comprovantes = new StringBuilder();
        
        if (collComprovantes != null) {            
            String pathModelo = (String) MGECoreParameter.getParameter("mgefin.modelo.para.impressao.comprovante.tef");
            for (Iterator<String> it = collComprovantes.iterator(); it.hasNext();) {
                String strComprovante = it.next();
                
                if(strComprovante == null) continue;
                
                if (StringUtils.getEmptyAsNull(pathModelo) != null) {
                    comprovantes.append(buildComprovantesParaImpressaoPorModelo(pathModelo, strComprovante));
                } else {
                    strComprovante = buildComprovantesParaImpressaoPadrao(strComprovante);
                    comprovantes.append(StringUtils.getNullAsEmpty(strComprovante));
                    if (it.hasNext() && strComprovante != null) {
                        comprovantes.append("\n\n\n\n\n");
                    }
                }
            }
            // The trailing feed is added once for the whole batch, not after each receipt.
            if (StringUtils.getEmptyAsNull(pathModelo) == null) {
                comprovantes.append("\n\n\n\n\n");
                if (isCorteBematechEnabled()) {
                    comprovantes.append("\u001Bm");
                }
                // Corte de papel por software para os tipos de impressora não fiscal 1 e 2
                if (MGECoreParameter.getParameterAsInt("com.tipo.impressora.nao.fiscal") == 2 || MGECoreParameter.getParameterAsInt("com.tipo.impressora.nao.fiscal") == 1) {                    
                    SWTextReportUtils swTextReportUtils = new SWTextReportUtils();
                    swTextReportUtils.guilhotinaElgin();
                }
            }
        }
        return comprovantes.toString();
    }

    /**
     * Default layout: the establishment cupom, or the reduced one when that is missing, followed
     * by the customer cupom after five newlines and the optional escape sequence. When only one of
     * the two exists it is returned alone, with no gap; when neither exists the result is an empty
     * string.
     */
    private static String buildComprovantesParaImpressaoPadrao(String strComprovante) {
        Map<String, String> cupons = buildComprovantesPorTipo(strComprovante);
        String cupomEstabelecimento = cupons.get(CUPOM_ESTABELECIMENTO);
        String cupomCliente = cupons.get(CUPOM_CLIENTE);
        if (StringUtils.getEmptyAsNull(cupomEstabelecimento) == null) {
            cupomEstabelecimento = cupons.get(CUPOM_REDUZIDO);
        }
        
        StringBuffer comprovantes = new StringBuffer();
        if (StringUtils.getEmptyAsNull(cupomEstabelecimento) != null) {
            comprovantes.append(cupomEstabelecimento);
        }

        // The gap goes in only when something was appended above, so a receipt with only a
        // customer cupom does not start with blank lines.
        if (comprovantes.length() > 0 && StringUtils.getEmptyAsNull(cupomCliente) != null) {
            comprovantes.append("\n\n\n\n\n");
            if (isCorteBematechEnabled()) {
                comprovantes.append("\u001Bm");
            }
           
            comprovantes.append(cupomCliente);
        } else if (StringUtils.getEmptyAsNull(cupomCliente) != null) {
            comprovantes.append(cupomCliente);
        }
        return comprovantes.toString();
    }

    /**
     * Parses the receipt JSON and returns up to three entries under CUPOM_ESTABELECIMENTO,
     * CUPOM_CLIENTE and CUPOM_REDUZIDO, each holding its joined, trimmed lines. Kinds that are
     * missing or blank are left out, so callers test for null. Null or empty input returns an
     * empty map without parsing.
     */
    public static Map<String, String> buildComprovantesPorTipo(String strComprovante) {
        Map<String, String> cupons = new HashMap<>();

        if (StringUtils.getEmptyAsNull(strComprovante) == null) {
            return cupons;
        }
        
        JsonObject json;
        try {
            json = JsonUtils.convertStringToJsonObject(strComprovante);
        } catch (IllegalArgumentException e) {
            System.out.println("Comprovante TEF: " + strComprovante);
            throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E06988", new IllegalArgumentException("Erro ao pegar as informações do comprovante: " + e.getMessage()));
        }

        String cupomEstabelecimento = StringUtils.trim(buildComprovante(json, CUPOM_ESTABELECIMENTO));
        String cupomCliente = StringUtils.trim(buildComprovante(json, CUPOM_CLIENTE));
        String cupomReduzido = StringUtils.trim(buildComprovante(json, CUPOM_REDUZIDO));
        
        if (StringUtils.getEmptyAsNull(cupomEstabelecimento) != null) {
            cupons.put(CUPOM_ESTABELECIMENTO, cupomEstabelecimento);
        }
        if (StringUtils.getEmptyAsNull(cupomCliente) != null) {
            cupons.put(CUPOM_CLIENTE, cupomCliente);
        }
        if (StringUtils.getEmptyAsNull(cupomReduzido) != null) {
            cupons.put(CUPOM_REDUZIDO, cupomReduzido);
        }
        
        return cupons;
    }

    /**
     * Renders one receipt through the template file at pathModelo. The cupom map from
     * buildComprovantesPorTipo becomes the template environment, and
     * AmbienteImpressaoComprovanteTEF supplies the macro listeners. Any error locating or opening
     * the file becomes CORE_E03464 with the original as its cause. The outer finally closes the
     * stream even when rendering fails.
     */
    private static String buildComprovantesParaImpressaoPorModelo(String pathModelo, String strComprovante) throws Exception {
        InputStream in = null;
        try {
            try {
                File arqMod = ArquivoModeloUtils.getFile(pathModelo);
                in = new FileInputStream(arqMod);
            } catch (Exception e) {
                IllegalArgumentException error = (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E03464", new IllegalArgumentException("Não foi possível carregar o modelo para impressão de comprovantes TEF. Verifique o parâmetro MODIMPCOMPTEF."));
                error.initCause(e);
                throw error;
            }

            Map<String, Object> dadosComprovante = new HashMap<>();
            dadosComprovante.putAll(buildComprovantesPorTipo(strComprovante));

            TextPlainProcessor txtProcessor = TextPlainProcessor.newInstance(in);
            AmbienteImpressaoComprovanteTEF ambImp = AmbienteImpressaoComprovanteTEF.build(dadosComprovante);
            EnvironmentProcessor enviroment = ambImp.getEnvironment();
            Collection<TextPlainProcessor.MacroIterateEventListener> macroEventListeners = ambImp.getMacroEventLisneters();

            // The listeners are attached before run, so the macro iterations performed during the
            // run reach them.
            txtProcessor.addAllMacroIterateEventListener(macroEventListeners);
            TextPlainProcessor.TextPlainResult txtResult = txtProcessor.run(enviroment);

            return txtResult.getDocument();
        } finally {
            if (in != null) {
                in.close();
            }
        }
    }

    /**
     * Cuts the raw gateway response JSON down to the three cupom arrays that are present; every
     * other member is dropped. The result is what DadosRecebimento.comprovantes holds. Null or
     * empty input returns null, and a response with none of the arrays gives "{}".
     */
    public static String buildComprovantes(String source) {
        if (StringUtils.getEmptyAsNull(source) == null) {
            return null;
        }

        JsonObject json = JsonUtils.convertStringToJsonObject(source);

        JsonArray cupomEstabelecimento = json.getAsJsonArray(CUPOM_ESTABELECIMENTO);
        JsonArray cupomCliente = json.getAsJsonArray(CUPOM_CLIENTE);
        JsonArray cupomReduzido = json.getAsJsonArray(CUPOM_REDUZIDO);

        JsonObject cupons = new JsonObject();

        if (cupomEstabelecimento != null) {
            cupons.add(CUPOM_ESTABELECIMENTO, cupomEstabelecimento);
        }
        if (cupomCliente != null) {
            cupons.add(CUPOM_CLIENTE, cupomCliente);
        }
        if (cupomReduzido != null) {
            cupons.add(CUPOM_REDUZIDO, cupomReduzido);
        }

        return cupons.toString();
    }

    /**
     * Joins the "linha" string of each object in the named array with newlines. Non-object entries
     * and objects without "linha" are skipped, and a null json or missing array gives "". For
     * [{"linha":"A"},{"linha":"B"}] the result is "A\nB".
     */
    private static String buildComprovante(JsonObject json, String compName) {
        StringBuffer comprovante = new StringBuffer();
        if (json != null) {
            JsonArray cupomElem = json.getAsJsonArray(compName);
            if (cupomElem != null) {
                for (Iterator<JsonElement> it = cupomElem.iterator(); it.hasNext(); ) {
                    JsonElement linha = it.next();
                    if (!linha.isJsonObject()) {
                        continue;
                    }

                    JsonElement textoElem = linha.getAsJsonObject().get("linha");
                    if (textoElem != null) {
                        comprovante.append(textoElem.getAsString());
                        // The newline depends on later array entries, not on later printable
                        // lines; the callers' trim removes any trailing break this leaves.
                        if (it.hasNext()) {
                            comprovante.append("\n");
                        }
                    }
                }
            }
        }
        return comprovante.toString();
    }

    /**
     * Scans the establishment cupom for the first line that contains the ID marker and has a
     * colon, and returns the trimmed text between its first and second colon; "<marker>: 12345"
     * gives "12345". A parse failure, a missing array, no such line or a blank value gives null.
     * buildDadosRecebimento uses the result as the NSU for gateway 2.
     */
    private static String getStoneId(String comprovante) {
        if (comprovante == null) {
            return null;
        }

        JsonObject json;
        try {
            json = JsonUtils.convertStringToJsonObject(comprovante);
        } catch (Exception e) {
            return null;
        }

        JsonArray cupomElem = json.getAsJsonArray(CUPOM_ESTABELECIMENTO);

        if (cupomElem == null) {
            return null;
        }
        for (JsonElement linha : cupomElem) {
            if (!linha.isJsonObject()) {
                continue;
            }

            JsonElement textoElem = linha.getAsJsonObject().get("linha");
            if (textoElem == null) {
                continue;
            }

            String texto = textoElem.getAsString();
            // A marker line without a colon is passed over and the scan goes on. A blank value
            // after the colon ends the search with null.
            if (texto.contains("STONE ID")) {
                String[] parts = texto.split(":");
                if (parts.length > 1) {
                    String stoneId = parts[1].trim();
                    return !StringUtils.isEmpty(stoneId) ? stoneId : null;
                }
            }
        }

        return null;
    }

    /**
     * Single-receipt form: wraps the receipt in a map keyed by its NSU and delegates.
     */
    public static Map<String, DadosRecebimento> gerarTEFPorDadosRecebimento(EntityFacade dwfFacade, DadosRecebimento recebimento, DynamicVO finVO) throws Exception {
        Map<String, DadosRecebimento> recebimentos = new HashMap<>();
        recebimentos.put(recebimento.getNumNsu(), recebimento);
        return gerarTEFPorDadosRecebimento(dwfFacade, recebimentos, finVO);
    }

    /**
     * Expands each receipt into installment clones keyed "NSU_desdobramento", such as "123_1" and
     * "123_2", each with its own amount, fee and due date, ready for gravarTGFTEF. One path is
     * chosen per receipt. If buscaInfoComprovante allows it for the operation, the establishment
     * cupom is parsed. Otherwise the total is split evenly when QTDPARCELAS is above 1, and a
     * single installment is created in all other cases. An empty result, including one from an
     * empty input map, throws CORE_E03466.
     */
    public static Map<String, DadosRecebimento> gerarTEFPorDadosRecebimento(EntityFacade dwfFacade, Map<String, DadosRecebimento> recebimentos, DynamicVO finVO) throws Exception {
        Map<String, DadosRecebimento> tefs = new HashMap<>();
        for (Iterator<Map.Entry<String, DadosRecebimento>> it = recebimentos.entrySet().iterator(); it.hasNext();) {
            Map.Entry<String, DadosRecebimento> entry = it.next();
            DadosRecebimento recebimento = entry.getValue();            
            if (buscaInfoComprovante(recebimento.getOperacaoAsInt())) {
                Map<String, String> comprovantes = buildComprovantesPorTipo(recebimento.getComprovantes());
                // The parsing path needs an establishment cupom; without one, CORE_E03465 is
                // thrown naming the operation code.
                if (!comprovantes.isEmpty() && comprovantes.get("cupomEstabelecimento") != null) {
                    ExtratorDadosComprovante extrator = new ExtratorDadosComprovante(comprovantes.get("cupomEstabelecimento"), recebimento.getOperacaoAsInt());
                    extrator.extrair();
                    Collection<Parcela> parcelas = (Collection<Parcela>) extrator.get("PARCELAS");
                    // Parsed installments arrive sorted by due date, so desdobramento 1 is the
                    // earliest. Each keeps its printed amount, and its fee is computed from that
                    // amount.
                    if (parcelas != null && !parcelas.isEmpty()) {
                        int i = 1;
                        for (Parcela parcela : parcelas) {
                            DadosRecebimento tef = recebimento.buildClone();
                            tef.setVlrTransacao(parcela.getValor());
                            tef.setVlrTaxa(calcularTaxaAdministradora(dwfFacade, tef.getCodTipTit(), parcela.getValor()));
                            tef.setDtVencimento(parcela.getVencimento());
                            tef.setDesdobramento(BigDecimal.valueOf(i++));
                            tefs.put(tef.getNumNsu() + "_" + tef.getDesdobramento(), tef);
                        }
                    } else {
                        Timestamp dtVencimento = extrator.getTimestamp("DEBITO_EM");
                        DadosRecebimento tef = recebimento.buildClone();
                        tef.setDesdobramento(BigDecimal.ONE);
                        tef.setVlrTaxa(calcularTaxaAdministradora(dwfFacade, tef.getCodTipTit(), tef.getVlrTransacao()));
                        if (dtVencimento != null) {
                            tef.setDtVencimento(dtVencimento);
                        } else {
                            tef.setDtVencimento(calcularDtVencimento(dwfFacade, finVO.asBigDecimal("CODPARC"), tef.getCodTipTit(), recebimento.getDtTransacao()));
                        }
                        tefs.put(tef.getNumNsu() + "_" + tef.getDesdobramento(), tef);
                    }
                } else {
                    throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03465", new Exception("Não foi possível extrair os dados do comprovante para gerar o(s) financeiro(s). Operação auttar " + recebimento.getOperacao()));
                }
            } else if (recebimento.getQtdParcelas().intValue() > 1)  {
                DynamicVO tipTitVO = buscarTipoTitulo(dwfFacade, recebimento.getCodTipTit());
                boolean truncarValorParcela = "S".equals(tipTitVO.asString("TRUNCPARCELA"));
                boolean arredondarPrimeiraParcela = "S".equals(tipTitVO.asString("ARREDPRIMEIRAPARC"));
                
                BigDecimal vlrTransacaoPorParcela;
                // With TRUNCPARCELA 'S' the per-installment value is total divided by count cut to
                // 2 decimals; otherwise it is rounded to 2 decimals.
                if (truncarValorParcela) {
                    vlrTransacaoPorParcela = BigDecimalUtil.truncate(recebimento.getVlrTransacao().divide(recebimento.getQtdParcelas(), BigDecimalUtil.MATH_CTX), 2);
                } else {
                    vlrTransacaoPorParcela = BigDecimalUtil.getRounded(recebimento.getVlrTransacao().divide(recebimento.getQtdParcelas(), BigDecimalUtil.MATH_CTX), 2);
                }
                // vlrDif ends as what remains after every per-installment value is subtracted, and
                // one installment absorbs it. For 200.00 in 3, rounding gives 66.67 each and
                // vlrDif -0.01, so the adjusted installment becomes 66.66. Truncating gives 66.66
                // each and vlrDif 0.02, so it becomes 66.68.
                BigDecimal vlrDif = recebimento.getVlrTransacao();
                String chaveTefPrimeiraParcela = null;
                Timestamp dtBase = recebimento.getDtTransacao();
                for (int i = 1; i <= recebimento.getQtdParcelas().intValue(); i++) {
                    vlrDif = vlrDif.subtract(vlrTransacaoPorParcela, BigDecimalUtil.MATH_CTX);
                    DadosRecebimento tef = recebimento.buildClone();
                    // Due dates chain: each one is computed from the previous installment's date,
                    // starting at the transaction date. For a credit type with DIAVENC 0,
                    // installments fall roughly 30, 60 and 90 days out, each pushed past weekends
                    // and holidays.
                    dtBase = calcularDtVencimento(dwfFacade, finVO.asBigDecimal("CODPARC"), tef.getCodTipTit(), dtBase);
                    tef.setVlrTransacao(vlrTransacaoPorParcela);
                    tef.setVlrTaxa(calcularTaxaAdministradora(dwfFacade, tef.getCodTipTit(), vlrTransacaoPorParcela));
                    tef.setDesdobramento(BigDecimal.valueOf(i));
                    tef.setDtVencimento(dtBase);
                    // Runs on the last pass only. The difference is added to the last
                    // installment's value and the result is stored either on that installment or,
                    // with ARREDPRIMEIRAPARC 'S', on the first one. Since every installment has
                    // the same value this gives the same number. Only VLRTRANSACAO changes; the
                    // fee computed before stays as it was.
                    if((i == recebimento.getQtdParcelas().intValue()) && (vlrDif.doubleValue() != 0)) {
                        DadosRecebimento tefParcelaArredondamento = arredondarPrimeiraParcela ? tefs.get(chaveTefPrimeiraParcela) : tef;
                        tefParcelaArredondamento.setVlrTransacao(BigDecimalUtil.getRounded(tef.getVlrTransacao().add(vlrDif, BigDecimalUtil.MATH_CTX), 2));
                    }
                    String chaveTef = tef.getNumNsu() + "_" + tef.getDesdobramento();
                    tefs.put(chaveTef, tef);
                    // The first key is remembered so that the last pass can reach the first
                    // installment.
                    if(i == 1) {
                        chaveTefPrimeiraParcela = chaveTef;
                    }
                }
            } else {
                // Single installment with the full amount, due on the pre-dated date when the XML
                // sent one, and otherwise on a date computed from the transaction date.
                DadosRecebimento tef = recebimento.buildClone();
                tef.setVlrTaxa(calcularTaxaAdministradora(dwfFacade, tef.getCodTipTit(), tef.getVlrTransacao()));
                tef.setDesdobramento(BigDecimal.ONE);
                if(tef.getDtPredatado() != null) {
                    tef.setDtVencimento(tef.getDtPredatado());
                } else {
                    tef.setDtVencimento(calcularDtVencimento(dwfFacade, finVO.asBigDecimal("CODPARC"), tef.getCodTipTit(), recebimento.getDtTransacao()));
                }
                tefs.put(tef.getNumNsu() + "_" + tef.getDesdobramento(), tef);
            }
        }
        if (tefs.isEmpty()) {
            throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03466", new Exception("Não foi possível gerar a(s) parcela(s) referente ao recebimento com cartão."));
        }
        return tefs;
    }
    
    /**
     * Reads labelled fields and, for installment debits, the installment table from the plain text
     * of one establishment cupom. extrair must be called first; the getters then read the map it
     * fills. Labels are stored with spaces turned into underscores (VALOR, NUMERO_DE_PARCELAS,
     * DEBITO_EM), and "PARCELAS" holds a list of Parcela. Each instance has its own date format
     * and map.
     */
    public static class ExtratorDadosComprovante {
        private SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
        private Map<String, Object> dadosComprovante;
        private String comprovante;
        private int operacao;
        
        public ExtratorDadosComprovante(String comprovante, int operacao) {
            this.comprovante = comprovante;
            this.operacao = operacao;
            this.dadosComprovante = new HashMap<>();
        }
        
        public Object get(String nomeCampo) {
            return dadosComprovante.get(nomeCampo);
        }
        
        public String getString(String nomeCampo) {
            return (String) get(nomeCampo);
        }
        
        /**
         * Null when the field is absent.
         */
        public BigDecimal getBigDecimal(String nomeCampo) {
            String value = getString(nomeCampo);
            return buildBigDecimal(value);
        }
        
        public BigDecimal getBigDecimalOrZero(String nomeCampo) {
            return BigDecimalUtil.getValueOrZero(getBigDecimal(nomeCampo));
        }
        
        /**
         * An absent field gives 0.
         */
        public int getInt(String nomeCampo) {
            return BigDecimalUtil.getValueOrZero(getBigDecimal(nomeCampo)).intValue();
        }
        
        /**
         * Any parse failure becomes a registered CORE_E03467 IllegalStateException with the cause
         * attached. This includes an absent field, which reaches the parser as null.
         */
        public Timestamp getTimestamp(String nomeCampo) {
            try {
                return buildTimestamp(getString(nomeCampo));
            } catch (Exception ex) {
                IllegalStateException error = (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E03467", new IllegalStateException());
                error.initCause(ex);
                throw error;
            }
        }

        /**
         * Iterates over a copy of the map, so a later extrair can clear and refill it while a
         * caller is still iterating.
         */
        public Iterator<Map.Entry<String, Object>> iterator() {
            Map<String, Object> clone = new HashMap<>(dadosComprovante);
            return clone.entrySet().iterator();
        }
        
        /**
         * Clears the map on each call. Plain debit, voucher, pre-dated debit and credit operations
         * read only the labelled fields. The two installment-debit operations also read the table.
         * Any other code, cancellation and administrative included, throws CORE_E05657.
         */
        public void extrair() throws Exception {
            dadosComprovante.clear();
            switch (operacao) {
                case DEBITO:
                case DEBITO_PREDATADO:
                case DEBITO_VOUCHER:
                case CREDITO_A_VISTA:
                case CREDITO_PARCELADO_LOGISTA:
                case CREDITO_PARCELADO_ADMINISTRADORA:
                    extrairCampos();
                    break;
                case DEBITO_PARCELADO:
                case DEBITO_PARCELADO_PARCELA_VISTA:
                    extrairCampos();
                    extrairParcelas();
                    break;
                default:
                    throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E05657", new Exception("Tipo de operação não implementada."));
            }
        }

        /**
         * Stores each label found; when a label appears twice the later value wins. "VALOR:
         * 1.234,56" stores VALOR as "1.234,56".
         */
        private void extrairCampos() {
            Matcher mComp = DADOS_PATTERN.matcher(comprovante);
            while (mComp.find()) {
                String nomeCampo = StringUtils.getNullAsEmpty(mComp.group(1));
                String valorCampo = StringUtils.getEmptyAsNull(mComp.group(2));
                Matcher mEspacoBranco = ESPACO_PATTERN.matcher(nomeCampo);
                nomeCampo = mEspacoBranco.replaceAll("_");
                
                dadosComprovante.put(nomeCampo, valorCampo);
            }
        }
        
        /**
         * Reads NUMERO_DE_PARCELAS first; 0 when absent, in which case no rows are read. After
         * each header line it consumes up to that many following lines, and a line that fails
         * PARCELA_PATTERN still counts toward the limit. A row "1.234,56" followed by a
         * day/month/year date yields a Parcela of 1234.56 due that day.
         */
        private void extrairParcelas() throws Exception {
            Collection<Parcela> parcelas = new ArrayList<>();
            int numParcelas = getInt("NUMERO_DE_PARCELAS");

            // Consumed rows are taken from the same iterator, so they are not rescanned as
            // possible headers.
            Collection<String> linhas = Arrays.asList(comprovante.split("\n"));
            for (Iterator<String> it = linhas.iterator(); it.hasNext();) {
                String linha = it.next();
                Matcher m = PARCELAS_PATTERN.matcher(linha);
                if (m.find()) {
                    int i = 0;
                    while (i++ < numParcelas && it.hasNext()) {
                        String parcela = it.next();
                        m = PARCELA_PATTERN.matcher(parcela);
                        if (m.find()) {
                            String valor = StringUtils.getNullAsEmpty(m.group(1));
                            String vencimento = StringUtils.getEmptyAsNull(m.group(2));
                            parcelas.add(new Parcela(buildBigDecimal(valor), buildTimestamp(vencimento)));
                        }
                    }
                }
            }
            
            // Sorted by due date so that gerarTEFPorDadosRecebimento numbers installments in date
            // order. Every Parcela has a date here, because PARCELA_PATTERN requires group 2.
            Collections.sort((List<Parcela>) parcelas, new Comparator<Parcela>() {
                @Override
                public int compare(Parcela p1, Parcela p2) {
                    return p1.getVencimento().compareTo(p2.getVencimento());
                }
            });

            dadosComprovante.put("PARCELAS", parcelas);
        }
        
        /**
         * Parses day/month/year with this instance's format; a null or unparsable text throws.
         */
        private Timestamp buildTimestamp(String text) throws Exception {
            return new Timestamp(sdf.parse(text).getTime());
        }
        
        /**
         * Tries the text as it is first. If BigDecimalUtil.valueOf throws NumberFormatException,
         * it retries after removing each '.' and turning ',' into '.', so "1.234,56" becomes
         * "1234.56". Null gives null.
         */
        private BigDecimal buildBigDecimal(String value) {
            BigDecimal newValue = null;
            if (value != null) {
                try {
                    newValue = BigDecimalUtil.valueOf(value);                
                } catch (NumberFormatException e) {
                    newValue = BigDecimalUtil.valueOf(value.replace(".", "").replace(",", "."));
                }
            }
            return newValue;
        }
    }
    
    /**
     * Amount and due date of one installment read from the cupom; both are set once in the
     * constructor.
     */
    private static class Parcela {
        private BigDecimal valor;
        private Timestamp vencimento;

        public Parcela(BigDecimal valor, Timestamp vencimento) {
            this.valor = valor;
            this.vencimento = vencimento;
        }

        public BigDecimal getValor() {
            return valor;
        }

        public Timestamp getVencimento() {
            return vencimento;
        }
    }
    
    /**
     * Decides whether installments come from parsing the cupom. This happens only with no gateway
     * or gateway 1, and only for pre-dated debit and the two installment-debit operations; every
     * other case takes the computed paths in gerarTEFPorDadosRecebimento.
     */
    private static boolean buscaInfoComprovante(int operacao) throws Exception {
        if (!usaGateway() || (getGateway() == 1)) {
            switch (operacao) {                
            case DEBITO_PREDATADO:
            case DEBITO_PARCELADO:
            case DEBITO_PARCELADO_PARCELA_VISTA:
                return true;
            default:
                return false;
            }
        } else {
            return false;
        }
    }

	/**
	 * Same as the five-argument form, with the business-day adjustment on.
	 */
	public static Timestamp calcularDtVencimento(EntityFacade dwfFacade, BigDecimal codParc,  BigDecimal codTipTit, Timestamp dtBase) throws Exception {
		return calcularDtVencimento(dwfFacade, codParc,  codTipTit, dtBase, true);
	}

    /**
     * Derives a due date from dtBase using the title type. With DIAVENC above zero and TIPVENC
     * 'F', the date moves to that day of the month, clamped to the month's length, and credit
     * operations move one month ahead first. With DIAVENC above zero and another TIPVENC, that
     * many days are added. With DIAVENC zero, debit adds 1 day, credit adds 30, and any other
     * operation stays on dtBase. OPERACAOCTF must be set, or CORE_E05658 is thrown.
     */
    public static Timestamp calcularDtVencimento(EntityFacade dwfFacade, BigDecimal codParc,  BigDecimal codTipTit, Timestamp dtBase, boolean calcDtUtil) throws Exception {
        DynamicVO tipTitVO = buscarTipoTitulo(dwfFacade, codTipTit);
        int diaVencimento = tipTitVO.asInt("DIAVENC");
		boolean diaFixo = "F".equals(tipTitVO.asString("TIPVENC")); 
        // TIPVENC - Tipo de Vencimento: F - Fixo
        if(StringUtils.isEmpty(tipTitVO.asString("OPERACAOCTF"))) {
            throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E05658", new Exception("Campo OPERACAOCTF não configurado para o tipo de título: " + tipTitVO.asString("DESCRTIPTIT")));
        }
        // Integer.valueOf throws NumberFormatException when OPERACAOCTF is not numeric.
        int operacaoTEF = Integer.valueOf(tipTitVO.asString("OPERACAOCTF"));
        boolean ehDebito = isDebito(operacaoTEF);
        boolean ehCredito = isCredito(operacaoTEF);

        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(dtBase.getTime());

        if (diaVencimento > 0) {
			// Example with DIAVENC 10 fixed and a base on day 20: a credit goes to next month and
			// then to day 10 of it. A debit goes to day 10 of the base month, which is before the
			// base, so it is reset to dtBase below.
			if (diaFixo) {
				if(ehCredito) {
					c.add(Calendar.MONTH, + 1);
				}
				setMaxMinDay(c, diaVencimento);				
			} else {
				c.add(Calendar.DAY_OF_MONTH, diaVencimento);
			}
	        Timestamp dtVenc = new Timestamp(c.getTimeInMillis());
			
			// Only the fixed-day debit case can land before dtBase, since adding a month or a
			// positive number of days moves forward. Setting the day keeps the time of day, and
			// the comparison includes it.
			if(dtVenc.before(dtBase)) {
				c.setTimeInMillis(dtBase.getTime());
			}
        } else if (ehDebito) {
            c.add(Calendar.DAY_OF_MONTH, +1);
        } else if (ehCredito) {
            c.add(Calendar.DAY_OF_MONTH, +30);
        }

		// Each pass moves one day and re-checks, so a due date falling on a Friday holiday lands
		// on the next Monday that is not itself a holiday.
		if (calcDtUtil) {
			while (!isDiaUtil(c, codParc)) {
				c.add(Calendar.DAY_OF_MONTH, + 1);
			}
		}

        return new Timestamp(c.getTimeInMillis());
    }

    /**
     * Debit family: plain, pre-dated, both installment kinds and voucher.
     */
    public static boolean isDebito(int operacao) {
        switch (operacao) {
            case DEBITO:
            case DEBITO_PREDATADO:
            case DEBITO_PARCELADO:
            case DEBITO_PARCELADO_PARCELA_VISTA:
            case DEBITO_VOUCHER:
                return true;
            default:
                return false;
        }
    }

    public static boolean isDebitoParcelado(int operacao) {
        return operacao == DEBITO_PARCELADO;
    }

    public static boolean isDebitoPredatado(int operacao) {
        return operacao == DEBITO_PREDATADO;
    }

    /**
     * Credit family: cash credit and both installment credits. calcularDtVencimento uses it to
     * pick the +30 day or next-month rule.
     */
    public static boolean isCredito(int operacao) {
        switch (operacao) {
            case CREDITO_A_VISTA:
            case CREDITO_PARCELADO_LOGISTA:
            case CREDITO_PARCELADO_ADMINISTRADORA:
                return true;
            default:
                return false;
        }
    }

    public static boolean isCreditoParcelado(int operacao) {
        switch (operacao) {
            case CREDITO_PARCELADO_LOGISTA:
            case CREDITO_PARCELADO_ADMINISTRADORA:
                return true;
            default:
                return false;
        }
    }

    public static boolean isOperacaoAdminstrativa(int operacao) {
        return operacao == OPERACAO_ADMINISTRATIVA;
    }

    public static boolean isCancelamento(int operacao) {
        return operacao == CANCELAMENTO;
    }

    /**
     * A business day is one that TimeUtils does not report as a weekend and FeriadoUtil does not
     * report as a holiday for partner codParc.
     */
    private static boolean isDiaUtil(Calendar cal, BigDecimal codParc) throws Exception {
        Timestamp dtVencimento = new Timestamp(cal.getTimeInMillis());
        return !TimeUtils.isWeekend(cal.getTimeInMillis()) && !FeriadoUtil.isFeriado("N", dtVencimento, codParc, null);		
    }
    
    /**
     * Clamps the wanted day into the month in c before setting it: 31 becomes 30 in a 30-day month
     * and 28 in a 28-day February. Without this, a lenient Calendar would roll the date into the
     * next month.
     */
    private static void setMaxMinDay(Calendar c, int diaVencimento) {

		int maxDayOfMoth = c.getActualMaximum(Calendar.DAY_OF_MONTH);
		int minDayOfMoth = c.getActualMinimum(Calendar.DAY_OF_MONTH);
		
		if(diaVencimento > maxDayOfMoth) {
			diaVencimento = maxDayOfMoth;
		}
		
		if(diaVencimento < minDayOfMoth) {
			diaVencimento = minDayOfMoth;
		}

		c.set(Calendar.DAY_OF_MONTH, diaVencimento);
	}

    /**
     * Fee = amount × CARTAOTAXA / 100, rounded to 2 decimals; a title type without a rate gives 0.
     * For 150.00 at 2.5 the fee is 3.75. vlrTransacao must be non-null.
     */
    private static BigDecimal calcularTaxaAdministradora(EntityFacade dwfFacade, BigDecimal codTipTit, BigDecimal vlrTransacao) throws Exception {
        DynamicVO tipoTituloVO = buscarTipoTitulo(dwfFacade, codTipTit);
        BigDecimal taxa = tipoTituloVO.asBigDecimalOrZero("CARTAOTAXA");
        return BigDecimalUtil.getRounded(vlrTransacao.multiply(taxa).divide(new BigDecimal(100)), 2);
    }
    
    /**
     * True when the title type's FASTBAIXA is 'S'.
     */
    public static boolean isBaixaAutomatica(EntityFacade dwfFacade, BigDecimal codTipTit) throws Exception {
        DynamicVO tipoTituloVO = buscarTipoTitulo(dwfFacade, codTipTit);
        return "S".equals(tipoTituloVO.asString("FASTBAIXA"));
    }

    /**
     * Caches the title type in a JapeSession property named after this class and the code.
     * Repeated calls in one session, such as one per installment for fees and due dates, then hit
     * the database once. The same VO instance goes to each later caller, so a change made to it is
     * seen by them. A lookup that yields null leaves null in the cache and is retried on the next
     * call.
     */
    public static DynamicVO buscarTipoTitulo(EntityFacade dwfFacade, BigDecimal codTipTit) throws Exception {
    	String cacheKey = RecebimentoComCartaoHelper.class.getName() + ":buscarTipoTitulo_cache@" + codTipTit;
    	
    	DynamicVO tipTitVO = (DynamicVO) JapeSession.getProperty(cacheKey);
    	
    	if(tipTitVO == null) {
            tipTitVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("TipoTitulo", new Object[]{codTipTit});
            JapeSession.putProperty(cacheKey, tipTitVO); 
    	}
        
    	return tipTitVO;
    }
    
    /**
     * Uncached lookup of the same entity as buscarTipoTitulo, so it sees changes made after the
     * cache was filled.
     */
    public static DynamicVO buscarTitulo(EntityFacade dwfFacade, BigDecimal codTipTit) throws Exception {
        DynamicVO tipTitVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("TipoTitulo", new Object[]{codTipTit});
        return tipTitVO;
    }
    
    /**
     * Counts as confirming when the confirmation response is non-empty.
     */
    public static void logCancelamento(DadosRecebimento recebimento) throws Exception {
        monitoria(recebimento, StringUtils.getEmptyAsNull(recebimento.getRetornoConfirmacao()) != null, 2);
    }

    public static void logCancelamento(DadosRecebimento recebimento, boolean confirmando) throws Exception {
        monitoria(recebimento, confirmando, 2);
    }
    
    public static void logRecebimento(DadosRecebimento recebimento, boolean confirmando) throws Exception {
        monitoria(recebimento, confirmando, 1);
    }
    
    /**
     * Writes one MonitoriaTEF row with operation 1 for a receipt or 2 for a cancellation. The row
     * carries the NSU without leading zeros, the request and response as char arrays, and the
     * database session's OS user, machine and program when the session query returns a row.
     * Exceptions inside the try are printed and swallowed, so an audit failure does not reach the
     * caller. It sets the monitoria JapeSession property to true first and does not reset it.
     */
    private static void monitoria(DadosRecebimento recebimento, boolean confirmando, int operacao) throws Exception {
        JdbcWrapper jdbc = null;
        NativeSql natSql = null;
        ResultSet rs = null;
        JapeSession.putProperty("br.com.meldaria.mge.tef.monitoria", true);
        try {
            JapeWrapper monitoriaDAO = JapeFactory.dao("MonitoriaTEF");
            FluidCreateVO monitoriaFco = monitoriaDAO.create();
            monitoriaFco.set("CODUSU", AuthenticationInfo.getCurrent().getUserID());
            monitoriaFco.set("GATEWAY", getGatewayAsString());
            monitoriaFco.set("DESFAZIMENTO", recebimento.isDesfazimento() ? "S" : "N");
            monitoriaFco.set("CONFIRMACAO", confirmando ? "S" : "N");
            monitoriaFco.set("RESPONSE", StringUtils.getNullAsEmpty(recebimento.getRetornoSolicitacao()).toCharArray());
            monitoriaFco.set("REQUEST", StringUtils.getNullAsEmpty(recebimento.getRequisicaoSolicitacao()).toCharArray());
            monitoriaFco.set("NUMNSU", StringUtils.getNullAsEmpty(recebimento.getNumNsuNotLeftPadZero()));
            monitoriaFco.set("OPERACAO", BigDecimalUtil.valueOf(operacao));

            jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
            jdbc.openSession();
            natSql = new NativeSql(jdbc);
            // The session-info query depends on the database. The Oracle branch reads V$SESSION
            // for the current session id, and the other branch reads the system process table for
            // the current SPID. Both alias their columns to OSUSER, MACHINE and PROGRAM.
            if (jdbc.isOracle()) {
                natSql.appendSql("SELECT "
                        + " SUBSTR(OSUSER,1,30) AS OSUSER,"
                        + " SUBSTR(MACHINE,1,64) AS MACHINE, "
                        + "PROGRAM "
                        + " FROM V$SESSION "
                        + "WHERE AUDSID = USERENV('SESSIONID') ");
            } else {
                natSql.appendSql("SELECT SUBSTRING(program_name,1,30) AS PROGRAM, SUBSTRING(nt_username,1,30) AS OSUSER, hostname AS MACHINE FROM MASTER.DBO.SYSPROCESSES (NOLOCK) WHERE SPID = @@SPID ");
            }
            rs = natSql.executeQuery();
            if (rs.next()) {
                monitoriaFco.set("NT_USERNAME", rs.getString("OSUSER"));
                monitoriaFco.set("HOSTNAME", rs.getString("MACHINE"));
                monitoriaFco.set("PROGRAMA", rs.getString("PROGRAM"));
            }
            monitoriaFco.save();
        } catch (Exception e) {
            System.out.println("[RecebimentoComCartaoHelper] Erro ao gravar monitoria da transação (TEF). Veja o erro: " + e.getMessage());
        } finally {
            JdbcWrapper.closeSession(jdbc);
            if (natSql != null) {
                natSql.close();
            }
            if (rs != null) {
                rs.close();
            }
        }
    }
    
    /**
     * Codes 2 and 3 get their own labels; every other code, 0 and 1 included, is logged under the
     * third label.
     */
    private static String getGatewayAsString() throws Exception {
        if (isPayGo()) {
            return "paygo";
        } else if (isSiTef()) {
            return "sitef";
        } else {
            return "auttar";
        }
    }

    /**
     * Builds a DadosRecebimento from the client's XML receipt element. RETORNO is kept raw as the
     * response and, cut down to its cupom arrays, as comprovantes. For gateway 3 the brand code is
     * translated through TSIBTEF and the network comes from CODREDEADQUIRENTE instead of
     * REDEADQUIRENTE. userID becomes CODUSU.
     */
    public static DadosRecebimento buildDadosRecebimento(Element elem, BigDecimal userID) throws Exception {
        String retorno = XMLUtils.getContentChildAsString(elem, "RETORNO");
        DadosRecebimento recebimento = new DadosRecebimento();
        recebimento.setOperacao(XMLUtils.getContentChildAsString(elem, "OPERACAO"));
        recebimento.setAutorizacao(XMLUtils.getContentChildAsString(elem, "CODAPROVACAO"));

        if (isSiTef()) {
            recebimento.setBandeira(getBandeiraTef(XMLUtils.getContentChildAsString(elem, "BANDEIRA")));
            recebimento.setRede(XMLUtils.getContentChildAsString(elem, "CODREDEADQUIRENTE"));
        } else {
            recebimento.setBandeira(XMLUtils.getContentChildAsString(elem, "BANDEIRA"));
            recebimento.setRede(XMLUtils.getContentChildAsString(elem, "REDEADQUIRENTE"));
        }
        recebimento.setCartao(XMLUtils.getContentChildAsString(elem, "CARTAO"));
        recebimento.setCodControle(XMLUtils.getContentChildAsString(elem, "CODCONTROLE"));
        recebimento.setDtTransacao(TimeUtils.buildTimestamp(XMLUtils.getContentChildAsString(elem, "DTTRANSACAO")));
        // comprovantes must be set before the NSU is chosen, because getStoneId reads them.
        recebimento.setComprovantes(buildComprovantes(retorno));
        // For gateway 2 the NSU is the ID read from the establishment cupom. When none is found it
        // falls back to NSUCTF, as every other gateway uses.
        String numNsu = isPayGo() ? getStoneId(recebimento.getComprovantes()) : XMLUtils.getContentChildAsString(elem, "NSUCTF");
        recebimento.setNumNsu(numNsu != null ? numNsu : XMLUtils.getContentChildAsString(elem, "NSUCTF"));
        recebimento.setNumCv(XMLUtils.getContentChildAsString(elem, "NSUAUTORIZADORA"));
        recebimento.setVlrTransacao(XMLUtils.getContentChildAsBigDecimal(elem, "VLRTRANSACAO"));
        recebimento.setQtdParcelas(XMLUtils.getContentChildAsBigDecimal(elem, "QTDPARCELAS"));
        recebimento.setCodTipTit(XMLUtils.getContentChildAsBigDecimal(elem, "CODTIPTIT"));
        recebimento.setRequisicaoSolicitacao(XMLUtils.getContentChildAsString(elem, "REQUISICAO"));
        recebimento.setRetornoSolicitacao(retorno);
        recebimento.setRequisicaoConfirmacao(XMLUtils.getContentChildAsString(elem, "REQUISICAOCONFIRMACAO"));
        recebimento.setRetornoConfirmacao(XMLUtils.getContentChildAsString(elem, "RETORNOCONFIRMACAO"));
        recebimento.setHostName(XMLUtils.getContentChildAsString(elem, "HOSTNAME"));
        recebimento.setDtPredatado(XMLUtils.getContentChildAsTimeStamp(elem, "DTPREDATADO"));
        recebimento.setIdentificacao(XMLUtils.getContentChildAsBigDecimal(elem, "IDENTIFICACAOTEF"));
        recebimento.setCodUsu(userID);
        return recebimento;
    }

    /**
     * Looks up the brand by its TSIBTEF code and returns BANDEIRA and TIPO joined by a space and
     * upper-cased. Failing that, it looks for a row whose joined label equals the input. If
     * neither matches, the input is returned unchanged.
     */
    private static String getBandeiraTef(String bandeira) throws Exception {
        String result = NativeSql.getString("upper(concatstr(BANDEIRA, concatstr(' ', TIPO)))", "TSIBTEF", "CODIGO = ?", new Object[]{bandeira});
        if (result == null) {
            result = NativeSql.getString("upper(concatstr(BANDEIRA, concatstr(' ', TIPO)))", "TSIBTEF", "upper(concatstr(BANDEIRA, concatstr(' ', TIPO))) = ?", new Object[]{bandeira});
        }
        return result != null ? result : bandeira;
    }

    /**
     * Asks the client to take the card payment before approval. Requires card receipt on, a
     * service context with the event registered, STATUSNOTA 'L', and a note that ComercialUtils
     * reports as NFE or NFSE and not yet approved. When getParcelaAReceber finds a title, it sends
     * a parcela element with NUFIN, plus CODTIPTIT when the title type has OPERACAOCTF, and
     * returns true; otherwise it returns false.
     */
    public static boolean addReceberAntesAprovarClientEvent(DynamicVO cabVO) throws Exception {
        ServiceContext ctx = ServiceContext.getCurrent();        
        if (usaRecebimentoComCartao() && ctx != null && ctx.clientEventIsRegistered(RECEBER_CARTAO_ANTES_APROVAR) 
                && "L".equals(cabVO.asString("STATUSNOTA")) && (ComercialUtils.ehNFE(cabVO) && !ComercialUtils.ehNFEAprovada(cabVO) || ComercialUtils.ehNFSE(cabVO) && !ComercialUtils.ehNFSEAprovada(cabVO))) {
            BigDecimal nuFin = getParcelaAReceber(cabVO.asBigDecimal("NUNOTA"));
            if (nuFin.compareTo(BigDecimal.ZERO) > 0) {
                DynamicVO finVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("Financeiro", new Object[]{nuFin});
                DynamicVO tipTitVO = finVO.asDymamicVO("TipoTitulo");
                Element parcela = new Element("parcela");
                XMLUtils.addContentElement(parcela, "NUFIN", finVO.asBigDecimal("NUFIN"));
                if (tipTitVO.asString("OPERACAOCTF") != null) {
                    XMLUtils.addContentElement(parcela, "CODTIPTIT", finVO.asBigDecimal("CODTIPTIT"));
                }
                ctx.addClientEvent(RECEBER_CARTAO_ANTES_APROVAR, parcela);
                return true;
            }
        }
        return false;
    }

    /**
     * Counterpart of the event above. Under the same conditions it fires only when no title is
     * left to receive (result 0), sending an empty event element and returning true.
     */
    public static boolean addAprovarNotaAposRecebimentoClientEvent(DynamicVO cabVO) throws Exception {
        ServiceContext ctx = ServiceContext.getCurrent();        
        if (usaRecebimentoComCartao() && ctx != null && ctx.clientEventIsRegistered(APROVAR_NOTA_APOS_RECEBIMENTO) 
                && "L".equals(cabVO.asString("STATUSNOTA")) && (ComercialUtils.ehNFE(cabVO) && !ComercialUtils.ehNFEAprovada(cabVO) || ComercialUtils.ehNFSE(cabVO) && !ComercialUtils.ehNFSEAprovada(cabVO))) {
            BigDecimal parcela = getParcelaAReceber(cabVO.asBigDecimal("NUNOTA"));
            if (parcela.compareTo(BigDecimal.ZERO) == 0) {
                ctx.addClientEvent(APROVAR_NOTA_APOS_RECEBIMENTO, new Element("event"));
                return true;
            }
        }
        return false;
    }

    /**
     * Runs the SQL resource stored next to this class with NUNOTA and returns NUFIN from the first
     * row. There is no row, or the value is null, gives zero, which callers read as nothing left
     * to receive.
     */
    public static BigDecimal getParcelaAReceber(BigDecimal nuNota) throws Exception {
        JdbcWrapper jdbc = null;
        NativeSql queParcelas = null;
        try {
            jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
            jdbc.openSession();

            queParcelas = new NativeSql(jdbc);
            queParcelas.loadSql(RecebimentoComCartaoHelper.class, "RecebimentoComCartaoHelper_queParcelasRecebimento.sql");
            queParcelas.setNamedParameter("NUNOTA", nuNota);

            ResultSet rs = null;

            try {
                rs = queParcelas.executeQuery();
                if (rs.next()) {
                    return BigDecimalUtil.getValueOrZero(rs.getBigDecimal("NUFIN"));
                }
            } finally {
                JdbcUtils.closeResultSet(rs);
            }
        } finally {
            NativeSql.releaseResources(queParcelas);
            JdbcWrapper.closeSession(jdbc);
        }
        return BigDecimal.ZERO;
    }

    /**
     * Returns false only while card receipt is on and the title's note is an NFE or NFSE not yet
     * approved. A title without a note, or with the feature off, gets true.
     */
    public static boolean podePreencherNossoNum(DynamicVO finVO) throws Exception {
        if (usaRecebimentoComCartao() && finVO.asBigDecimalOrZero("NUNOTA").compareTo(BigDecimal.ZERO) > 0) {
            DynamicVO cabVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[]{finVO.asBigDecimal("NUNOTA")});
            if (ComercialUtils.ehNFE(cabVO) && !ComercialUtils.ehNFEAprovada(cabVO)) {
                return false;
            } else if (ComercialUtils.ehNFSE(cabVO) && !ComercialUtils.ehNFSEAprovada(cabVO)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Prints the TEF fields to stdout when mgefin.log.detalhado.tef is on. CONFIRMADO is derived
     * as in gravarTGFTEF, so the log matches what is written.
     */
    public static void logDetalhadoRecebimento(BigDecimal nufin, String metodo, DadosRecebimento tef) throws Exception {
        if (MGECoreParameter.getParameterAsBoolean("mgefin.log.detalhado.tef")) {
            StringBuilder sb = new StringBuilder();
            sb.append("[RecebimentoComCartaoHelper]").append("\n");
            if(nufin != null) {
            	sb.append(" NUFIN: ").append(nufin).append("\n");
            }
            sb.append(metodo).append("\n");
            sb.append("AUTORIZACAO: ").append(StringUtils.getNullAsEmpty(tef.getAutorizacao())).append("\n");
            sb.append("VLRTRANSACAO: ").append(StringUtils.getNullAsEmpty(tef.getVlrTransacao())).append("\n");
            sb.append("VLRTAXA: ").append(StringUtils.getNullAsEmpty(tef.getVlrTaxa())).append("\n");
            sb.append("DTTRANSACAO: ").append(StringUtils.getNullAsEmpty(tef.getDtTransacao())).append("\n");
            sb.append("NUMNSU: ").append(StringUtils.getNullAsEmpty(tef.getNumNsu())).append("\n");
            sb.append("BANDEIRA: ").append(StringUtils.getNullAsEmpty(tef.getBandeira())).append("\n");
            sb.append("DESDOBRAMENTO: ").append(StringUtils.getNullAsEmpty(tef.getDesdobramento())).append("\n");
            sb.append("CODUSU: ").append(StringUtils.getNullAsEmpty(tef.getCodUsu())).append("\n");
            sb.append("PROCESSO: ").append(PROCESSO).append("\n");
            sb.append("CONFIRMADO: ").append(StringUtils.getEmptyAsNull(tef.getRetornoConfirmacao()) != null ? "S" : "N").append("\n");
            sb.append("NOMEREDE: ").append(StringUtils.getNullAsEmpty(tef.getRede())).append("\n");
            sb.append("OPERACAOTEF: ").append(StringUtils.getNullAsEmpty(tef.getOperacao())).append("\n");
            sb.append("IDENTIFICACAOTEF: ").append(StringUtils.getNullAsEmpty(tef.getIdentificacao())).append("\n");
            System.out.println(sb.toString());
        }
    }
    
    /**
     * A failure reading the parameter is printed and treated as off, so printing goes on without
     * the escape sequence.
     */
    private static boolean isCorteBematechEnabled() {
        boolean isCorteBematech;
        try {
            isCorteBematech = MGECoreParameter.getParameterAsBoolean("mgefin.ativar.corte.bematech");
        } catch (Exception e) {
            isCorteBematech = false;
            e.printStackTrace();
        }

        return isCorteBematech;
    }
    
    /**
     * Returns null when CODTIPOPER is zero or absent. With DHTIPOPER set it loads that exact
     * version by composite key. Without it, it takes the first TipoOperacao with that code that
     * the finder returns, whichever version that is.
     */
    private static DynamicVO buscarTipoOperacaoFin(EntityFacade dwfFacade, DynamicVO finVO) throws Exception {
        DynamicVO topVO = null;
        if (finVO.asBigDecimalOrZero("CODTIPOPER").compareTo(BigDecimal.ZERO) > 0) {
            if (finVO.asTimestamp("DHTIPOPER") != null) {
                topVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("TipoOperacao", new Object[]{finVO.asBigDecimal("CODTIPOPER"), finVO.asTimestamp("DHTIPOPER")});
            } else {
                Collection<DynamicVO> tops = dwfFacade.findByDynamicFinderAsVO(new FinderWrapper("TipoOperacao", "this.CODTIPOPER = ?", new Object[]{finVO.asBigDecimal("CODTIPOPER")}));
                if (!tops.isEmpty()) {
                    topVO = tops.iterator().next();
                }
            }
        }
        return topVO;
    }

    /**
     * Mutable holder for one card transaction as read from the client. After cloning in
     * gerarTEFPorDadosRecebimento, it also holds each installment with its own amount, fee, due
     * date and desdobramento.
     */
    public static class DadosRecebimento {
        private BigDecimal nuFin;
        private BigDecimal nuReneg;
    	private BigDecimal nuAcerto;
        private BigDecimal codUsu;
        private BigDecimal codTipTit;
        private BigDecimal desdobramento;
        private String operacao;
        private BigDecimal qtdParcelas;
        private String numNsu;
        private String numCv;
        private BigDecimal vlrTransacao;
        private BigDecimal vlrTaxa;
        private Timestamp dtTransacao;
        private Timestamp dtVencimento;
        private String autorizacao;
        private String rede;
        private String bandeira;
        private String cartao;
        private String codControle;
        private String comprovantes;
        private String requisicaoSolicitacao;
        private String retornoSolicitacao;
        private String requisicaoConfirmacao;
        private String retornoConfirmacao;
        private boolean desfazimento;
        private String hostName;
        private Timestamp dtPredatado;
        private BigDecimal identificacao;
        /**
         * Starts empty; it becomes null only if setNuFinParcelas is given null.
         */
        private Collection<BigDecimal> nuFinParcelas = new ArrayList<>();

        /**
         * Copies every field. nuFinParcelas gets a new list so that installments do not share one,
         * while the Timestamp fields stay shared references.
         */
        public DadosRecebimento buildClone() {
            DadosRecebimento clone = new DadosRecebimento();
            clone.nuFin = nuFin;
            clone.nuReneg = nuReneg;
            clone.nuAcerto = nuAcerto;
            clone.codUsu = codUsu;
            clone.codTipTit = codTipTit;
            clone.desdobramento = desdobramento;
            clone.operacao = operacao;
            clone.qtdParcelas = qtdParcelas;
            clone.numNsu = numNsu;
            clone.numCv = numCv;
            clone.vlrTransacao = vlrTransacao;
            clone.vlrTaxa = vlrTaxa;
            clone.dtTransacao = dtTransacao;
            clone.dtVencimento = dtVencimento;
            clone.autorizacao = autorizacao;
            clone.rede = rede;
            clone.bandeira = bandeira;
            clone.cartao = cartao;
            clone.codControle = codControle;
            clone.comprovantes = comprovantes;
            clone.requisicaoSolicitacao = requisicaoSolicitacao;
            clone.retornoSolicitacao = retornoSolicitacao;
            clone.requisicaoConfirmacao = requisicaoConfirmacao;
            clone.retornoConfirmacao = retornoConfirmacao;
            clone.desfazimento = desfazimento;
            clone.hostName = hostName;
            clone.dtPredatado = dtPredatado;
            clone.identificacao = identificacao;
            clone.nuFinParcelas = new ArrayList<>(nuFinParcelas);
            return clone;
        }

        public BigDecimal getNuFin() {
            return nuFin;
        }

        public void setNuFin(BigDecimal nuFin) {
            this.nuFin = nuFin;
        }
        
        public BigDecimal getNuReneg() {
			return nuReneg;
		}
        
        public void setNuReneg(BigDecimal nuReneg) {
			this.nuReneg = nuReneg;
		}
        
        public BigDecimal getNuAcerto() {
			return nuAcerto;
		}
        
        public void setNuAcerto(BigDecimal nuAcerto) {
			this.nuAcerto = nuAcerto;
		}

        public BigDecimal getCodUsu() {
            return codUsu;
        }

        public void setCodUsu(BigDecimal codUsu) {
            this.codUsu = codUsu;
        }

        public BigDecimal getCodTipTit() {
            return codTipTit;
        }

        public void setCodTipTit(BigDecimal codTipTit) {
            this.codTipTit = codTipTit;
        }
        
        public BigDecimal getDesdobramento() {
            return desdobramento;
        }

        public void setDesdobramento(BigDecimal desdobramento) {
            this.desdobramento = desdobramento;
        }

        /**
         * A null, empty or non-numeric operation gives 0, which matches none of the operation
         * constants. parseInt throws NumberFormatException for the null produced by
         * getEmptyAsNull, and that is caught here.
         */
        public int getOperacaoAsInt() {
        	try {
            	return Integer.parseInt(StringUtils.getEmptyAsNull(operacao));
        	} catch (NumberFormatException e) {
        		return 0;
        	}
        }
        
        public String getOperacao() {
            return operacao;
        }

        public void setOperacao(String operacao) {
            this.operacao = operacao;
        }

        public BigDecimal getQtdParcelas() {
            return qtdParcelas;
        }

        public void setQtdParcelas(BigDecimal qtdParcelas) {
            this.qtdParcelas = qtdParcelas;
        }
        
        /**
         * Zero-padded to 15 characters ("123" becomes "000000000000123"), the form
         * confirmarRecebimento uses to match TEF.NUMNSU.
         */
        public String getNumNsuLeftPadZero() {
            return numNsu != null ? StringUtils.padl(numNsu, 15, '0') : null;
        }
        
        /**
         * Strips leading zeros: "000123" gives "123", and "000" gives "".
         */
        public String getNumNsuNotLeftPadZero() {
            return numNsu != null ? numNsu.replaceFirst("0*", "") : null;
        }
        
        public String getNumNsu() {
            return numNsu;
        }

        public void setNumNsu(String numNsu) {
            this.numNsu = numNsu;
        }

        public String getNumCv() {
            return numCv;
        }

        public void setNumCv(String numCv) {
            this.numCv = numCv;
        }
        
        public BigDecimal getVlrTransacao() {
            return vlrTransacao;
        }

        public void setVlrTransacao(BigDecimal vlrTransacao) {
            this.vlrTransacao = vlrTransacao;
        }

        public BigDecimal getVlrTaxa() {
            return vlrTaxa;
        }

        public void setVlrTaxa(BigDecimal vlrTaxa) {
            this.vlrTaxa = vlrTaxa;
        }

        public Timestamp getDtTransacao() {
            return dtTransacao;
        }

        public void setDtTransacao(Timestamp dtTransacao) {
            this.dtTransacao = dtTransacao;
        }

        public Timestamp getDtVencimento() {
            return dtVencimento;
        }

        public void setDtVencimento(Timestamp dtVencimento) {
            this.dtVencimento = dtVencimento;
        }
        
        public String getAutorizacao() {
            return autorizacao;
        }
        
        /**
         * Same 15-character zero padding as the NSU.
         */
        public String getAutorizacaoLeftPadZero() {
            return autorizacao != null ? StringUtils.padl(autorizacao, 15, '0') : null;
        }

        public void setAutorizacao(String autorizacao) {
            this.autorizacao = autorizacao;
        }
        
        public String getRede() {
            return rede;
        }

        public void setRede(String rede) {
            this.rede = rede;
        }

        public String getBandeira() {
            return bandeira;
        }
        
        public void setBandeira(String bandeira) {
            this.bandeira = bandeira;
        }

        public String getCartao() {
            return cartao;
        }

        public void setCartao(String cartao) {
            this.cartao = cartao;
        }

        public String getCodControle() {
            return codControle;
        }

        public void setCodControle(String codControle) {
            this.codControle = codControle;
        }

        public String getComprovantes() {
            return comprovantes;
        }

        public void setComprovantes(String comprovantes) {
            this.comprovantes = comprovantes;
        }
        
        public String getRequisicaoSolicitacao() {
            return requisicaoSolicitacao;
        }

        public void setRequisicaoSolicitacao(String requisicaoSolicitacao) {
            this.requisicaoSolicitacao = requisicaoSolicitacao;
        }

        public String getRetornoSolicitacao() {
            return retornoSolicitacao;
        }

        public void setRetornoSolicitacao(String retornoSolicitacao) {
            this.retornoSolicitacao = retornoSolicitacao;
        }
        
        public String getRequisicaoConfirmacao() {
            return requisicaoConfirmacao;
        }

        public void setRequisicaoConfirmacao(String requisicaoConfirmacao) {
            this.requisicaoConfirmacao = requisicaoConfirmacao;
        }
        
        public String getRetornoConfirmacao() {
            return retornoConfirmacao;
        }

        public void setRetornoConfirmacao(String retornoConfirmacao) {
            this.retornoConfirmacao = retornoConfirmacao;
        }
       
        public boolean isDesfazimento() {
            return desfazimento;
        }

        public void setDesfazimento(boolean desfazimento) {
            this.desfazimento = desfazimento;
        }

        public String getHostName() {
            return hostName;
        }

        public void setHostName(String hostName) {
            this.hostName = hostName;
        }

        public Timestamp getDtPredatado() {
            return dtPredatado;
        }

        public void setDtPredatado(Timestamp dtPredatado) {
            this.dtPredatado = dtPredatado;
        }

        public BigDecimal getIdentificacao() {
            return identificacao;
        }

        public void setIdentificacao(BigDecimal identificacao) {
            this.identificacao = identificacao;
        }

        /**
         * Returns the list itself, so a caller adding to it changes this object.
         */
        public Collection<BigDecimal> getNuFinParcelas() {
            return nuFinParcelas;
        }

        public void setNuFinParcelas(Collection<BigDecimal> nuFinParcelas) {
            this.nuFinParcelas = nuFinParcelas;
        }

    }
}
