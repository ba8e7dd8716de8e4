/*
 * Drives the catalogue workflows through the `EditeurPlat` and `EditeurEtape` drafts and a
 * `DepotFichierJson` in a temporary folder. Each test starts from the two sample plats seeded by
 * `preparer`. A draft's `validation()` returns the first error message, or null once the draft is
 * acceptable. Only then are its results handed to the depot to create, modify, duplicate or delete
 * plats and menus.
 */
package be.beltavia.kitchenflow.persistance

import be.beltavia.kitchenflow.domain.Menu
import be.beltavia.kitchenflow.domain.Transition
import be.beltavia.kitchenflow.domain.TypeContrainte
import be.beltavia.kitchenflow.session.EditeurEtape
import be.beltavia.kitchenflow.session.EditeurPlat
import java.nio.file.Path
import java.time.Duration
import java.time.Instant
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir

/** Les travaux sur les plats et les menus, tels que les écrans les mènent sur le dépôt du fichier. */
class CatalogueTest {

    /**
     * JUnit injects a fresh temporary folder for each test, so each depot file starts empty before
     * seeding.
     */
    @TempDir
    lateinit var dossier: Path

    private lateinit var depot: DepotFichierJson

    private val maintenant: Instant = Instant.parse("2026-06-01T10:00:00Z")

    @BeforeEach
    fun preparer() {
        // The sample plats are saved in order: Quiche, then Salade. Later assertions on list order
        // and names rely on this.
        depot = DepotFichierJson(dossier.resolve("kitchenflow.json"))
        JeuDeDonnees.plats.forEach(depot::enregistrerPlat)
    }

    /**
     * Steps are built through the editor, the same way the screens build them, so their ids come
     * from `EditeurEtape`.
     */
    private fun etape(nom: String, parallele: Boolean = false, attend: List<String> = emptyList()) =
        EditeurEtape().apply {
            this.nom = nom
            this.parallele = parallele
            attendFinDe = attend
        }.etape()

    @Test
    fun `J3 - un brouillon invalide dit pourquoi, un plat valide est enregistre et liste`() {
        val editeur = EditeurPlat()
        // Validation reports one problem at a time, in order: an empty name, then no steps, then a
        // parallel step nobody waits for.
        assertEquals("Le nom du plat est vide.", editeur.validation())
        editeur.nom = "Omelette"
        assertEquals("Un plat doit comporter au moins une étape.", editeur.validation())
        val chauffer = etape("Chauffer la poêle", parallele = true)
        editeur.ajouter(chauffer)
        editeur.ajouter(etape("Cuire"))
        assertTrue(editeur.validation()!!.startsWith("Etape en parallele que personne n'attend"))

        // Making "Cuire" wait on the heating step's id gives the parallel step a waiter, which
        // clears the last error.
        editeur.remplacer(1, editeur.etapes[1].copy(attendFinDe = listOf(chauffer.id)))
        assertNull(editeur.validation())
        val plat = depot.creerPlat(editeur.nom, editeur.etapesPourLeDomaine(), maintenant, null, editeur.transitionService)

        // A created plat is listed after the existing ones.
        assertEquals(listOf("Quiche", "Salade", "Omelette"), depot.plats().map { it.nom })
        assertEquals(plat, depot.plat(plat.id))
    }

    @Test
    fun `J4 - les modifications d'un plat existant sont enregistrees`() {
        val editeur = EditeurPlat(depot.plat("salade"))
        // `aDesModifications` compares the draft with the stored plat; a draft that was just
        // loaded has none.
        assertFalse(editeur.aDesModifications(depot.plat("salade")))
        // Trace on [first, Assaisonner]: insert gives [Rincer, first, Assaisonner], moving down
        // gives [first, Rincer, Assaisonner], and removing index 0 gives [Rincer, Assaisonner].
        editeur.inserer(0, etape("Rincer le bol"))
        editeur.descendre(0)
        editeur.retirer(0)
        assertTrue(editeur.aDesModifications(depot.plat("salade")))

        depot.modifierPlat(editeur.plat(depot.plat("salade")!!), maintenant)

        val salade = depot.plat("salade")!!
        assertEquals(listOf("Rincer le bol", "Assaisonner la salade"), salade.etapes.map { it.nom })
        // Editing the steps leaves the plat's service transition as it was.
        assertEquals(Transition.FlottantBorne(Duration.ofMinutes(20)), salade.transitionService)
        assertEquals(maintenant, salade.dateModification)
    }

