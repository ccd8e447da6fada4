SELECT I.* ${campos.novos.selecao} ${campos.ordem.selecao}
  FROM TGFITE I
 WHERE I.NUNOTA = :NUNOTA
   AND I.SEQUENCIA > 0
   AND I.USOPROD <> 'S' ${campo.usoprod.kit} ${campo.usoprod.mp} ${itens.filtro.personalizado}
 ${campos.ordem}
