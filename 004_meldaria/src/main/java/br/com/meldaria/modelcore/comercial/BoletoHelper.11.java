package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import java.math.BigDecimal;
import java.sql.ResultSet;

import javax.ejb.FinderException;

public class BoletoHelper {
    private static EntityFacade dwfEntityFacade;
    private DynamicVO contaBancariaVO = null;
    private DynamicVO filaImpressaoVO = null;
    private DynamicVO finVO = null;
    private DynamicVO naturezaCtaBancariaVO = null;

    // REMOVE O HIFEN E COMPLETA COM ZEROS OU TRUNCA ATE O TAMANHO INFORMADO
    private static String formatAgenciaConta(String agencia, int len) {
        // Example: "1234-5" with len 4 gives "1234". With len 6 the five digits "12345" are filled
        // with zeros up to six characters.
        agencia = StringUtils.replaceString(agencia, "-", "");
        if (agencia.length() <= len) {
            agencia = StringUtils.stringZero(agencia, len);
        } else {
            agencia = agencia.substring(0, len);
        }
        return agencia;
    }

    /**
     * Returns s unchanged when it already fits. len must not be negative, or substring throws.
     */
    private static String substring(String s, int len) {
        String newStr = s;
        if (s.length() > len) {
            newStr = s.substring(0, len);
        }
        return newStr;
    }

    /**
     * Holds codBarra, linhaDigitavel and nossoNumero together with the account used and idUnico.
     */
    public static class Boleto {
        private String codBarra;
        private String linhaDigitavel;
        private String nossoNumero;
        private BigDecimal codContaUtilizada;
        private BigDecimal idUnico;

        public Boleto() {
        }

        public Boleto(BigDecimal codContaUtilizada, BigDecimal idUnico) {
            super();
            this.idUnico = idUnico;
            this.codContaUtilizada = codContaUtilizada;
        }

        public Boleto(String codBarra, String linhaDigitavel, String nossoNumero, BigDecimal codContaUtilizada,
                BigDecimal idUnico) {
            super();
            this.codBarra = codBarra;
            this.linhaDigitavel = linhaDigitavel;
            this.nossoNumero = nossoNumero;
            this.codContaUtilizada = codContaUtilizada;
            this.idUnico = idUnico;
        }

        public String getNossoNumero() {
            return nossoNumero;
        }

        public BigDecimal getIdUnico() {
            return idUnico;
        }

        public void setIdUnico(BigDecimal idUnico) {
            this.idUnico = idUnico;
        }

        public void setNossoNumero(String nossoNumero) {
            this.nossoNumero = nossoNumero;
        }

        public String getCodBarra() {
            return codBarra;
        }

        public void setCodBarra(String codBarra) {
            this.codBarra = codBarra;
        }

        public String getLinhaDigitavel() {
            return linhaDigitavel;
        }

        public void setLinhaDigitavel(String linhaDigitavel) {
            this.linhaDigitavel = linhaDigitavel;
        }

        public BigDecimal getCodContaUtilizada() {
            return codContaUtilizada;
        }

        public void setCodContaUtilizada(BigDecimal codNumeroConta) {
            this.codContaUtilizada = codNumeroConta;
        }
    }

    /**
     * Input for boleto generation. codParc 0 means no partner, which turns off the partner
     * convenio lookup.
     */
    public static class InfoBoleto {

        private boolean calcularPelaNatureza = false;
        private boolean calcularVariaveisTitulosVencidos = false;
        private int codParc = 0;
        private BigDecimal numRemessa = BigDecimal.ZERO;

        private DynamicVO contaBancariaVO = null;
        private DynamicVO filaImpressaoVO = null;
        private DynamicVO finVO = null;
        private DynamicVO naturezaCtaBancariaVO = null;
        private BigDecimal vlrTotBoleto = null;
        private Boolean usarConvenioParceiro = null;
        private PersistentLocalEntity persistentConvenioConta = null;
        private PersistentLocalEntity persistentFinVO = null;
        private boolean contraApresentacao = false;
        private String grupoPjb;

        public boolean isContraApresentacao() {
            return contraApresentacao;
        }

        public void setContraApresentacao(boolean contraApresentacao) {
            this.contraApresentacao = contraApresentacao;
        }

