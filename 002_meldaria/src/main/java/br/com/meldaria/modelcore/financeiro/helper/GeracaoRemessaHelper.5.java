package br.com.meldaria.modelcore.financeiro.helper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Groups financial titles that share payment or collection data so that each group goes into the
 * remittance file as a single entry. The agrupamentos map is filled with each group's head NUFIN
 * and the NUFINs merged into it.
 */
public class GeracaoRemessaHelper {

    private EntityFacade dwfEntityFacade;
    private boolean agruparPagamentos;
    private DynamicVO contaBancariaVO;


    /**
     *
     * @param titulos : lista de titulos que serao analisados
     * @param agrupamentos : NUFIN do titulo principal de cada grupo e os NUFINs agrupados nele
     */
    private void agruparPagamentos(Collection<DynamicVO> titulos, Map<BigDecimal, java.util.Collection<BigDecimal>> agrupamentos) throws Exception {
        // Only open payables can be grouped. Receivables, settled titles and titles whose NOSSONUM
        // already starts with "PG" raise an error, and any title already persisted in this call
        // keeps its new number.
        Map<TituloPagamento, Collection<DynamicVO>> mapGruposTitulos = new HashMap<TituloPagamento, Collection<DynamicVO>>();

        for (DynamicVO tituloVO : titulos) {
            boolean agrupar = "S".equals(tituloVO.asString("Parceiro.AGRUPAR"));

            if (tituloVO.asInt("RECDESP") == 1) {
                throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E00733", new Exception("Não preparado para agrupar contas a receber."));
            }

            if (tituloVO.asTimestamp("DHBAIXA") != null) {
                throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E00734", new Exception("Não preparado para agrupar títulos baixados."));
            }

            if (StringUtils.getNullAsEmpty(tituloVO.asString("NOSSONUM")).startsWith("PG")) {
                throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E00735", new Exception("Não preparado para agrupar títulos já agrupados."));
            }

            TituloPagamento titulo = new TituloPagamento();

            titulo.setDataVencimento(tituloVO.asTimestamp("DTVENC"));
            // The grouping root is the first 8 characters of CGC_CPF when the partner is not "F"
            // and has a document, e.g. "12345678000190" becomes "12345678". Otherwise it is
            // CODPARC, so those partners only group with themselves. A non-empty document shorter
            // than 8 characters makes substring throw.
            titulo.setRaizCgcCpf(!"F".equals(tituloVO.asString("Parceiro.TIPPESSOA")) && !"".equals(StringUtils.getNullAsEmpty(tituloVO.asString("Parceiro.CGC_CPF"))) ? StringUtils.getNullAsEmpty(tituloVO.asString("Parceiro.CGC_CPF")).substring(0, 8) : tituloVO.asBigDecimal("CODPARC").toString());
            titulo.setBancoParceiro(tituloVO.asBigDecimal("Parceiro.CODBCO"));
            titulo.setStrCodAge(StringUtils.getNullAsEmpty(tituloVO.asString("Parceiro.CODAGE")));
            // Drops the last character of the account, e.g. "123456" becomes "12345". Math.max
            // keeps an empty or null account as "" instead of throwing.
            titulo.setContaParceiro(StringUtils.getNullAsEmpty(tituloVO.asString("Parceiro.CODCTABCO")).substring(0, Math.max(StringUtils.getNullAsEmpty(tituloVO.asString("Parceiro.CODCTABCO")).length() - 1, 0)));
            titulo.setAgenciaParceiro(StringUtils.getNullAsEmpty(tituloVO.asString("Parceiro.NOMEAGE")));
            titulo.setValorMulta(tituloVO.asBigDecimal("VLRMULTA"));
            titulo.setValorJuro(tituloVO.asBigDecimal("VLRJURO"));
            titulo.setTipoJuro(tituloVO.asString("TIPJURO"));
            titulo.setTipoMulta(tituloVO.asString("TIPMULTA"));
            titulo.setValorIss(tituloVO.asBigDecimal("VLRISS"));
            titulo.setIssRetido(tituloVO.asString("ISSRETIDO"));
            titulo.setLinhaDigitavel(tituloVO.asString("LINHADIGITAVEL"));

            // A partner not marked AGRUPAR = "S" gets its own NUFIN in the key, so its title never
            // matches another title.
            if (!agrupar) {
                titulo.setNufin(tituloVO.asBigDecimal("NUFIN"));
            }

            // The hash is computed from the fields set above, so it must run after every setter
            // and before the map is touched.
            titulo.calculaHashCode();

            if (mapGruposTitulos.containsKey(titulo)) {
                mapGruposTitulos.get(titulo).add(tituloVO);

                // The parent NUFIN is read from the key already in the map, because the probe key
                // only gets one when it starts a new group.
                for (TituloPagamento tituloPai : mapGruposTitulos.keySet()) {
                    if (tituloPai.equals(titulo)) {
                        agrupamentos.get(tituloPai.getNufinPai()).add(tituloVO.asBigDecimal("NUFIN"));
                        break;
                    }
                }
            } else {
                Collection<DynamicVO> collectionPersistent = new ArrayList<DynamicVO>();
                collectionPersistent.add(tituloVO);
                titulo.setNufinPai(tituloVO.asBigDecimal("NUFIN"));
                mapGruposTitulos.put(titulo, collectionPersistent);
                agrupamentos.put(titulo.getNufinPai(), new ArrayList<BigDecimal>());
            }
        }

        if (mapGruposTitulos.size() != 0) {
            String nossoNum = null;

            // The caller's collection is replaced with one VO per group, in HashMap order rather
            // than input order. Empty input leaves it as it was.
            titulos.clear();

            for (Map.Entry<TituloPagamento, Collection<DynamicVO>> entry : mapGruposTitulos.entrySet()) {
                // The first title of a group carries the summed amounts and gives the group
                // number, e.g. NUFIN 1234 gives "PG1234".
                DynamicVO tituloVO = entry.getValue().iterator().next();

                // Single-title groups are returned unchanged and nothing is persisted for them.
                if (entry.getValue().size() > 1) {
                    double totalVlrDesdob = 0D;
                    double totalVlrMulta = 0D;
                    double totalVlrJuro = 0D;
                    double totalVlrVendor = 0D;
                    double totalVlrDesc = 0D;
                    double totalVlrIrf = 0D;
                    double totalVlrIss = 0D;
                    double totalVlrInss = 0D;
                    double totalVlrMultaEmbut = 0D;
                    double totalVlrJuroEmbut = 0D;
                    double totalVlrMultaNegoc = 0D;
                    double totalVlrJuroNegoc = 0D;
                    double totalVlrMultaLib = 0D;
                    double totalVlrJuroLib = 0D;
                    double totalDescpCart = 0D;
                    double totalCartaoDesc = 0D;
                    double totalVlrLiquido = 0D;

                    nossoNum = "PG" + tituloVO.asBigDecimal("NUFIN").toString();

                    for (DynamicVO finVO : entry.getValue()) {
                        totalVlrDesdob += finVO.asDouble("VLRDESDOB");
                        totalVlrMulta += finVO.asDouble("VLRMULTA");
                        totalVlrJuro += finVO.asDouble("VLRJURO");
                        totalVlrVendor += finVO.asDouble("VLRVENDOR");
                        totalVlrDesc += finVO.asDouble("VLRDESC");
                        totalVlrIrf += finVO.asDouble("VLRIRF");
                        totalVlrIss += finVO.asDouble("VLRISS");
                        totalVlrInss += finVO.asDouble("VLRINSS");
                        totalVlrMultaEmbut += finVO.asDouble("VLRMULTAEMBUT");
                        totalVlrJuroEmbut += finVO.asDouble("VLRJUROEMBUT");
                        totalVlrMultaNegoc += finVO.asDouble("VLRMULTANEGOC");
                        totalVlrJuroNegoc += finVO.asDouble("VLRJURONEGOC");
                        totalVlrMultaLib += finVO.asDouble("VLRMULTALIB");
                        totalVlrJuroLib += finVO.asDouble("VLRJUROLIB");
                        totalDescpCart += finVO.asDouble("DESPCART");
                        totalCartaoDesc += finVO.asDouble("CARTAODESC");
                        totalVlrLiquido += finVO.asDouble("VLRLIQUIDO");

                        // Every member, including the head title, gets the "PG" number written to
                        // Financeiro. On a later run the check on NOSSONUM refuses these titles.
                        atualizaNossoNum(nossoNum, finVO.asBigDecimal("NUFIN"));
                    }

                    tituloVO.setProperty("VLRDESDOB", BigDecimal.valueOf(totalVlrDesdob));
                    tituloVO.setProperty("VLRMULTA", BigDecimal.valueOf(totalVlrMulta));
                    tituloVO.setProperty("VLRJURO", BigDecimal.valueOf(totalVlrJuro));
                    tituloVO.setProperty("VLRVENDOR", BigDecimal.valueOf(totalVlrVendor));
                    tituloVO.setProperty("VLRDESC", BigDecimal.valueOf(totalVlrDesc));
                    tituloVO.setProperty("VLRIRF", BigDecimal.valueOf(totalVlrIrf));
                    tituloVO.setProperty("VLRISS", BigDecimal.valueOf(totalVlrIss));
                    tituloVO.setProperty("VLRINSS", BigDecimal.valueOf(totalVlrInss));
                    tituloVO.setProperty("VLRMULTAEMBUT", BigDecimal.valueOf(totalVlrMultaEmbut));
                    tituloVO.setProperty("VLRJUROEMBUT", BigDecimal.valueOf(totalVlrJuroEmbut));
                    tituloVO.setProperty("VLRMULTANEGOC", BigDecimal.valueOf(totalVlrMultaNegoc));
                    tituloVO.setProperty("VLRJURONEGOC", BigDecimal.valueOf(totalVlrJuroNegoc));
                    tituloVO.setProperty("VLRMULTALIB", BigDecimal.valueOf(totalVlrMultaLib));
                    tituloVO.setProperty("VLRJUROLIB", BigDecimal.valueOf(totalVlrJuroLib));
                    tituloVO.setProperty("DESPCART", BigDecimal.valueOf(totalDescpCart));
                    tituloVO.setProperty("CARTAODESC", BigDecimal.valueOf(totalCartaoDesc));
                    tituloVO.setProperty("VLRLIQUIDO", BigDecimal.valueOf(totalVlrLiquido));

                    tituloVO.setProperty("NOSSONUM", nossoNum);
                }

                titulos.add(tituloVO);
            }
        }
    }

