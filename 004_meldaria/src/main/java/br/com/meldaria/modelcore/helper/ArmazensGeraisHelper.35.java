package br.com.meldaria.modelcore.helper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.I18nServerSideBundle;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import net.sf.jasperreports.engine.JRPrintPage;
import net.sf.jasperreports.engine.JasperExportManager;
import net.sf.jasperreports.engine.JasperPrint;

public class ArmazensGeraisHelper {
    private static final String NAO = I18nServerSideBundle.getString( "msgNao", ArmazensGeraisHelper.class );
    private static final String O_RELATORIO_NAO_PODE_SER_GERADO_POR_PROBLEMAS_NO_CONTRATO = I18nServerSideBundle.getString( "msgRelatorioNaoPodeSerGerado",
            ArmazensGeraisHelper.class );
    private static final String NAO_FORAM_ENCONTRADOS_RESULTADOS = I18nServerSideBundle.getString( "msgNaoEncontrouResultados",
            ArmazensGeraisHelper.class );
    /**
     * 64 significant digits with HALF_UP. Without a MathContext, BigDecimal.divide throws on
     * results that never terminate, such as 1 / 3.
     */
    private static final MathContext MATH_CTX = new MathContext( 64, RoundingMode.HALF_UP );
    /**
     * One list item is a single-quoted literal with quotes escaped by doubling, an optional
     * negative integer or decimal, or the literal token ${NULL}. LISTA_SQL below accepts one or
     * more such items separated by commas, with any surrounding whitespace, and the whole string
     * must match.
     */
    private static final String ITEM_LISTA_SQL = "(?:'(?:[^']|'')*'|-?\\d+(?:\\.\\d+)?|\\$\\{NULL\\})";
    private static final Pattern LISTA_SQL = Pattern.compile( "\\s*" + ITEM_LISTA_SQL + "\\s*(?:,\\s*" + ITEM_LISTA_SQL + "\\s*)*" );

    /**
     * Rejects any list that is not made only of LISTA_SQL items, so the text can be pasted into an
     * IN (...) clause. Null and empty input come back unchanged. For example "'R', 'T'" and "1,
     * -2.5, ${NULL}" pass, while "'R'); x" throws IllegalArgumentException.
     */
    private static String validarListaSql(String lista) {
        if (lista == null || lista.isEmpty()) {
            return lista;
        }
        if (!LISTA_SQL.matcher( lista ).matches()) {
            throw new IllegalArgumentException( "Lista de valores inválida: " + lista );
        }
        return lista;
    }

