package br.com.meldaria.modelcore.financeiro.helper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.EntityPropertyDescriptor;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.comercial.AvaliadorFormula;
import br.com.meldaria.modelcore.comercial.processors.ProcessorUtils;
import br.com.meldaria.modelcore.financeiro.util.MGEFinParameter;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.ExceptionNavigator;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;

import java.io.BufferedWriter;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.ejb.ObjectNotFoundException;

public class GeracaoRemessaHelper {
    private EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

    // --------- ATRIBUTOS PARA O DETALHE DA REMESSA --------------- //
    private BigDecimal valorTotalCheque;
    // --------- FIM DOS ATRIBUTOS PARA O DETALHE DA REMESSA ------ //

    private BigDecimal numeroRemessa;
    private int numLinhaLote;
    private int numLinhaAtual;
    private int numSeqLote;
    private int numTotalDetalhe;
    private int numTotalGeral;

    private BufferedWriter bufWriteArquivo;
    private AvaliadorFormula avaliador;
    private EntityDAO contaBancariaDAO;
    private EntityDAO viewFinanceiroDAO;

    private DynamicVO contaBancariaVO;

    private ProcessorUtils.RegistryInfo regInfoContaBancaria;
    private ProcessorUtils.RegistryInfo regInfoFinanceiro;

    /**
     * SimpleDateFormat is not thread-safe, so one helper instance must not be used by several
     * threads at once.
     */
    SimpleDateFormat sdfMMddyyyy = new SimpleDateFormat("MMddyyyy");
    SimpleDateFormat sdfddMMyyyy = new SimpleDateFormat("ddMMyyyy");
    SimpleDateFormat sdfstrddMMyyyy = new SimpleDateFormat("dd/MM/yyyy");
    SimpleDateFormat sdfHHmmss = new SimpleDateFormat("HHmmss");

    private String geraHeaderTrailler(Map<String, Double> totalizadores, Collection<DynamicVO> titAgrupados, Collection<Long> titulosGeracaoArquivo, Collection<DynamicVO> itensRemessa, boolean writeFile) throws Exception {
        String linha = null;
        VariaveisFormula variaveis;
        DynamicVO tituloVO;

        // Only the first title whose line is not null is written; the result is null when every
        // title is filtered out or produces an empty line.
        if(titAgrupados.isEmpty()){
            Iterator it = titulosGeracaoArquivo.iterator();

            while(it.hasNext()){
                Long nuFin = (Long)it.next();
                tituloVO = getViewFinanceiroEDIVO(nuFin);
                variaveis = getVariaveis(totalizadores, tituloVO);

                linha = geraLinha(itensRemessa, variaveis, tituloVO, writeFile);
                if(linha != null){
                    break;
                }
            }
        } else {
            Iterator iterator = titAgrupados.iterator();

            while(iterator.hasNext()){
                tituloVO = (DynamicVO)iterator.next();
                variaveis = getVariaveis(totalizadores, tituloVO);

                linha = geraLinha(itensRemessa, variaveis, tituloVO, writeFile);
                if(linha != null){
                    break;
                }
            }
        }
        return linha;
    }

    public static void buildVoFromResultSet(DynamicVO viewFinVO, ResultSet rsVGFFREM, Map fields, EntityDAO dao) throws Exception {
        Iterator ite = fields.entrySet().iterator();
        while (ite.hasNext()) {
            EntityPropertyDescriptor epd = (EntityPropertyDescriptor) ((Map.Entry) ite.next()).getValue();
            String name = epd.getField().getName();
            try {
                // findColumn throws SQLException when the column is absent, which leaves that
                // property null instead of failing the whole row.
                rsVGFFREM.findColumn(name);
                viewFinVO.setProperty(name, dao.getColumnFromResultSet(rsVGFFREM, epd, name));
            } catch (SQLException e) {
                viewFinVO.setProperty(name, null);
            }
        }
    }

    private DynamicVO getViewFinanceiroEDIVO(Long nuFin) throws Exception {
        // Safe to take index 0 because the lookup either throws or returns at least one title.
        return ((ArrayList<DynamicVO>)getViewFinanceiroEDIVOs(nuFin, null)).get(0);
    }

