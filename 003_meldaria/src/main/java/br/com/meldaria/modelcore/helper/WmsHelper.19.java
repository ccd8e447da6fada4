package br.com.meldaria.modelcore.helper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.dwfdata.vo.tgw.EstoqueEnderecoVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.meldaria.util.BigDecimalUtil;

import java.math.BigDecimal;
import java.util.Map;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

/**
 * Utilitários do WMS.
 */
public class WmsHelper {
    
    private EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
    
    /**
     * Applies only when the note uses WMS and the operation TIPMOV is "P". The conferred quantity
     * may not exceed QTDNEG minus QTDWMS. Example: QTDNEG 10 and QTDWMS 4 leave 6, so a
     * QTDCONFERIDA of 7 throws.
     */
    public static void validaQtdConferida(final DynamicVO iteVO) throws Exception {
        // The item VO must carry the CabecalhoNota reference, including TipoOperacao.TIPMOV on the
        // header.
        final DynamicVO cabVO = iteVO.asDymamicVO("CabecalhoNota");

        // Só valida se a nota usa WMS e se o TIPMOV da TOP é "P".
        if (WmsHelper.notaUsaWMS(cabVO) && "P".equals(cabVO.asString("TipoOperacao.TIPMOV"))) {
            // Se a quantidade conferida ultrapassar a diferença entre a quantidade total do item e a quantidade
            // já enviada ao WMS então deve gerar uma exceção.
            if (iteVO.asDouble("QTDCONFERIDA") > iteVO.asDouble("QTDNEG") - iteVO.asDouble("QTDWMS")) {
                throw new Exception("Corte acima da quantidade pendente no WMS.");
            }
        }
    }

    /**
     * Looks up the product's storage address by CODEND through the DWF facade, then passes the
     * address and the same facade to the three-argument overload.
     */
    public static void validaCapacidadePesoCubagemEndereco(DynamicVO produtoEnderecoVO) throws Exception {
        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
        // Busca o endereço de armazenagem do produto para validar sua capacidade.
        DynamicVO enderecoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("EnderecoArmazenagem",
                produtoEnderecoVO.asBigDecimal("CODEND"));
        validaCapacidadePesoCubagemEndereco(produtoEnderecoVO, enderecoVO, dwfEntityFacade);
    }

    /**
     * Chave de estoque: empresa, produto, local e controle.
     *
     */
    public static class ChaveEstoqueMGE {
        private BigDecimal codEmp;
        private BigDecimal codProd;
        private BigDecimal codLocal;
        private String controle;

        /**
         * Every value is stored as given. Normalization of codLocal and controle happens only when
         * comparing and hashing.
         */
        public ChaveEstoqueMGE(BigDecimal codEmp, BigDecimal codProd, BigDecimal codLocal, String controle) {
            this.codEmp = codEmp;
            this.codProd = codProd;
            this.codLocal = codLocal;
            this.controle = controle;
        }

        @Override
        public boolean equals(Object other) {
            ChaveEstoqueMGE o = (ChaveEstoqueMGE)other;

            // Codes are compared by intValue/longValue, not BigDecimal.equals, so scale is
            // ignored: 5 and 5.00 match here. A null codLocal counts as zero, and both controles
            // are compared only after trimControleEstoque.
            if (codEmp.intValue() != o.codEmp.intValue()) {
                return false;
            }

            if (codProd.longValue() != o.codProd.longValue()) {
                return false;
            }

            if (BigDecimalUtil.getValueOrZero(codLocal).intValue() != BigDecimalUtil.getValueOrZero(o.codLocal).intValue()) {
                return false;
            }

            if (!ComercialUtils.trimControleEstoque(controle).equals(ComercialUtils.trimControleEstoque(o.controle))) {
                return false;
            }

            return true;
        }

