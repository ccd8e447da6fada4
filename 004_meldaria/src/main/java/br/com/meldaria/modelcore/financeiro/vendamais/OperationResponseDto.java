/*
 * Combines one NotaResponseDto with a list of FinanceiroResponseDto entries.
 */
package br.com.meldaria.modelcore.financeiro.vendamais;

import java.util.List;

public class OperationResponseDto {
  private NotaResponseDto note;
  /**
   * The list is stored by reference and may be null.
   */
  private List<FinanceiroResponseDto> financial;

  public NotaResponseDto getNote() {
    return note;
  }

  public void setNote(NotaResponseDto note) {
    this.note = note;
  }

  public List<FinanceiroResponseDto> getFinancial() {
    return financial;
  }

  public void setFinancial(List<FinanceiroResponseDto> financial) {
    this.financial = financial;
  }
}