    // --------- INÍCIO DOS MÉTODOS VÁLIDOS PARA TODOS OS BANCOS ------ //
    private Collection<DynamicVO> getViewFinanceiroEDIVOs(Long nuFin, FinderWrapper finder) throws Exception {
        Collection<DynamicVO> titulos = new ArrayList<DynamicVO>();
        DynamicVO tituloVO;

        try {
            if(nuFin != null){
                tituloVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ViewFinanceiroEDI", new Object[] { BigDecimal.valueOf(nuFin) });
                titulos.add(tituloVO);
            }
            else {
                if(finder == null){
                    throw new MGEModelException("Para buscar as remessas é necessário informar um NUFIN ou um Finder.");
                }

                titulos = dwfEntityFacade.findByDynamicFinderAsVO(finder);

                // An empty finder result is turned into ObjectNotFoundException so it falls
                // through to the TGFFIN_EXC lookup below.
                if(titulos.size() == 0){
                    throw new ObjectNotFoundException();
                }
            }

        } catch (ObjectNotFoundException e) {
            NativeSql sqlTGFFIN_EXC = new NativeSql(dwfEntityFacade.getJdbcWrapper());
            sqlTGFFIN_EXC.appendSql(" SELECT ");
            sqlTGFFIN_EXC.appendSql(" \t\tRAF.CAMPO, ");
            sqlTGFFIN_EXC.appendSql(" \t\tRAF.OCORRENCIA, ");
            sqlTGFFIN_EXC.appendSql(" \t\tRAF.TIPO, ");
            sqlTGFFIN_EXC.appendSql(" \t\tCASE WHEN RAF.TIPO IS NULL THEN 0 ");
            sqlTGFFIN_EXC.appendSql(" \t\t\t WHEN RAF.TIPO = 'E' THEN 1 ");
            sqlTGFFIN_EXC.appendSql(" \t\t\t ELSE 2 END AS ORDEM,   ");
            sqlTGFFIN_EXC.appendSql(" \t\tRAF.DTALTER AS DTALTER_RAF, ");
            sqlTGFFIN_EXC.appendSql(" \t\tTGFFIN_EXC.* ");
            sqlTGFFIN_EXC.appendSql(" FROM   ");
            sqlTGFFIN_EXC.appendSql(" \t\tTGFFIN_EXC ");
            sqlTGFFIN_EXC.appendSql(" \t\tINNER JOIN TGFRAF RAF ON TGFFIN_EXC.NUFIN  = RAF.NUFIN ");
            sqlTGFFIN_EXC.appendSql(" WHERE ");
            sqlTGFFIN_EXC.appendSql(" \t\tRAF.TIPO = 'X' AND ");

            if(nuFin == null){
                if(finder == null){
                    throw new MGEModelException("Para buscar as remessas é necessário informar um nuFin ou um finder.");
                }
                sqlTGFFIN_EXC.appendSql(" RAF.STATUS = 'A' AND ");
                // The finder's WHERE must reference only columns that also exist on TGFRAF, since
                // the VGFFREM alias is rewritten to RAF; its parameters are bound in their
                // original order.
                sqlTGFFIN_EXC.appendSql(finder.getWhere().replace("VGFFREM.", "RAF."));
                for(Object o : finder.getValues()){
                    sqlTGFFIN_EXC.addParameter(o);
                }
            } else {
                sqlTGFFIN_EXC.appendSql(" (TGFFIN_EXC.NUFIN = ?)");
                sqlTGFFIN_EXC.addParameter(nuFin);
            }

            ResultSet rsTGFFIN_EXC = null;
            try {
                EntityDAO dao = dwfEntityFacade.getDAOInstance("ViewFinanceiroEDI");
                Map fields = dao.getSQLProvider().getAllFieldsByName();

                rsTGFFIN_EXC = sqlTGFFIN_EXC.executeQuery();

                if(rsTGFFIN_EXC.next()){
                    do {
                        tituloVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("ViewFinanceiroEDI");
                        tituloVO.setAceptTransientProperties(true);
                        buildVoFromResultSet(tituloVO, rsTGFFIN_EXC, fields, dao);
                        dao.populateDeattachedValueObject(tituloVO, null, false, false, false, false);

                        titulos.add(tituloVO);
                    } while(rsTGFFIN_EXC.next());
                }
                else {
                    // Neither source had the title, so the caller never receives an empty
                    // collection.
                    throw new MGEModelException("Financeiro não encontrado");
                }
            } finally {
                JdbcUtils.closeResultSet(rsTGFFIN_EXC);
            }
        }

        return titulos;
    }