        public PersistentLocalEntity getPersistentFinVO() {
            return persistentFinVO;
        }

        public void setPersistentFinVO(PersistentLocalEntity persistentFinVO) {
            this.persistentFinVO = persistentFinVO;
        }

        public BigDecimal getVlrTotBoleto() {
            return vlrTotBoleto;
        }

        public void setVlrTotBoleto(BigDecimal vlrTotBoleto) {
            this.vlrTotBoleto = vlrTotBoleto;
        }

        public DynamicVO getContaBancariaVO() {
            return contaBancariaVO;
        }

        public void setContaBancariaVO(DynamicVO contaBancariaVO) {
            this.contaBancariaVO = contaBancariaVO;
        }

        public DynamicVO getFilaImpressaoVO() {
            return filaImpressaoVO;
        }

        public void setFilaImpressaoVO(DynamicVO filaImpressaoVO) {
            this.filaImpressaoVO = filaImpressaoVO;
        }

        public DynamicVO getFinVO() {
            return finVO;
        }

        public void setFinVO(DynamicVO finVO) {
            this.finVO = finVO;
        }

        public DynamicVO getNaturezaCtaBancariaVO() {
            return naturezaCtaBancariaVO;
        }

        public void setNaturezaCtaBancariaVO(DynamicVO naturezaCtaBancariaVO) {
            this.naturezaCtaBancariaVO = naturezaCtaBancariaVO;
        }

        public int getCodParc() {
            return codParc;
        }

        public BigDecimal getNumRemessa() {
            return numRemessa;
        }

        public boolean isCalcularPelaNatureza() {
            return calcularPelaNatureza;
        }

        public boolean isCalcularVariaveisTitulosVencidos() {
            return calcularVariaveisTitulosVencidos;
        }

        public void setCalcularPelaNatureza(boolean booCalcularPelaNatureza) {
            this.calcularPelaNatureza = booCalcularPelaNatureza;
        }

        public void setCalcularVariaveisTitulosVencidos(boolean calcularVariaveisTitulosVencidos) {
            this.calcularVariaveisTitulosVencidos = calcularVariaveisTitulosVencidos;
        }

        public void setCodParc(int codParc) {
            this.codParc = codParc;
        }

        public void setNumRemessa(BigDecimal numRemessa) {
            this.numRemessa = numRemessa;
        }

        public PersistentLocalEntity getPersistentConvenioContaParceiro() {
            return persistentConvenioConta;
        }

        public String getGrupoPjb() {
            return grupoPjb;
        }

        public void setGrupoPjb(String grupoPjb) {
            this.grupoPjb = grupoPjb;
        }

        /**
         * contaBancariaVO must be set before calling. naturezaCtaBancariaVO must also be set when
         * calcularPelaNatureza is true.
         */
        public long getConvenio(int nuFin) throws Exception {
            long convenio = 0;
            int carteira = contaBancariaVO.asInt("CARTEIRA");

            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            // DIALETO 1 = SQL SERVER
            boolean isMSSQL = dwfEntityFacade.getDSDescriptor().getDialect() == 1;

            // CONTA DO BANCO 341 NA CARTEIRA 175 (SQL SERVER) USA O CONVENIO DA CONTA/PARCEIRO
            if ((nuFin != 0) && (carteira == 175) && (contaBancariaVO.asInt("CODBCO") == 341) && isMSSQL) {
                // This branch is checked before calcularPelaNatureza. So on SQL Server a bank 341
                // account in portfolio 175 uses the account/partner convenio even when the
                // natureza flag is set. A nuFin of zero never enters this branch.
                convenio = this.getConvenioContaParceiro();

            } else {

                // The natureza convenio is used even if it is zero. There is no fallback to the
                // account.
                if (calcularPelaNatureza) {
                    convenio = naturezaCtaBancariaVO.asLong("CONVENIO");
                } else {
                    // SE A CONTA DO BB FOR DA CARTEIRA 1621 OU 1821 ENTÃO DEVE UTILIZAR O
                    // "CONVENIO PARCEIRO"
                    if ((nuFin != 0) && (carteira == 1621 || carteira == 1821) && contaBancariaVO.asInt("CODBCO") == 1) {
                        // The partner code itself becomes the convenio. With codParc left at its
                        // default 0 this gives 0.
                        convenio = codParc;
                    } else {
                        convenio = this.getConvenioContaParceiro();
                    }
                }
            }
            return convenio;
        }

