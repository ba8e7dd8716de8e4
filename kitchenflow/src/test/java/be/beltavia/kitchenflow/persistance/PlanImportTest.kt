/*
 * Tests import planning from an exchange text. `PlanImport.de` reads the text and classifies each
 * plat against a `DepotMemoire`. `menuPossible` and `platManquant` then tell whether a menu can
 * come in with the checked plats. `appliquer` writes only the checked plats and menus.
 */
package be.beltavia.kitchenflow.persistance

import be.beltavia.kitchenflow.domain.Menu
import java.time.Instant
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class PlanImportTest {

    private val maintenant: Instant = Instant.parse("2026-06-01T10:00:00Z")

    private val quiche = JeuDeDonnees.quiche
    private val salade = JeuDeDonnees.salade

    /** Une salade homonyme aux étapes propres, et une quiche qui reprend les étapes de la locale. */
    private val saladeBis = salade.dupliquer(maintenant, "Salade", "salade-bis")
    /**
     * Renamed, but with the local quiche's step ids, which makes it clash.
     */
    private val quicheBis = quiche.copy(id = "quiche-bis", nom = "Quiche bis")

    @Test
    fun `J12 - le plan dit ajout, remplacement, meme nom ou refus, et n'importe que ce qui est coche`() {
        val depot = DepotMemoire(listOf(quiche, salade))
        val nouveau = quiche.dupliquer(maintenant, "Tarte", "tarte")
        val menuTarte = Menu.nouveau("Tartes", listOf(nouveau, salade), maintenant)
        val menuBis = Menu.nouveau("Bis", listOf(quicheBis), maintenant)
        // Plats in order: tarte is new, salade has the same id, the second salade only shares the
        // name, and quicheBis reuses local step ids; this gives the four situations asserted
        // below.
        val texte = texteEchange(listOf(nouveau, salade, saladeBis, quicheBis), listOf(menuTarte, menuBis))

        val plan = PlanImport.de(texte, depot)

        assertEquals(
            listOf(SituationPlat.AJOUT, SituationPlat.REMPLACEMENT, SituationPlat.DOUBLON_DE_NOM, SituationPlat.REFUSE),
            plan.plats.map { it.situation },
        )
        assertEquals("salade", plan.plats[2].platLocal?.id)
        assertTrue(plan.plats[3].motif!!.contains("existe deja dans le plat local 'Quiche'"))
        val (tarte, bis) = plan.menus
        // The Tartes menu needs tarte and salade. Salade already exists locally, so checking tarte
        // is enough, and with nothing checked "Tarte" is reported missing.
        assertTrue(plan.menuPossible(tarte, setOf("tarte")))
        assertEquals("Tarte", plan.platManquant(tarte, emptySet()))
        // The Bis menu depends on the refused quiche-bis, so no selection makes it possible.
        assertFalse(plan.menuPossible(bis, setOf("tarte", "salade", "salade-bis")))

        // Asking to apply a refused plat throws and imports nothing.
        assertThrows<IllegalArgumentException> { plan.appliquer(setOf("quiche-bis"), emptySet(), depot) }
        plan.appliquer(setOf("tarte", "salade-bis"), setOf(tarte.menu.id), depot)
        // Imported plats are appended after the local ones, in the order they were checked.
        assertEquals(listOf("quiche", "salade", "tarte", "salade-bis"), depot.plats().map { it.id })
        assertEquals(listOf("Tartes"), depot.menus().map { it.nom })
    }

    @Test
    fun `l'echange refuse un menu sans ses plats et un texte illisible`() {
        // The menu needs quiche, which the exported list leaves out.
        assertThrows<IllegalArgumentException> {
            texteEchange(listOf(salade), listOf(Menu.nouveau("Dimanche", listOf(quiche, salade), maintenant)))
        }
        assertThrows<FormatFichierInvalideException> { PlanImport.de("ceci n'est pas un échange", DepotMemoire()) }
        // Valid JSON, but a plat missing its required fields is still a format error.
        assertThrows<FormatFichierInvalideException> { lireEchange("""{"version":2,"plats":[{"id":"x","nom":"X"}]}""") }
    }
}
