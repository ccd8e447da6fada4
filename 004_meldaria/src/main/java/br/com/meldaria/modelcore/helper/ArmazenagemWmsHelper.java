/*
 * Plans WMS put-away tasks for one product quantity and returns them as ItemTarefaVO items. The
 * constructor stores a ProdutoArmazenar and reads two parameters. gerarArmazenagem then uses the
 * locations the caller passes, or finds candidates itself through an exclusive-address query
 * followed by a non-exclusive one. For each candidate address it computes the free capacity in the
 * product's standard unit and the units the address accepts. The quantity is split across units
 * and addresses, and each LocalArmazenagemProduto's qtdDisponivel is reduced as tasks are created,
 * so that object carries state from one unit pass to the next.
 */
package br.com.meldaria.modelcore.helper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.comercial.UnidadeProdutoUtils;
import br.com.meldaria.modelcore.dwfdata.vo.tgw.ItemTarefaVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

public class ArmazenagemWmsHelper {

    private static final MathContext mathCtx = new MathContext(64, RoundingMode.HALF_UP);

    /**
     * Facade used for every entity lookup in this helper (Produto, EnderecoUnidade,
     * VolumeAlternativo, EnderecoArmazenagem) and to create the ItemTarefa value objects.
     */
    private EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

    private ProdutoArmazenar produtoArmazenar;

    /**
     * Both flags are read once in the constructor, so a parameter change only affects helpers
     * built afterwards.
     */
    private boolean paramUtilizaControle;
    /**
     * When true, buscarLocaisArmazenagem rewrites the non-exclusive query's sort so addresses with
     * no stock and no pending entry get key 0 and the rest get key 1.
     */
    private boolean paramPriorEndVazioArm;

    public ArmazenagemWmsHelper(ProdutoArmazenar produtoArmazenar) throws Exception {
        this.produtoArmazenar = produtoArmazenar;

        // The null check runs before inicializaParametros, so a missing product fails with the
        // registered CORE_E04092 error and reads no parameters.
        if (produtoArmazenar == null) {
            throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E04092",
                    new IllegalArgumentException("Erro interno: deve-se informar os dados do produto a ser armazenado."));
        }

