/*
 * Tests `SessionCuisine`, which runs one menu's preparation. The session is built from a menu, an
 * instant and optional `Parametres`. Once `persisterDans` is called, state changes are written
 * back to the depot. Alarm tests rely on `alarmesEchues` being polled with increasing instants and
 * on `acquitterLaSonnerie` silencing what rang. Duration adjustments stay inside the session's
 * plan.
 */
package be.beltavia.kitchenflow.session

import be.beltavia.kitchenflow.domain.Etape
import be.beltavia.kitchenflow.domain.EtapeReelle
import be.beltavia.kitchenflow.domain.EtatMenu
import be.beltavia.kitchenflow.domain.Menu
import be.beltavia.kitchenflow.domain.Plat
import be.beltavia.kitchenflow.domain.Transition
import be.beltavia.kitchenflow.persistance.DepotFichierJson
import be.beltavia.kitchenflow.persistance.Parametres
import java.nio.file.Path
import java.time.Duration
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class SessionCuisineTest {

    private val t0: Instant = Instant.parse("2026-06-01T17:00:00Z")

    /**
     * For example, `apres(20, 1)` is t0 + 1201 seconds, that is 17:20:01 UTC.
     */
    private fun apres(minutes: Long, secondes: Long = 0): Instant = t0.plusSeconds(minutes * 60 + secondes)

    /**
     * battre runs 5 minutes and cuire 10, back to back: 15 minutes in all, with both alarms on
     * cuire.
     */
    private val plat = Plat(
        "omelette", "Omelette",
        etapes = listOf(
            Etape("battre", "Battre", Duration.ofMinutes(5), transitionSuivante = Transition.Strict),
            Etape("cuire", "Cuire", Duration.ofMinutes(10), alarmeDebut = true, alarmeFin = true),
        ),
    )

    private fun session(parametres: Parametres = Parametres()) =
        SessionCuisine(Menu.nouveau("Souper", listOf(plat), t0), t0, parametres)

    @Test
    fun `J7 - la preparation lancee enregistre la marche, la cible et les instants reels`(@TempDir dossier: Path) {
        val depot = DepotFichierJson(dossier.resolve("kitchenflow.json"))
        depot.enregistrerPlat(plat)
        val menu = Menu.nouveau("Souper", listOf(plat), t0).also(depot::enregistrerMenu)
        // After `persisterDans`, each later change is saved to the depot without an explicit save
        // call.
        val session = SessionCuisine(depot.menu(menu.id)!!, t0).apply { persisterDans(depot) }

        session.jouer(t0)
        session.changerHeureCible(apres(30), t0)
        // The depot is re-read below, so these three calls must already have been written.
        session.demarrer("battre", apres(1))

        val enregistre = depot.menu(menu.id)!!
        assertEquals(EtatMenu.EN_COURS, enregistre.etat)
        assertEquals(true, enregistre.enMarche)
        assertEquals(apres(30), enregistre.heureCible)
        assertEquals(EtapeReelle(apres(1)), enregistre.etapesReelles["battre"])
    }

    @Test
    fun `J8 - l'alarme armee est gardee dans le plat, sonne au franchissement et se tait a l'acquittement`(
        @TempDir dossier: Path,
    ) {
        val depot = DepotFichierJson(dossier.resolve("kitchenflow.json"))
        depot.enregistrerPlat(plat)
        val session = session().apply { persisterDans(depot) }
        // Arming an alarm writes it into the stored plat, not only into the session.
        session.armerAlarme("battre", MomentAlarme.DEBUT, true)
        assertTrue(depot.plat("omelette")!!.etapes.first { it.id == "battre" }.alarmeDebut)

        session.jouer(t0)
        // With a target of t0 + 30, cuire runs 20–30 and battre runs 15–20.
        session.changerHeureCible(apres(30), t0)
        // « Cuire » commence à t0 + 20 min ; la première évaluation ne signale rien.
        assertTrue(session.alarmesEchues(apres(0, 1)).none { it.instance.etapeId == "cuire" })
        // At minute 19, cuire's start has not been reached, so nothing rings for it yet.
        assertTrue(session.alarmesEchues(apres(19)).none { it.instance.etapeId == "cuire" })
        // Just past minute 20 the start alarm is due, exactly once.
        val debut = session.alarmesEchues(apres(20, 1)).filter { it.instance.etapeId == "cuire" }
        assertEquals(listOf(MomentAlarme.DEBUT), debut.map { it.moment })
        // A later poll does not report the same start alarm again.
        assertTrue(session.alarmesEchues(apres(20, 30)).none { it.instance.etapeId == "cuire" })
        assertTrue(session.sonne("cuire", MomentAlarme.DEBUT))
        assertTrue(session.aDesMinuteriesEnSonnerie())
        // Acknowledging silences every alarm that is ringing.
        session.acquitterLaSonnerie()
        assertFalse(session.aDesMinuteriesEnSonnerie())

        // La fin sonne une fois par démarrage.
        session.demarrer("cuire", apres(21))
        // Started at 21 for 10 minutes, cuire ends at 31, so the end alarm is due at 31:01 and not
        // again at 31:30.
        assertEquals(listOf(MomentAlarme.FIN), session.alarmesEchues(apres(31, 1)).map { it.moment })
        assertTrue(session.alarmesEchues(apres(31, 30)).isEmpty())
        // Restarting at 32 rearms the end alarm, which is due again at 42:01.
        session.demarrer("cuire", apres(32))
        assertEquals(listOf(MomentAlarme.FIN), session.alarmesEchues(apres(42, 1)).map { it.moment })
    }

    @Test
    fun `J9 - une duree ajustee sert au plan de cette preparation seulement et se retablit`() {
        val session = session()
        // The adjusted 15 minutes is used by this session's plan, while the plat keeps its 10
        // minutes.
        session.ajusterDuree("cuire", Duration.ofMinutes(15))

        assertTrue(session.aUneDureeAjustee("cuire"))
        assertEquals(Duration.ofMinutes(15), session.planAffiche(t0).instances.single { it.etapeId == "cuire" }.duree)
        assertEquals(Duration.ofMinutes(10), session.plats.single().etapes.last().duree)

        // Setting the duration back to the plat's own value clears the adjustment, just as
        // `retablirDuree` does.
        session.ajusterDuree("cuire", Duration.ofMinutes(10))
        assertFalse(session.aUneDureeAjustee("cuire"))
        session.ajusterDuree("cuire", Duration.ofMinutes(12))
        session.retablirDuree("cuire")
        assertNull(session.dureeAjustee("cuire"))
    }

    @Test
    fun `demarrer une etape termine ses etapes amont si le reglage le demande`() {
        // With the default parameters, starting cuire at minute 6 closes battre at that same
        // instant.
        val avecCloture = session().apply {
            demarrer("battre", apres(1))
            demarrer("cuire", apres(6))
        }
        assertEquals(apres(6), avecCloture.etatDe("battre")?.finReelle)

        // With upstream closing turned off, battre keeps no end instant.
        val sansCloture = session(Parametres(terminerLesEtapesAmont = false)).apply {
            demarrer("battre", apres(1))
            demarrer("cuire", apres(6))
        }
        assertNull(sansCloture.etatDe("battre")?.finReelle)
    }

    @Test
    fun `les instants reels d'une etape retiree de son plat ne bloquent pas le planning`() {
        // The instants for a step id the plat no longer has are dropped; those for battre remain
        // in effect.
        val menu = Menu.nouveau("Souper", listOf(plat), t0).copy(
            etat = EtatMenu.EN_COURS,
            heureCible = apres(30),
            etapesReelles = mapOf("disparue" to EtapeReelle(apres(1)), "battre" to EtapeReelle(apres(2))),
        )
        val session = SessionCuisine(menu, apres(3))

        val plan = session.planAffiche(apres(3))
        assertEquals(apres(2), plan.instances.single { it.etapeId == "battre" }.heureDebutReelle)
        assertEquals(setOf("battre"), session.etatsReels.keys)
    }

    @Test
    fun `l'heure de service proposee est le quart d'heure qui suit l'envergure des plats`() {
        // Instants are built in the system time zone, so the quarter-hour rounding is checked
        // against local clock time.
        fun local(h: Int, m: Int, s: Int = 0) =
            LocalDateTime.of(2026, 6, 1, h, m, s).atZone(ZoneId.systemDefault()).toInstant()

        // Envergure de 15 min : 17:52:40 + 15 min = 18:07:40, donc 18:15 ; un quart d'heure exact passe au suivant.
        assertEquals(local(18, 15), SessionCuisine.cibleParDefaut(local(17, 52, 40), listOf(plat)))
        // 18:15 + 15 minutes = 18:30, which is exactly a quarter hour, so the proposal moves on to
        // 18:45.
        assertEquals(local(18, 45), SessionCuisine.cibleParDefaut(local(18, 15), listOf(plat)))
        // The session's own proposal gives the same result as `cibleParDefaut` for its plats.
        assertEquals(local(18, 15), session().heureServiceProposee(local(17, 52, 40)))
    }
}
