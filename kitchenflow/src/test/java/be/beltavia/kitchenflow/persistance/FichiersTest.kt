/*
 * Tests the JSON layer shared by the plats-and-menus file and the parameters file. Content
 * converts to a versioned `FichierJson` through `versFichier` and back through `versContenu`, and
 * that step enforces the domain rules. `DepotFichierJson` reads and writes through it, migrating
 * version 1 and keeping a `.bak` copy. Unreadable files throw `FormatFichierInvalideException`.
 * `DepotParametres` writes its defaults when the file is missing.
 */
package be.beltavia.kitchenflow.persistance

import be.beltavia.kitchenflow.domain.EtapeReelle
import be.beltavia.kitchenflow.domain.EtatMenu
import be.beltavia.kitchenflow.domain.Menu
import be.beltavia.kitchenflow.domain.TypeContrainte
import java.nio.file.Files
import java.nio.file.Path
import java.time.Duration
import java.time.Instant
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir

/** Le fichier des plats et menus, celui des paramètres, et le format JSON qu'ils partagent. */
class FichiersTest {

    @TempDir
    lateinit var dossier: Path

    private val maintenant: Instant = Instant.parse("2026-06-01T10:00:00Z")

    /**
     * Writes the text into the temporary folder and returns the path, for tests that start from a
     * hand-made file.
     */
    private fun fichier(nom: String, texte: String): Path = dossier.resolve(nom).also { Files.writeString(it, texte) }

    @Test
    fun `le contenu fait l'aller-retour par le format JSON`() {
        // Every run-time field of the menu is filled in, so the round trip covers each one.
        val menu = Menu.nouveau("Dimanche", JeuDeDonnees.plats, maintenant).copy(
            heureCible = maintenant.plusSeconds(3600),
            etat = EtatMenu.EN_COURS,
            enMarche = true,
            etapesReelles = mapOf("quiche-pate" to EtapeReelle(maintenant, maintenant.plusSeconds(600))),
            dureesAjustees = mapOf("quiche-cuire" to Duration.ofMinutes(35)),
        )
        val contenu = ContenuKitchenFlow(JeuDeDonnees.plats, listOf(menu))
        val texte = DepotFichierJson.FORMAT.encodeToString(FichierJson.serializer(), contenu.versFichier(2))

        // Encoding and decoding must return content equal to the original, plats and menu
        // included.
        assertEquals(contenu, DepotFichierJson.FORMAT.decodeFromString(FichierJson.serializer(), texte).versContenu())
    }

    @Test
    fun `le format refuse les marges mal placees, les doublons et les references perdues`() {
        // A valid salade is the base; each case below breaks exactly one rule.
        val salade = JeuDeDonnees.salade.versJson()
        fun refus(fichier: FichierJson) = assertThrows<FormatFichierInvalideException> { fichier.versContenu() }.message!!

        // Salade's service transition carries a margin, so declaring STRICT leaves an unexpected
        // margin, and removing the margin leaves one missing.
        assertTrue(refus(FichierJson(2, listOf(salade.copy(transitionService = TypeContrainte.STRICT))))
            .contains("marge inattendue"))
        assertTrue(refus(FichierJson(2, listOf(salade.copy(margeService = null)))).contains("marge absente"))
        // Changing only the plat id keeps the step ids, so two plats share them.
        assertTrue(refus(FichierJson(2, listOf(salade, salade.copy(id = "autre")))).contains("identifiants d'etapes dupliques"))
        val orphelin = MenuJson("m", "Menu", dateCreation = maintenant.toString(), plats = listOf("inconnu"))
        assertTrue(refus(FichierJson(2, listOf(salade), listOf(orphelin))).contains("plat 'inconnu' introuvable"))
        // The date "hier" cannot be parsed as an ISO instant.
        assertTrue(refus(FichierJson(2, menus = listOf(orphelin.copy(plats = emptyList(), dateCreation = "hier"))))
            .contains("instant illisible 'hier'"))
    }

    @Test
    fun `le depot migre la version 1, refuse une version future et garde le fichier precedent en bak`() {
        val chemin = dossier.resolve("kitchenflow.json")
        val depot = DepotFichierJson(chemin)
        // A version-1 file written by hand must still be read as current content.
        Files.writeString(chemin, """{"version":1,"plats":[${DepotFichierJson.FORMAT.encodeToString(PlatJson.serializer(), JeuDeDonnees.salade.versJson())}]}""")
        assertEquals(listOf(JeuDeDonnees.salade), depot.plats())

        val avant = Files.readString(chemin)
        depot.enregistrerPlat(JeuDeDonnees.quiche)
        // Before the file is rewritten, its previous text is copied to `kitchenflow.json.bak`. The
        // new file is written as version 2 in indented form.
        assertEquals(avant, Files.readString(dossier.resolve("kitchenflow.json.bak")))
        assertTrue(Files.readString(chemin).contains("\"version\": 2"))

        // A version newer than the supported one is refused on read, not ignored.
        Files.writeString(chemin, """{"version":3}""")
        assertTrue(assertThrows<FormatFichierInvalideException> { depot.plats() }.message!!.contains("version 3 inconnue"))
    }

    @Test
    fun `J15 - un fichier illisible est ecarte en corrompu et le depot repart vide`() {
        val depot = DepotFichierJson(fichier("kitchenflow.json", "{ pas du json"))
        assertThrows<FormatFichierInvalideException> { depot.plats() }

        // The bad file is renamed to a `.corrompu` name, with its text intact. The depot then
        // reads as empty and accepts new writes.
        val ecarte = depot.ecarterFichierIllisible()!!
        assertTrue(ecarte.fileName.toString().matches(Regex("""kitchenflow\.json\.\d{8}-\d{6}\.corrompu""")))
        assertEquals("{ pas du json", Files.readString(ecarte))
        assertEquals(emptyList<Any>(), depot.plats())
        JeuDeDonnees.plats.forEach(depot::enregistrerPlat)
        assertEquals(listOf("Quiche", "Salade"), depot.plats().map { it.nom })
    }

    @Test
    fun `J13 - les parametres sont ecrits par defaut, relus, et un fichier illisible reste intact`() {
        val chemin = dossier.resolve("parametres.json")
        // When the file is missing, the defaults are written to it and returned.
        assertEquals(Parametres(), DepotParametres(chemin).assurerLeFichier())
        assertTrue(Files.readString(chemin).contains("\"mode_debug\": false"))

        Files.writeString(chemin, """{"version":1,"tolerance_retard_defaut_secondes":45,"terminer_les_etapes_amont":false,"mode_debug":true}""")
        // Positional fields: a 45-second tolerance, upstream closing off, debug on.
        assertEquals(Parametres(Duration.ofSeconds(45), false, true), DepotParametres(chemin).assurerLeFichier())

        Files.writeString(chemin, "pas du json")
        // C'est une ErreurPersistance : le démarrage retombe alors sur les valeurs par défaut.
        assertThrows<ErreurPersistance> { DepotParametres(chemin).assurerLeFichier() }
        // A failed read leaves the unreadable file untouched.
        assertEquals("pas du json", Files.readString(chemin))
        // A negative tolerance parses as JSON but fails the value check.
        Files.writeString(chemin, """{"version":1,"tolerance_retard_defaut_secondes":-5}""")
        assertThrows<FormatFichierInvalideException> { DepotParametres(chemin).charger() }
        // No `.tmp` file is left behind after the refusal.
        assertFalse(Files.exists(dossier.resolve("parametres.json.tmp")))
    }
}
