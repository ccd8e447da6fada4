package br.com.meldaria.modelcore.bia.v3.model;

import java.math.BigDecimal;

/**
 * Usuário logado, como a BIA o apresenta: código, nome completo, e-mail e nome de usuário.
 */
public class BiaUser {
    private BigDecimal id;
    private String name;
    private String email;
    private String username;

    public BiaUser(BigDecimal id, String name, String email, String username) {
        this.id = id;
        this.name = name;
        this.email = email;
        this.username = username;
    }
}
