package br.com.meldaria.modelcore.helper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.helper.wms.IDataMatrix;
import br.com.meldaria.modelcore.helper.wms.IWmsHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import javax.ejb.FinderException;

public class WmsHelper implements IWmsHelper
{

    private static EntityFacade dwfEntityFacade;

    public static class DataMatrix implements IDataMatrix {
        private String gtin;
        private String regAnvisa;
        private String serial;
        private String validade;
        private String lote;

        @Override
        public String getGtin() {
            return gtin;
        }

        @Override
        public void setGtin(String gtin) {
            this.gtin = gtin;
        }

        @Override
        public String getRegAnvisa() {
            return regAnvisa;
        }

        @Override
        public void setRegAnvisa(String regAnvisa) {
            this.regAnvisa = regAnvisa;
        }

        @Override
        public String getSerial() {
            return serial;
        }

        @Override
        public void setSerial(String serial) {
            this.serial = serial;
        }

        @Override
        public String getValidade() {
            return validade;
        }

        @Override
        public void setValidade(String validade) {
            this.validade = validade;
        }

        @Override
        public String getLote() {
            return lote;
        }

        @Override
        public void setLote(String lote) {
            this.lote = lote;
        }

        @Override
        public String toString() {
            return super.toString();
        }
    }

    /**
     * Verifica se o endereço de armazenagem possui a flag de lote único.
     */
    public static boolean isLoteUnico(BigDecimal codEnd) throws Exception {
        Boolean parametroLoteUnico = MGECoreParameter.getParameterAsBoolean("wms.endereco.lote.unico");
        if (parametroLoteUnico) {
            NativeSql queEndLoteUnico = new NativeSql(CacheCenter.getJdbc());
            ResultSet rsetEnd = null;
            queEndLoteUnico.setReuseStatements(true);
            queEndLoteUnico.appendSql("SELECT LOTEUNICO AS LOTE FROM TGWEND WHERE CODEND = :CODEND");
            try {
                queEndLoteUnico.setNamedParameter("CODEND", codEnd);
                rsetEnd = queEndLoteUnico.executeQuery();
                if (rsetEnd.next()) {
                    String loteUnico = rsetEnd.getString("LOTE");
                    if (!"S".equalsIgnoreCase(loteUnico)) return false;
                    else return true;
                }
            } finally {
                JdbcUtils.closeResultSet(rsetEnd);
                NativeSql.releaseResources(queEndLoteUnico);
            }
        }
        return false;
    }

    /**
     * Verifica se o endereço está vazio. Ou seja, não possui produtos endereçados.
     *
     * @param codEnd o código do endereço
     * @return true se está vazio, false caso contrário
     * @throws Exception
     */
    public static boolean isEstoqueVazio(BigDecimal codEnd) throws Exception {
        NativeSql queEndEstoque = new NativeSql(CacheCenter.getJdbc());
        ResultSet rsetEnd = null;
        queEndEstoque.setReuseStatements(true);
        queEndEstoque.appendSql(" SELECT 1 FROM TGWEST WHERE CODEND = :CODEND ");
        try {
            queEndEstoque.setNamedParameter("CODEND", codEnd);
            rsetEnd = queEndEstoque.executeQuery();
            if (!rsetEnd.next()) return true;
            else return false;
        } finally {
            JdbcUtils.closeResultSet(rsetEnd);
            NativeSql.releaseResources(queEndEstoque);
        }
    }

    /**
     * Walks up the address tree until a company is found. At each level the company query matches
     * either the address itself or its direct parent. When no company matches, the lookup recurses
     * on CODENDPAI. An address or ancestor missing from TGWEND raises WMS_E00471.
     */
    private static BigDecimal getEmpresa(BigDecimal codEnd, EntityFacade dwfEntityFacade, NativeSql queBuscaEndereco, NativeSql queBuscaEmpresa) throws Exception {
        BigDecimal codEmp = null;
        ResultSet rsEndereco = null;
        ResultSet rsEmpresa = null;
        try {
            queBuscaEndereco.setNamedParameter("CODEND", codEnd);
            rsEndereco = queBuscaEndereco.executeQuery();
            if (rsEndereco.next()) {
                queBuscaEmpresa.setNamedParameter("CODEND", rsEndereco.getBigDecimal("CODEND"));
                queBuscaEmpresa.setNamedParameter("CODENDPAI", rsEndereco.getBigDecimal("CODENDPAI"));
                rsEmpresa = queBuscaEmpresa.executeQuery();
                if (rsEmpresa.next()) {
                    // If several companies match, whichever row comes first is used.
                    codEmp = rsEmpresa.getBigDecimal("CODEMP");
                } else {
                    codEmp = getEmpresa(rsEndereco.getBigDecimal("CODENDPAI"), dwfEntityFacade, queBuscaEndereco, queBuscaEmpresa);
                }
            } else {
                throw (Exception) SKError.registry(TSLevel.ERROR, "WMS_E00471", new Exception("Endereço não encontrado."));
            }
        } finally {
            JdbcUtils.closeResultSet(rsEndereco);
            JdbcUtils.closeResultSet(rsEmpresa);
        }
        return codEmp;
    }


