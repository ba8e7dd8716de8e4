/*
 * Tests that the `Plat` constructor refuses incoherent step chains with an
 * `IllegalArgumentException`, whose message is matched by substring. A second test checks that
 * `dureeTotale` follows the longest path, including parallel branches.
 */
package be.beltavia.kitchenflow.domain

import java.time.Duration
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class PlatTest {

    /**
     * Every step lasts 5 minutes here, so only the structure of the plat matters.
     */
    private fun etape(
        id: String,
        transition: Transition? = null,
        parallele: Boolean = false,
        attendFinDe: List<String> = emptyList(),
    ) = Etape(id, id, Duration.ofMinutes(5), transitionSuivante = transition, parallele = parallele, attendFinDe = attendFinDe)

    /**
     * The `!!` makes the test fail if the exception carries no message.
     */
    private fun refus(vararg etapes: Etape): String =
        assertThrows<IllegalArgumentException> { Plat("p", "Plat", etapes = etapes.toList()) }.message!!

    @Test
    fun `les invariants de la chaine et des rendez-vous refusent un plat incoherent`() {
        // Cases in order: a non-final step with no transition, a final step with one, a wait on an
        // unknown id, and a parallel step nobody waits for.
        assertTrue(refus(etape("a"), etape("b")).contains("transition sortante manquante sur l'etape 'a'"))
        assertTrue(refus(etape("a", Transition.Strict)).contains("transition sortante en trop sur l'etape 'a'"))
        assertTrue(refus(etape("a", attendFinDe = listOf("x"))).contains("vers une etape inconnue : 'x'"))
        assertTrue(refus(etape("a"), etape("p", parallele = true)).contains("personne n'attend"))
        // « a » attendrait la fin de « b », qui la suit dans la chaîne.
        assertTrue(refus(etape("a", Transition.Strict, attendFinDe = listOf("b")), etape("b")).contains("cycle"))
        // Deux étapes en parallèle qui s'attendent l'une l'autre.
        assertTrue(
            refus(
                etape("p", parallele = true, attendFinDe = listOf("q")),
                etape("q", parallele = true, attendFinDe = listOf("p")),
                etape("a", attendFinDe = listOf("p")),
            ).contains("cycle"),
        )
    }

    @Test
    fun `la duree totale suit le plus long chemin, branches en parallele comprises`() {
        // Trace: a takes 10 minutes, then b could start, but b waits for q, which runs 20 minutes
        // from the start. So b begins at 20 and ends at 25, not at 15.
        val plat = Plat(
            "p", "Plat",
            etapes = listOf(
                Etape("a", "a", Duration.ofMinutes(10), transitionSuivante = Transition.Strict),
                Etape("q", "q", Duration.ofMinutes(20), parallele = true),
                Etape("b", "b", Duration.ofMinutes(5), attendFinDe = listOf("q")),
            ),
        )
        assertEquals(Duration.ofMinutes(25), plat.dureeTotale)
    }
}
