/*
 * Draws the goals widget from Glance's preferences-backed state. The stored summary JSON, a login
 * flag and a pending counter are turned into plain values and handed to Conteudo, which builds the
 * layout.
 *
 * Renders a Glance app widget from a JSON snapshot of goal progress, a login flag and a
 * pending-send flag. Conteudo picks one of three layouts: a sign-in prompt when not logged in, one
 * summary line when the widget is under 150 dp tall, or one Linha progress row per goal otherwise.
 * Each tap target opens MainActivity, runs AtualizarAcao, or runs MarcarAcao with a goal letter
 * passed under K_META.
 */
package br.com.veldario.metas

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.datastore.preferences.core.Preferences
import androidx.glance.GlanceId
import androidx.glance.GlanceModifier
import androidx.glance.LocalSize
import androidx.glance.action.Action
import androidx.glance.action.ActionParameters
import androidx.glance.action.actionParametersOf
import androidx.glance.action.actionStartActivity
import androidx.glance.action.clickable
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.LinearProgressIndicator
import androidx.glance.appwidget.SizeMode
import androidx.glance.appwidget.action.actionRunCallback
import androidx.glance.appwidget.cornerRadius
import androidx.glance.appwidget.provideContent
import androidx.glance.background
import androidx.glance.currentState
import androidx.glance.layout.Alignment
import androidx.glance.layout.Box
import androidx.glance.layout.Column
import androidx.glance.layout.Row
import androidx.glance.layout.Spacer
import androidx.glance.layout.fillMaxSize
import androidx.glance.layout.fillMaxWidth
import androidx.glance.layout.height
import androidx.glance.layout.padding
import androidx.glance.layout.width
import androidx.glance.state.GlanceStateDefinition
import androidx.glance.state.PreferencesGlanceStateDefinition
import androidx.glance.text.FontWeight
import androidx.glance.text.Text
import androidx.glance.text.TextStyle
import androidx.glance.unit.ColorProvider
import java.time.LocalDate
import java.time.temporal.ChronoUnit
import org.json.JSONObject

class MetasWidget : GlanceAppWidget() {

    /**
     * Exact mode recomposes the content for each size the widget reports instead of choosing among
     * fixed sizes.
     */
    override val sizeMode = SizeMode.Exact
    override val stateDefinition: GlanceStateDefinition<*> = PreferencesGlanceStateDefinition

    override suspend fun provideGlance(context: Context, id: GlanceId) {
        provideContent {
            // Lê o estado dentro do provideContent para o widget re-renderizar quando o DataStore mudar.
            val state = currentState<Preferences>()
            // An empty summary and unparsable JSON both end up as null dados, the same as when
            // nothing was stored.
            val resumo = state[Sincronia.CHAVE_RESUMO]?.takeIf { it.isNotEmpty() }
            val dados = resumo?.let { runCatching { JSONObject(it) }.getOrNull() }
            // Any non-empty login value counts as logged in; its text is not checked further.
            val logado = !state[Sincronia.CHAVE_LOGADO].isNullOrEmpty()
            // The counter is stored as text: "3" gives true, while a missing value, "0" or "abc"
            // gives false.
            val pendentes = (state[Sincronia.CHAVE_PENDENTE]?.toIntOrNull() ?: 0) > 0
            Conteudo(dados, logado, pendentes)
        }
    }
}

/**
 * Key under which marcar hands the goal letter ("t", "n" or "l") to the MarcarAcao callback.
 */
val K_META = ActionParameters.Key<String>("k")
fun marcar(k: String) = actionRunCallback<MarcarAcao>(actionParametersOf(K_META to k))

