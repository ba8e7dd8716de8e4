/*
 * Tests for the backward scheduling engine. Each test builds small plats with the `etape` helper
 * and calls `MoteurPlanification.planifier` with the plats, a service time and the current
 * instant. Some tests also pass real instants per step, and a few pass one more instant. The tests
 * then read single step instances through `de`. Together they cover end alignment on each plat's
 * service time, non-overlapping cook tasks, real instants pinning a step, tolerance snapping and
 * the alert flags.
 */
package be.beltavia.kitchenflow.domain

import java.time.Duration
import java.time.Instant
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class MoteurPlanificationTest {

    /**
     * All instants fall on one UTC day, so `a("18:00")` and `a("17:31")` compare directly as clock
     * times.
     */
    private fun a(heure: String): Instant = Instant.parse("2026-06-01T$heure:00Z")

    private fun min(minutes: Long): Duration = Duration.ofMinutes(minutes)

    /**
     * The id doubles as the name, and the duration is given in whole minutes. The defaults give a
     * plain step: no outgoing transition, not a task, not parallel, waiting on nothing and with no
     * tolerance. Only the last step of a chain may omit its transition.
     */
    private fun etape(
        id: String,
        minutes: Long,
        transition: Transition? = null,
        tache: Boolean = false,
        parallele: Boolean = false,
        attendFinDe: List<String> = emptyList(),
        tolerance: Duration? = null,
    ) = Etape(id, id, min(minutes), transitionSuivante = transition, tache = tache, parallele = parallele,
        attendFinDe = attendFinDe, tolerance = tolerance)

    /**
     * `single` throws on zero or several matches, so every lookup also checks that the step
     * appears exactly once in the plan.
     */
    private fun ResultatPlanning.de(id: String) = instances.single { it.etapeId == id }

    /**
     * Nominal timing against 18:00: c1 runs 17:20–17:50, then c2 runs 17:50–18:00 straight after,
     * 40 minutes in all.
     */
    private val chaine = Plat("c", "C", etapes = listOf(etape("c1", 30, Transition.Strict), etape("c2", 10)))

    @Test
    fun `le plan a rebours finit a l'heure de service de chaque plat, taches du cuisinier sans chevauchement`() {
        // Nominal windows: a1 runs 17:30–17:50 and a2 runs 17:50–18:00.
        val a = Plat("a", "A", etapes = listOf(etape("a1", 20, Transition.Strict, tache = true), etape("a2", 10)))
        // The 10-minute offset moves B's service to 18:10, so nominally b2 runs 18:05–18:10 and b1
        // runs 17:40–18:05. That overlaps a1, so the planner has to reorder the cook's tasks.
        val b = Plat(
            "b", "B", offset = min(10),
            etapes = listOf(etape("b1", 25, Transition.Strict, tache = true), etape("b2", 5, tache = true)),
        )
        // The third argument is the current instant; 16:00 comes before every step, so nothing has
        // started yet.
        val plan = MoteurPlanification.planifier(listOf(a, b), a("18:00"), a("16:00"))

        assertEquals(a("18:00"), plan.de("a2").heureFinPrevue)
        assertEquals(a("18:10"), plan.de("b2").heureFinPrevue)
        // After sorting by start, each consecutive pair must not overlap. `isBefore` is strict, so
        // a task may begin exactly when the previous one ends.
        val taches = plan.instances.filter { it.tache }.sortedBy { it.heureDebutPrevue }
        taches.zipWithNext().forEach { (avant, apres) ->
            assertFalse(apres.heureDebutPrevue.isBefore(avant.heureFinPrevue), "${avant.etapeId} chevauche ${apres.etapeId}")
        }
        // La tâche de A cède la place à celle de B et le dit.
        assertEquals("a1", plan.de("b1").apresTacheId)
    }

    @Test
    fun `une etape demarree est figee a son instant reel et repousse la fin quand le travail reste`() {
        // c1 started at 17:30, ten minutes after its nominal 17:20, and has no end yet, so it
        // counts as in progress.
        val reels = mapOf("c1" to EtapeReelle(a("17:30")))
        val plan = MoteurPlanification.planifier(listOf(chaine), a("18:00"), a("17:31"), reels)

        assertEquals(a("17:30"), plan.de("c1").heureDebutPrevue)
        assertEquals(EtatEtape.EN_COURS, plan.de("c1").etat)
        // 17:30 + 30 min for c1 + 10 min for c2 = 18:10, which is 10 minutes past the 18:00
        // target; that gives the global delay below.
        assertEquals(a("18:10"), plan.tFinEstimee)
        assertEquals(min(10), plan.retardGlobal)
        // Nominal 17:50, repoussée à 18:00 : la dérive se lit contre le plan nominal.
        assertEquals(a("18:00"), plan.de("c2").heureDebutPrevue)
        assertEquals(min(10), plan.de("c2").derive)
    }

    @Test
    fun `un instant reel dans la tolerance est ramene au plan, au-dela il compte`() {
        // Same chain, but c1 now accepts a 5-minute tolerance on its start.
        val tolerant = chaine.copy(etapes = listOf(etape("c1", 30, Transition.Strict, tolerance = min(5)), etape("c2", 10)))
        fun planAvecDebut(debut: String) = MoteurPlanification.planifier(
            listOf(tolerant), a("18:00"), a(debut), mapOf("c1" to EtapeReelle(a(debut))),
        )

        // 17:23 is 3 minutes late, inside the 5-minute tolerance. The planned start stays 17:20,
        // the real start is still kept, and c2 shows no drift.
        val dansLaTolerance = planAvecDebut("17:23")
        assertEquals(a("17:20"), dansLaTolerance.de("c1").heureDebutPrevue)
        assertEquals(a("17:23"), dansLaTolerance.de("c1").heureDebutReelle)
        assertEquals(Duration.ZERO, dansLaTolerance.de("c2").derive)

        // 17:27 is 7 minutes late, outside the tolerance. The start is pinned at 17:27, and c2
        // drifts 7 minutes, from 17:50 to 17:57.
        val auDela = planAvecDebut("17:27")
        assertEquals(a("17:27"), auDela.de("c1").heureDebutPrevue)
        assertEquals(min(7), auDela.de("c2").derive)
    }

    @Test
    fun `les alertes signalent la marge depassee, l'avance excessive et le rendez-vous en attente`() {
        // d1 finished at 17:50 and its 5-minute margin lets d2 start up to 17:55. At 17:58 d2 has
        // not started, so its window is exceeded.
        val borne = Plat("d", "D", etapes = listOf(etape("d1", 10, Transition.FlottantBorne(min(5))), etape("d2", 10)))
        val marge = MoteurPlanification.planifier(
            listOf(borne), a("18:00"), a("17:58"), mapOf("d1" to EtapeReelle(a("17:40"), a("17:50"))), a("17:50"),
        )
        assertTrue(marge.de("d2").fenetreDepassee)

        // e1 ended at 17:30, which is 30 minutes before the 18:00 service. The service margin
        // allows only 10 minutes, so e1 is flagged as too early.
        val tot = Plat("e", "E", etapes = listOf(etape("e1", 10)), transitionService = Transition.FlottantBorne(min(10)))
        val avance = MoteurPlanification.planifier(
            listOf(tot), a("18:00"), a("17:31"), mapOf("e1" to EtapeReelle(a("17:20"), a("17:30"))),
        )
        assertTrue(avance.de("e1").avanceExcessive)

        // f1 cannot start until the parallel step p has finished. p started at 17:20 and runs 30
        // minutes, so it cannot end before 17:50.
        val attente = Plat(
            "f", "F",
            etapes = listOf(etape("p", 30, parallele = true), etape("f1", 10, attendFinDe = listOf("p"))),
        )
        // At 17:56 p still has no recorded end, so f1, nominally 17:50–18:00, is waiting on that
        // meeting point and is already late.
        val rendezVous = MoteurPlanification.planifier(
            listOf(attente), a("18:00"), a("17:56"), mapOf("p" to EtapeReelle(a("17:20"))), a("17:30"),
        )
        assertTrue(rendezVous.de("f1").attendUnRendezVous)
        assertEquals(EtatEtape.EN_RETARD, rendezVous.de("f1").etat)
    }
}