        /**
         * Starts from the account convenio. It is replaced only when the parameter is on, a
         * partner is set and the partner record holds a nonzero convenio.
         */
        private long getConvenioContaParceiro() throws Exception {
            long convenio;// CONVENIO
            convenio = contaBancariaVO.asLong("CONVENIO");
            // The parameter is read once per InfoBoleto and reused on later calls.
            if (usarConvenioParceiro == null) {
                usarConvenioParceiro = (Boolean) MGECoreParameter.getParameter("fin.usar.varios.convenio.parceiro");
            }

            if ((usarConvenioParceiro) && (codParc != 0)) {
                EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
                try {
                    DynamicVO convenioContaParceiroVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO(
                            "ConvenioContaParceiro",
                            new Object[] { BigDecimal.valueOf(codParc),
                                    contaBancariaVO.asBigDecimal("CODCTABCOINT") });
                    if (convenioContaParceiroVO.asInt("CONVENIO") != 0) {
                        // SE ENCONTRAR UM CONVENIO ESPEFICIQUE PARA O PARCEIRO, É USADO ESSE.
                        convenio = convenioContaParceiroVO.asLong("CONVENIO");
                        // Keeps the matching ConvenioConta entity for
                        // getPersistentConvenioContaParceiro. It is assigned only when a partner
                        // convenio is found. Without a partner record the FinderException is
                        // ignored and the account convenio stays.
                        persistentConvenioConta = dwfEntityFacade.findEntityByPrimaryKey(
                                "ConvenioConta",
                                new Object[] { contaBancariaVO.asBigDecimal("CODCTABCOINT"),
                                        BigDecimal.valueOf(convenio) });

                    }
                } catch (FinderException e) {
                    // NENHUM CONVENIO ENCONTRADO
                }
            }
            return convenio;
        }

    }

    private static BigDecimal getProxCodRemessa(DynamicVO vo, String table) throws Exception {
        NativeSql queProxCod = null;
        JdbcWrapper jdbc = null;
        BigDecimal proxCod = BigDecimal.ZERO;
        // A null VO or a null or empty table name skips the query and returns zero.
        if ((vo != null) && (StringUtils.getEmptyAsNull(table) != null)) {
            try {
                jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
                jdbc.openSession();

                queProxCod = new NativeSql(jdbc);
                queProxCod.appendSql("SELECT");
                // Reads the last remittance number plus one while holding a row lock, so two
                // sessions on the same account do not get the same number. Example: REMBCO 41
                // yields 42.
                queProxCod.appendSql("  (REMBCO + 1) AS REMBCO");
                queProxCod.appendSql(" FROM ").appendSql(table);
                // DIALETO 0 = ORACLE; BLOQUEIA A LINHA PARA A LEITURA DO PROXIMO CODIGO
                boolean ehOracle = jdbc.getDialect() == 0;
                // SQL Server takes the lock as a table hint, which must follow the table name and
                // come before WHERE. Oracle takes FOR UPDATE at the end of the statement. Moving
                // either clause breaks the query on that database.
                if (!ehOracle) {
                    queProxCod.appendSql(" WITH(UPDLOCK,HOLDLOCK) ");
                }
                queProxCod.appendSql(" WHERE CODCTABCOINT = :CODCTABCOINT");
                if (ehOracle) {
                    queProxCod.appendSql(" FOR UPDATE OF REMBCO");
                }
                queProxCod.setNamedParameter("CODCTABCOINT", vo.getProperty("CODCTABCOINT"));

                ResultSet rs = queProxCod.executeQuery();
                // If several rows match, the last one read wins. If none match or REMBCO is null,
                // zero is returned.
                while (rs.next()) {
                    proxCod = BigDecimalUtil.getValueOrZero(rs.getBigDecimal("REMBCO"));
                }
            } finally {
                // The session is closed even when the query fails, before the statement resources
                // are released.
                JdbcWrapper.closeSession(jdbc);
                NativeSql.releaseResources(queProxCod);
            }
            return proxCod;
        }
        return proxCod;
    }

}