    private VariaveisFormula getVariaveis(Map<String, Double> totalizadores, DynamicVO tituloVO) throws Exception {
        VariaveisFormula variaveis = new VariaveisFormula();

        Timestamp dataHoraAtual = new Timestamp(System.currentTimeMillis());

        // Incremented before the filter is known, which is why geraLinha decrements it when the
        // title is rejected.
        numLinhaAtual++; // numRegistro
        variaveis.NROREMESSA = numeroRemessa.intValue();
        variaveis.CARTEIRA = contaBancariaVO.asInt("CARTEIRA");
        variaveis.NROSEQUENCIAL = numLinhaAtual;
        /* Número de ordem do segmento no lote */
        variaveis.NROSEQLOTE = numLinhaLote;
        /* Número sequencial do lote */
        variaveis.SEQUENCIALOTE = numSeqLote;
        /* Quantidade total de segmentos do lote */
        variaveis.TOTALDETALHE = numTotalDetalhe;
        /* Quantidade total de segmentos do lote + 2 registros - header e trailler do lote */
        variaveis.TOTAL135 = numTotalDetalhe + 2;
        /* Quantidade total de segmentos do lote + 4 registros - header e trailler do lote e do arquivo */
        variaveis.TOTAL01359 = numTotalDetalhe + 4;
        /* Quantidade total de segmentos do Arquivo */
        variaveis.TOTALGERAL = numTotalGeral;

        /* Data do vencimento. Formato MMDDAAAA*/
        variaveis.DATAVENCIMENTO = sdfMMddyyyy.format(tituloVO.asTimestamp("DTVENC"));
        variaveis.DATANEGOCIAÇÃO = sdfMMddyyyy.format(tituloVO.asTimestamp("DTNEG"));
        variaveis.DATAMOVIMENTO = sdfMMddyyyy.format(tituloVO.asTimestamp("DHMOV"));

        /* Endereço do sacado (cliente) */
        variaveis.ENDERECO = getStrEndereco(tituloVO.asString("Parceiro.Endereco.TIPO"),
                    tituloVO.asString("Parceiro.Endereco.NOMEEND"),
                    tituloVO.asString("Parceiro.NUMEND"),
                    tituloVO.asString("Parceiro.COMPLEMENTO"),
                    tituloVO.asBigDecimal("Parceiro.CODEND"));

        /* Endereço de recebimento do cliente */
        String tipoEndReceb = null, endReceb = null, strNumEndReceb = null, complReceb = null;
        BigDecimal codEndReceb = null;

        // Without a separate receiving address the partner's main address is used.
        if(tituloVO.asInt("Parceiro.ComplementoParc.CODENDRECEB") == 0){
            tipoEndReceb = tituloVO.asString("Parceiro.Endereco.TIPO");
            endReceb = tituloVO.asString("Parceiro.Endereco.NOMEEND");
            strNumEndReceb = tituloVO.asString("Parceiro.NUMEND");
            complReceb = tituloVO.asString("Parceiro.COMPLEMENTO");
            codEndReceb = tituloVO.asBigDecimal("Parceiro.CODEND");
        } else {
            tipoEndReceb = tituloVO.asString("Parceiro.ComplementoParc.EnderecoRecebimento.TIPO");
            endReceb = tituloVO.asString("Parceiro.ComplementoParc.EnderecoRecebimento.NOMEEND");
            strNumEndReceb = tituloVO.asString("Parceiro.ComplementoParc.NUMRECEB");
            complReceb = tituloVO.asString("Parceiro.ComplementoParc.COMPLRECEB");
            codEndReceb = tituloVO.asBigDecimal("Parceiro.ComplementoParc.CODENDRECEB");
        }
        variaveis.ENDERECORECEB = getStrEndereco(tipoEndReceb, endReceb, strNumEndReceb, complReceb, codEndReceb);

        variaveis.VALORTOTAL = totalizadores.get("VLRDESDOB");
        variaveis.VALORTOTALLIQUIDO = totalizadores.get("VLRLIQUIDO");
        variaveis.TOTALJURO = totalizadores.get("VLRJURO");
        variaveis.TOTALDESCONTO = totalizadores.get("VLRDESC");

        variaveis.TOTALMULTA = totalizadores.get("VLRMULTA");
        variaveis.TOTALCHEQUE = totalizadores.get("VLRCHEQUE");
        // valorTotalCheque must be set before any line is generated.
        variaveis.TOTALVALORCHEQUE = valorTotalCheque.doubleValue();
        variaveis.PERCENTUALDEJURO = BigDecimalUtil.getValueOrZero((BigDecimal) MGEFinParameter.getParameter("taxa.diaria.juros.atraso")).toString();
        variaveis.PERCJURO =  BigDecimalUtil.getValueOrZero((BigDecimal) MGEFinParameter.getParameter("taxa.diaria.juros.atraso")).doubleValue();

        variaveis.FIMLINHA = "\r\n";

        variaveis.DATAATUAL = sdfddMMyyyy.format(dataHoraAtual);
        variaveis.HORAATUAL = sdfHHmmss.format(dataHoraAtual);

        variaveis.DATAATUALPADRAO = sdfddMMyyyy.format(dataHoraAtual);
        variaveis.DATE = sdfstrddMMyyyy.format(dataHoraAtual);

        return variaveis;
    }
    // --------- FIM DOS MÉTODOS VÁLIDOS PARA TODOS OS BANCOS ---------- //