    @Test
    fun `J5 - la copie a de nouveaux identifiants, la suppression refuse un plat servi`() {
        // The copy gets a " (copie)" suffix, a new plat id and new step ids. Its wait references
        // are remapped to the copy's own step ids.
        val copie = depot.dupliquerPlat(depot.plat("quiche")!!, maintenant)
        assertEquals("Quiche (copie)", copie.nom)
        assertNotEquals("quiche", copie.id)
        assertTrue(copie.etapes.map { it.id }.intersect(JeuDeDonnees.quiche.etapes.map { it.id }.toSet()).isEmpty())
        val four = copie.etapes.single { it.nom == "Préchauffer le four" }.id
        assertEquals(listOf(four), copie.etapes.single { it.nom == "Enfourner la pâte seule" }.attendFinDe)

        val menu = Menu.nouveau("Dimanche", listOf(copie), maintenant).also(depot::enregistrerMenu)
        // Deleting a plat still used by a menu fails, and the exception lists the names of the
        // blocking menus.
        val refus = assertThrows<PlatUtiliseException> { depot.supprimerPlat(copie.id) }
        assertEquals(listOf("Dimanche"), refus.menus)

        depot.supprimerMenu(menu.id)
        depot.supprimerPlat(copie.id)
        assertEquals(listOf("quiche", "salade"), depot.plats().map { it.id })
    }

    @Test
    fun `J6 - un menu exige un nom et un plat, se copie et se supprime`() {
        // A blank name and an empty plat list are both refused when the menu is created.
        assertThrows<IllegalArgumentException> { Menu.nouveau(" ", JeuDeDonnees.plats, maintenant) }
        assertThrows<IllegalArgumentException> { Menu.nouveau("Vide", emptyList(), maintenant) }

        val menu = Menu.nouveau("Dimanche", JeuDeDonnees.plats, maintenant).also(depot::enregistrerMenu)
        // The copy keeps the same plats under a new id and a " (copie)" name.
        val copie = depot.dupliquerMenu(menu, maintenant.plusSeconds(60))
        assertEquals("Dimanche (copie)", copie.nom)
        assertEquals(menu.plats, depot.menu(copie.id)!!.plats)

        depot.supprimerMenu(menu.id)
        assertEquals(listOf(copie.id), depot.menus().map { it.id })
    }

    @Test
    fun `le brouillon d'etape refuse les saisies incoherentes et ne garde que ce qui s'applique`() {
        // Step validation checks, in order: name, a strictly positive duration, a non-negative
        // tolerance, and a strictly positive margin when the type needs one.
        val brouillon = EditeurEtape(toleranceParDefaut = Duration.ofSeconds(45))
        assertEquals("Le nom de l'étape est vide.", brouillon.validation())
        brouillon.nom = "Cuire"
        brouillon.minutes = 0
        assertEquals("La durée doit être strictement positive.", brouillon.validation())
        brouillon.minutes = 8
        brouillon.toleranceSecondes = -1
        assertEquals("La tolérance au retard ne peut pas être négative.", brouillon.validation())
        brouillon.toleranceSecondes = 45
        brouillon.type = TypeContrainte.FLOTTANT_BORNE
        brouillon.margeMinutes = 0
        assertEquals("La marge doit être strictement positive.", brouillon.validation())
        brouillon.margeMinutes = 3
        // A bounded-float type with a 3-minute margin becomes `FlottantBorne(3 min)` on the built
        // step.
        assertEquals(Transition.FlottantBorne(Duration.ofMinutes(3)), brouillon.etape().transitionSuivante)
        // Une étape en parallèle n'a pas de transition après elle.
        brouillon.parallele = true

        // A parallel step drops both its transition and its tolerance. Rebuilding a draft from the
        // step keeps the same id.
        val etape = brouillon.etape()
        assertNull(etape.transitionSuivante)
        assertNull(etape.tolerance)
        assertEquals(etape.id, EditeurEtape(etape).etape().id)
    }
}
