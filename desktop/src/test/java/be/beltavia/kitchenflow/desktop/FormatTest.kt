/*
 * Checks the text produced for durations, time gaps, countdowns, margins, the preparation summary,
 * clock times and the first sentence of a description, using fixed inputs built around a local
 * 17:00.
 */
package be.beltavia.kitchenflow.desktop

import be.beltavia.kitchenflow.domain.enTexte
import java.time.Duration
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class FormatTest {

    private fun s(secondes: Long): Duration = Duration.ofSeconds(secondes)

    @Test
    fun `les durees et ecarts se lisent a la seconde ou a la minute`() {
        // 7500 s is 2 h 05. A whole number of hours drops the minutes. 125 s rounds down to 2 min,
        // and anything under a minute is shown in seconds.
        assertEquals(listOf("2 h 05", "2 h", "2 min", "30 s"), listOf(7500L, 7200L, 125L, 30L).map { s(it).enTexte() })
        // The precise form keeps the seconds, padded to two digits: 185 s becomes 3 min 05 s.
        assertEquals(listOf("3 min 05 s", "42 s"), listOf(185L, 42L).map { s(it).enTextePrecis() })
        // Zero yields an empty string. Other values carry a leading space and an explicit sign.
        assertEquals(listOf("", " +5 min", " -5 min"), listOf(0L, 300L, -300L).map { s(it).enEcart() })
    }

    @Test
    fun `les textes des ecrans disent le decompte, la marge, le retard et le resume de description`() {
        // Built in the system zone so the displayed clock times come out as 17:xx whatever zone
        // the machine uses.
        val maintenant = LocalDateTime.of(2026, 6, 1, 17, 0).atZone(ZoneId.systemDefault()).toInstant()
        val plus = { secondes: Long -> maintenant.plusSeconds(secondes) }

        assertEquals("dans 1 min 30 s", decompteVers(plus(90), maintenant))
        assertEquals("en retard de 42 s", decompteVers(plus(-42), maintenant))
        // A 600 s margin with 120 s left shows the remaining time precisely. Once past, only the
        // overrun in minutes is shown.
        assertEquals("marge : 10 min   — reste 2 min 00 s", margeEnTexte(s(600), plus(120), maintenant))
        assertEquals("marge : 10 min   — dépassée depuis 2 min", margeEnTexte(s(600), plus(-120), maintenant))
        // The service is at +30 min (17:30) and the meal is ready at +40 min (17:40), so the
        // reported delay is their 10 min difference.
        assertEquals(
            "Service cible à 17:30   ·   repas prêt à 17:40  (retard de 10 min)",
            resumeDePreparation(true, plus(1800), plus(2400), maintenant),
        )
        // 25 h after 17:00 lands on the next calendar day at 18:00, hence the demain prefix.
        assertEquals("demain 18:00", plus(25 * 3600).hhmmSitue(maintenant))
        // The dot inside 103.5 does not end the sentence; the first ". " does. Leading spaces are
        // trimmed and only the first line is kept.
        assertEquals("Chauffer la marmite à 103.5 °C.", resumeDeDescription("Chauffer la marmite à 103.5 °C. Remuer.\nServir"))
        assertEquals("Une ligne", resumeDeDescription("  Une ligne\nSuite. Fin."))
    }
}