    /**
     * Payments (RECDESP = -1) skip grouping and are appended after the grouped receivables. Each
     * receivable is expanded into the NUFINs returned by the grouped-titles query, or into itself
     * when there are none. Every NUFIN is reloaded from ViewFinanceiroEDI and merged by its
     * TituloRecebimento key.
     */
    private void agruparRecebimentos(Collection<DynamicVO> titulos, Map<BigDecimal, java.util.Collection<BigDecimal>> agrupamentos) throws Exception {
        Map<TituloRecebimento, DynamicVO> mapGruposTitulos = new HashMap<TituloRecebimento, DynamicVO>();
        Collection<BigDecimal> listaNufinAgrupadosProcessados = new ArrayList<BigDecimal>();
        Collection<DynamicVO> titPagamentos = new ArrayList<DynamicVO>();

        JdbcWrapper jdbc = null;
        NativeSql queTitulosAgrupados = null;
        try {
            jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
            jdbc.openSession();

            queTitulosAgrupados = new NativeSql(jdbc, this.getClass(), "GeracaoRemessaHelper_queTitAgrupEnvioRemessa.sql");
            // The query runs once per input title, so the prepared statement is reused.
            queTitulosAgrupados.setReuseStatements(true);

            Map<String, DadosBoleto> dadosPorBoleto = new HashMap<String, DadosBoleto>();

            for (DynamicVO tituloVO : titulos) {
                boolean isPresent = false;

                if (tituloVO.asInt("RECDESP") == -1) {
                    //se encontrar um pagamento sera adicionado para ser retirado do agrupamento
                    titPagamentos.add(tituloVO);
                    continue;
                }

                // compareTo is used because BigDecimal.equals also compares scale.
                for (BigDecimal nufin : listaNufinAgrupadosProcessados) {
                    if (nufin.compareTo(tituloVO.asBigDecimal("NUFIN")) == 0) {
                        isPresent = true;
                        break;
                    }
                }

                if (!isPresent) {
                    Collection<BigDecimal> listaNufinAgrupados = new ArrayList<BigDecimal>();

                    //verificar se o titulo tem titulos agrupados
                    queTitulosAgrupados.setNamedParameter("NUFIN", tituloVO.asBigDecimal("NUFIN"));
                    ResultSet rsTitulosAgrupados = null;
                    try {
                        rsTitulosAgrupados = queTitulosAgrupados.executeQuery();
                        while (rsTitulosAgrupados.next()) {
                            listaNufinAgrupados.add(rsTitulosAgrupados.getBigDecimal(1));
                            // NUFINs returned here are skipped when they come up later as input
                            // titles, so they are not counted twice.
                            listaNufinAgrupadosProcessados.add(rsTitulosAgrupados.getBigDecimal(1));
                        }
                    } finally {
                        JdbcUtils.closeResultSet(rsTitulosAgrupados);
                    }

                    //adicionar ele mesmo para aparecer dentro do arquivo de envio
                    if (listaNufinAgrupados.isEmpty()) {
                        listaNufinAgrupados.add(tituloVO.asBigDecimal("NUFIN"));
                    }

                    for (BigDecimal nufin : listaNufinAgrupados) {
                        DynamicVO finVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ViewFinanceiroEDI", nufin);

                        TituloRecebimento tituloRecebimento = new TituloRecebimento();

                        tituloRecebimento.setRaizCgcCpf(!"F".equals(finVO.asString("Parceiro.TIPPESSOA")) && !"".equals(StringUtils.getNullAsEmpty(finVO.asString("Parceiro.CGC_CPF"))) ? StringUtils.getNullAsEmpty(finVO.asString("Parceiro.CGC_CPF")).substring(0, 8) : finVO.asBigDecimal("CODPARC").toString());
                        tituloRecebimento.setDataVencimento(finVO.asTimestamp("DTVENC"));
                        tituloRecebimento.setBancoParceiro(finVO.asBigDecimal("Parceiro.CODBCO"));
                        tituloRecebimento.setStrCodAge(StringUtils.getNullAsEmpty(finVO.asString("Parceiro.CODAGE")));
                        tituloRecebimento.setContaParceiro(StringUtils.getNullAsEmpty(finVO.asString("Parceiro.CODCTABCO")).substring(0, Math.max(StringUtils.getNullAsEmpty(finVO.asString("Parceiro.CODCTABCO")).length() - 1, 0)));
                        tituloRecebimento.setAgenciaParceiro(StringUtils.getNullAsEmpty(finVO.asString("Parceiro.NOMEAGE")));
                        tituloRecebimento.setValorMulta(finVO.asBigDecimal("VLRMULTA"));
                        tituloRecebimento.setValorJuro(finVO.asBigDecimal("VLRJURO"));
                        tituloRecebimento.setTipoJuro(finVO.asString("TIPJURO"));
                        tituloRecebimento.setTipoMulta(finVO.asString("TIPMULTA"));
                        tituloRecebimento.setValorIss(finVO.asBigDecimal("VLRISS"));
                        tituloRecebimento.setIssRetido(finVO.asString("ISSRETIDO"));
                        tituloRecebimento.setNossoNum(StringUtils.getEmptyAsNull(finVO.asString("NOSSONUM")));
                        tituloRecebimento.setLinhaDigitavel(StringUtils.getEmptyAsNull(finVO.asString("LINHADIGITAVEL")));
                        tituloRecebimento.setCodigoBarra(StringUtils.getEmptyAsNull(finVO.asString("CODIGOBARRA")));
                        // With TIPOBOLETO "P", NuFin is set to the input title's NUFIN, not
                        // finVO's. Every row expanded from one input title therefore carries the
                        // same value.
                        if (contaBancariaVO != null && "P".equals(contaBancariaVO.asString("TIPOBOLETO"))) {
                            tituloRecebimento.setUsaPix(true);
                            tituloRecebimento.setNuFin(tituloVO.asBigDecimal("NUFIN"));
                        } else {
                            tituloRecebimento.setUsaPix(false);
                        }

                        tituloRecebimento.calculaHashCode();

                        addTituloRecebido(mapGruposTitulos, tituloRecebimento, finVO, agrupamentos, dadosPorBoleto);
                    }
                }
            }

            titulos.clear();
            // Receivables come first, in HashMap order, and payments follow in input order.
            titulos.addAll(mapGruposTitulos.values());

            //adcionar os titulos de pagamento
            for (DynamicVO titutoVO : titPagamentos) {
                titulos.add(titutoVO);
            }

        } finally {
            // The query and the session are released even when a lookup or a merge fails.
            NativeSql.releaseResources(queTitulosAgrupados);
            JdbcWrapper.closeSession(jdbc);
        }
    }

