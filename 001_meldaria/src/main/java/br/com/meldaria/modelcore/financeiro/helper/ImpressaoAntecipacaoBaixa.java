package br.com.meldaria.modelcore.financeiro.helper;

import br.com.meldaria.modelcore.comercial.processors.AmbienteImpressaoFinanceiroHelper;

/**
 * Receipt of the titles settled in advance (reciboBxAutomatica.txt): company, partner and user,
 * the amounts paid and the advance fee as discount.
 */
public class ImpressaoAntecipacaoBaixa implements AmbienteImpressaoFinanceiroHelper.ImpressaoFinanceiro
{
    @Override
    public void prepararAmbiente( AmbienteImpressaoFinanceiroHelper ambImp ) throws Exception
    {
        ambImp.variaveisReciboAntBaixa();
    }
}
