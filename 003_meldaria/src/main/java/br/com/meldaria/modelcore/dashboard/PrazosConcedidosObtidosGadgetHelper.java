/*
 * Builds dashboard gadget data about payment terms on purchases and sales for a logged-in user.
 * Each public method creates its own GerenteOnLineHelper from that user's config. It sets up to
 * eleven optional filter strings on the helper through chained setters, and only then asks it for
 * term totals, notes or period totals. No state is kept between calls. Term totals become fixed
 * lists of Object[] rows, one per term bucket, and average terms become a formatted day string.
 */
package br.com.meldaria.modelcore.dashboard;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.modelcore.comercial.gerenteonline.GerenteOnLineConfig;
import br.com.meldaria.modelcore.comercial.gerenteonline.GerenteOnLineHelper;

import com.meldaria.util.BigDecimalUtil;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collection;

/**
 * Holds only static methods and no fields, so each call works on its own helper and on the
 * JdbcWrapper passed in.
 */
public class PrazosConcedidosObtidosGadgetHelper
{

    /**
     * Purchase term buckets with no filters: delegates to the full overload with null for all
     * eleven filter arguments.
     */
    public static Collection<Object[]> prazosCompras(JdbcWrapper jdbc, BigDecimal codUsuLogado, Timestamp periodoInicial,
            Timestamp periodoFinal) throws Exception
    {
        return prazosCompras(jdbc, codUsuLogado, periodoInicial, periodoFinal, null, null, null, null, null, null, null,
                null, null, null, null);
    }

    /**
     * Purchase term buckets for the period. The filters are set on a fresh helper, getPrazos is
     * run with COMPRA, and montaResultadoPrazos turns the result into nine rows ordered from
     * advance payment to more than 90 days.
     */
    public static Collection<Object[]> prazosCompras(JdbcWrapper jdbc, BigDecimal codUsuLogado, Timestamp periodoInicial,
            Timestamp periodoFinal, String CRs, String TOPs, String cidades, String estados, String empresas,
            String vendedores, String gerentes, String naturezas, String parceiros, String projetos,
            String regioesVenda) throws Exception
    {

        // A new helper per call, configured from the logged-in user's code, so filters set here
        // stay on this instance only.
        GerenteOnLineHelper gerenteOnlineHelper = new GerenteOnLineHelper(jdbc,
                GerenteOnLineConfig.buildConfig(codUsuLogado));

        // All eleven filters are set on this helper before it is queried, and each value is handed
        // over as given, null included. The setters return the helper, which is what allows the
        // chains.
        gerenteOnlineHelper.setCRs(CRs).setTOPs(TOPs).setCidades(cidades).setEstados(estados);
        gerenteOnlineHelper.setEmpresas(empresas).setVendedores(vendedores).setGerentes(gerentes);
        gerenteOnlineHelper.setNaturezas(naturezas).setParceiros(parceiros);
        gerenteOnlineHelper.setProjetos(projetos).setRegioesVenda(regioesVenda);

        GerenteOnLineHelper.ResultadoPrazo prazo = gerenteOnlineHelper.getPrazos(GerenteOnLineHelper.COMPRA,
                periodoInicial, periodoFinal);

        return montaResultadoPrazos(prazo);
    }

    /**
     * Sales term buckets with no filters: delegates to the full overload with null for all eleven
     * filter arguments.
     */
    public static Collection<Object[]> prazosVendas(JdbcWrapper jdbc, BigDecimal codUsuLogado,
            Timestamp periodoInicial, Timestamp periodoFinal) throws Exception
    {
        return prazosVendas(jdbc, codUsuLogado, periodoInicial, periodoFinal, null, null, null, null, null, null, null,
                null, null, null, null);
    }

    /**
     * Same flow as prazosCompras, but getPrazos is run with VENDA. The rows still come from
     * montaResultadoPrazos, so their descriptions also end in "prazo obtido".
     */
    public static Collection<Object[]> prazosVendas(JdbcWrapper jdbc, BigDecimal codUsuLogado,
            Timestamp periodoInicial, Timestamp periodoFinal, String CRs, String TOPs, String cidades, String estados,
            String empresas, String vendedores, String gerentes, String naturezas, String parceiros, String projetos,
            String regioesVenda) throws Exception
    {

        GerenteOnLineHelper gerenteOnlineHelper = new GerenteOnLineHelper(jdbc,
                GerenteOnLineConfig.buildConfig(codUsuLogado));

        gerenteOnlineHelper.setCRs(CRs).setTOPs(TOPs).setCidades(cidades).setEstados(estados);
        gerenteOnlineHelper.setEmpresas(empresas).setVendedores(vendedores).setGerentes(gerentes);
        gerenteOnlineHelper.setNaturezas(naturezas).setParceiros(parceiros);
        gerenteOnlineHelper.setProjetos(projetos).setRegioesVenda(regioesVenda);

        GerenteOnLineHelper.ResultadoPrazo prazo = gerenteOnlineHelper.getPrazos(GerenteOnLineHelper.VENDA,
                periodoInicial, periodoFinal);

        return montaResultadoPrazos(prazo);
    }