        @Override
        public int hashCode() {
            // The hash uses the same normalizations as equals for codLocal (null becomes "0") and
            // controle (trimmed). codEmp and codProd go in through toString, so they must not be
            // null.
            StringBuilder sb = new StringBuilder();
            sb.append(codEmp.toString()).append(codProd.toString()).append(BigDecimalUtil.getValueOrZero(codLocal).toString()).append(ComercialUtils.trimControleEstoque(controle).toString());

            return sb.toString().hashCode();
        }

        public BigDecimal getCodProd() {
            return codProd;
        }

        public String getControle() {
            return controle;
        }
    }

    /**
     * Identifies a product and controle pair. Volume, local, lastro and camadas travel along but
     * take no part in equality or hashing.
     */
    public static class CodProdCodVolPair {
        private BigDecimal codProd;
        private String codVol;
        private BigDecimal codLocal;
        private String controle;
        private BigDecimal lastro;
        private BigDecimal camadas;
        
        public CodProdCodVolPair(BigDecimal codProd, String codVol, BigDecimal codLocal, String controle, BigDecimal lastro, BigDecimal camadas) {
            this.codProd = codProd;
            this.codVol = codVol;
            this.codLocal = codLocal;
            this.controle = controle;
            this.lastro = lastro;
            this.camadas = camadas;
        }
        
        public CodProdCodVolPair(BigDecimal codProd, String codVol, BigDecimal codLocal, String controle) {
            this.codProd = codProd;
            this.codVol = codVol;
            this.codLocal = codLocal;
            this.controle = controle;
            // This constructor leaves lastro and camadas null until the setters fill them in.
            this.lastro = null;
            this.camadas = null;
        }
        
        @Override
        public boolean equals(Object obj) {
            // instanceof rejects null and other types, so they simply compare unequal.
            if (!(obj instanceof CodProdCodVolPair)) {
                return false;
            }
            
            CodProdCodVolPair comp = (CodProdCodVolPair) obj;
            // Equal only when codProd matches by longValue and controle matches exactly. An
            // instance whose codProd or controle is null equals no instance.
            if (this.codProd != null && comp.codProd != null && this.codProd.longValue() == comp.codProd.longValue() && this.controle != null && 
                    this.controle.equals(comp.controle)) {
                return true;
            }
            
            return false;
        }
        
        public BigDecimal getCamadas() {
            return camadas;
        }
        
        public BigDecimal getCodLocal() {
            return codLocal;
        }
        
        public BigDecimal getCodProd() {
            return codProd;
        }
        
        public String getCodVol() {
            return codVol;
        }
        
        public String getControle() {
            return controle;
        }
        
        public BigDecimal getLastro() {
            return lastro;
        }
        
        @Override
        public int hashCode() {
            StringBuilder sb = new StringBuilder();
            // The hash is built from controle followed by codProd as text. A null field appends
            // "null".
            sb.append(this.controle).append(this.codProd); 
            return sb.toString().hashCode();
        }
        
        public void setCamadas(BigDecimal camadas) {
            this.camadas = camadas;
        }
        
        public void setCodLocal(BigDecimal codLocal) {
            this.codLocal = codLocal;
        }
        
        public void setCodProd(BigDecimal codProd) {
            this.codProd = codProd;
        }
        
        public void setCodVol(String codVol) {
            this.codVol = codVol;
        }
        
        public void setControle(String controle) {
            this.controle = controle;
        }
        
        public void setLastro(BigDecimal lastro) {
            this.lastro = lastro;
        }
        
        @Override
        public String toString() {
            return new StringBuilder("[").append(codProd).append(",").append(controle).append("]").toString();
        }
    }

    /**
     * A checked exception, so callers must catch or declare it.
     */
    @SuppressWarnings("serial")
    public static class DataValidadeDiferenteException extends Exception {
        public DataValidadeDiferenteException() {
            
        }
        
        public DataValidadeDiferenteException(String message) {
            super(message);
        }

        public DataValidadeDiferenteException(String message, Throwable cause) {
            super(message, cause);
        }

        public DataValidadeDiferenteException(Throwable cause) {
            super(cause);
        }
    }

    /**
     * Endereços especiais de conferência e de armazenagem.
     *
     */
    public static class EnderecosEspeciais {

