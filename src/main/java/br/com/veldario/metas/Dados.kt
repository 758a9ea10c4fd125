package br.com.veldario.metas

import java.time.LocalDate
import java.time.ZoneId

// Endereço do site com que o app (celular e widget) conversa; a propriedade metas.base o troca.
val BASE: String = System.getProperty("metas.base", "https://metas.example")

// "Hoje" no relógio de são paulo
fun hoje(): String =
    LocalDate.now(ZoneId.of("America/Sao_Paulo")).toString()