    /**
     * Notes for one term within the period, with no filters. Unlike the other short overloads it
     * does not delegate and calls no setter at all. golSinal goes first and prazo last to
     * getNotasNoPrazo.
     */
    public static Collection<Object[]> getNotasPrazoNoPeriodo(JdbcWrapper jdbc, BigDecimal codUsuLogado,
            Timestamp periodoInicial, Timestamp periodoFinal, BigDecimal prazo, BigDecimal golSinal) throws Exception
    {

        GerenteOnLineHelper gerenteOnlineHelper = new GerenteOnLineHelper(jdbc,
                GerenteOnLineConfig.buildConfig(codUsuLogado));

        return gerenteOnlineHelper.getNotasNoPrazo(golSinal, periodoInicial, periodoFinal, prazo);
    }

    /**
     * Filtered variant: it sets the eleven filters on a fresh helper, then queries notes with the
     * same argument order as the short overload.
     */
    public static Collection<Object[]> getNotasPrazoNoPeriodo(JdbcWrapper jdbc, BigDecimal codUsuLogado,
            Timestamp periodoInicial, Timestamp periodoFinal, BigDecimal prazo, BigDecimal golSinal, String CRs,
            String TOPs, String cidades, String estados, String empresas, String vendedores, String gerentes,
            String naturezas, String parceiros, String projetos, String regioesVenda) throws Exception
    {

        GerenteOnLineHelper gerenteOnlineHelper = new GerenteOnLineHelper(jdbc,
                GerenteOnLineConfig.buildConfig(codUsuLogado));
        gerenteOnlineHelper.setCRs(CRs).setTOPs(TOPs).setCidades(cidades).setEstados(estados);
        gerenteOnlineHelper.setEmpresas(empresas).setVendedores(vendedores).setGerentes(gerentes);
        gerenteOnlineHelper.setNaturezas(naturezas).setParceiros(parceiros);
        gerenteOnlineHelper.setProjetos(projetos).setRegioesVenda(regioesVenda);

        return gerenteOnlineHelper.getNotasNoPrazo(golSinal, periodoInicial, periodoFinal, prazo);
    }

    /**
     * Average purchase term with no filters: delegates with null for all eleven filters.
     */
    public static String prazosMediosNasCompras(JdbcWrapper jdbc, BigDecimal codUsuLogado, Timestamp periodoInicial,
            Timestamp periodoFinal) throws Exception
    {
        return prazosMediosNasCompras(jdbc, codUsuLogado, periodoInicial, periodoFinal, null, null, null, null, null,
                null, null, null, null, null, null);
    }

    /**
     * Average purchase term as text. It divides the total from getPrazos(COMPRA) by totalMes from
     * getComprasPeriodo, both taken from the same filtered helper and period.
     */
    public static String prazosMediosNasCompras(JdbcWrapper jdbc, BigDecimal codUsuLogado, Timestamp periodoInicial,
            Timestamp periodoFinal, String CRs, String TOPs, String cidades, String estados, String empresas,
            String vendedores, String gerentes, String naturezas, String parceiros, String projetos,
            String regioesVenda) throws Exception
    {
        GerenteOnLineHelper gerenteOnlineHelper = new GerenteOnLineHelper(jdbc,
                GerenteOnLineConfig.buildConfig(codUsuLogado));

        gerenteOnlineHelper.setCRs(CRs).setTOPs(TOPs).setCidades(cidades).setEstados(estados);
        gerenteOnlineHelper.setEmpresas(empresas).setVendedores(vendedores).setGerentes(gerentes);
        gerenteOnlineHelper.setNaturezas(naturezas).setParceiros(parceiros);
        gerenteOnlineHelper.setProjetos(projetos).setRegioesVenda(regioesVenda);

        GerenteOnLineHelper.ResultadoPrazo prazoCompra = gerenteOnlineHelper
                .getPrazos(GerenteOnLineHelper.COMPRA, periodoInicial, periodoFinal);

        GerenteOnLineHelper.Resultado resultadoCompra = gerenteOnlineHelper.getComprasPeriodo(periodoInicial,
                periodoFinal);

        // A zero totalMes is replaced by 1, so an empty period yields vlrTotal itself rather than
        // a division by zero. Example: vlrTotal 300 and totalMes 10 give 30.
        double result = prazoCompra.vlrTotal / ((resultadoCompra.totalMes == 0) ? 1 : resultadoCompra.totalMes);

        // DecimalFormat follows the default locale, so the separators depend on it. With dot
        // decimals, 30 becomes "30.00 dias" and 1234.5 becomes "1,234.50 dias".
        NumberFormat numberFormat = new DecimalFormat("#,##0.00");
        // Only exactly 0 and exactly 1 get the singular "dia" without decimals. Any other value,
        // such as 0.5 or 1.25, gets two decimals and "dias".
        return result == 0 ? "0 dia"
                : (result == 1 ? "1 dia" : new StringBuilder().append(numberFormat.format(result)).append(" dias").toString());

    }