        private BigDecimal codEndPerda;
        private BigDecimal codEndSobra;
        private BigDecimal codEndDivergencia;
        private BigDecimal codEndAvaria;
        private BigDecimal codEndArmIndef;

        public EnderecosEspeciais(BigDecimal codEndPerda, BigDecimal codEndSobra, BigDecimal codEndDivergencia,
                BigDecimal codEndAvaria, BigDecimal codEndArmIndef) {
            super();
            this.codEndPerda = codEndPerda;
            this.codEndSobra = codEndSobra;
            this.codEndDivergencia = codEndDivergencia;
            this.codEndAvaria = codEndAvaria;
            this.codEndArmIndef = codEndArmIndef;
        }

        public BigDecimal getCodEndAvaria() {
            return codEndAvaria;
        }

        public BigDecimal getCodEndDivergencia() {
            return codEndDivergencia;
        }

        public BigDecimal getCodEndPerda() {
            return codEndPerda;
        }

        public BigDecimal getCodEndSobra() {
            return codEndSobra;
        }

        public BigDecimal getCodEndArmIndef() {
            return codEndArmIndef;
        }

        public void setCodEndAvaria(BigDecimal codEndAvaria) {
            this.codEndAvaria = codEndAvaria;
        }

        public void setCodEndDivergencia(BigDecimal codEndDivergencia) {
            this.codEndDivergencia = codEndDivergencia;
        }

        public void setCodEndPerda(BigDecimal codEndPerda) {
            this.codEndPerda = codEndPerda;
        }

        public void setCodEndSobra(BigDecimal codEndSobra) {
            this.codEndSobra = codEndSobra;
        }

        public void setCodEndArmIndef(BigDecimal codEndArmIndef) {
            this.codEndArmIndef = codEndArmIndef;
        }
    }

    /**
     * Key of a task item, made of nuTarefa and sequencia. The hash is computed once in the
     * constructor, which works only because the fields cannot be changed afterwards.
     */
    public static class ItemTarefaPK {
        private BigDecimal nuTarefa;
        private BigDecimal sequencia;

        private int hash;

        public ItemTarefaPK(BigDecimal nuTarefa, BigDecimal sequencia) {
            super();
            this.nuTarefa = nuTarefa;
            this.sequencia = sequencia;
            // The ":" separator keeps pairs like 1/23 and 12/3 apart ("1:23" and "12:3"). Null
            // parts become "0", so (null, 4) hashes like (0, 4).
            this.hash = new StringBuilder().append(BigDecimalUtil.getValueOrZero(this.nuTarefa).toString()).append(":").append(BigDecimalUtil.getValueOrZero(this.sequencia).toString()).toString().hashCode();
        }

        public PersistentLocalEntity findEntity(EntityFacade dwfEntityFacade) throws Exception {
            // The primary key order is nuTarefa, sequencia.
            return dwfEntityFacade.findEntityByPrimaryKey("ItemTarefa", new Object[] { nuTarefa, sequencia });
        }

        /**
         * Both parts are compared by intValue with null treated as zero, matching the
         * normalization used for the cached hash.
         */
        public boolean equals(Object obj) {
            ItemTarefaPK itt = (ItemTarefaPK)obj;

            boolean mesmoNutarefa = BigDecimalUtil.getValueOrZero(nuTarefa).intValue() == BigDecimalUtil.getValueOrZero(itt.nuTarefa).intValue();
            boolean mesmaSequencia = BigDecimalUtil.getValueOrZero(sequencia).intValue() == BigDecimalUtil.getValueOrZero(itt.sequencia).intValue();

            if (mesmoNutarefa && mesmaSequencia) {
                return true;
            } else {
                return false;
            }
        }

        public int hashCode() {
            return hash;
        }
    }

    /**
     * Chave primária do estoque por endereço.
     *
     */
    public static class EstoqueEnderecoPK {
        private BigDecimal codEmp;
        private BigDecimal codLocal;
        private String controle;
        private BigDecimal codEnd;
        private BigDecimal codProd;
        private String codVol;
        private BigDecimal codParc;