    /**
     * The first VO stored for a key becomes the group head. Later VOs add their amounts into it,
     * with null counting as zero, and their NUFIN is listed under the head's NUFIN.
     */
    private void addTituloRecebido(Map<TituloRecebimento, DynamicVO> mapGruposTitulos, TituloRecebimento tituloRecebimento, DynamicVO tituloVONew, Map<BigDecimal, java.util.Collection<BigDecimal>> agrupamentos, Map<String, DadosBoleto> dadosPorBoleto) {
        DynamicVO tituloVO = mapGruposTitulos.get(tituloRecebimento);

        if (tituloVO != null) {
            tituloVO.setProperty("VLRDESDOB", tituloVO.asBigDecimalOrZero("VLRDESDOB").add(tituloVONew.asBigDecimalOrZero("VLRDESDOB")));
            tituloVO.setProperty("VLRMULTA", tituloVO.asBigDecimalOrZero("VLRMULTA").add(tituloVONew.asBigDecimalOrZero("VLRMULTA")));
            tituloVO.setProperty("VLRJURO", tituloVO.asBigDecimalOrZero("VLRJURO").add(tituloVONew.asBigDecimalOrZero("VLRJURO")));
            tituloVO.setProperty("VLRVENDOR", tituloVO.asBigDecimalOrZero("VLRVENDOR").add(tituloVONew.asBigDecimalOrZero("VLRVENDOR")));
            tituloVO.setProperty("VLRDESC", tituloVO.asBigDecimalOrZero("VLRDESC").add(tituloVONew.asBigDecimalOrZero("VLRDESC")));
            tituloVO.setProperty("VLRIRF", tituloVO.asBigDecimalOrZero("VLRIRF").add(tituloVONew.asBigDecimalOrZero("VLRIRF")));
            tituloVO.setProperty("VLRISS", tituloVO.asBigDecimalOrZero("VLRISS").add(tituloVONew.asBigDecimalOrZero("VLRISS")));
            tituloVO.setProperty("VLRINSS", tituloVO.asBigDecimalOrZero("VLRINSS").add(tituloVONew.asBigDecimalOrZero("VLRINSS")));
            tituloVO.setProperty("VLRMULTAEMBUT", tituloVO.asBigDecimalOrZero("VLRMULTAEMBUT").add(tituloVONew.asBigDecimalOrZero("VLRMULTAEMBUT")));
            tituloVO.setProperty("VLRJUROEMBUT", tituloVO.asBigDecimalOrZero("VLRJUROEMBUT").add(tituloVONew.asBigDecimalOrZero("VLRJUROEMBUT")));
            tituloVO.setProperty("VLRMULTANEGOC", tituloVO.asBigDecimalOrZero("VLRMULTANEGOC").add(tituloVONew.asBigDecimalOrZero("VLRMULTANEGOC")));
            tituloVO.setProperty("VLRJURONEGOC", tituloVO.asBigDecimalOrZero("VLRJURONEGOC").add(tituloVONew.asBigDecimalOrZero("VLRJURONEGOC")));
            tituloVO.setProperty("VLRMULTALIB", tituloVO.asBigDecimalOrZero("VLRMULTALIB").add(tituloVONew.asBigDecimalOrZero("VLRMULTALIB")));
            tituloVO.setProperty("VLRJUROLIB", tituloVO.asBigDecimalOrZero("VLRJUROLIB").add(tituloVONew.asBigDecimalOrZero("VLRJUROLIB")));
            tituloVO.setProperty("DESPCART", tituloVO.asBigDecimalOrZero("DESPCART").add(tituloVONew.asBigDecimalOrZero("DESPCART")));
            tituloVO.setProperty("CARTAODESC", tituloVO.asBigDecimalOrZero("CARTAODESC").add(tituloVONew.asBigDecimalOrZero("CARTAODESC")));
            tituloVO.setProperty("VLRLIQUIDO", tituloVO.asBigDecimalOrZero("VLRLIQUIDO").add(tituloVONew.asBigDecimalOrZero("VLRLIQUIDO")));

            DadosBoleto.setDadosBoleto(tituloVO, dadosPorBoleto);

            // This relies on the head's entry created when the group was first stored.
            agrupamentos.get(tituloVO.asBigDecimal("NUFIN")).add(tituloVONew.asBigDecimal("NUFIN"));
        } else {
            DadosBoleto.setDadosBoleto(tituloVONew, dadosPorBoleto);

            agrupamentos.put(tituloVONew.asBigDecimal("NUFIN"), new ArrayList<BigDecimal>());

            mapGruposTitulos.put(tituloRecebimento, tituloVONew);
        }
    }