    /**
     * Average sales term with no filters: delegates with null for all eleven filters.
     */
    public static String prazosMediosNasVendas(JdbcWrapper jdbc, BigDecimal codUsuLogado, Timestamp periodoInicial,
            Timestamp periodoFinal) throws Exception
    {
        return prazosMediosNasVendas(jdbc, codUsuLogado, periodoInicial, periodoFinal, null, null, null, null, null,
                null, null, null, null, null, null);
    }

    /**
     * Sales counterpart of prazosMediosNasCompras: it divides the VENDA term total by totalMes
     * from getVendasPeriodo, with the same zero guard and formatting.
     */
    public static String prazosMediosNasVendas(JdbcWrapper jdbc, BigDecimal codUsuLogado, Timestamp periodoInicial,
            Timestamp periodoFinal, String CRs, String TOPs, String cidades, String estados, String empresas,
            String vendedores, String gerentes, String naturezas, String parceiros, String projetos,
            String regioesVenda) throws Exception
    {

        GerenteOnLineHelper gerenteOnlineHelper = new GerenteOnLineHelper(jdbc,
                GerenteOnLineConfig.buildConfig(codUsuLogado));

        gerenteOnlineHelper.setCRs(CRs).setTOPs(TOPs).setCidades(cidades).setEstados(estados);
        gerenteOnlineHelper.setEmpresas(empresas).setVendedores(vendedores).setGerentes(gerentes);
        gerenteOnlineHelper.setNaturezas(naturezas).setParceiros(parceiros);
        gerenteOnlineHelper.setProjetos(projetos).setRegioesVenda(regioesVenda);

        GerenteOnLineHelper.ResultadoPrazo prazoVenda = gerenteOnlineHelper.getPrazos(GerenteOnLineHelper.VENDA,
                periodoInicial, periodoFinal);

        GerenteOnLineHelper.Resultado resultadoVenda = gerenteOnlineHelper.getVendasPeriodo(periodoInicial,
                periodoFinal);

        // Unlike the purchase variant, the quotient passes through BigDecimalUtil.getRoundedDouble
        // with 2 first. The 0 and 1 checks below then apply to that returned value, not to the raw
        // quotient.
        double result = BigDecimalUtil.getRoundedDouble(
                prazoVenda.vlrTotal / ((resultadoVenda.totalMes == 0) ? 1 : resultadoVenda.totalMes), 2);

        NumberFormat numberFormat = new DecimalFormat("#,##0.00");
        return result == 0 ? "0 dia"
                : (result == 1 ? "1 dia" : new StringBuilder().append(numberFormat.format(result)).append(" dias").toString());

    }

    /**
     * Combined purchase and sales buckets with no filters: delegates with null for all eleven
     * filters.
     */
    public static Collection<Object[]> prazosComprasVendas(JdbcWrapper jdbc, BigDecimal codUsuLogado,
            Timestamp periodoInicial, Timestamp periodoFinal) throws Exception
    {
        return prazosComprasVendas(jdbc, codUsuLogado, periodoInicial, periodoFinal, null, null, null, null, null, null,
                null, null, null, null, null);
    }