        /**
         * Values are stored as given. controle is not trimmed here, unlike the factory methods and
         * setControle.
         */
        public EstoqueEnderecoPK(BigDecimal codEmp, BigDecimal codLocal, String controle, BigDecimal codEnd,
                BigDecimal codProd, String codVol, BigDecimal codParc) {
            super();
            this.codEmp = codEmp;
            this.codLocal = codLocal;
            this.controle = controle;
            this.codEnd = codEnd;
            this.codProd = codProd;
            this.codVol = codVol;
            this.codParc = codParc;
        }

        /**
         * noEnderecoOrigem picks CODENDORIGEM and CODVOLORIG, otherwise CODENDDESTINO and
         * CODVOLDEST. The result is the same as montaPorEndOrigem or montaPorEndDestino.
         */
        public EstoqueEnderecoPK(DynamicVO itemTarefaVO, boolean noEnderecoOrigem) {
            this.codEmp = itemTarefaVO.asBigDecimal("CODEMP");
            this.codLocal = itemTarefaVO.asBigDecimal("CODLOCAL");
            this.controle = ComercialUtils.trimControleEstoque(itemTarefaVO.asString("CONTROLE"));
            this.codEnd =
                noEnderecoOrigem ? itemTarefaVO.asBigDecimal("CODENDORIGEM")
                        : itemTarefaVO.asBigDecimal("CODENDDESTINO");
            this.codProd = itemTarefaVO.asBigDecimal("CODPROD");
            this.codVol = noEnderecoOrigem ? itemTarefaVO.asString("CODVOLORIG") : itemTarefaVO.asString("CODVOLDEST");
            // Keys built from a task item always use partner zero. Only montaPorEstoque reads
            // CODPARC from the row.
            this.codParc = BigDecimal.ZERO;
        }

        private EstoqueEnderecoPK() {
        }

        public static EstoqueEnderecoPK montaPorEndDestino(DynamicVO itemTarefaVO) {
            // This private constructor leaves every field null until the factory fills it in.
            EstoqueEnderecoPK pk = new EstoqueEnderecoPK();
            pk.codEmp = itemTarefaVO.asBigDecimal("CODEMP");
            pk.codLocal = itemTarefaVO.asBigDecimal("CODLOCAL");
            pk.controle = ComercialUtils.trimControleEstoque(itemTarefaVO.asString("CONTROLE"));
            pk.codEnd = itemTarefaVO.asBigDecimal("CODENDDESTINO");
            pk.codProd = itemTarefaVO.asBigDecimal("CODPROD");
            pk.codVol = itemTarefaVO.asString("CODVOLDEST");
            pk.codParc = BigDecimal.ZERO;

            return pk;
        }

        public static EstoqueEnderecoPK montaPorEndOrigem(DynamicVO itemTarefaVO) {
            EstoqueEnderecoPK pk = new EstoqueEnderecoPK();
            pk.codEmp = itemTarefaVO.asBigDecimal("CODEMP");
            pk.codLocal = itemTarefaVO.asBigDecimal("CODLOCAL");
            pk.controle = ComercialUtils.trimControleEstoque(itemTarefaVO.asString("CONTROLE"));
            pk.codEnd = itemTarefaVO.asBigDecimal("CODENDORIGEM");
            pk.codProd = itemTarefaVO.asBigDecimal("CODPROD");
            pk.codVol = itemTarefaVO.asString("CODVOLORIG");
            pk.codParc = BigDecimal.ZERO;

            return pk;
        }