    /**
     * Writes NOSSONUM on the persistent Financeiro entity, not only on the VO being sent.
     */
    private void atualizaNossoNum(String nossoNum, BigDecimal nuFin) throws Exception {
        PersistentLocalEntity persistentFinanceiro = dwfEntityFacade.findEntityByPrimaryKey("Financeiro", nuFin);
        DynamicVO financeiroPersistentVO = (DynamicVO) persistentFinanceiro.getValueObject();
        financeiroPersistentVO.setProperty("NOSSONUM", nossoNum);

        persistentFinanceiro.setValueObject((EntityVO) financeiroPersistentVO);
    }

    /**
     *
     * @param totalizadores : totalizadores para calculo da formula
     * @param titAgrupados : lista de titulos que será impresso dentro do arquivo
     * @param titulosGeracaoArquivo : lista de NUFINs que foram selecionados para geracao de arquivo
     * @param itensRemessa : colocar dados especiais na linha do Header e/ou Trailler
     * @return linha de header ou trailler, a partir dos títulos passados
     * @throws Exception
     */
    private String geraHeaderTrailler(Map<String, Double> totalizadores, Collection<DynamicVO> titAgrupados, Collection<Long> titulosGeracaoArquivo, Collection<DynamicVO> itensRemessa) throws Exception {
        // Same as the full overload with writeFile = true.
        return geraHeaderTrailler(totalizadores, titAgrupados, titulosGeracaoArquivo, itensRemessa, true);
    }