    /**
     * Opens its own session and closes it in finally, along with both statements. A null result
     * from the tree walk is turned into WMS_E00470, which names the address.
     */
    public static BigDecimal getEmpresaEndereco(BigDecimal codEnd) throws Exception {
        JdbcWrapper jdbc = null;
        NativeSql queBuscaEndereco = null;
        NativeSql queBuscaEmpresa = null;
        BigDecimal codEmp = null;
        try {
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfEntityFacade.getJdbcWrapper();
            jdbc.openSession();
            queBuscaEndereco = new NativeSql(jdbc);
            queBuscaEndereco.setReuseStatements(true);
            queBuscaEndereco.appendSql(" SELECT ED.CODEND, ED.CODENDPAI ");
            queBuscaEndereco.appendSql("  FROM TGWEND ED ");
            queBuscaEndereco.appendSql(" WHERE ED.CODEND = :CODEND ");
            queBuscaEmpresa = new NativeSql(jdbc);
            queBuscaEmpresa.setReuseStatements(true);
            queBuscaEmpresa.appendSql(" SELECT EMP.CODEMP ");
            queBuscaEmpresa.appendSql("  FROM TGFEMP EMP ");
            queBuscaEmpresa.appendSql(" WHERE EMP.CODENDWMS = :CODEND ");
            queBuscaEmpresa.appendSql("    OR EMP.CODENDWMS = :CODENDPAI ");
            codEmp = getEmpresa(codEnd, dwfEntityFacade, queBuscaEndereco, queBuscaEmpresa);
            if (codEmp == null) {
                // The address row is loaded only to put its ENDERECO text into the message.
                DynamicVO endVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("EnderecoArmazenagem", new Object[]{codEnd});
                throw (Exception) SKError.registry(TSLevel.ERROR, "WMS_E00470", new Exception("Não há empresas cadastradas com uma faixa de endereço do WMS que atenda ao endereço '" + endVO.asString("ENDERECO") + "'."));
            }
        } finally {
            JdbcWrapper.closeSession(jdbc);
            NativeSql.releaseResources(queBuscaEndereco);
            NativeSql.releaseResources(queBuscaEmpresa);
        }
        return codEmp;
    }


    /**
     * Verifica se os produtos do endereço possuem lotes únicos
     */
    public static boolean estoquePossuiLoteUnico(BigDecimal codEnd) throws Exception {
        NativeSql queEndEstoque = new NativeSql(CacheCenter.getJdbc());
        ResultSet rsetEnd = null;
        queEndEstoque.setReuseStatements(true);
        queEndEstoque.appendSql(" SELECT DISTINCT(EST1.CODPROD) FROM VGWEST EST1 ");
        queEndEstoque.appendSql("  WHERE EXISTS ( ");
        queEndEstoque.appendSql("  	SELECT EST2.CODPROD FROM VGWEST EST2 ");
        queEndEstoque.appendSql("  	WHERE EST2.CODPROD = EST1.CODPROD ");
        queEndEstoque.appendSql("  	AND UPPER(TRIM(EST1.CONTROLE)) <> UPPER(TRIM(EST2.CONTROLE)) ");
        queEndEstoque.appendSql("  	AND EST2.CODEND = :CODEND ");
        queEndEstoque.appendSql("   AND ( EST2.ESTOQUE > 0 ");
        queEndEstoque.appendSql("   OR EST2.ENTRADASPEND > 0 ");
        queEndEstoque.appendSql("   OR EST2.SAIDASPEND > 0 ");
        queEndEstoque.appendSql("   OR EST2.ESTDISP > 0 ) ");
        queEndEstoque.appendSql("  ) AND EST1.CODEND = :CODEND ");
        queEndEstoque.appendSql(" AND ( EST1.ESTOQUE > 0 ");
        queEndEstoque.appendSql(" OR EST1.ENTRADASPEND > 0 ");
        queEndEstoque.appendSql(" OR EST1.SAIDASPEND > 0 ");
        queEndEstoque.appendSql(" OR EST1.ESTDISP > 0 ) ");

        try {
            queEndEstoque.setNamedParameter("CODEND", codEnd);
            rsetEnd = queEndEstoque.executeQuery();
            if (!rsetEnd.next()) return true;
            else return false;
        } finally {
            JdbcUtils.closeResultSet(rsetEnd);
            NativeSql.releaseResources(queEndEstoque);
        }
    }