        public static EstoqueEnderecoPK montaPorEstoque(DynamicVO estoqueEnderecoVO) {
            EstoqueEnderecoPK pk = new EstoqueEnderecoPK();
            pk.codEmp = estoqueEnderecoVO.asBigDecimal("CODEMP");
            pk.codLocal = estoqueEnderecoVO.asBigDecimal("CODLOCAL");
            pk.controle = ComercialUtils.trimControleEstoque(estoqueEnderecoVO.asString("CONTROLE"));
            pk.codEnd = estoqueEnderecoVO.asBigDecimal("CODEND");
            pk.codProd = estoqueEnderecoVO.asBigDecimal("CODPROD");
            pk.codVol = estoqueEnderecoVO.asString("CODVOL");
            // Unlike the task-item builders, this one keeps the partner stored on the stock row.
            pk.codParc = estoqueEnderecoVO.asBigDecimal("CODPARC");

            return pk;
        }

        /**
         * reflectionEquals compares every field with equals, so BigDecimal scale matters: a codEnd
         * of 10 does not match 10.0. The factory methods and setControle trim controle, but the
         * seven-argument constructor stores it as given.
         */
        @Override
        public boolean equals(Object obj) {
            return EqualsBuilder.reflectionEquals(this, obj);
        }

        public EstoqueEnderecoVO find(EntityFacade dwfEntityFacade) throws Exception {
            // The key is passed in this order: codEmp, codLocal, controle, codEnd, codProd,
            // codVol, codParc. getPk must keep the same order.
            return (EstoqueEnderecoVO)((DynamicVO)dwfEntityFacade.findEntityByPrimaryKeyAsVO("EstoqueEndereco", new Object[] { codEmp, codLocal, controle, codEnd, codProd, codVol, codParc })).wrapInterface(EstoqueEnderecoVO.class);
        }

        public BigDecimal getCodEmp() {
            return codEmp;
        }

        public BigDecimal getCodEnd() {
            return codEnd;
        }

        public BigDecimal getCodLocal() {
            return codLocal;
        }

        public BigDecimal getCodParc() {
            return codParc;
        }

        public BigDecimal getCodProd() {
            return codProd;
        }

        public String getCodVol() {
            return codVol;
        }

        public String getControle() {
            return controle;
        }

        /**
         * A new array is built on each call, in the same order used by find.
         */
        public Object[] getPk() {
            return new Object[] { codEmp, codLocal, controle, codEnd, codProd, codVol, codParc };
        }

        /**
         * The hash covers every field, like reflectionEquals. Calling a setter on a key already
         * stored in a hash map or set changes its hash, and the key can no longer be found.
         */
        public int hashCode() {
            return HashCodeBuilder.reflectionHashCode(this);
        }

        public void setCodEmp(BigDecimal codEmp) {
            this.codEmp = codEmp;
        }

        public void setCodEnd(BigDecimal codEnd) {
            this.codEnd = codEnd;
        }

        public void setCodLocal(BigDecimal codLocal) {
            this.codLocal = codLocal;
        }

        public void setCodParc(BigDecimal codParc) {
            this.codParc = codParc;
        }

        public void setCodProd(BigDecimal codProd) {
            this.codProd = codProd;
        }

        public void setCodVol(String codVol) {
            this.codVol = codVol;
        }

        public void setControle(String controle) {
            // Trimming here keeps keys changed after construction comparable with those built by
            // the factory methods.
            this.controle = ComercialUtils.trimControleEstoque(controle);
        }
    }

    /**
     * Conjunto de empresa, local, produto, volume e controle de um estoque por endereço.
     *
     */
    public static class ProdutoEstoqueAjuste {
        private BigDecimal codEmp;
        private BigDecimal codLocal;
        private BigDecimal codProd;
        private String codVol;
        private String controle;

        public ProdutoEstoqueAjuste(BigDecimal codEmp, BigDecimal codLocal, BigDecimal codProd, String codVol,
                String controle) {
            super();
            this.codEmp = codEmp;
            this.codLocal = codLocal;
            this.codProd = codProd;
            this.codVol = codVol;
            this.controle = controle;
        }

        /**
         * Used only by montaPorInfoEndereco, which sets every field, so none stay null.
         */
        private ProdutoEstoqueAjuste() {
        }