    /**
     * Builds the Jasper parameter map for one contract. Contract data comes from the first row of
     * "contrato", and totals come from the last row of each movement list. An empty "contrato"
     * array fails with CORE_E07051.
     */
    private static Map<String, Object> buildMapParameters(EntityFacade dwfFacade, JdbcWrapper jdbc, BigDecimal numContrato, BigDecimal codEmp, String tiposQuebra, Boolean projetarQuebraTecnica, Timestamp dataProjetada) throws Exception {
        BigDecimal totalQuebra = BigDecimalUtil.ZERO_VALUE;
        Map<String, Object> parameters = new HashMap<>();
        JsonObject list = getMovimentacao( jdbc, dwfFacade, numContrato, null, tiposQuebra, projetarQuebraTecnica, dataProjetada );
        JsonObject apuracoesFaturarServico = null;
        JsonObject apuracoesFaturarArmazenagem = null;

        if (list.getAsJsonArray( "contrato" ).size() > 0) {

            DynamicVO empresaVO = ( DynamicVO ) dwfFacade.findEntityByPrimaryKeyAsVO( "Empresa", new Object[]{ codEmp } );
            parameters.put( "NOMEEMPRESA", empresaVO.asString( "NOMEFANTASIA" ) );
            parameters.put( "EMPRAZAOSOCIAL", empresaVO.asString( "RAZAOSOCIAL" ) );
            parameters.put( "CGC", empresaVO.asString( "CGC" ) );

            JsonArray listQuebrasss = list.getAsJsonArray( "contrato" );
            JsonObject infContrato = listQuebrasss.get( 0 ).getAsJsonObject();
            parameters.put( "PARCEIRO", infContrato.get( "NOMEPARC" ).getAsString() );
            parameters.put( "CNPJ", infContrato.get( "CGC_CPF" ).getAsString() );
            parameters.put( "INCRICAO", infContrato.get( "INSCESTADNAUF" ).isJsonNull() ? "" : infContrato.get( "INSCESTADNAUF" ).getAsString() );
            parameters.put( "ENDERECO", infContrato.get( "NOMEEND" ).getAsString() );
            parameters.put( "CONTRATO", infContrato.get( "NUMCONTRATO" ).getAsBigDecimal() );
            parameters.put( "PRODUTO", infContrato.get( "DESCRPROD" ).getAsString() );
            parameters.put( "SAFRA", infContrato.get( "DESCRSAFRA" ).isJsonNull() ? "" : infContrato.get( "DESCRSAFRA" ).getAsString() );
            parameters.put( "TIPOQUEBRASIGLA", infContrato.get( "TIPQUEBRA" ).getAsString() );
            parameters.put( "TIPISENCAO", infContrato.get( "TIPISENCAO" ).getAsString() );
            parameters.put( "TIPOQUEBRA", getLabelTipoQuebra( infContrato.get( "TIPQUEBRA" ).getAsString() ) );
            // Missing fields become strings: "0" days of exemption here, the localized "no" for
            // COBRARPROP, and "" for the other optional fields.
            parameters.put( "DIASISEN", infContrato.get( "DIACARENC" ).isJsonNull() ? "0" : infContrato.get( "DIACARENC" ).getAsString() );
            parameters.put( "COBRARPROP", infContrato.get( "COBPROQUE" ).isJsonNull() ? NAO : infContrato.get( "COBPROQUE" ).getAsString() );

            // For type "M" the contract's QUEBRA value is shown as the standard humidity, and the
            // QUEBRA parameter is left null.
            if ("M".equals( infContrato.get( "TIPQUEBRA" ).getAsString() )) {
                parameters.put( "QUEBRA", null );
                parameters.put( "UMIDPAD", infContrato.get( "QUEBRA" ).isJsonNull() ? "" : infContrato.get( "QUEBRA" ).getAsString() );
            } else {
                parameters.put( "QUEBRA", validJson( infContrato.get( "QUEBRA" ) ) );
                parameters.put( "UMIDPAD", infContrato.get( "UMIDPAD" ).isJsonNull() ? "" : infContrato.get( "UMIDPAD" ).getAsString() );
            }

            parameters.put( "DTCONTRATO", infContrato.get( "DTCONTRATO" ).isJsonNull() ? "" : infContrato.get( "DTCONTRATO" ).getAsString() );
            parameters.put( "PERDESC", infContrato.get( "PERDESC" ).isJsonNull() ? "" : infContrato.get( "PERDESC" ).getAsString() );
            parameters.put( "QTDEPREVISTA", infContrato.get( "QTDEPREVISTA" ).isJsonNull() ? "" : infContrato.get( "QTDEPREVISTA" ).getAsString() );
            parameters.put( "DEFTIPA", infContrato.get( "DEFTIPA" ).isJsonNull() ? "" : getTipoArmazenamento( infContrato.get( "DEFTIPA" ).getAsString() ) );
            parameters.put( "IDENTINSCESTAD", infContrato.get( "IDENTINSCESTAD" ).isJsonNull() ? "" : infContrato.get( "IDENTINSCESTAD" ).getAsString() );
            parameters.put( "PROJETAR_QUEBRA_TECNICA", projetarQuebraTecnica );
            parameters.put( "DATA_PROJETADA", dataProjetada );
            JsonObject quebras = getInfoFatContQuebraTec( numContrato, BigDecimalUtil.ZERO_VALUE, BigDecimalUtil.ZERO_VALUE, tiposQuebra, projetarQuebraTecnica, dataProjetada );
            JsonArray listQuebras = quebras.getAsJsonArray( "contrato" );
            BigDecimal qtd = BigDecimalUtil.ZERO_VALUE;
            String tipoQuebra = infContrato.get( "TIPQUEBRA" ).getAsString();

            if (!listQuebras.isJsonNull() && listQuebras.size() > 0) {
                JsonObject ultQuebra = listQuebras.get( 0 ).getAsJsonObject();

                if ("R".equals( tipoQuebra )) {
                    qtd = ultQuebra.get( "SALDO" ).getAsBigDecimal();
                } else if ("T".equals( tipoQuebra )) {
                    qtd = ultQuebra.get( "VALORQUEBRA" ).getAsBigDecimal();
                } else if ("B".equals( tipoQuebra )) {
                    qtd = ultQuebra.get( "TOTALQUEBRATRANS" ).getAsBigDecimal();
                } else {
                    // Only types other than R, T and B fill the humidity parameters: exit, entry,
                    // weighted average and humidity balance.
                    if (!ultQuebra.isJsonNull()) {
                        parameters.put( "UMIMEDSAID", validJson( ultQuebra.get( "UNIMEDSAIDA" ) ) );
                        parameters.put( "UMIMEDENTR", validJson( ultQuebra.get( "UNIMEDENTRA" ) ) );
                        parameters.put( "UMIMEDPOND", validJson( ultQuebra.get( "MEDIAPONDER" ) ) );
                        parameters.put( "SALDOUMIDA", validJson( ultQuebra.get( "TOTALQUEBRA" ) ) );
                    }

                    qtd = ultQuebra.get( "TOTALQUEBRA" ).getAsBigDecimal();
                }
            }

            JsonArray listEntradas = list.getAsJsonArray( "entradasList" );
            JsonArray listSaidas = list.getAsJsonArray( "saidasList" );
            JsonArray listQuebrass = list.getAsJsonArray( "quebraTecList" );
            JsonArray listArmazem = list.getAsJsonArray( "armazemList" );
            JsonArray listServico = list.getAsJsonArray( "kitServicoList" );
            JsonArray listPedidos = list.getAsJsonArray( "pedidosList" );
            JsonArray vinculoList = list.getAsJsonArray( "vinculoList" );
            // Only the last row is read. Entries, outputs, orders, losses and links are each taken
            // from its TOTAL... field, and an absent or empty list counts as zero.
            BigDecimal qtdE = ( listEntradas != null && listEntradas.size() > 0 ) ? listEntradas.get( listEntradas.size() - 1 ).getAsJsonObject().get( "TOTALENTRADAS" ).getAsBigDecimal() : BigDecimalUtil.ZERO_VALUE;
            BigDecimal qtdS = ( listSaidas != null && listSaidas.size() > 0 ) ? listSaidas.get( listSaidas.size() - 1 ).getAsJsonObject().get( "TOTALSAIDAS" ).getAsBigDecimal() : BigDecimalUtil.ZERO_VALUE;
            BigDecimal qtdA = BigDecimalUtil.ZERO_VALUE;
            BigDecimal qtdK = BigDecimalUtil.ZERO_VALUE;
            BigDecimal totalVlrLiqApFatServico = BigDecimalUtil.ZERO_VALUE;
            BigDecimal totalVlrLiqApFatArmazenagem = BigDecimalUtil.ZERO_VALUE;
            BigDecimal qtdVinculadaApFatServico = BigDecimalUtil.ZERO_VALUE;
            BigDecimal qtdVinculadaApFatArmazenagem = BigDecimalUtil.ZERO_VALUE;
            Boolean isValidServico = MGECoreParameter.getParameterAsBoolean( "mgearmazem.vinculo.exp.arm.saldo" );
            Boolean vinculaServFatSaldo = MGECoreParameter.getParameterAsBoolean( "mgearmazem.vincula.serv.fat.saldo" );

            // When mgearmazem.vinculo.exp.arm.saldo is on, storage and service stay zero and do
            // not reduce SALDO. Otherwise each loop keeps the TOTALARMAZEM / TOTALKITSERV of the
            // last row that has it.
            if (!isValidServico) {
                if (listArmazem != null && listArmazem.size() > 0) {
                    for (JsonElement obj : listArmazem) {
                        if (obj.getAsJsonObject() != null && obj.getAsJsonObject().get( "TOTALARMAZEM" ) != null) {
                            qtdA = obj.getAsJsonObject().get( "TOTALARMAZEM" ).getAsBigDecimal();
                        }
                    }
                }
                if (listServico != null && listServico.size() > 0) {
                    for (JsonElement obj : listServico) {
                        if (obj.getAsJsonObject() != null && obj.getAsJsonObject().get( "TOTALKITSERV" ) != null) {
                            qtdK = obj.getAsJsonObject().get( "TOTALKITSERV" ).getAsBigDecimal();
                        }
                    }
                }
            }
            // Adds already-billed value as a quantity: the sum of VLRLIQFAT over apurações in
            // status A, F or P, divided by COTACAO and multiplied by UNICONVSC from the last row.
            // For example 1000 / 50 * 60 = 1200. The conversion runs only when the list has
            // exactly two rows, and a zero COTACAO throws ArithmeticException.
            if (vinculaServFatSaldo) {
                // The status list is a fixed literal in the same SQL-list form that
                // validarListaSql accepts.
                apuracoesFaturarServico = getInfoFatCont( numContrato, BigDecimalUtil.ZERO_VALUE, BigDecimalUtil.ZERO_VALUE, BigDecimalUtil.ZERO_VALUE, "'A', 'F', 'P'", null, null, null );
                apuracoesFaturarArmazenagem = getInfoFatContArmazenagem( numContrato, BigDecimalUtil.ZERO_VALUE, BigDecimalUtil.ZERO_VALUE, BigDecimalUtil.ZERO_VALUE, BigDecimalUtil.ZERO_VALUE, "'A', 'F', 'P'", null, null, null );
                JsonArray listApuracoesServico = apuracoesFaturarServico.getAsJsonArray( "contrato" );
                JsonArray listApuracoesArmazenagem = apuracoesFaturarArmazenagem.getAsJsonArray( "contrato" );

                for (int i = 0; i < listApuracoesServico.size(); i++) {
                    totalVlrLiqApFatServico = totalVlrLiqApFatServico.add( listApuracoesServico.get( i ).getAsJsonObject().get( "VLRLIQFAT" ).getAsBigDecimal() );
                }
                for (int i = 0; i < listApuracoesArmazenagem.size(); i++) {
                    totalVlrLiqApFatArmazenagem = totalVlrLiqApFatArmazenagem.add( listApuracoesArmazenagem.get( i ).getAsJsonObject().get( "VLRLIQFAT" ).getAsBigDecimal() );
                }
                if (listServico.size() == 2) {
                    qtdVinculadaApFatServico = totalVlrLiqApFatServico.divide( listServico.get( listServico.size() - 1 ).getAsJsonObject().get( "COTACAO" ).getAsBigDecimal(), MATH_CTX ).multiply( listServico.get( listServico.size() - 1 ).getAsJsonObject().get( "UNICONVSC" ).getAsBigDecimal(), MATH_CTX );
                }
                if (listArmazem.size() == 2) {
                    qtdVinculadaApFatArmazenagem = totalVlrLiqApFatArmazenagem.divide( listArmazem.get( listArmazem.size() - 1 ).getAsJsonObject().get( "COTACAO" ).getAsBigDecimal(), MATH_CTX ).multiply( listArmazem.get( listArmazem.size() - 1 ).getAsJsonObject().get( "UNICONVSC" ).getAsBigDecimal(), MATH_CTX );
                }
                // The billed quantities are only added when the list totals above were also
                // counted. This keeps the storage and service totals at zero whenever the
                // parameter at line 148 is on.
                if (!isValidServico) {
                    qtdA = qtdA.add( qtdVinculadaApFatArmazenagem );
                    qtdK = qtdK.add( qtdVinculadaApFatServico );
                }
            }
            BigDecimal qtdP = ( listPedidos != null && listPedidos.size() > 0 ) ? listPedidos.get( listPedidos.size() - 1 ).getAsJsonObject().get( "TOTALPEDIDOS" ).getAsBigDecimal() : BigDecimalUtil.ZERO_VALUE;
            BigDecimal qtdQ = ( listQuebrass != null && listQuebrass.size() > 0 ) ? listQuebrass.get( listQuebrass.size() - 1 ).getAsJsonObject().get( "TOTALQUEBRASTEC" ).getAsBigDecimal() : BigDecimalUtil.ZERO_VALUE;
            BigDecimal qtdV = ( vinculoList != null && vinculoList.size() > 0 ) ? vinculoList.get( vinculoList.size() - 1 ).getAsJsonObject().get( "TOTALVINCULO" ).getAsBigDecimal() : BigDecimalUtil.ZERO_VALUE;
            // SALDO = entries minus outputs, storage, service, orders, technical losses and links.
            // For example 1000 - 300 - 50 - 20 - 100 - 10 - 0 = 520.
            totalQuebra = qtdE.subtract( qtdS ).subtract( qtdA ).subtract( qtdK ).subtract( qtdP ).subtract( qtdQ ).subtract( qtdV );

            parameters.put( "ENTRADAS", qtdE );
            parameters.put( "SAIDAS", qtdS );
            parameters.put( "ARMAZENAGEM", qtdA );
            parameters.put( "SERVICO", qtdK );
            parameters.put( "PEDIDOS", qtdP );
            parameters.put( "TTQUEBRA", qtdQ );
            parameters.put( "VINCULOS", qtdV );
            parameters.put( "SALDO", totalQuebra );
            // The report runs its own queries on this connection, so the JDBC session must still
            // be open when the report is filled.
            parameters.put( "REPORT_CONNECTION", jdbc.getConnection() );
            parameters.put( "PCODUSULOGADO", AuthenticationInfo.getCurrent().getUserID() );
            parameters.put( "PNOMEUSULOGADO", AuthenticationInfo.getCurrent().getName() );
            parameters.put( "PDATSIS", new Date( TimeUtils.getToday() ) );
            parameters.put( "PDHSIS", new Date() );
            String pastaModelos = StringUtils.getEmptyAsNull( ( String ) MGECoreParameter.getParameter( "os.diretorio.modelos" ) );
            parameters.put( "PDIR_MODELO", StringUtils.getEmptyAsNull( pastaModelos ) );

        } else {
            throw ( Exception ) SKError.registry( TSLevel.ERROR, "CORE_E07051", new Exception( O_RELATORIO_NAO_PODE_SER_GERADO_POR_PROBLEMAS_NO_CONTRATO ) );
        }

        return parameters;
    }


