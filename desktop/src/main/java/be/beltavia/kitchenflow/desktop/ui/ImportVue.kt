/*
 * Shows the import plan that PlanImport builds from the text and the repository as a dialog, with
 * one checkbox row per dish and per menu, and keeps the user's choices in two sets of ids. Each
 * click edits platsCoches or menusCoches and then calls rafraichir. rafraichir rewrites every box
 * from those sets, drops menus that are no longer possible with the ticked dishes, refreshes the
 * menu detail lines and the section boxes, and enables or disables the Import button. Once the
 * dialog closes, the caller reads platsChoisis and menusChoisis. Nothing is written to the
 * repository here.
 */
package be.beltavia.kitchenflow.desktop.ui

import be.beltavia.kitchenflow.desktop.dateHeure
import be.beltavia.kitchenflow.domain.etapesEnTexte
import be.beltavia.kitchenflow.persistance.DepotKitchenFlow
import be.beltavia.kitchenflow.persistance.LigneMenu
import be.beltavia.kitchenflow.persistance.LignePlat
import be.beltavia.kitchenflow.persistance.PlanImport
import be.beltavia.kitchenflow.persistance.SituationPlat
import javafx.beans.property.SimpleBooleanProperty
import javafx.geometry.Insets
import javafx.scene.Node
import javafx.scene.control.ButtonBar
import javafx.scene.control.ButtonType
import javafx.scene.control.CheckBox
import javafx.scene.control.Dialog
import javafx.scene.control.Label
import javafx.scene.layout.VBox

/**
 * Aperçu de l'import d'un recueil : ce qui va se passer, ligne par ligne, et
 * la possibilité de décocher ce qu'on ne veut pas. Le calcul se fait dans
 * [PlanImport] ; cette vue ne montre que le plan et n'écrit rien.
 */