    /**
     * Purchase and sales buckets side by side. Both getPrazos calls run on one helper, so they
     * share the same filters and period.
     */
    public static Collection<Object[]> prazosComprasVendas(JdbcWrapper jdbc, BigDecimal codUsuLogado,
            Timestamp periodoInicial, Timestamp periodoFinal, String CRs, String TOPs, String cidades, String estados,
            String empresas, String vendedores, String gerentes, String naturezas, String parceiros, String projetos,
            String regioesVenda) throws Exception
    {
        GerenteOnLineHelper gerenteOnlineHelper = new GerenteOnLineHelper(jdbc,
                GerenteOnLineConfig.buildConfig(codUsuLogado));

        gerenteOnlineHelper.setCRs(CRs).setTOPs(TOPs).setCidades(cidades).setEstados(estados);
        gerenteOnlineHelper.setEmpresas(empresas).setVendedores(vendedores).setGerentes(gerentes);
        gerenteOnlineHelper.setNaturezas(naturezas).setParceiros(parceiros);
        gerenteOnlineHelper.setProjetos(projetos).setRegioesVenda(regioesVenda);

        GerenteOnLineHelper.ResultadoPrazo prazoCompra = gerenteOnlineHelper.getPrazos(GerenteOnLineHelper.COMPRA,
                periodoInicial, periodoFinal);

        GerenteOnLineHelper.ResultadoPrazo prazoVenda = gerenteOnlineHelper.getPrazos(GerenteOnLineHelper.VENDA,
                periodoInicial, periodoFinal);

        // Each row has five entries: purchase value, sales value, label, day bound and
        // description. That is one column more than the rows of montaResultadoPrazos, and the
        // descriptions here omit "obtido".
        Collection<Object[]> result = new ArrayList<Object[]>();

        // Day bounds encode the buckets: -1 for advance, 0 for cash, the upper limit in days for 7
        // to 90, and 91 for everything past 90.
        result.add(new Object[] { prazoCompra.vlrAntecip, prazoVenda.vlrAntecip, "Antecipado", -1, "Antecipada" });
        result.add(new Object[] { prazoCompra.vlrAvista, prazoVenda.vlrAvista, "À vista", 0, "À vista" });
        result.add(new Object[] { prazoCompra.vlr7dias, prazoVenda.vlr7dias, "até 7 Dias", 7, "com até 7 Dias de prazo" });
        result.add(
                new Object[] { prazoCompra.vlr15dias, prazoVenda.vlr15dias, "até 15 Dias", 15, "com até 15 Dias de prazo" });
        result.add(
                new Object[] { prazoCompra.vlr30dias, prazoVenda.vlr30dias, "até 30 Dias", 30, "com até 30 Dias de prazo" });
        result.add(
                new Object[] { prazoCompra.vlr45dias, prazoVenda.vlr45dias, "até 45 Dias", 45, "com até 45 Dias de prazo" });
        result.add(
                new Object[] { prazoCompra.vlr60dias, prazoVenda.vlr60dias, "até 60 Dias", 60, "com até 60 Dias de prazo" });
        result.add(
                new Object[] { prazoCompra.vlr90dias, prazoVenda.vlr90dias, "até 90 Dias", 90, "com até 90 Dias de prazo" });
        result.add(new Object[] { prazoCompra.vlrRestante, prazoVenda.vlrRestante, "mais de 90 Dias", 91,
                "com mais de 90 Dias de prazo" });

        return result;
    }

    /**
     * Shapes one term result into nine rows of {value, label, day bound, description}, in
     * ascending bound order from -1 to 91. Row count and order are fixed whatever the values are,
     * and the method serves purchases and sales alike.
     */
    private static Collection<Object[]> montaResultadoPrazos(GerenteOnLineHelper.ResultadoPrazo prazo)
    {

        Collection<Object[]> result = new ArrayList<Object[]>();

        result.add(new Object[] { prazo.vlrAntecip, "Antecipado", -1, "Antecipada" });
        result.add(new Object[] { prazo.vlrAvista, "À vista", 0, "À vista" });

        // From here on the descriptions say "prazo obtido" whether the data came from COMPRA or
        // VENDA.
        result.add(new Object[] { prazo.vlr7dias, "até 7 Dias", 7, "com até 7 Dias de prazo obtido" });
        result.add(new Object[] { prazo.vlr15dias, "até 15 Dias", 15, "com até 15 Dias de prazo obtido" });
        result.add(new Object[] { prazo.vlr30dias, "até 30 Dias", 30, "com até 30 Dias de prazo obtido" });
        result.add(new Object[] { prazo.vlr45dias, "até 45 Dias", 45, "com até 45 Dias de prazo obtido" });
        result.add(new Object[] { prazo.vlr60dias, "até 60 Dias", 60, "com até 60 Dias de prazo obtido" });
        result.add(new Object[] { prazo.vlr90dias, "até 90 Dias", 90, "com até 90 Dias de prazo obtido" });
        result.add(new Object[] { prazo.vlrRestante, "mais de 90 Dias", 91, "com mais de 90 Dias de prazo obtido" });

        return result;

    }
}