    public static void gerarPdf(ServiceContext ctx, BigDecimal numContrato, BigDecimal codEmp, BigDecimal codParc, BigDecimal codSaf, Boolean projetarQuebraTecnica, Timestamp dataProjetada, String tiposQuebra, String optionsListGrupo) throws Exception {
        JdbcWrapper jdbc = null;
        JapeSession.SessionHandle hnd = null;
        try {
            hnd = JapeSession.open();
            EntityFacade dwFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwFacade.getJdbcWrapper();

            jdbc.openSession();
            JasperPrint relatorio = null;

            StringBuilder sbOptionsGrupo = new StringBuilder();

            if (optionsListGrupo != null && !optionsListGrupo.isEmpty()) {
                // The opening parenthesis after AND is closed by both branches below. When ${NULL}
                // was chosen it stays inside the IN list as validated text, and rows with no group
                // are matched by the added OR GRUPO IS NULL.
                sbOptionsGrupo.append( " AND (GRUPO IN ( " + validarListaSql( optionsListGrupo ) + " ) " );
                if (optionsListGrupo.contains( "${NULL}" )) {
                    sbOptionsGrupo.append( " OR GRUPO IS NULL )" );
                } else {
                    sbOptionsGrupo.append( ")" );
                }
            }

            // A non-zero contract number wins, and codParc, codSaf, tiposQuebra and the group
            // filter are then ignored. Zero means "not given" for numContrato, codParc and codSaf.
            if (BigDecimalUtil.ZERO_VALUE.compareTo( numContrato ) != 0) {
                relatorio = gerarJasperPrint( ctx, dwFacade, jdbc, numContrato, codEmp, projetarQuebraTecnica, dataProjetada );
            } else if (BigDecimalUtil.ZERO_VALUE.compareTo( codParc ) != 0) {
                Collection<PersistentLocalEntity> itensSemResultado = null;
                if (BigDecimalUtil.ZERO_VALUE.compareTo( codSaf ) != 0) {
                    // tiposQuebra and the group options are validated before being joined into the
                    // finder text. The partner, company and crop values stay bound parameters.
                    itensSemResultado = dwFacade.findByDynamicFinder( new FinderWrapper( "ContratoArmazenagemGeral", " this.CODPARC = ? AND CODEMP = ? AND CODSAF = ?  AND ATIVO = 'S' AND MODALIDADE = 'A' AND TIPQUEBRA IN (" + validarListaSql( tiposQuebra ) + ")" + sbOptionsGrupo, new Object[]{ codParc, codEmp, codSaf } ) );
                } else {
                    itensSemResultado = dwFacade.findByDynamicFinder( new FinderWrapper( "ContratoArmazenagemGeral", " this.CODPARC = ? AND CODEMP = ? AND ATIVO = 'S' AND MODALIDADE = 'A' AND TIPQUEBRA IN (" + validarListaSql( tiposQuebra ) + ")" + sbOptionsGrupo, new Object[]{ codParc, codEmp } ) );
                }

                for (PersistentLocalEntity persistentLocalEntity : itensSemResultado) {
                    DynamicVO caracteristicasVO = ( DynamicVO ) persistentLocalEntity.getValueObject();
                    // The first contract's print becomes the base document. Every later contract
                    // only contributes its pages, appended in finder order, so the output is one
                    // PDF.
                    if (relatorio == null) {
                        relatorio = gerarJasperPrint( ctx, dwFacade, jdbc, caracteristicasVO.asBigDecimal( "NUMCONTRATO" ), codEmp, projetarQuebraTecnica, dataProjetada );
                    } else {
                        List rel = gerarJasperPrint( ctx, dwFacade, jdbc, caracteristicasVO.asBigDecimal( "NUMCONTRATO" ), codEmp, projetarQuebraTecnica, dataProjetada ).getPages();
                        for (int i = 0; i < rel.size(); i++) {
                            relatorio.addPage( ( JRPrintPage ) rel.get( i ) );
                        }
                    }
                }
            } else {
                Collection<PersistentLocalEntity> itensSemResultado = null;
                if (BigDecimalUtil.ZERO_VALUE.compareTo( codSaf ) != 0) {
                    itensSemResultado = dwFacade.findByDynamicFinder( new FinderWrapper( "ContratoArmazenagemGeral", " CODEMP = ? AND CODSAF = ?  AND ATIVO = 'S' AND MODALIDADE = 'A' AND TIPQUEBRA IN (" + validarListaSql( tiposQuebra ) + ")" + sbOptionsGrupo, new Object[]{ codEmp, codSaf } ) );
                } else {
                    itensSemResultado = dwFacade.findByDynamicFinder( new FinderWrapper( "ContratoArmazenagemGeral", " CODEMP = ? AND ATIVO = 'S' AND MODALIDADE = 'A' AND TIPQUEBRA IN (" + validarListaSql( tiposQuebra ) + ")" + sbOptionsGrupo, new Object[]{ codEmp } ) );
                }

                for (PersistentLocalEntity persistentLocalEntity : itensSemResultado) {
                    DynamicVO caracteristicasVO = ( DynamicVO ) persistentLocalEntity.getValueObject();
                    if (relatorio == null) {
                        relatorio = gerarJasperPrint( ctx, dwFacade, jdbc, caracteristicasVO.asBigDecimal( "NUMCONTRATO" ), codEmp, tiposQuebra, projetarQuebraTecnica, dataProjetada );
                    } else {
                        List rel = gerarJasperPrint( ctx, dwFacade, jdbc, caracteristicasVO.asBigDecimal( "NUMCONTRATO" ), codEmp, tiposQuebra, projetarQuebraTecnica, dataProjetada ).getPages();
                        for (int i = 0; i < rel.size(); i++) {
                            relatorio.addPage( ( JRPrintPage ) rel.get( i ) );
                        }
                    }
                }
            }

            // No matching contract leaves relatorio null, and that is reported as CORE_E07897
            // instead of returning an empty PDF.
            if (relatorio != null) {

                byte[] data = JasperExportManager.exportReportToPdf( relatorio );
                ctx.setResponseData( data );
            } else {
                throw ( Exception ) SKError.registry( TSLevel.ERROR, "CORE_E07897", new Exception( NAO_FORAM_ENCONTRADOS_RESULTADOS ) );
            }
        } catch (Exception e) {
            // Every failure, including the IllegalArgumentException from validarListaSql, is
            // passed to MGEModelException.throwMe. The finally block still closes the Jape
            // session.
            MGEModelException.throwMe( e );
        } finally {
            JapeSession.close( hnd );
        }
    }

}