@Composable
fun Conteudo(json: JSONObject?, logado: Boolean, pendente: Boolean) {
    val tam = LocalSize.current                      // largura x altura atuais em dp
    // LocalDate.parse expects an ISO yyyy-MM-dd string and throws on any other format returned by
    // hoje().
    val hoje = LocalDate.parse(hoje())
    // A null json or a missing section falls back to an empty object, so every optInt below reads
    // 0 and the widget shows zero counts instead of failing.
    val total = json?.optJSONObject("total") ?: JSONObject()
    val semana = json?.optJSONObject("semana") ?: JSONObject()
    // Comparing to true also turns a null json into false.
    val noiteHoje = json?.optBoolean("noiteHoje") == true
    // The weekly night target is 4 through 2027-03-31 and 5 from the next day on.
    val meta = if (hoje.isAfter(LocalDate.of(2027, 3, 31))) 5 else 4
    val fimAno = LocalDate.of(2027, 1, 1)
    // On 2026-12-30 this is 2, giving "2 dias para 2027". It reaches 0 on 2027-01-01 and goes
    // negative after that, which switches the header to the week label.
    val dias = ChronoUnit.DAYS.between(hoje, fimAno)
    // Finds the day of the month of this week's Monday. dayOfWeek runs from 1 (Monday) to 7, so on
    // Thursday 2027-01-07 it steps back 3 days to the 4th, giving "Semana de 4".
    val segIni = hoje.minusDays((hoje.dayOfWeek.value - 1).toLong()).dayOfMonth
    val cabeca = if (dias > 0) "$dias ${if (dias == 1L) "dia" else "dias"} para 2027"
                 else "Semana de $segIni"
    val abrir = actionStartActivity<MainActivity>(actionParametersOf())

    Column(
        modifier = GlanceModifier.fillMaxSize().background(Cor.fundo)
            .padding(horizontal = 16.dp, vertical = 12.dp),
    ) {
        if (!logado) {
            Text("Metas 2027", style = texto(17, peso = FontWeight.Bold))
            Spacer(GlanceModifier.height(6.dp))
            Text("Abra o app e entre com a sua senha para ver e marcar as metas.",
                style = texto(14, Cor.suave), maxLines = 3)
            Spacer(GlanceModifier.defaultWeight())
            Pilula("Abrir o app", abrir, GlanceModifier.fillMaxWidth())
        } else {
            // Short widgets replace the three progress bars with a single text line.
            val compacto = tam.height < 150.dp

            Row(GlanceModifier.fillMaxWidth().clickable(abrir),
                verticalAlignment = Alignment.CenterVertically) {
                Text("Metas 2027", modifier = GlanceModifier.defaultWeight(),
                    style = texto(15, Cor.suave))
                // While a mark is still being sent, a pink "enviando…" takes the place of the
                // countdown.
                Text(if (pendente) "enviando…" else cabeca,
                    style = texto(13, if (pendente) Cor.rosa else Cor.suave), maxLines = 1)
                Spacer(GlanceModifier.width(8.dp))
                // The refresh glyph has its own click target, which runs AtualizarAcao instead of
                // the row's open-app action.
                Text("↻",
                    modifier = GlanceModifier.clickable(actionRunCallback<AtualizarAcao>(actionParametersOf()))
                        .padding(horizontal = 6.dp),
                    style = texto(17, peso = FontWeight.Bold))
            }

            Spacer(GlanceModifier.height(if (compacto) 4.dp else 8.dp))

            if (compacto) {
                Text("Treinos ${total.optInt("t")}/140 · Livros ${total.optInt("l")}/24 " +
                        "· Noites ${semana.optInt("n")}/$meta",
                    style = texto(14, peso = FontWeight.Medium), maxLines = 2)
            } else {
                Linha("Treinos", "${total.optInt("t")}/140",
                    "semana ${semana.optInt("t")}/3", total.optInt("t") / 140f)
                Spacer(GlanceModifier.height(6.dp))
                Linha("Livros", "${total.optInt("l")}/24", null, total.optInt("l") / 24f)
                Spacer(GlanceModifier.height(6.dp))
                // Converting to Float before dividing avoids integer division, which would give 0
                // for any count below meta.
                Linha("Noites", "${semana.optInt("n")}/$meta", "nesta semana",
                    semana.optInt("n").toFloat() / meta)
            }

            Spacer(GlanceModifier.defaultWeight())

            Row(GlanceModifier.fillMaxWidth()) {
                Pilula("+1 treino", marcar("t"), GlanceModifier.defaultWeight())
                Spacer(GlanceModifier.width(6.dp))
                // Shows a check and filled colours once tonight is marked. The three pills split
                // the row width equally through defaultWeight.
                Pilula(if (noiteHoje) "Noite ✓" else "Noite", marcar("n"),
                    GlanceModifier.defaultWeight(), marcado = noiteHoje)
                Spacer(GlanceModifier.width(6.dp))
                Pilula("+1 livro", marcar("l"), GlanceModifier.defaultWeight())
            }
        }
    }
}

@Composable
private fun Linha(nome: String, conta: String, extra: String?, frac: Float) {
    // One Column per row keeps the widget's column within the 10 children that Glance draws.
    Column(GlanceModifier.fillMaxWidth()) {
        Row(GlanceModifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text(nome, modifier = GlanceModifier.defaultWeight(),
                style = texto(14, peso = FontWeight.Bold))
            if (extra != null) {
                Text(extra, style = texto(12, Cor.suave)); Spacer(GlanceModifier.width(8.dp))
            }
            Text(conta, style = texto(14, peso = FontWeight.Medium))
        }
        Spacer(GlanceModifier.height(3.dp))
        // The value is clamped to 0.02–1 so an empty goal still shows a sliver and an exceeded one
        // stops at full. For example, 0/140 draws 0.02 and 150/140 draws 1.
        LinearProgressIndicator(frac.coerceIn(0.02f, 1f),
            modifier = GlanceModifier.fillMaxWidth().height(7.dp),
            color = Cor.cheio, backgroundColor = Cor.trilha)
    }
}

/**
 * A 40 dp, fully rounded button. When marcado is true, the background switches to Cor.cheio and
 * the label to Cor.tinta.
 */
@Composable
fun Pilula(rotulo: String, acao: Action, modifier: GlanceModifier, marcado: Boolean = false) {
    Box(
        modifier = modifier.height(40.dp).cornerRadius(20.dp)
            .background(if (marcado) Cor.cheio else Cor.botao).clickable(acao),
        contentAlignment = Alignment.Center,
    ) {
        Text(rotulo, maxLines = 1,
            style = texto(14, if (marcado) Cor.tinta else Cor.noBotao, FontWeight.Bold))
    }
}

/**
 * Omitted colour and weight default to Cor.tinta and normal.
 */
private fun texto(tam: Int, cor: ColorProvider = Cor.tinta, peso: FontWeight = FontWeight.Normal) =
    TextStyle(color = cor, fontSize = tam.sp, fontWeight = peso)