class ImportVue(
    depot: DepotKitchenFlow,
    texte: String,
) : Dialog<ButtonType>() {

    /**
     * The plan is computed once, at construction, and the text is never parsed again while the
     * dialog lives.
     */
    val plan = PlanImport.de(texte, depot)

    /**
     * These maps are keyed by id and filled by ligneDePlat and ligneDeMenu while contenu runs.
     * LinkedHashMap keeps the plan's order, and rafraichir finds boxes only after contenu has
     * built them.
     */
    private val casesPlats = LinkedHashMap<String, CheckBox>()
    private val casesMenus = LinkedHashMap<String, CheckBox>()
    private val detailsMenus = LinkedHashMap<String, Label>()

    /** Par défaut : tout ce qui n'est pas refusé. */
    private val platsCoches: MutableSet<String> = plan.plats
        .filter { it.situation != SituationPlat.REFUSE }
        .map { it.plat.id }
        .toMutableSet()

    /**
     * Starts empty and is seeded in init, after platsCoches already holds its defaults.
     */
    private val menusCoches = mutableSetOf<String>()

    /**
     * Bound in init to the Import button's disable state. It is true when at least one dish or
     * menu is chosen.
     */
    private val importPossible = SimpleBooleanProperty(false)

    private val boutonImporter = ButtonType("Importer", ButtonBar.ButtonData.OK_DONE)

    private val tousLesPlats = CheckBox()

    private val tousLesMenus = CheckBox()

    /**
     * The order matters here. The content is built first so the box maps are filled, menusCoches
     * is seeded from the default dishes, and only then does rafraichir sync the boxes.
     */
    init {
        title = "Importer des plats et des menus"
        isResizable = false
        dialogPane.prefWidth = 560.0
        dialogPane.content = contenu()
        dialogPane.buttonTypes.setAll(boutonImporter, ButtonType("Annuler", ButtonBar.ButtonData.CANCEL_CLOSE))
        // lookupButton may return null, and the ?. calls then skip the binding.
        dialogPane.lookupButton(boutonImporter)?.disableProperty()?.bind(importPossible.not())

        tousLesPlats.setOnAction { basculerTousLesPlats() }
        tousLesMenus.setOnAction { basculerTousLesMenus() }

        // Par défaut : les menus possibles avec les plats cochés.
        plan.menus
            .filter { plan.menuPossible(it, platsCoches) }
            .forEach { menusCoches.add(it.menu.id) }
        // Menu boxes are created unticked with empty details, so this first call is what shows
        // their initial state.
        rafraichir()
    }

    private fun contenu(): Node {
        val boitePlats = VBox(6.0)
        // Builds one row per plan line, in the plan's order, and each row registers its box in the
        // maps.
        plan.plats.forEach { boitePlats.children += ligneDePlat(it) }
        val boiteMenus = VBox(6.0)
        plan.menus.forEach { boiteMenus.children += ligneDeMenu(it) }

        val entete = Label("Ce qui va se passer — décochez ce que vous ne voulez pas.").apply {
            isWrapText = true
            maxWidth = 520.0
            style = "-fx-text-fill: #555555;"
        }

        // When a list is empty, a grey label replaces its scroll area, but the section's tick-all
        // box is still shown.
        return VBox(
            8.0,
            entete,
            titreDeSectionAvecTout("Plats du fichier", tousLesPlats),
            if (plan.plats.isEmpty()) {
                Label("Aucun plat dans le fichier").apply { style = "-fx-text-fill: #777777;" }
            } else {
                defilable(boitePlats, hauteurMax = 220.0)
            },
            titreDeSectionAvecTout("Menus du fichier", tousLesMenus),
            if (plan.menus.isEmpty()) {
                Label("Aucun menu dans le fichier").apply { style = "-fx-text-fill: #777777;" }
            } else {
                defilable(boiteMenus, hauteurMax = 150.0)
            },
        ).apply { padding = Insets(4.0) }
    }

    private fun ligneDePlat(ligne: LignePlat): Node {
        val case = CheckBox(ligne.plat.nom).apply {
            isSelected = ligne.plat.id in platsCoches
            // Refused dishes are left out of platsCoches at construction, and a disabled box
            // cannot be clicked to add them.
            isDisable = ligne.situation == SituationPlat.REFUSE
            // Runs after the click has flipped the box, so isSelected is already the new state.
            setOnAction { choisirPlat(ligne.plat.id, isSelected) }
        }
        casesPlats[ligne.plat.id] = case
        val motif = situationDuPlat(ligne)
        return VBox(
            2.0,
            case,
            Label(motif.texte).apply {
                isWrapText = true
                maxWidth = 500.0
                style = if (motif.enErreur) "-fx-text-fill: #B00020;" else "-fx-text-fill: #555555;"
            },
        ).apply { padding = Insets(0.0, 0.0, 2.0, 0.0) }
    }

    private fun ligneDeMenu(ligne: LigneMenu): Node {
        val case = CheckBox(ligne.menu.nom)
        case.setOnAction { choisirMenu(ligne.menu.id, case.isSelected) }
        casesMenus[ligne.menu.id] = case
        // Text and colour stay blank until rafraichir fills them.
        val detail = Label("").apply {
            isWrapText = true
            maxWidth = 500.0
        }
        detailsMenus[ligne.menu.id] = detail
        return VBox(2.0, case, detail).apply { padding = Insets(0.0, 0.0, 2.0, 0.0) }
    }

    /** La phrase d'une ligne de plat. */
    private fun situationDuPlat(ligne: LignePlat): Motif = when (ligne.situation) {
        SituationPlat.AJOUT -> Motif("Sera ajouté · ${etapesEnTexte(ligne.plat.etapes.size)}", false)
        SituationPlat.REMPLACEMENT -> {
            // Le nom du plat local, avec sa date de modification si elle est connue
            val local = ligne.platLocal
            val quand = local?.dateModification?.dateHeure()
            val texte = when {
                // The date appears only when both the local dish and its modification date are
                // known. With no local dish, the imported dish's name is used instead.
                local != null && quand != null -> "Remplacera « ${local.nom} » (modifié le $quand)"
                else -> "Remplacera « ${local?.nom ?: ligne.plat.nom} »"
            }
            Motif(texte, false)
        }
        // Pas une erreur : le plat est tout de même ajouté.
        SituationPlat.DOUBLON_DE_NOM -> Motif("Sera ajouté — un plat local porte déjà ce nom", false)
        // Only this case is shown in red, using the plan's reason or "Refusé" when none is given.
        SituationPlat.REFUSE -> Motif(ligne.motif ?: "Refusé", enErreur = true)
    }

    private fun rafraichir() {
        casesPlats.forEach { (id, case) -> case.isSelected = id in platsCoches }

        // Un menu qui n'est plus possible avec les plats cochés est décoché et grisé.
        val menusPossibles = plan.menus
            .filter { plan.menuPossible(it, platsCoches) }
            .map { it.menu.id }
            .toSet()
        // Suppose menu M uses dishes A and B. If plan.menuPossible returns false once B is
        // unticked, M leaves menusCoches and its box is greyed. Ticking B again does not restore
        // M; the user must tick it again.
        menusCoches.retainAll(menusPossibles)

        plan.menus.forEach { ligne ->
            val id = ligne.menu.id
            // A menu without a box is skipped.
            val case = casesMenus[id] ?: return@forEach
            case.isSelected = id in menusCoches
            case.isDisable = id !in menusPossibles
            detailsMenus[id]?.let { detail ->
                val manquant = plan.platManquant(ligne, platsCoches)
                val local = ligne.menuLocal
                when {
                    manquant != null -> {
                        detail.text = "plat manquant : « $manquant »"
                        detail.style = "-fx-text-fill: #B00020;"
                    }
                    local != null -> {
                        detail.text = "Remplacera « ${local.nom} » · ${
                            ligne.menu.plats.joinToString(" + ") { it.nom }
                        }"
                        detail.style = "-fx-text-fill: #555555;"
                    }
                    else -> {
                        detail.text = "Sera ajouté · ${
                            ligne.menu.plats.joinToString(" + ") { it.nom }
                        }"
                        detail.style = "-fx-text-fill: #555555;"
                    }
                }
            }
        }

        importPossible.value = platsCoches.isNotEmpty() || menusCoches.isNotEmpty()
        // Only enabled boxes count toward a section box's state, so refused dishes and impossible
        // menus do not affect it.
        majCaseDeSection(tousLesPlats, casesPlats.values.filterNot { it.isDisable }.map { it.isSelected })
        majCaseDeSection(tousLesMenus, casesMenus.values.filterNot { it.isDisable }.map { it.isSelected })
    }

    /** Tout cocher : tous les plats sauf les refusés. */
    internal fun toutCocherLesPlats(coche: Boolean) {
        if (coche) {
            // addAll keeps dishes that were already ticked and never adds refused ones.
            platsCoches.addAll(plan.plats.filter { it.situation != SituationPlat.REFUSE }.map { it.plat.id })
        } else {
            platsCoches.clear()
        }
        rafraichir()
    }

    internal fun toutCocherLesMenus(coche: Boolean) {
        // Adds every menu id, but the rafraichir call below removes those that are not possible
        // with the ticked dishes.
        if (coche) menusCoches.addAll(plan.menus.map { it.menu.id }) else menusCoches.clear()
        rafraichir()
    }

    /**
     * Passes all boxes to casesToutesCochees, disabled ones included, whereas majCaseDeSection
     * skips disabled boxes.
     */
    internal fun basculerTousLesPlats() = toutCocherLesPlats(!casesToutesCochees(casesPlats.values))
    internal fun basculerTousLesMenus() = toutCocherLesMenus(!casesToutesCochees(casesMenus.values))
    /**
     * Exposes the section boxes to internal callers, which can read and drive the same state as
     * the UI.
     */
    internal fun caseDeSectionDesPlats(): CheckBox = tousLesPlats
    internal fun caseDeSectionDesMenus(): CheckBox = tousLesMenus

    /**
     * Adds or removes the id as given. rafraichir then ticks the matching box if there is one.
     */
    internal fun choisirPlat(id: String, coche: Boolean) {
        if (coche) platsCoches.add(id) else platsCoches.remove(id)
        rafraichir()
    }

    internal fun choisirMenu(id: String, coche: Boolean) {
        if (coche) menusCoches.add(id) else menusCoches.remove(id)
        rafraichir()
    }

    /** Les plats à importer. */
    fun platsChoisis(): Set<String> = platsCoches.toSet()

    /** Les menus à importer. */
    fun menusChoisis(): Set<String> = menusCoches.toSet()

    /** La case d'un plat. */
    internal fun caseDuPlat(id: String): CheckBox? = casesPlats[id]

    /**
     * Returns null when the id is not a menu in the plan.
     */
    internal fun caseDuMenu(id: String): CheckBox? = casesMenus[id]

    /**
     * Pairs a dish row's sentence with whether it is shown in red.
     */
    private class Motif(val texte: String, val enErreur: Boolean)
}
