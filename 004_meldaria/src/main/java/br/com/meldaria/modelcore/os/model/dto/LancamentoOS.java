package br.com.meldaria.modelcore.os.model.dto;

import java.math.BigDecimal;
import java.sql.Timestamp;

public class LancamentoOS
{
    private BigDecimal numOs;
    private BigDecimal codParc;
    private BigDecimal codContato;

    private String descricao;

    ///INFORMACOES JUNTO AO BEM

    private BigDecimal codProduto;
    private BigDecimal codMotivo;
    private BigDecimal codContrato;
    private BigDecimal cr;
    private Timestamp horaAtual;
    private Timestamp dataPrevista;

    // ATENDIMENTO

    private BigDecimal codServico;
    private BigDecimal codOAt;
    private BigDecimal codExecutante;
    private BigDecimal codSitSubOS;
    private BigDecimal codStatus;
    private BigDecimal codUsuResponsavel;
    private BigDecimal codUsuSolicitante;
    private BigDecimal codUsuAtend;
    private BigDecimal codUsuRemetente;

    private BigDecimal numOsRelacionada;

    public BigDecimal getNumOs()
    {
        return numOs;
    }

    public void setNumOs(BigDecimal numOs)
    {
        this.numOs = numOs;
    }

    public BigDecimal getCodParc()
    {
        return codParc;
    }

    public void setCodParc(BigDecimal codParc)
    {
        this.codParc = codParc;
    }

    public BigDecimal getCodContato()
    {
        return codContato;
    }

    public void setCodContato(BigDecimal codContato)
    {
        this.codContato = codContato;
    }

    public String getDescricao()
    {
        return descricao;
    }

    public void setDescricao(String descricao)
    {
        this.descricao = descricao;
    }

    public BigDecimal getCodProduto()
    {
        return codProduto;
    }

    public void setCodProduto(BigDecimal codProduto)
    {
        this.codProduto = codProduto;
    }

    public BigDecimal getCodMotivo()
    {
        return codMotivo;
    }

    public void setCodMotivo(BigDecimal codMotivo)
    {
        this.codMotivo = codMotivo;
    }

    public BigDecimal getCodContrato()
    {
        return codContrato;
    }

    public void setCodContrato(BigDecimal codContrato)
    {
        this.codContrato = codContrato;
    }

    public BigDecimal getCr()
    {
        return cr;
    }

    public void setCr(BigDecimal cr)
    {
        this.cr = cr;
    }

    public Timestamp getHoraAtual()
    {
        return horaAtual;
    }

    public void setHoraAtual(Timestamp horaAtual)
    {
        this.horaAtual = horaAtual;
    }

    public Timestamp getDataPrevista()
    {
        return dataPrevista;
    }

    public void setDataPrevista(Timestamp dataPrevista)
    {
        this.dataPrevista = dataPrevista;
    }

    public BigDecimal getCodServico()
    {
        return codServico;
    }

    public void setCodServico(BigDecimal codServico)
    {
        this.codServico = codServico;
    }

    public BigDecimal getCodOAt()
    {
        return codOAt;
    }

    public void setCodOAt(BigDecimal codOAt)
    {
        this.codOAt = codOAt;
    }

    public BigDecimal getCodExecutante()
    {
        return codExecutante;
    }

    public void setCodExecutante(BigDecimal codExecutante)
    {
        this.codExecutante = codExecutante;
    }

    public BigDecimal getCodSitSubOS()
    {
        return codSitSubOS;
    }

    public void setCodSitSubOS(BigDecimal codSitSubOS)
    {
        this.codSitSubOS = codSitSubOS;
    }

    public BigDecimal getCodUsuResponsavel()
    {
        return codUsuResponsavel;
    }

    public void setCodUsuResponsavel(BigDecimal codUsuResponsavel)
    {
        this.codUsuResponsavel = codUsuResponsavel;
    }

    public BigDecimal getCodUsuSolicitante()
    {
        return codUsuSolicitante;
    }

    public void setCodUsuSolicitante(BigDecimal codUsuSolicitante)
    {
        this.codUsuSolicitante = codUsuSolicitante;
    }

    public BigDecimal getCodUsuAtend()
    {
        return codUsuAtend;
    }

    public void setCodUsuAtend(BigDecimal codUsuAtend)
    {
        this.codUsuAtend = codUsuAtend;
    }

    public BigDecimal getCodUsuRemetente()
    {
        return codUsuRemetente;
    }

    public void setCodUsuRemetente(BigDecimal codUsuRemetente)
    {
        this.codUsuRemetente = codUsuRemetente;
    }

    public BigDecimal getCodStatus()
    {
        return codStatus;
    }

    public void setCodStatus(BigDecimal codStatus)
    {
        this.codStatus = codStatus;
    }

    public BigDecimal getNumOsRelacionada()
    {
        return numOsRelacionada;
    }

    public void setNumOsRelacionada(BigDecimal numOsRelacionada)
    {
        this.numOsRelacionada = numOsRelacionada;
    }
}
