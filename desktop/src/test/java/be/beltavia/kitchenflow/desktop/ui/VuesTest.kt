/*
 * Builds each screen directly on the JavaFX thread through Fx.sur, backed by in-memory
 * repositories and the sample dishes. It then drives buttons, check boxes, table selection and
 * text fields, and checks what the screen itself decides. Covered here: list columns, duplicate
 * selection, export and import check-box rules, the editor's add row, step waits, change
 * detection, spinner fallback and the help menu.
 */
package be.beltavia.kitchenflow.desktop.ui

import be.beltavia.kitchenflow.desktop.Fx
import be.beltavia.kitchenflow.desktop.dateHeure
import be.beltavia.kitchenflow.domain.Menu
import be.beltavia.kitchenflow.domain.Plat
import be.beltavia.kitchenflow.persistance.DepotMemoire
import be.beltavia.kitchenflow.persistance.JeuDeDonnees
import be.beltavia.kitchenflow.persistance.lireEchange
import be.beltavia.kitchenflow.persistance.texteEchange
import be.beltavia.kitchenflow.session.EditeurEtape
import java.time.Instant
import javafx.scene.Parent
import javafx.scene.Scene
import javafx.scene.control.Button
import javafx.scene.control.CheckBox
import javafx.scene.control.TableView
import javafx.scene.control.TextArea
import javafx.stage.Stage
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** Ce que décident les écrans eux-mêmes : colonnes, sélection, cases cochées, liens. */
class VuesTest {

    /**
     * A fixed modification date, so the expected date column text is known.
     */
    private val hier: Instant = Instant.parse("2026-06-01T10:00:00Z")
    /**
     * Two sentences in the description, so the list column can be seen keeping only the first.
     */
    private val quiche = JeuDeDonnees.quiche.copy(description = "Une tarte salée. Pour 4.", dateModification = hier)
    private val salade = JeuDeDonnees.salade

    /**
     * single fails if no button, or more than one, carries this text.
     */
    private fun Parent.bouton(texte: String) = lookupAll(".button").filterIsInstance<Button>().single { it.text == texte }

    @Test
    fun `J2 - la liste des plats montre nom, premiere phrase, etapes, duree, service et date`() = Fx.sur {
        val vue = PlatsVue(DepotMemoire(listOf(quiche, salade))) {}
        // Reads the first row's value from every column, in column order; row 0 is quiche.
        val ligne = vue.table.columns.map { it.getCellData(0) }
        assertEquals(listOf("Quiche", "Une tarte salée.", "6", "1 h", "prêt à l'heure de service", hier.dateHeure()), ligne)
        // Row 1 is the salad, whose serving column reads as ready up to 20 min early.
        assertEquals("prêt jusqu'à 20 min avant", vue.table.columns[4].getCellData(1))
    }

    @Test
    fun `J6 - Dupliquer selectionne la copie, en tete de la liste`() = Fx.sur {
        val depot = DepotMemoire(listOf(quiche, salade), listOf(Menu.nouveau("Dimanche", listOf(quiche), hier)))
        val vue = MenusVue(depot, {}, {})
        @Suppress("UNCHECKED_CAST")
        val table = vue.lookup(".table-view") as TableView<Menu>
        // Duplicating acts on the selected row.
        table.selectionModel.select(0)

        vue.bouton("Dupliquer").fire()

        // The copy gets the (copie) suffix, is inserted at index 0, and takes the selection.
        assertEquals(listOf("Dimanche (copie)", "Dimanche"), table.items.map { it.nom })
        assertEquals("Dimanche (copie)", table.selectionModel.selectedItem.nom)
    }

    @Test
    fun `J11 - un menu coche emporte ses plats dans le fichier d'echange`() = Fx.sur {
        val menu = Menu.nouveau("Dimanche", listOf(quiche), hier)
        var ecrit: String? = null
        // The callback keeps the written text and returns true to report a successful write.
        val vue = ExportVue(listOf(quiche, salade), listOf(menu)) { texte -> ecrit = texte; true }
        // Unchecking every dish still leaves quiche checked and locked, because the checked menu
        // uses it.
        vue.toutCocherLesPlats(false)

        assertTrue(vue.caseDuPlat("quiche")!!.run { isSelected && isDisable })
        assertFalse(vue.caseDuPlat("salade")!!.isSelected)
        // The exchange text holds only the checked dish and the menu.
        assertTrue(vue.exporter())
        val contenu = lireEchange(ecrit!!)
        assertEquals(listOf("quiche"), contenu.plats.map(Plat::id))
        assertEquals(listOf(menu.id), contenu.menus.map(Menu::id))

        vue.toutCocherLesMenus(false)
        // With nothing checked, exporter returns false.
        assertFalse(vue.exporter())
    }