    private String geraLinha(Collection<DynamicVO> itensRemessa, VariaveisFormula variaveis, DynamicVO tituloVO) throws Exception {
        return geraLinha(itensRemessa, variaveis, tituloVO, true);
    }

    private String geraLinha(Collection<DynamicVO> itensRemessa, VariaveisFormula variaveis, DynamicVO tituloVO, boolean writeFile) throws Exception {
        String linha = "", strValor = "";
        Object valor = null;
        String campo = null;
        int qtdDecimais = 0;

        // Set before evaluation so layout formulas can read the remittance number from the title.
        tituloVO.setProperty("NUMREMESSA", numeroRemessa);

        if("E".equals(tituloVO.asString("TIPO"))){
            // Entry titles take their occurrence code from the session property, which may be
            // null.
            tituloVO.setProperty("OCORRENCIA",  JapeSession.getProperty("br.com.meldaria.mgecore.cod.ocorrencia.entrada.remessa", null));
        }

        // Avaliando formula parte 1
        avaliador.setPlainFields(variaveis, VariaveisFormula.class);
        avaliador.instantiateType("Dados_Detalhe", viewFinanceiroDAO, tituloVO, regInfoFinanceiro);
        avaliador.instantiateType("Dados_Gerais", contaBancariaDAO, contaBancariaVO, regInfoContaBancaria);

        for (DynamicVO itemRemessaVO : itensRemessa) {

            // SEQUENCIA -2 holds setup expressions separated by ";" that are evaluated for their
            // side effects only, and any failure in one of them is ignored.
            if(itemRemessaVO.asInt("SEQUENCIA") == -2){
                campo = StringUtils.getNullAsEmpty(itemRemessaVO.asString("CAMPO")).replaceAll("&", "");

                if(StringUtils.getEmptyAsNull(campo) != null){
                    for (String expressao : campo.split(";")) {
                        try {
                            avaliador.avalia(expressao);
                        } catch (Exception e) {

                        }
                    }
                }
            } else if (itemRemessaVO.asInt("SEQUENCIA") == -1) { // Linha de filtro
                // SEQUENCIA -1 must evaluate to a Boolean; anything else aborts generation naming
                // the layout CODIGO.
                campo = StringUtils.getNullAsEmpty(itemRemessaVO.asString("CAMPO")).replaceAll("&", "");

                try {
                    valor = avaliador.avalia(campo.toUpperCase());
                } catch (Exception e) {
                    throw new Exception("Erro ao calcular a expressão: \"" + campo + "\"\n" + ExceptionNavigator.getFirstNotEmptyMessage(e));
                }

                if (!(valor instanceof Boolean)) {
                    throw new Exception("O conteúdo da linha de filtro deve ser uma expressão lógica. Layout: " + itemRemessaVO.asBigDecimal("CODIGO"));
                }

                // A false filter drops this title: the increment made in getVariaveis is undone so
                // sequence numbers stay gapless, and null is returned before numTotalGeral is
                // counted, so the caller tries the next title.
                if (!(Boolean) valor) {
                    numLinhaAtual--;
                    return null;
                }
            } else {
                campo = StringUtils.getNullAsEmpty(itemRemessaVO.asString("CAMPO"));
                String tipo = StringUtils.getNullAsEmpty(itemRemessaVO.asString("TIPO"));
                // Only TIPO "E" items are evaluated without formula compatibility.
                boolean useFormulaCompatibility = !"E".equals(tipo);

                // Números com 10 ou mais dígitos recebem o sufixo "L".
                Pattern p = Pattern.compile("^[0-9]{10,}$");
                Matcher m = p.matcher(campo);
                if (m.matches())
                    campo = campo + "L";

                // This marker is not evaluated: it strips trailing blanks from the line built so
                // far and ends it with CRLF.
                if ("FIMLINHATRIMRIGHT".equals(campo.toUpperCase())) {
                    linha = StringUtils.rtrim(linha) + "\r\n";
                    continue;
                }

                try {
                    // Avaliando formula
                    valor = avaliador.avalia(campo.toUpperCase(), useFormulaCompatibility);
                } catch (Exception e) {
                    throw new Exception("Erro ao calcular a expressão: \"" + campo + "\"\n" + ExceptionNavigator.getFirstNotEmptyMessage(e));
                }

                // Ajustando casas decimais
                qtdDecimais = itemRemessaVO.asInt("QTDDEC");

                // Convertendo em string e processando decimais
                if (valor == null) {
                    strValor = "";
                } else if (valor instanceof Number) {
                    // Decimals are implied: the value is rounded half-up to QTDDEC places and the
                    // point removed, e.g. 12.345 with QTDDEC 2 gives "12.35" and then "1235"; a
                    // negative value keeps its leading "-".
                    strValor = BigDecimalUtil.valueOf(valor.toString()).setScale(qtdDecimais, BigDecimal.ROUND_HALF_UP).toString().replace(".", "");
                } else if (valor instanceof String) {
                    // Slash dates become digits only, e.g. "05/03/2024" gives "05032024" and
                    // "05/03/24" gives "050324".
                    strValor = preProcessaTexto(valor.toString());
                } else if (valor instanceof Date) {
                    // Date values are always written as ddMMyyyy regardless of QTDDEC.
                    strValor = sdfddMMyyyy.format(valor);
                }

                // Ajustando tamanho
                int tamanho = itemRemessaVO.asInt("TAMANHO");
                if (strValor.length() < tamanho) {
                    // indexOf matches any substring of "A-C-F", so an empty TIPO (and "-") is also
                    // zero-padded on the left; only "E" pads right with spaces, all others pad
                    // left with spaces.
                    if ("A-C-F".indexOf(tipo) > -1) {
                        strValor = StringUtils.padl(strValor, tamanho, '0');
                    } else if ("E".equals(tipo)) {
                        strValor = StringUtils.padr(strValor, tamanho, ' ');
                    } else {
                        strValor = StringUtils.padl(strValor, tamanho, ' ');
                    }
                } else if (strValor.length() > tamanho) {
                    // Longer values keep their leftmost characters, so an oversized number loses
                    // its low-order digits rather than failing.
                    strValor = strValor.substring(0, tamanho);
                }

                linha += strValor;
            }
        }

        // An item list that produces only empty text yields null, which the caller treats like a
        // filtered-out title, but numTotalGeral is still incremented below.
        if (StringUtils.getEmptyAsNull(linha) == null) {
            linha = null;
        }

        // With writeFile false the line is still built and counted but not written.
        if ((linha != null) && (writeFile)) {
            bufWriteArquivo.write(linha);
        }

        numTotalGeral++;

        return linha;
    }