    /**
     *
     * @param totalizadores : totalizadores para calculo da formula
     * @param titAgrupados : lista de titulos que será impresso dentro do arquivo
     * @param titulosGeracaoArquivo : lista de NUFINs que foram selecionados para geracao de arquivo
     * @param itensRemessa : colocar dados especiais na linha do Header e/ou Trailler
     * @return linha de header ou trailler, a partir dos títulos passados
     * @throws Exception
     */
    private String geraHeaderTrailler(Map<String, Double> totalizadores, Collection<DynamicVO> titAgrupados, Collection<Long> titulosGeracaoArquivo, Collection<DynamicVO> itensRemessa, boolean writeFile) throws Exception {
        // Returns the first non-null line produced by any title, or null when no title produces
        // one.
        String linha = null;

        // Without grouped titles, the selected NUFINs are loaded one at a time until a line is
        // produced.
        if (titAgrupados.isEmpty()) {
            for (Long nuFin : titulosGeracaoArquivo) {
                DynamicVO tituloVO = getViewFinanceiroEDIVO(nuFin);

                VariaveisFormula variaveis = getVariaveis(totalizadores, tituloVO);

                linha = geraLinha(itensRemessa, variaveis, tituloVO, writeFile);
                if (linha != null) {
                    break;
                }
            }
        } else {
            for (DynamicVO tituloVO : titAgrupados) {
                VariaveisFormula variaveis = getVariaveis(totalizadores, tituloVO);

                linha = geraLinha(itensRemessa, variaveis, tituloVO, writeFile);
                if (linha != null) {
                    break;
                }
            }
        }

        return linha;
    }
}