    /**
     * Verifica se o produto possui um único lote nas tarefas da conferência de separação,
     * desde que a empresa iniba o preenchimento de lotes
     */
    public static boolean pedidoPossuiLoteUnicoProduto(BigDecimal nuConferencia, BigDecimal codProd) throws Exception {
        if (!verificaConferenciaSep(nuConferencia)) return false;
        NativeSql queEndereco = new NativeSql(CacheCenter.getJdbc());
        ResultSet rsetEnd = null;
        queEndereco.setReuseStatements(true);
        queEndereco.appendSql(" SELECT ITT.CONTROLE AS LOTE ,  ITT.CODEMP AS CODEMP  FROM TGWITT ITT, TGWSEP SEP WHERE ITT.NUTAREFA = SEP.NUTAREFA  AND SEP.NUCONFERENCIA = :NUCONFERENCIA AND ITT.CODPROD = :CODPROD ");
        try {
            queEndereco.setNamedParameter("NUCONFERENCIA", nuConferencia);
            queEndereco.setNamedParameter("CODPROD", codProd);
            rsetEnd = queEndereco.executeQuery();
            String lote = null;
            // This counter only marks that the first row has been read. It never goes above 1.
            Integer isPrimeiro = 0;
            while (rsetEnd.next()) {
                if (isPrimeiro > 0) {
                    String loteCompare = StringUtils.getNullAsEmpty(rsetEnd.getString("LOTE"));
                    // Controls are compared after trimControleEstoque and case-insensitively, so
                    // "L1" and "l1" count as the same lot.
                    if (!ComercialUtils.trimControleEstoque(lote).equalsIgnoreCase(ComercialUtils.trimControleEstoque(loteCompare))) return false;
                } else {
                    // The company check is made once, on the first row's CODEMP. Later rows are
                    // compared by control only.
                    BigDecimal codEmp = rsetEnd.getBigDecimal("CODEMP");
                    if (!verificaEmpresaInibeLote(codEmp)) return false;
                    lote = StringUtils.getNullAsEmpty(rsetEnd.getString("LOTE"));
                    isPrimeiro++;
                }
            }
            return true;
        } finally {
            JdbcUtils.closeResultSet(rsetEnd);
        }
    }


    /**
     * Busca o lote do produto na conferência
     */
    public static String getLoteUnicoProduto(BigDecimal nuConferencia, BigDecimal codProd) throws Exception {
        NativeSql queEndereco = new NativeSql(CacheCenter.getJdbc());
        ResultSet rsetEnd = null;
        queEndereco.setReuseStatements(true);
        queEndereco.appendSql(" SELECT ITT.CONTROLE AS LOTE FROM TGWITT ITT, TGWSEP SEP  WHERE ITT.NUTAREFA = SEP.NUTAREFA  AND SEP.NUCONFERENCIA = :NUCONFERENCIA AND ITT.CODPROD = :CODPROD ");
        try {
            queEndereco.setNamedParameter("NUCONFERENCIA", nuConferencia);
            queEndereco.setNamedParameter("CODPROD", codProd);
            rsetEnd = queEndereco.executeQuery();
            if (!rsetEnd.next()) return null;
            return WmsHelper.getControle(rsetEnd.getString("LOTE"));
        } finally {
            JdbcUtils.closeResultSet(rsetEnd);
        }
    }


