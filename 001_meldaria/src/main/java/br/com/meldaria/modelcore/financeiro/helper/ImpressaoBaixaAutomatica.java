package br.com.meldaria.modelcore.financeiro.helper;

import br.com.meldaria.modelcore.comercial.processors.AmbienteImpressaoFinanceiroHelper;

/**
 * Receipt of the titles settled automatically (reciboBxAutomatica.txt): company, partner and user,
 * and the totals of the titles (gross, discount, net).
 */
public class ImpressaoBaixaAutomatica implements AmbienteImpressaoFinanceiroHelper.ImpressaoFinanceiro
{
    @Override
    public void prepararAmbiente( AmbienteImpressaoFinanceiroHelper ambImp ) throws Exception
    {
        ambImp.variaveisReciboBxAutomatica();
    }
}