    @Test
    fun `J12 - l'apercu d'import coche ce qui est possible et decoche le menu dont un plat manque`() = Fx.sur {
        // tarte is a duplicate under a new id. refusee is quiche's content under another id and
        // name, and is expected to be disabled in the preview.
        val tarte = quiche.dupliquer(hier, "Tarte", "tarte")
        val refusee = quiche.copy(id = "quiche-bis", nom = "Quiche bis")
        val menu = Menu.nouveau("Tartes", listOf(tarte, salade), hier)
        // The repository already holds quiche and salad; the imported text holds tarte, salad,
        // quiche-bis and the menu.
        val vue = ImportVue(DepotMemoire(listOf(quiche, salade)), texteEchange(listOf(tarte, salade, refusee), listOf(menu)))

        // The salad is chosen even though the repository already has a dish with that id.
        assertEquals(setOf("tarte", "salade"), vue.platsChoisis())
        assertTrue(vue.caseDuPlat("quiche-bis")!!.isDisable)
        assertEquals(setOf(menu.id), vue.menusChoisis())
        // Unchecking a dish that the menu needs drops the menu from the choice and locks its box.
        vue.choisirPlat("tarte", false)
        assertEquals(emptySet<String>(), vue.menusChoisis())
        assertTrue(vue.caseDuMenu(menu.id)!!.isDisable)
    }

    @Test
    fun `J3 - l'editeur de plat montre une seule ligne d'ajout, apres les etapes`() = Fx.sur {
        // A null dish opens an empty editor. The Stage with a Scene lets CSS and layout create the
        // table cells.
        val vue = PlatEditionVue(DepotMemoire(), null, {})
        Stage().apply { scene = Scene(vue, 1000.0, 700.0) }
        // applyCss and layout run before each lookup so the cells reflect the current rows.
        // Add-row cells are recognised by their leading ＋.
        fun fantomes(): List<Int> {
            vue.applyCss()
            vue.layout()
            return vue.lookupAll(".table-cell").filterIsInstance<javafx.scene.control.TableCell<*, *>>()
                .filter { it.text?.startsWith("＋") == true }.map { it.index }
        }
        // The empty table shows only the add row at index 0. After one step is placed, the add row
        // moves to index 1.
        assertEquals(listOf(0), fantomes())
        vue.poserEtape(0, salade.etapes.first())
        assertEquals(listOf(1), fantomes())
    }

    @Test
    fun `J3 - decochee, une attente qui n'est plus proposee disparait du dialogue d'etape`() = Fx.sur {
        val laver = salade.etapes.first()
        // The last salad step is set to wait for the first one, which is the only candidate passed
        // to the dialog.
        val vue = EtapeEditionVue(EditeurEtape(salade.etapes.last().copy(attendFinDe = listOf(laver.id))), listOf(laver))
        val case = vue.dialogPane.lookupAll(".check-box").filterIsInstance<CheckBox>().single { it.text == laver.nom }
        assertTrue(case.isVisible)
        // Firing the box unchecks it; the box is then expected to be hidden.
        case.fire()
        assertFalse(case.isVisible)
    }

    @Test
    fun `J4 - une description changee seule est une modification a confirmer`() = Fx.sur {
        val vue = PlatEditionVue(DepotMemoire(listOf(quiche)), quiche, {})
        // A freshly opened editor reports no changes.
        assertFalse(vue.aDesModifications)
        (vue.lookup(".text-area") as TextArea).appendText(" Et chaude.")
        // Changing only the description text is enough to count as a modification.
        assertTrue(vue.aDesModifications)
    }

    @Test
    fun `J9 - un compteur vide ou non numerique garde et remontre sa valeur`() = Fx.sur {
        // Range 1 to 600, starting at 12.
        val compteur = compteurEntier(1, 600, 12)
        for (texte in listOf("", "abc")) {
            compteur.editor.text = texte
            // Ce que fait le Spinner quand le champ perd le focus.
            compteur.commitValue()
            assertEquals(12, compteur.value)
            assertEquals("12", compteur.editor.text)
        }
        compteur.editor.text = ""
        // valeurSaisie falls back to the last valid value when the editor is empty.
        assertEquals(12, compteur.valeurSaisie())
    }

    @Test
    fun `J16 - Aide ouvre le mode d'emploi a son adresse, A propos montre la version`() = Fx.sur {
        val liens = mutableListOf<String>()
        // ouvrirLien is injected to record the address instead of opening a browser.
        val navigation = Navigation(Stage(), DepotMemoire(), ouvrirLien = { liens += it })
        navigation.barre.menus.single { it.text == "Aide" }.items.single { it.text == "Mode d'emploi (en ligne)" }.fire()

        assertEquals(listOf(ADRESSE_GUIDE), liens)
        // The version must resolve to something other than the inconnue fallback.
        assertNotEquals("inconnue", versionApplication())
    }
}