        public static ProdutoEstoqueAjuste montaPorInfoEndereco(Map<String, Object> infoEndereco) {
            ProdutoEstoqueAjuste endEstoqueAjuste = new ProdutoEstoqueAjuste();
            // Missing numeric keys become BigDecimal.ZERO. Present values must already be
            // BigDecimal, or the cast throws ClassCastException.
            endEstoqueAjuste.codEmp = infoEndereco.get("CODEMP") == null ? BigDecimal.ZERO : (BigDecimal)infoEndereco.get("CODEMP");
            endEstoqueAjuste.codLocal = infoEndereco.get("CODLOCAL") == null ? BigDecimal.ZERO : (BigDecimal)infoEndereco.get("CODLOCAL");
            endEstoqueAjuste.codProd = infoEndereco.get("CODPROD") == null ? BigDecimal.ZERO : (BigDecimal)infoEndereco.get("CODPROD");
            // A missing CONTROLE or CODVOL becomes a single space, not null. Any other value is
            // turned to text with toString.
            endEstoqueAjuste.controle = infoEndereco.get("CONTROLE") == null ? " " : infoEndereco.get("CONTROLE").toString();
            endEstoqueAjuste.codVol = infoEndereco.get("CODVOL") == null ? " " : infoEndereco.get("CODVOL").toString();

            return endEstoqueAjuste;
        }

        /**
         * This class uses BigDecimal.hashCode, which depends on scale, consistent with equals. So
         * codProd 7 and 7.0 are different keys.
         */
        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + ((codEmp == null) ? 0 : codEmp.hashCode());
            result = prime * result + ((codLocal == null) ? 0 : codLocal.hashCode());
            result = prime * result + ((codProd == null) ? 0 : codProd.hashCode());
            result = prime * result + ((codVol == null) ? 0 : codVol.hashCode());
            result = prime * result + ((controle == null) ? 0 : controle.hashCode());
            return result;
        }

        /**
         * Every field is compared with equals and nulls are allowed, so two objects with the same
         * null field are equal. The getClass check excludes subclasses.
         */
        @Override
        public boolean equals(Object obj) {
            if ( this == obj ) {
                return true;
            }
            if ( obj == null ) {
                return false;
            }
            if ( getClass() != obj.getClass() ) {
                return false;
            }
            ProdutoEstoqueAjuste other = (ProdutoEstoqueAjuste)obj;
            if ( codEmp == null ) {
                if ( other.codEmp != null ) {
                    return false;
                }
            } else if ( !codEmp.equals(other.codEmp) ) {
                return false;
            }
            if ( codLocal == null ) {
                if ( other.codLocal != null ) {
                    return false;
                }
            } else if ( !codLocal.equals(other.codLocal) ) {
                return false;
            }
            if ( codProd == null ) {
                if ( other.codProd != null ) {
                    return false;
                }
            } else if ( !codProd.equals(other.codProd) ) {
                return false;
            }
            if ( codVol == null ) {
                if ( other.codVol != null ) {
                    return false;
                }
            } else if ( !codVol.equals(other.codVol) ) {
                return false;
            }
            if ( controle == null ) {
                if ( other.controle != null ) {
                    return false;
                }
            } else if ( !controle.equals(other.controle) ) {
                return false;
            }
            return true;
        }

        public BigDecimal getCodEmp() {
            return codEmp;
        }

        public void setCodEmp( BigDecimal codEmp ) {
            this.codEmp = codEmp;
        }

        public BigDecimal getCodLocal() {
            return codLocal;
        }

        public void setCodLocal( BigDecimal codLocal ) {
            this.codLocal = codLocal;
        }

        public BigDecimal getCodProd() {
            return codProd;
        }

        public void setCodProd( BigDecimal codProd ) {
            this.codProd = codProd;
        }

        public String getCodVol() {
            return codVol;
        }

        public void setCodVol( String codVol ) {
            this.codVol = codVol;
        }

        public String getControle() {
            return controle;
        }