    private String preProcessaTexto(String value) {
        //qualquer formatação de usuario pra conversão de data se adequa aqui
        Pattern p = Pattern.compile("^(\\d{2})/(\\d{2})/(\\d{2}|\\d{4})$");
        Matcher m = p.matcher(value);
        if (m.matches()) {
            value = m.group(1) + m.group(2) + m.group(3);
        }

        return value;
    }

    // --------- INÍCIO DOS MÉTODOS AUXILIARES ------------------- //
    private String getStrEndereco(String tipo, String endereco, String nroEnd, String compl, BigDecimal codigo) {
        StringBuffer strEndereco = new StringBuffer();
        // A null or zero address code yields an empty address.
        if (BigDecimalUtil.getValueOrZero(codigo).intValue() != 0) {
            String strTipo = StringUtils.getNullAsEmpty(tipo).trim() + (StringUtils.getEmptyAsNull(tipo) != null ? " " : "");
            String strNro = (StringUtils.getEmptyAsNull(nroEnd) != null ? ", " : "") + StringUtils.getNullAsEmpty(nroEnd).trim();
            String strCompl = (StringUtils.getEmptyAsNull(compl) != null ? " " : "") + StringUtils.getNullAsEmpty(compl).trim();
            // Type, number and complement are kept whole and the street name gets whatever remains
            // of 37 characters, e.g. "RUA " (4) plus ", 100" (5) leaves 28 for the name.
            int restanteEndereco = Math.max(37 - (strTipo.length() + strNro.length() + strCompl.length()), 0);
            strEndereco.append(strTipo).append(endereco.substring(0, Math.min(endereco.length(), restanteEndereco))).append(strNro).append(strCompl);
        }

        return strEndereco.toString();
    }
}
