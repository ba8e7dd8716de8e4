package be.beltavia.kitchenflow.desktop.ui

import be.beltavia.kitchenflow.domain.Menu
import be.beltavia.kitchenflow.domain.Plat
import be.beltavia.kitchenflow.domain.enTexte
import be.beltavia.kitchenflow.domain.etapesEnTexte
import be.beltavia.kitchenflow.persistance.texteEchange
import javafx.beans.property.SimpleBooleanProperty
import javafx.event.ActionEvent
import javafx.geometry.Insets
import javafx.scene.Node
import javafx.scene.control.Button
import javafx.scene.control.ButtonBar
import javafx.scene.control.ButtonType
import javafx.scene.control.CheckBox
import javafx.scene.control.Dialog
import javafx.scene.control.Label
import javafx.scene.layout.VBox

/**
 * Présentation de l'export : quelles cases sont cochées, ce que cela donne à exporter,
 * et le bouton grisé quand il n'y a rien à emporter. Aucune écriture de fichier ici : l'acte
 * se fait par le callback [ecrire], fourni par l'appelant.
 */
class ExportVue(
    private val plats: List<Plat>,
    private val menus: List<Menu>,
    private val ecrire: (String) -> Boolean,
) : Dialog<ButtonType>() {

    // Une case par objet, rangée par son id pour la retrouver quand un menu coche ses plats.
    private val casesPlats = LinkedHashMap<String, CheckBox>()
    private val casesMenus = LinkedHashMap<String, CheckBox>()

    // Les cases cochées ne sont pas dans les cases elles-mêmes : un menu décoché rend ses plats
    // à leur état d'origine, alors que l'utilisateur les avait peut-être choisis à la main.
    private val platsCoches = mutableSetOf<String>().apply { addAll(plats.map { it.id }) }
    private val menusCoches = mutableSetOf<String>().apply { addAll(menus.map { it.id }) }

    /** Vrai dès qu'il y a quelque chose à emporter ; conditionne le bouton du dialogue. */
    private val exportPossible = SimpleBooleanProperty(false)

    private val boutonExporter = ButtonType("Exporter…", ButtonBar.ButtonData.OK_DONE)

    // Les deux cases de « tout cocher », une par famille, gardées pour pouvoir les redessiner.
    private val tousLesPlats = CheckBox()
    private val tousLesMenus = CheckBox()

    init {
        title = "Exporter des plats et des menus"
        isResizable = false
        dialogPane.prefWidth = 560.0
        // contenu() must fill casesPlats and casesMenus before rafraichir() reads them.
        dialogPane.content = contenu()
        dialogPane.buttonTypes.setAll(boutonExporter, ButtonType("Annuler", ButtonBar.ButtonData.CANCEL_CLOSE))

        dialogPane.lookupButton(boutonExporter)?.let { bouton ->
            bouton.disableProperty().bind(exportPossible.not())
            // Un export qui échoue garde le dialogue ouvert, avec la sélection en cours.
            (bouton as? Button)?.addEventFilter(ActionEvent.ACTION) {
                // The filter runs before the dialog handles the button, so consuming the event on
                // a failed export keeps the dialog open with the current selection.
                if (!exporter()) it.consume()
            }
        }

        // Chaque case de section bascule toute sa famille.
        tousLesPlats.setOnAction { basculerTousLesPlats() }
        tousLesMenus.setOnAction { basculerTousLesMenus() }
        // This sets the section boxes and the button state for the initial selection.
        rafraichir()
    }

    private fun contenu(): Node {
        val aide = Label("Le fichier portera les plats cochés ; un menu coché embarque les plats qu'il utilise.")
            .apply { isWrapText = true; maxWidth = 520.0; style = "-fx-text-fill: #555555;" }

        val blocPlats = VBox(4.0).apply {
            plats.forEach { plat ->
                val libelle = "${plat.nom} — ${etapesEnTexte(plat.etapes.size)} · ${plat.dureeTotale.enTexte()}"
                val case = CheckBox(libelle).apply {
                    isSelected = plat.id in platsCoches
                    setOnAction { choisirPlat(plat.id, isSelected) }
                }
                casesPlats[plat.id] = case
                children.add(case)
            }
        }
        val blocMenus = VBox(4.0).apply {
            menus.forEach { menu ->
                val libelle = "${menu.nom} — ${menu.plats.joinToString(" + ") { it.nom }}"
                val case = CheckBox(libelle).apply {
                    // isSelected is left unset here because rafraichir() at the end of init sets
                    // it from menusCoches.
                    setOnAction { choisirMenu(menu.id, isSelected) }
                }
                casesMenus[menu.id] = case
                children.add(case)
            }
        }
        val partieMenus: Node =
            if (menus.isEmpty()) Label("Aucun menu pour l'instant").apply { style = "-fx-text-fill: #777777;" }
            else defilable(blocMenus, 120.0)

        return VBox(
            8.0,
            aide,
            titreDeSectionAvecTout("Plats", tousLesPlats),
            defilable(blocPlats, 180.0),
            titreDeSectionAvecTout("Menus", tousLesMenus),
            partieMenus,
        ).apply { padding = Insets(4.0) }
    }

    // --- Ce qui sortira, décidé à partir des seules cases cochées ----------------------

    /** Plats portés par un menu coché : exportés quoi qu'il arrive. */
    private fun portesParUnMenu(): Set<String> =
        menus.filter { it.id in menusCoches }.flatMap { menu -> menu.plats.map { it.id } }.toSet()

    fun platsDeLExport(): List<Plat> {
        val portes = portesParUnMenu()
        // Only dishes from the plats list can come out, even when a menu uses others. For example,
        // with platsCoches = {A} and a checked menu using B, the export holds A and B.
        return plats.filter { it.id in platsCoches || it.id in portes }
    }

    fun menusDeLExport(): List<Menu> = menus.filter { it.id in menusCoches }

    /**
     * Passe le texte d'échange à [ecrire] si quelque chose est coché et renvoie son résultat ;
     * faux sinon, sans rien écrire.
     */
    fun exporter(): Boolean {
        val platsChoisis = platsDeLExport()
        val menusChoisis = menusDeLExport()
        // With nothing checked, ecrire is never called. The button is already disabled in that
        // case by exportPossible.
        if (platsChoisis.isEmpty() && menusChoisis.isEmpty()) return false
        return ecrire(texteEchange(platsChoisis, menusChoisis))
    }

    // --- Cases --------------------------------------------------------------------------

    private fun rafraichir() {
        // Each refresh rebuilds every box from the two sets, so the boxes are only a view and
        // never the source of truth.
        val portes = portesParUnMenu()
        casesPlats.forEach { (id, case) ->
            val porte = id in portes
            // Un plat porté par un menu prend la coche de celui-ci : décocher le plat seul
            // n'aurait aucun sens, puisqu'il sortirait quand même.
            case.isSelected = porte || id in platsCoches
            // A dish carried by a checked menu is forced on and greyed out. Its own choice in
            // platsCoches stays untouched and comes back once the menu is unchecked.
            case.isDisable = porte
        }
        casesMenus.forEach { (id, case) -> case.isSelected = id in menusCoches }
        exportPossible.set(platsDeLExport().isNotEmpty() || menusDeLExport().isNotEmpty())
        majCaseDeSection(tousLesPlats, casesPlats.values.map { it.isSelected })
        majCaseDeSection(tousLesMenus, casesMenus.values.map { it.isSelected })
    }

    /** Coche ou décoche tous les plats. */
    internal fun toutCocherLesPlats(coche: Boolean) {
        // Clearing does not remove dishes carried by a checked menu. They still show checked and
        // still go out.
        if (coche) platsCoches += plats.map { it.id } else platsCoches.clear()
        rafraichir()
    }

    internal fun toutCocherLesMenus(coche: Boolean) {
        if (coche) menusCoches += menus.map { it.id } else menusCoches.clear()
        rafraichir()
    }

    /** Bascule une section : tout cocher, sauf si toutes ses cases le sont déjà. */
    internal fun basculerTousLesPlats() = toutCocherLesPlats(!casesToutesCochees(casesPlats.values))
    internal fun basculerTousLesMenus() = toutCocherLesMenus(!casesToutesCochees(casesMenus.values))

    /** Case de section des plats. */
    internal fun caseDeSectionDesPlats(): CheckBox = tousLesPlats
    internal fun caseDeSectionDesMenus(): CheckBox = tousLesMenus

    /** Coche ou décoche un plat ; un plat porté par un menu coché sort quand même. */
    internal fun choisirPlat(id: String, coche: Boolean) {
        // Removing a dish carried by a checked menu changes nothing in the export until the menu
        // is unchecked.
        if (coche) platsCoches += id else platsCoches -= id
        rafraichir()
    }

    internal fun choisirMenu(id: String, coche: Boolean) {
        if (coche) menusCoches += id else menusCoches -= id
        rafraichir()
    }

    internal fun caseDuPlat(id: String): CheckBox? = casesPlats[id]
    internal fun caseDuMenu(id: String): CheckBox? = casesMenus[id]
}