    /**
     * Verifica se a conferência possui tarefa de código 13, 8 ou 3
     */
    public static boolean verificaConferenciaSep(BigDecimal nuConferencia) throws Exception {
        NativeSql queEndereco = new NativeSql(CacheCenter.getJdbc());
        ResultSet rsetEnd = null;
        queEndereco.setReuseStatements(true);
        queEndereco.appendSql(" SELECT TAR.CODTAREFA AS TAREFA FROM TGWTAR TAR, TGWSEP SEP  WHERE SEP.NUCONFERENCIA = :NUCONFERENCIA  AND SEP.NUTAREFA = TAR.NUTAREFA ");
        try {
            queEndereco.setNamedParameter("NUCONFERENCIA", nuConferencia);
            rsetEnd = queEndereco.executeQuery();
            while (rsetEnd.next()) {
                BigDecimal codTarefa = rsetEnd.getBigDecimal("TAREFA");
                if (new BigDecimal(13).compareTo(codTarefa) == 0 ||
                        new BigDecimal(8).compareTo(codTarefa) == 0 ||
                        new BigDecimal(3).compareTo(codTarefa) == 0
                ) return true;
            }
            return false;
        } finally {
            JdbcUtils.closeResultSet(rsetEnd);
        }
    }

    /**
     * Verifica se a empresa inibe o preenchimento de lotes (INIBELOTE = 'S').
     */
    public static boolean verificaEmpresaInibeLote(BigDecimal codEmp) throws Exception {
        NativeSql queEndereco = new NativeSql(CacheCenter.getJdbc());
        ResultSet rsetEmp = null;
        queEndereco.setReuseStatements(true);
        queEndereco.appendSql(" SELECT EMP.INIBELOTE AS INIBELOTE FROM TGFEMP EMP  WHERE EMP.CODEMP = :CODEMP ");
        try {
            queEndereco.setNamedParameter("CODEMP", codEmp);
            rsetEmp = queEndereco.executeQuery();
            if (!rsetEmp.next()) return false;
            String inibeLote = rsetEmp.getString("INIBELOTE");
            if (inibeLote == null || !"S".equalsIgnoreCase(inibeLote)) return false;
            return true;
        } finally {
            JdbcUtils.closeResultSet(rsetEmp);
        }
    }

    /**
     * Matches the task item's origin address and origin volume (CODENDORIGEM, CODVOLORIG) against
     * the stock row's CODEND and CODVOL.
     */
    private boolean loteNoEndereco(DynamicVO ittVO) throws Exception {
        NativeSql queloteNoEndereco = new NativeSql(CacheCenter.getJdbc());
        ResultSet rset = null;
        queloteNoEndereco.setReuseStatements(true);
        queloteNoEndereco.appendSql(" SELECT 1 FROM TGWEST ");
        queloteNoEndereco.appendSql(" WHERE CODEMP = :CODEMP ");
        queloteNoEndereco.appendSql("  AND CODPROD = :CODPROD ");
        queloteNoEndereco.appendSql("  AND CONTROLE = :CONTROLE ");
        queloteNoEndereco.appendSql("  AND CODVOL = :CODVOL ");
        queloteNoEndereco.appendSql("  AND CODEND = :CODEND ");

        try {
            queloteNoEndereco.setNamedParameter("CODEMP", ittVO.asBigDecimal("CODEMP"));
            queloteNoEndereco.setNamedParameter("CODPROD", ittVO.asBigDecimal("CODPROD"));
            queloteNoEndereco.setNamedParameter("CONTROLE", ittVO.asString("CONTROLE"));
            queloteNoEndereco.setNamedParameter("CODVOL", ittVO.asString("CODVOLORIG"));
            queloteNoEndereco.setNamedParameter("CODEND", ittVO.asBigDecimal("CODENDORIGEM"));
            rset = queloteNoEndereco.executeQuery();
            if (!rset.next()) return false;
            return true;
        } finally {
            JdbcUtils.closeResultSet(rset);
        }
    }