        inicializaParametros();
    }

    /**
     * Builds the set of unit codes an address accepts for the product. If the address has
     * EnderecoUnidade rows, only their CODVOL values count. Otherwise the product's base unit and
     * every VolumeAlternativo unit are accepted. The HashSet drops repeated codes.
     */
    public Collection<String> buscarUnidadesValidasEndereco(LocalArmazenagemProduto localArmazenagem) throws Exception {
        Collection<String> unidades = new HashSet<>();

        Collection<String> unidadesEndereco = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("EnderecoUnidade", "this.CODEND = ?", new Object[]{localArmazenagem.getCodEnd()}));

        DynamicVO prodVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto", localArmazenagem.getCodProd());

        // An address with no unit rows of its own is treated as accepting any unit the product is
        // registered with.
        if (unidadesEndereco.isEmpty()) {
            unidades.add(prodVO.asString("CODVOL"));

            Collection<?> voas = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("VolumeAlternativo", "this.CODPROD = ?", new Object[]{localArmazenagem.getCodProd()}));

            Iterator<?> ite = voas.iterator();
            while (ite.hasNext()) {
                DynamicVO voaVO = (DynamicVO) ite.next();
                unidades.add(voaVO.asString("CODVOL"));
            }
        } else {
            Iterator<?> ite = unidadesEndereco.iterator();
            while (ite.hasNext()) {
                DynamicVO exuVO = (DynamicVO) ite.next();
                unidades.add(exuVO.asString("CODVOL"));
            }
        }

        return unidades;
    }

    /**
     * Passes null, which makes the overload look up the storage locations itself.
     */
    public List<ItemTarefaVO> gerarArmazenagem() throws Exception {
        return gerarArmazenagem(null);
    }

    /**
     * Distributes getQtdeArmazenarVolPad over the locations and returns one task item per accepted
     * split. A non-empty caller collection is used as is, and its qtdDisponivel values are reduced
     * in place. Quantity that fits nowhere is simply not covered by the returned list.
     */
    public List<ItemTarefaVO> gerarArmazenagem(Collection<LocalArmazenagemProduto> locaisArmazenagem) throws Exception {
        if (locaisArmazenagem == null) {
            locaisArmazenagem = new HashSet<>();
        }

        // A non-null but empty collection passed in by the caller is filled in place with the
        // queried locations.
        if (locaisArmazenagem.isEmpty()) {
            locaisArmazenagem.addAll(buscarLocaisArmazenagem());
        }

        DynamicVO prodVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto", new Object[]{this.produtoArmazenar.getCodProd()});

        // Units are tried in the order this list gives. A later unit only sees the capacity left
        // over after earlier units' tasks.
        List<String> unidadesVolume = WmsHelper.buscaUnidadesVolume(prodVO, false, false);

        // Remaining quantity in the product's standard unit. Both loops stop as soon as it drops
        // to zero or below.
        BigDecimal qtdeArmazenarVolPad = this.produtoArmazenar.getQtdeArmazenarVolPad();
        List<ItemTarefaVO> itensTarefas = new ArrayList<>();

        Iterator<String> ite = unidadesVolume.iterator();
        while (ite.hasNext() && qtdeArmazenarVolPad.doubleValue() > 0.0D) {
            String codVol = ite.next();

            // The total is recomputed for each unit from the current qtdDisponivel values. It sums
            // every location, including ones that do not accept codVol.
            BigDecimal qtdeTotalDisponivelVolPad = BigDecimal.ZERO;

            for (LocalArmazenagemProduto localArmazenagemProduto : locaisArmazenagem) {
                qtdeTotalDisponivelVolPad = qtdeTotalDisponivelVolPad.add(localArmazenagemProduto.getQtdDisponivel());
            }

            Iterator<LocalArmazenagemProduto> ite2 = locaisArmazenagem.iterator();
            while (ite2.hasNext() && qtdeArmazenarVolPad.doubleValue() > 0.0D) {
                LocalArmazenagemProduto localArmazenagem = ite2.next();

                // Locations that do not accept this unit are skipped and are not subtracted from
                // the running total.
                if (!localArmazenagem.getVolumesPermitidos().contains(codVol)) {
                    continue;
                }
                // The task takes the smaller of the location's free capacity and what is left. For
                // example, with 30 free and 12 remaining, the task is 12.
                BigDecimal qtdeTarefaVolPad = localArmazenagem.getQtdDisponivel();

                if (qtdeTarefaVolPad.doubleValue() > qtdeArmazenarVolPad.doubleValue())
                    qtdeTarefaVolPad = qtdeArmazenarVolPad;
                // The standard-unit task quantity is converted into the incoming unit (origin)
                // here, and into the unit being tried (destination) on the next call. Both
                // conversions use the item's control value.
                BigDecimal qtdeOrigemTarefa = UnidadeProdutoUtils.converteQuantidadePorUnidadeVolume(prodVO,
                        qtdeTarefaVolPad, this.produtoArmazenar.getControle(), prodVO.asString("CODVOL"), this.produtoArmazenar.getCodVol());
                BigDecimal qtdeDestinoTarefa = UnidadeProdutoUtils.converteQuantidadePorUnidadeVolume(prodVO,
                        qtdeTarefaVolPad, this.produtoArmazenar.getControle(), prodVO.asString("CODVOL"), codVol);

                // The location's full free capacity is removed, not the task quantity. After this
                // line the total holds only the capacity of locations still ahead in this pass,
                // which is what the fallback test below compares against.
                qtdeTotalDisponivelVolPad = qtdeTotalDisponivelVolPad.subtract(localArmazenagem.getQtdDisponivel());

                // Quantidades inteiras em ambas as unidades, ou última unidade sem outro local que comporte o restante
                if (((qtdeOrigemTarefa.remainder(BigDecimal.ONE).doubleValue() == 0.0D) && (qtdeDestinoTarefa.remainder(BigDecimal.ONE).doubleValue() == 0.0D)) ||
                        ((!ite.hasNext()) && ((!ite2.hasNext()) || !(qtdeTotalDisponivelVolPad.doubleValue() >= qtdeArmazenarVolPad.doubleValue())))) {

                    // Example: if the destination conversion gives 2.5 of a larger unit, the split
                    // is rejected. The exception is when this is the last unit and either this is
                    // the last location or the locations still ahead cannot hold the remainder;
                    // then the fractional quantity is accepted. The item records origin and
                    // destination addresses, units and quantities, plus the pallet and control of
                    // the incoming product.
                    ItemTarefaVO novaIttVO = (ItemTarefaVO) this.dwfEntityFacade.getDefaultValueObjectInstance("ItemTarefa", ItemTarefaVO.class);
                    novaIttVO.setCODEMP(this.produtoArmazenar.getCodEmp());
                    novaIttVO.setCODLOCAL(this.produtoArmazenar.getCodLocal());
                    novaIttVO.setCODPROD(this.produtoArmazenar.getCodProd());
                    novaIttVO.setIDPALETE(this.produtoArmazenar.getIdPalete());
                    novaIttVO.setQTDORIG(qtdeOrigemTarefa);
                    novaIttVO.setQTDDEST(qtdeDestinoTarefa);
                    novaIttVO.setCODVOLORIG(this.produtoArmazenar.getCodVol());
                    novaIttVO.setCODENDORIGEM(this.produtoArmazenar.getCodEndOrigem());
                    novaIttVO.setCODENDDESTINO(localArmazenagem.getCodEnd());
                    novaIttVO.setCODVOLDEST(codVol);
                    novaIttVO.setCONTROLE(this.produtoArmazenar.getControle());
                    novaIttVO.setCODVOLCOMPRA(this.produtoArmazenar.getCodVolCompra());

                    // The purchase-unit quantity is filled only when a purchase unit is set; a
                    // blank code counts as absent.
                    if (StringUtils.getEmptyAsNull(this.produtoArmazenar.getCodVolCompra()) != null) {
                        BigDecimal codVolCompra = UnidadeProdutoUtils.converteQuantidadePorUnidadeVolume(prodVO,
                                qtdeTarefaVolPad, this.produtoArmazenar.getControle(), prodVO.asString("CODVOL"), this.produtoArmazenar.getCodVolCompra());
                        novaIttVO.setQTDVOLCOMPRA(codVolCompra);
                    }

                    // Reducing the location's capacity here is what makes later unit passes, and
                    // callers holding the collection, see the space as used.
                    localArmazenagem.setQtdDisponivel(localArmazenagem.getQtdDisponivel().subtract(qtdeTarefaVolPad));
                    qtdeArmazenarVolPad = qtdeArmazenarVolPad.subtract(qtdeTarefaVolPad);

                    itensTarefas.add(novaIttVO);
                }
            }
        }
        // Items are in creation order: by unit first, then by the location iteration order within
        // each unit.
        return itensTarefas;
    }

    private Collection<LocalArmazenagemProduto> buscarLocaisArmazenagem() throws Exception {
        return buscarLocaisArmazenagem(false);
    }

    /**
     * Collects candidate addresses from two SQL resources loaded beside this class. It runs the
     * exclusive-address query first, then the non-exclusive one. buscarPickingProduto only
     * switches the IGNORARESTOQUE parameter between "S" and "N". The shown no-argument overload
     * always passes false.
     */
    private Collection<LocalArmazenagemProduto> buscarLocaisArmazenagem(boolean buscarPickingProduto) throws Exception {
        // A HashSet keyed on product and address; iteration over it follows hash codes, not the
        // order in which the query rows arrived.
        Collection<LocalArmazenagemProduto> locaisArmazenagem = new HashSet<>();

        String lote = "";

        String controle = this.produtoArmazenar.getControle();

        DynamicVO prodVO = (DynamicVO) this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto", this.produtoArmazenar.getCodProd());

        // The control value is ignored when the control parameter is off, when the product's
        // TIPCONTESTWMS is "N", or when its TIPCONTEST is "V".
        boolean ignoraControle = ((!this.paramUtilizaControle) || ("N".equals(prodVO.asString("TIPCONTESTWMS"))) ||
                ("V".equals(prodVO.asString("TIPCONTEST"))));

        // Only when TIPCONTESTWMS is "S" and TIPCONTEST is "L" is the control value sent to the
        // queries as the LOTE parameter. In every other case LOTE is empty.
        if (("S".equals(prodVO.asString("TIPCONTESTWMS"))) &&
                ("L".equals(prodVO.asString("TIPCONTEST")))) {

            lote = this.produtoArmazenar.getControle();
        } else {
            lote = "";
        }

        // In the lot case the control value already travels as LOTE, so CONTROLE is blanked just
        // as when control is ignored.
        if ((ignoraControle) ||
                (("S".equals(prodVO.asString("TIPCONTESTWMS"))) &&
                        ("L".equals(prodVO.asString("TIPCONTEST"))))) {

            // A single space, not an empty string, is what the queries receive as the blank
            // control value.
            controle = " ";
        }

        NativeSql queEndExclusivos = new NativeSql(WmsHelper.CacheCenter.getJdbc());
        queEndExclusivos.loadSql(ArmazenagemWmsHelper.class, "queEndExclusivos.sql");

        // With no parent address the code stays zero, and the ENDERECO pattern becomes just "%".
        // Otherwise the pattern is the parent's address text followed by "%", a prefix match.
        BigDecimal codEndPai = BigDecimalUtil.getValueOrZero(this.produtoArmazenar.getCodEndPai());

        String endereco = "";
        if (codEndPai.intValue() != 0) {
            DynamicVO endVO = (DynamicVO) this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("EnderecoArmazenagem", this.produtoArmazenar.getCodEndPai());

            endereco = endVO.asString("ENDERECO");
        }

        queEndExclusivos.setNamedParameter("CODPROD", this.produtoArmazenar.getCodProd());
        queEndExclusivos.setNamedParameter("CODENDPAI", codEndPai);
        queEndExclusivos.setNamedParameter("ENDERECO", new StringBuilder().append(endereco).append("%").toString());
        queEndExclusivos.setNamedParameter("CODVOL", this.produtoArmazenar.getCodVol());
        queEndExclusivos.setNamedParameter("CONTROLE", controle);
        // The receipt date is bound under two names, DTRECEBIMENTO and DTREC, because both
        // exclusive and non-exclusive SQL files use the same set of names.
        queEndExclusivos.setNamedParameter("DTRECEBIMENTO", this.produtoArmazenar.getDtRecebimento());
        queEndExclusivos.setNamedParameter("IGNORARESTOQUE", buscarPickingProduto ? "S" : "N");
        queEndExclusivos.setNamedParameter("CODEMP", this.produtoArmazenar.getCodEmp());
        queEndExclusivos.setNamedParameter("IDPALETE", this.produtoArmazenar.getIdPalete());
        queEndExclusivos.setNamedParameter("CODVOLPRO", prodVO.asString("CODVOL"));
        queEndExclusivos.setNamedParameter("LOTE", lote);
        queEndExclusivos.setNamedParameter("DTREC", this.produtoArmazenar.getDtRecebimento());
        queEndExclusivos.setNamedParameter("CODPARC", this.produtoArmazenar.getCodParc());

        ResultSet rset = queEndExclusivos.executeQuery();

        while (rset.next()) {
            BigDecimal codEnd = rset.getBigDecimal("CODEND");

            // Capacity starts at zero and is filled only after the duplicate check, so a repeated
            // address costs no capacity or unit lookup.
            LocalArmazenagemProduto localArmazenagem = new LocalArmazenagemProduto(this.produtoArmazenar.getCodProd(), codEnd, BigDecimal.ZERO);
            // Addresses from the exclusive query always accept the incoming unit, on top of
            // whatever buscarUnidadesValidasEndereco returns. Non-exclusive addresses do not get
            // this extra unit.
            localArmazenagem.addVolumePermitido(this.produtoArmazenar.getCodVol());

            if (!locaisArmazenagem.contains(localArmazenagem)) {
                BigDecimal qtdeDisponivel = WmsHelper.calcularQtdeDisponivelArmazenarVolPad(localArmazenagem.getCodProd(), localArmazenagem.getCodEnd(), this.produtoArmazenar.getCodParc());

                localArmazenagem.setQtdDisponivel(qtdeDisponivel);

                Collection<String> volumesPermitidos = buscarUnidadesValidasEndereco(localArmazenagem);
                localArmazenagem.addVolumesPermitidos(volumesPermitidos);

                locaisArmazenagem.add(localArmazenagem);
            }
        }

        rset.close();

        NativeSql queEndNaoExclusivos = new NativeSql(WmsHelper.CacheCenter.getJdbc());
        queEndNaoExclusivos.loadSql(ArmazenagemWmsHelper.class, "queEndNaoExclusivos.sql");

        // Replaces the placeholder comment inside the loaded SQL text with an extra sort key
        // before any parameter is bound, so the placeholder must stay in the SQL resource for this
        // option to work.
        if (this.paramPriorEndVazioArm) {
            StringUtils.replaceString("/* ORDER BY ESTOQUE */", "CASE WHEN (SELECT nullValue(SUM(ENTRPENDVOLPAD + ESTOQUEVOLPAD),0) FROM TGWEST E1 WHERE E1.CODEND = E.CODEND) > 0 THEN 1 ELSE 0 END,",
                    queEndNaoExclusivos.getSqlBuf(), true);
        }

        queEndNaoExclusivos.setNamedParameter("CODPROD", this.produtoArmazenar.getCodProd());
        queEndNaoExclusivos.setNamedParameter("CODENDPAI", codEndPai);
        queEndNaoExclusivos.setNamedParameter("ENDERECO", new StringBuilder().append(endereco).append("%").toString());
        queEndNaoExclusivos.setNamedParameter("CODVOL", this.produtoArmazenar.getCodVol());
        queEndNaoExclusivos.setNamedParameter("CONTROLE", controle);
        queEndNaoExclusivos.setNamedParameter("DTRECEBIMENTO", this.produtoArmazenar.getDtRecebimento());
        queEndNaoExclusivos.setNamedParameter("IGNORARESTOQUE", buscarPickingProduto ? "S" : "N");
        queEndNaoExclusivos.setNamedParameter("CODEMP", this.produtoArmazenar.getCodEmp());
        queEndNaoExclusivos.setNamedParameter("IDPALETE", this.produtoArmazenar.getIdPalete());
        queEndNaoExclusivos.setNamedParameter("CODVOLPRO", prodVO.asString("CODVOL"));
        queEndNaoExclusivos.setNamedParameter("LOTE", lote);
        queEndNaoExclusivos.setNamedParameter("DTREC", this.produtoArmazenar.getDtRecebimento());
        queEndNaoExclusivos.setNamedParameter("CODPARC", this.produtoArmazenar.getCodParc());

        rset = queEndNaoExclusivos.executeQuery();

        while (rset.next()) {
            BigDecimal codEnd = rset.getBigDecimal("CODEND");

            LocalArmazenagemProduto localArmazenagem = new LocalArmazenagemProduto(this.produtoArmazenar.getCodProd(), codEnd, BigDecimal.ZERO);

            // An address already returned by the exclusive query keeps that entry, including its
            // extra incoming unit, and is not recalculated here.
            if (!locaisArmazenagem.contains(localArmazenagem)) {
                BigDecimal qtdeDisponivel = WmsHelper.calcularQtdeDisponivelArmazenarVolPad(localArmazenagem.getCodProd(), localArmazenagem.getCodEnd(), this.produtoArmazenar.getCodParc());

                localArmazenagem.setQtdDisponivel(qtdeDisponivel);

                Collection<String> volumesPermitidos = buscarUnidadesValidasEndereco(localArmazenagem);
                localArmazenagem.addVolumesPermitidos(volumesPermitidos);

                locaisArmazenagem.add(localArmazenagem);
            }
        }

        rset.close();

        return locaisArmazenagem;
    }

    /**
     * Both parameters are cast straight to Boolean, so each must be registered with a Boolean
     * value.
     */
    private void inicializaParametros() throws Exception {
        this.paramUtilizaControle = ((Boolean) MGECoreParameter.getParameter("com.utiliza.controle")).booleanValue();
        this.paramPriorEndVazioArm = ((Boolean) MGECoreParameter.getParameter("wms.prioriza.endereco.vazio.armazenagem")).booleanValue();
    }

    /**
     * One candidate address for a product. Its identity is codProd plus codEnd; the free capacity
     * is mutable and is consumed by gerarArmazenagem. The allowed units start empty and only grow.
     */
    public static class LocalArmazenagemProduto {
        private BigDecimal codProd;
        private BigDecimal codEnd;
        private BigDecimal qtdDisponivel;
        private Collection<String> volumesPermitidos;

        public LocalArmazenagemProduto(BigDecimal codProd, BigDecimal codEnd, BigDecimal qtdDisponivel) {
            this.codProd = codProd;
            this.codEnd = codEnd;
            this.qtdDisponivel = qtdDisponivel;
            this.volumesPermitidos = new HashSet<>();
        }

        public void addVolumePermitido(String codVol) {
            this.volumesPermitidos.add(codVol);
        }

        public void addVolumesPermitidos(Collection<String> volumes) {
            this.volumesPermitidos.addAll(volumes);
        }

        /**
         * Values are compared with compareTo, so codes such as 10 and 10.00 count as equal. A null
         * code on the other object makes the objects unequal.
         */
        @Override
        public boolean equals(Object obj) {
            if (!(obj instanceof LocalArmazenagemProduto)) {
                return false;
            }
            LocalArmazenagemProduto pak = (LocalArmazenagemProduto) obj;

            if ((pak.codProd != null) && (pak.codProd.compareTo(this.codProd) == 0)) {
                if ((pak.codEnd != null) && (pak.codEnd.compareTo(this.codEnd) == 0)) {
                    return true;
                }

            }

            return false;
        }

        public BigDecimal getCodEnd() {
            return this.codEnd;
        }

        public BigDecimal getCodProd() {
            return this.codProd;
        }

        public BigDecimal getQtdDisponivel() {
            return this.qtdDisponivel;
        }

        public Collection<String> getVolumesPermitidos() {
            return this.volumesPermitidos;
        }

        /**
         * The hash is taken from the two codes' text joined together. For example, product 10 and
         * address 25 give "1025", which is the same text as product 102 with address 5.
         */
        @Override
        public int hashCode() {
            String chave = new StringBuilder().append(this.codProd).append(this.codEnd).toString();
            return chave.hashCode();
        }

        public void setCodEnd(BigDecimal codEnd) {
            this.codEnd = codEnd;
        }

        public void setCodProd(BigDecimal codProd) {
            this.codProd = codProd;
        }

        public void setQtdDisponivel(BigDecimal qtdDisponivel) {
            this.qtdDisponivel = qtdDisponivel;
        }
    }

    /**
     * Describes the quantity being stored: what product, from which origin address and pallet, in
     * which unit and control, and for which company, partner and receipt date.
     * getQtdeArmazenarVolPad must be non-null, since gerarArmazenagem compares it directly.
     */
    public static class ProdutoArmazenar {
        private BigDecimal codProd;
        private BigDecimal codEndOrigem;
        private BigDecimal codEndPai;
        private BigDecimal codEmp;
        private BigDecimal codLocal;
        private BigDecimal idPalete;
        private BigDecimal qtdeArmazenarVolPad;
        private String controle;
        private String codVol;
        private String codVolCompra;
        private Timestamp dtRecebimento;
        private BigDecimal codParc;

        public ProdutoArmazenar() {
        }

        public ProdutoArmazenar(BigDecimal qtdeArmazenarVolPad, BigDecimal codProd, BigDecimal codEndOrigem,
                                BigDecimal codEndPai, BigDecimal codEmp, BigDecimal codLocal, BigDecimal idPalete,
                                String controle, String codVol, String codVolCompra, Timestamp dtRecebimento, BigDecimal codParc) {
            this.qtdeArmazenarVolPad = qtdeArmazenarVolPad;
            this.codProd = codProd;
            this.codEndOrigem = codEndOrigem;
            this.codEndPai = codEndPai;
            this.codEmp = codEmp;
            this.codLocal = codLocal;
            this.idPalete = idPalete;

            this.controle = controle;
            this.codVol = codVol;
            this.codVolCompra = codVolCompra;
            this.dtRecebimento = dtRecebimento;
            this.codParc = codParc;
        }

        public BigDecimal getCodEmp() {
            return this.codEmp;
        }

        public BigDecimal getCodEndOrigem() {
            return this.codEndOrigem;
        }

        /**
         * Returns zero instead of null. A zero code is what buscarLocaisArmazenagem reads as "no
         * parent address".
         */
        public BigDecimal getCodEndPai() {
            return BigDecimalUtil.getValueOrZero(this.codEndPai);
        }

        public BigDecimal getCodLocal() {
            return this.codLocal;
        }

        public BigDecimal getCodProd() {
            return this.codProd;
        }

        public String getCodVol() {
            return this.codVol;
        }

        public String getCodVolCompra() {
            return this.codVolCompra;
        }

        /**
         * The control value is passed through ComercialUtils.trimControleEstoque on every read, so
         * tasks and queries get the normalised form and never the raw field.
         */
        public String getControle() {
            return ComercialUtils.trimControleEstoque(this.controle);
        }

        public Timestamp getDtRecebimento() {
            return this.dtRecebimento;
        }

        public BigDecimal getCodParc() {
            return this.codParc;
        }

        public BigDecimal getIdPalete() {
            return this.idPalete;
        }

        public BigDecimal getQtdeArmazenarVolPad() {
            return this.qtdeArmazenarVolPad;
        }

        public void setCodEmp(BigDecimal codEmp) {
            this.codEmp = codEmp;
        }

        public void setCodEndOrigem(BigDecimal codEndOrigem) {
            this.codEndOrigem = codEndOrigem;
        }

        public void setCodEndPai(BigDecimal codEndPai) {
            this.codEndPai = codEndPai;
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

        public void setCodVolCompra(String codVolCompra) {
            this.codVolCompra = codVolCompra;
        }

        public void setControle(String controle) {
            this.controle = controle;
        }

        public void setDtRecebimento(Timestamp dtRecebimento) {
            this.dtRecebimento = dtRecebimento;
        }

        public void setIdPalete(BigDecimal idPalete) {
            this.idPalete = idPalete;
        }

        public void setQtdeArmazenarVolPad(BigDecimal qtdeArmazenarVolPad) {
            this.qtdeArmazenarVolPad = qtdeArmazenarVolPad;
        }

        public void setCodParc(BigDecimal codParc) {
            this.codParc = codParc;
        }
    }
}
