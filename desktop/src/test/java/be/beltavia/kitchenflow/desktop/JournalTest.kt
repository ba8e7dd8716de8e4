/*
 * Writes a run journal with DepotDeroulement in a temporary folder and reads it back. It writes
 * the header (version, dishes, parameters), then opening, menu note, dish note and a relevé built
 * from a planned Gantt, in that order. charger then returns the header fields, the typed lines
 * with their timestamps and the relevés. Finally a half-written line is appended to check that
 * loading flags truncation.
 */
package be.beltavia.kitchenflow.desktop

import be.beltavia.kitchenflow.domain.Etape
import be.beltavia.kitchenflow.domain.EtapeReelle
import be.beltavia.kitchenflow.domain.Menu
import be.beltavia.kitchenflow.domain.MoteurPlanification
import be.beltavia.kitchenflow.domain.Plat
import be.beltavia.kitchenflow.persistance.DepotDeroulement
import be.beltavia.kitchenflow.persistance.JeuDeDonnees
import be.beltavia.kitchenflow.persistance.Parametres
import be.beltavia.kitchenflow.persistance.TypeLigne
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardOpenOption
import java.time.Duration
import java.time.Instant
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class JournalTest {

    /**
     * Every timestamp in the test is an offset from this instant, through apres.
     */
    private val debut: Instant = Instant.parse("2026-06-01T17:00:00Z")

    private fun apres(secondes: Long): Instant = debut.plusSeconds(secondes)

    @Test
    fun `J14 - le journal ecrit puis relu rend l'ouverture, les avis et les releves, meme d'un plat cree apres l'entete`(
        @TempDir dossier: Path,
    ) {
        val journal = DepotDeroulement.creer(dossier, debut)
        journal.ecrireEntete("1.0.0", listOf(JeuDeDonnees.salade), Parametres(modeDebug = true), debut)
        // The pasta dish is absent from the header's dish list, so its lines test references to a
        // dish created after the header.
        val pates = Plat("pates", "Pâtes", etapes = listOf(Etape("pates-cuire", "Cuire", Duration.ofMinutes(9))))
        // The recorded real start of pates-cuire at +60 s has to come back in the relevé as its
        // start marker.
        val menu = Menu.nouveau("Soir", listOf(pates, JeuDeDonnees.salade), debut).copy(
            etapesReelles = mapOf("pates-cuire" to EtapeReelle(apres(60))),
        )
        journal.ecrireOuverture(menu, apres(1))
        journal.ecrireAvisMenu(menu, apres(2))
        journal.ecrireAvisPlat(pates, apres(3))
        // Service at +30 min and "now" at +2 min. The real steps are passed so the plan accounts
        // for the started step.
        val plan = MoteurPlanification.planifier(menu.plats, apres(1800), apres(120), menu.etapesReelles)
        journal.ecrireReleve(releveDuGantt(plan, apres(120), 850.0, true))

        val relu = journal.charger()

        assertEquals(debut, relu.le)
        assertTrue(relu.parametres.modeDebug)
        assertEquals(listOf(TypeLigne.OUVERTURE, TypeLigne.AVIS_MENU, TypeLigne.AVIS_PLAT, TypeLigne.RELEVE), relu.lignes.map { it.type })
        // Each line keeps the instant given to its write call, not the moment it was written.
        assertEquals(listOf(apres(1), apres(2), apres(3), apres(120)), relu.lignes.map { it.a })
        // The menu stored in the opening line keeps its dishes in order.
        assertEquals(listOf("pates", "salade"), relu.lignes.first().menu!!.plats.map { it.id })
        assertEquals("pates", relu.lignes[2].platId)
        val releve = relu.releves.single()
        val cuire = releve.etapes.single { it.etapeId == "pates-cuire" }
        assertEquals("pates", cuire.platId)
        assertEquals(apres(60), cuire.repereDebut)
        // The step has no recorded end, so its end marker is expected to be the relevé instant,
        // +120 s.
        assertEquals(apres(120), cuire.repereFin)
        assertEquals(plan.tFinEstimee, releve.tFinEstimee)
        assertFalse(relu.tronque)

        // Une dernière ligne coupée par un arrêt brutal est écartée et signalée.
        Files.writeString(journal.chemin, "{\"version\":1,\"ty", StandardOpenOption.APPEND)
        // The appended fragment has no closing brace or line end. Loading must still succeed and
        // report the journal as cut off.
        assertTrue(journal.charger().tronque)
    }
}