    /**
     * Atualiza no estoque a data de validade do lote, criando o registro de estoque quando não existir
     */
    public static void atualizaDtValidadeEstoqueRP(BigDecimal codEmp, BigDecimal codProd, BigDecimal codLocal, Timestamp dtVal, String lote, EntityFacade dwfEntityFacade) throws Exception {

        PersistentLocalEntity estoqueEntity = null;

        DynamicVO prodVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto", codProd);

        // Products with USALOCAL "S" ignore the given codLocal and use the company's adjustment
        // location. A null location becomes zero.
        if ("S".equals(prodVO.asString("USALOCAL"))) {
            codLocal = BigDecimalUtil.getValueOrZero(getCodLocalAjusteEstoque(codEmp, dwfEntityFacade));
        }

        try {

            // The key is company, product, location, control, partner zero and type "P". The
            // creation branch sets the same values, so a later lookup finds the created row.
            estoqueEntity = dwfEntityFacade.findEntityByPrimaryKey("Estoque", new Object[]{codEmp, codProd, codLocal, getControle(lote), BigDecimal.ZERO, "P"});

            DynamicVO estVO = (DynamicVO) estoqueEntity.getValueObject();

            estVO.setProperty("DTVAL", dtVal);

            estoqueEntity.setValueObject((EntityVO) estVO);
        } catch (FinderException e) {
            DynamicVO estVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("Estoque");

            Timestamp dataFabricacao = getDataFabricacao(codEmp, codProd, codLocal, getControle(lote));

            estVO.setProperty("CODEMP", codEmp);
            estVO.setProperty("CODPROD", codProd);
            estVO.setProperty("CODLOCAL", codLocal);
            estVO.setProperty("CONTROLE", getControle(lote));
            estVO.setProperty("CODPARC", BigDecimal.ZERO);
            estVO.setProperty("TIPO", "P");
            estVO.setProperty("ESTOQUE", BigDecimal.ZERO);
            estVO.setProperty("DTVAL", dtVal);
            estVO.setProperty("DTFABRICACAO", dataFabricacao);

            dwfEntityFacade.createEntity("Estoque", (EntityVO) estVO);
        }
    }


    /**
     * Matches on company and product only, so a row at any address returns false.
     */
    private boolean enderecoSemOProduto(DynamicVO ittVO) throws Exception {
        NativeSql queEnderecoSemOProduto = new NativeSql(CacheCenter.getJdbc());
        ResultSet rset = null;
        queEnderecoSemOProduto.setReuseStatements(true);
        queEnderecoSemOProduto.appendSql(" SELECT 1 FROM TGWEST ");
        queEnderecoSemOProduto.appendSql(" WHERE CODEMP = :CODEMP ");
        queEnderecoSemOProduto.appendSql("  AND CODPROD = :CODPROD ");
        try {
            queEnderecoSemOProduto.setNamedParameter("CODEMP", ittVO.asBigDecimal("CODEMP"));
            queEnderecoSemOProduto.setNamedParameter("CODPROD", ittVO.asBigDecimal("CODPROD"));
            rset = queEnderecoSemOProduto.executeQuery();
            if (rset.next()) return false;
            return true;
        } finally {
            JdbcUtils.closeResultSet(rset);
        }
    }

    /**
     * Splits a comma-separated code into a DataMatrix by fixed positions, after '#' characters are
     * removed from the first part. The first three parts are required. Any parse failure returns
     * null rather than throwing: fewer than three parts, a part too short for its substring, or a
     * non-numeric GTIN. For example, part0 "0107891234567895" followed by two characters and then
     * "ABC123" gives GTIN "7891234567895" and regAnvisa "ABC123". Part2 "1726123110L001" gives
     * validade "261231" and lote "L001".
     */
    public static DataMatrix converteDataMatriz(String produto) {
        try {
            DataMatrix data = new DataMatrix();
            String part0 = produto.split(",")[0].trim();
            String part1 = produto.split(",")[1].trim();
            String part2 = produto.split(",")[2].trim();

            part0 = part0.replaceAll("#", "");
            // Characters 2 to 15 are parsed as a long, so leading zeros are dropped:
            // "07891234567895" becomes "7891234567895".
            data.setGtin(Long.parseLong(part0.substring(2, 16)) + "");
            // Characters 16 and 17 are skipped. Everything from position 18 onward is the
            // registration.
            data.setRegAnvisa(part0.substring(18));
            data.setSerial(part1.substring(2));
            // Only six characters at positions 2 to 7 are kept. Positions 8 and 9 are skipped
            // before the lote starts at 10.
            data.setValidade(part2.substring(2, 8));
            data.setLote(part2.substring(10));
            return data;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

    }

}
