/*
 * Checks the Gantt layout. dispositionGantt turns a plan from MoteurPlanification and a
 * GeometrieGantt into per-dish blocks of bars, typed links between steps, axis bounds, ticks and a
 * total height. bornesDeLAxe gives the axis bounds alone. The first test mixes a strict chain, a
 * parallel step awaited by a later one, a second dish with an offset, and steps marked as tasks.
 * The second test pins the default zone to Brussels on a clock-change day.
 */
package be.beltavia.kitchenflow.desktop

import be.beltavia.kitchenflow.domain.Etape
import be.beltavia.kitchenflow.domain.MoteurPlanification
import be.beltavia.kitchenflow.domain.Plat
import be.beltavia.kitchenflow.domain.Transition
import be.beltavia.kitchenflow.persistance.Creneau
import java.time.Duration
import java.time.Instant
import java.util.TimeZone
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class GanttTest {

    /**
     * Plans are computed with "now" two hours before this service instant.
     */
    private val service: Instant = Instant.parse("2026-06-01T18:00:00Z")

    /**
     * Uses the id as the step name too, so link endpoints can be compared by id.
     */
    private fun etape(id: String, minutes: Long, transition: Transition? = null, tache: Boolean = false,
                      parallele: Boolean = false, attend: List<String> = emptyList()) =
        Etape(id, id, Duration.ofMinutes(minutes), transitionSuivante = transition, tache = tache,
            parallele = parallele, attendFinDe = attend)

    @Test
    fun `J10 - une barre par etape, par plat, avec les liens de chaine, de rendez-vous et du cuisinier`() {
        // p is parallel, and a2 waits for p to finish.
        val a = Plat("a", "A", etapes = listOf(
            etape("a1", 20, Transition.Strict, tache = true), etape("p", 10, parallele = true), etape("a2", 10, attend = listOf("p")),
        ))
        // Dish B carries a 10 min offset against the service.
        val b = Plat("b", "B", offset = Duration.ofMinutes(10), etapes = listOf(
            etape("b1", 25, Transition.Strict, tache = true), etape("b2", 5, tache = true),
        ))
        val plan = MoteurPlanification.planifier(listOf(a, b), service, service.minusSeconds(7200))
        val geometrie = GeometrieGantt(largeurTrace = 600.0)

        val disposition = dispositionGantt(plan, geometrie)

        // Sorted by name because block order is not what this line checks.
        assertEquals(listOf("A" to 3, "B" to 2), disposition.blocs.map { it.platNom to it.barres.size }.sortedBy { it.first })
        val b1 = disposition.blocs.flatMap { it.barres }.single { it.instance.etapeId == "b1" }
        val minutesDeLAxe = Duration.between(disposition.debut, disposition.fin).toMinutes().toDouble()
        // Bar width is proportional to duration. With an axis spanning 60 min, for example, 25 min
        // over 600 px gives 250 px.
        assertEquals(25 / minutesDeLAxe * 600.0, b1.largeur, 1e-6)
        // A bar starts at the abscissa of its planned start instant.
        assertEquals(disposition.abscisse(b1.instance.heureDebutPrevue), b1.x, 1e-6)

        val liens = disposition.liens.groupBy({ it.genre }, { it.deId to it.versId })
        // The strict chain from a1 is expected to land on a2, not on the parallel p between them.
        assertEquals(setOf("a1" to "a2", "b1" to "b2"), liens.getValue(GenreLien.CHAINE).toSet())
        // A rendez-vous link goes from the awaited step to the step that waits for it.
        assertEquals(listOf("p" to "a2"), liens.getValue(GenreLien.RENDEZ_VOUS))
        // The only cook link expected runs from A's first task step to B's first task step.
        assertEquals(listOf("a1" to "b1"), liens.getValue(GenreLien.CUISINIER))
        val dernier = disposition.blocs.last()
        // Total height is the last block's y, plus its header, plus one row per bar, plus the gap
        // between dishes.
        assertEquals(
            dernier.y + geometrie.hauteurEntetePlat + dernier.barres.size * geometrie.hauteurLigne + geometrie.ecartPlats,
            disposition.hauteurTotale,
        )
        assertTrue(disposition.contient(service) && disposition.graduations.isNotEmpty())
    }

    @Test
    fun `J10 - l'axe garde ses heures un jour de changement d'heure`() {
        // The default zone is JVM-wide, so it is saved here and restored in finally.
        val zone = TimeZone.getDefault()
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Brussels"))
        try {
            // 10:00 UTC on the day Brussels moves to summer time.
            val cible = Instant.parse("2026-03-29T10:00:00Z")
            val plan = MoteurPlanification.planifier(listOf(Plat("a", "A", etapes = listOf(etape("a1", 30)))), cible, cible.minusSeconds(7200))
            // A single 30 min step ending at the target gives bounds of exactly 09:30 to 10:00
            // UTC, with no hour shifted by the clock change.
            assertEquals(Creneau(Instant.parse("2026-03-29T09:30:00Z"), Instant.parse("2026-03-29T10:00:00Z")), bornesDeLAxe(plan))
        } finally {
            TimeZone.setDefault(zone)
        }
    }
}
