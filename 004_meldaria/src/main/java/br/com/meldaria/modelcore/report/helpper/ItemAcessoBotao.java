/*
 * Plain row holder whose public fields AcessosBotaoAcaoDataSource reads during next.
 */
package br.com.meldaria.modelcore.report.helpper;

import br.com.meldaria.modelcore.data.vo.ItemAcessoVO;

import java.math.BigDecimal;

public class ItemAcessoBotao {
    public String acessoUsuario;
    public String acessoGrupo;
    public ItemAcessoVO itemAcessoVO;
    public BigDecimal codUsu;
}
