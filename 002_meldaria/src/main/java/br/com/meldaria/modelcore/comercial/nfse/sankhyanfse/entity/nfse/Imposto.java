/*
 * Groups the per-tax beans in one mutable Lombok bean; each field is a reference and stays null
 * until it is set.
 */
package br.com.meldaria.modelcore.comercial.nfse.sankhyanfse.entity.nfse;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@AllArgsConstructor
@NoArgsConstructor
@Getter
@Setter
public class Imposto {
    private Pis pis;
    private Cofins cofins;
    private Inss inss;
    private Irf irf;
    private Csll csll;
    private Iss iss;
    private Ibpt ibpt;
}