        public void setControle( String controle ) {
            this.controle = controle;
        }
    }

    /**
     * Histórico de código de barras.
     */
    public static class HistoricoCodBarras {
        public String codVol;
        public String codBarras;
        public String controle;
        public BigDecimal quantidade;
        public String divideMultiplica;
    }

    /**
     * Item de nota com a quantidade disponível.
     *
     */
    public static class ItemNotaWms {
        BigDecimal nunota;
        BigDecimal seqNota;
        int qtdDisponivel;
    }

    public static class ProdutoPesoVariavel {
        private double percTolPesoMaior = 0;
        private double percTolPesoMenor = 0;
        private boolean usaContrPesoVar = true;
        private boolean registrarCorte;
        private BigDecimal peso;

        /**
         * This constructor leaves both tolerances at 0 and usaContrPesoVar true.
         */
        public ProdutoPesoVariavel(BigDecimal peso, boolean registrarCorte) {
            this.registrarCorte = registrarCorte;
            this.peso = peso;
        }

        /**
         * This constructor leaves peso null and registrarCorte false.
         */
        public ProdutoPesoVariavel(double percTolPesoMaior, double percTolPesoMenor,
                boolean usaContrPesoVar) {
            super();
            this.percTolPesoMaior = percTolPesoMaior;
            this.percTolPesoMenor = percTolPesoMenor;
            this.usaContrPesoVar = usaContrPesoVar;
        }

        public boolean isRegistrarCorte() {
            return registrarCorte;
        }

        public void setRegistrarCorte(boolean registrarCorte) {
            this.registrarCorte = registrarCorte;
        }

        public BigDecimal getPeso() {
            return peso;
        }

        public void setPeso(BigDecimal peso) {
            this.peso = peso;
        }

        public double getPercTolPesoMaior() {
            return percTolPesoMaior;
        }

        public void setPercTolPesoMaior(double percTolPesoMaior) {
            this.percTolPesoMaior = percTolPesoMaior;
        }

        public double getPercTolPesoMenor() {
            return percTolPesoMenor;
        }

        public void setPercTolPesoMenor(double percTolPesoMenor) {
            this.percTolPesoMenor = percTolPesoMenor;
        }

        public boolean isUsaContrPesoVar() {
            return usaContrPesoVar;
        }

        public void setUsaContrPesoVar(boolean usaContrPesoVar) {
            this.usaContrPesoVar = usaContrPesoVar;
        }
    }

    /**
     * Quantidades de origem e destino de um split de item.
     *
     */
    public static class ItemSplit {
        private int qtdSplitUnPad;
        private int qtdOrigSplit;
        private int qtdDestSplit;
        private int qtdUnPad;
        private int qtdOrig;
        private int qtdDest;
    }

    public static class ItemTarefa {
        double pesoBruto;
        double m3;

        BigDecimal qtdOrigBK;
        BigDecimal qtdVolPad;
        BigDecimal qtdOrig;
        BigDecimal qtdDest;
        BigDecimal nuTarefa;

        int sequencia;
        PersistentLocalEntity entity;
        DynamicVO itemVO;
    }

    public static class UnidadeAlternativaInfo {

        String codVol;
        BigDecimal qtd;
        String divideMultiplica;

        public String getCodVol() {
            return codVol;
        }

        public String getDivideMultiplica() {
            return divideMultiplica;
        }

        public BigDecimal getQtd() {
            return qtd;
        }

        public void setCodVol(final String codVol) {
            this.codVol = codVol;
        }

        public void setDivideMultiplica(final String divideMultiplica) {
            this.divideMultiplica = divideMultiplica;
        }

        public void setQtd(final BigDecimal qtd) {
            this.qtd = qtd;
        }
    }

    public static class UnidadeQuantidade {
        BigDecimal qtd;
        String codVol;
        public String getCodVol() {
            return codVol;
        }
        public BigDecimal getQtd() {
            return qtd;
        }
        public void setCodVol(String codVol) {
            this.codVol = codVol;
        }
        public void setQtd(BigDecimal qtd) {
            this.qtd = qtd;
        }
    }

    public static class UNPadrao {
        public BigDecimal qtdUnPadrao;
        public boolean historico;
    }

}
