/*
 * Builds a form that names a menu and picks its dishes from a catalogue read once from the depot,
 * then creates or updates that menu through the depot. Every checkbox and the name field call
 * majValidation on change, which fills the error label and disables saving while the label is
 * non-empty. enregistrer collects the ticked dishes, writes them and calls onTermine, while
 * Annuler calls onTermine without writing. After a save, original holds that branch's result, so
 * aDesModifications compares later edits against it.
 */
package be.beltavia.kitchenflow.desktop.ui

import be.beltavia.kitchenflow.domain.Menu
import be.beltavia.kitchenflow.domain.Plat
import be.beltavia.kitchenflow.domain.enTexte
import be.beltavia.kitchenflow.persistance.DepotKitchenFlow
import java.time.Instant
import javafx.geometry.Insets
import javafx.geometry.Pos
import javafx.scene.control.Button
import javafx.scene.control.CheckBox
import javafx.scene.control.Label
import javafx.scene.control.ScrollPane
import javafx.scene.control.TextField
import javafx.scene.layout.BorderPane
import javafx.scene.layout.HBox
import javafx.scene.layout.Priority
import javafx.scene.layout.VBox

/**
 * Création ou édition d'un [Menu] : on coche les plats du catalogue qui le composent.
 */
class MenuEditionVue(
    private val depot: DepotKitchenFlow,
    menuExistant: Menu?,
    private val onTermine: () -> Unit,
) : BorderPane(), EcranModifiable {

    /** [null] tant que le menu n'existe pas, c'est alors une création. */
    private var original: Menu? = menuExistant

    private val champNom = TextField(menuExistant?.nom ?: "")
    private val catalogue = depot.plats().associateBy { it.id }
    /**
     * Filled in catalogue iteration order, and the linked map keeps that order, so platsChoisis
     * returns dishes in the order they are displayed.
     */
    private val cases = linkedMapOf<String, CheckBox>()
    private val message = Label().apply { style = "-fx-text-fill: #B00020;" }
    private val boutonEnregistrer = Button("Enregistrer")

    init {
        padding = Insets(16.0)

        val titre = Label(original?.let { "Modifier le menu « ${it.nom} »" } ?: "Nouveau menu")
            .apply { style = "-fx-font-size: 18px; -fx-font-weight: bold;" }
        val sousTitre = Label("Choisissez les plats servis ensemble.")
            .apply { style = "-fx-text-fill: #555555;" }

        champNom.promptText = "Ex. Menu du dimanche"

        // Une case à cocher par plat du catalogue, cochée si le plat est déjà au menu.
        val plats = VBox(6.0)
        // Holds the ids of dishes already in the menu, and is empty for a new menu so no box
        // starts ticked.
        val dejaChoisis = original?.plats?.map { it.id }?.toSet() ?: emptySet()
        for (plat in catalogue.values) {
            val box = CheckBox("${plat.nom}   (${plat.dureeTotale.enTexte()})").apply {
                isSelected = plat.id in dejaChoisis
                setOnAction { majValidation() }
            }
            cases[plat.id] = box
            plats.children += box
        }
        if (cases.isEmpty()) {
            plats.children += Label("Aucun plat au catalogue : créez-en un d'abord.")
                .apply { style = "-fx-text-fill: #B00020;" }
        }

        champNom.textProperty().addListener { _, _, _ -> majValidation() }
        val boutonAnnuler = Button("Annuler").apply { setOnAction { onTermine() } }
        boutonEnregistrer.setOnAction { enregistrer() }
        boutonEnregistrer.style = "-fx-font-weight: bold;"

        val corps = VBox(
            12.0,
            VBox(4.0, Label("Nom du menu"), champNom),
            VBox(4.0, Label("Plats"), ScrollPane(plats).apply { isFitToWidth = true }),
        )
        // Child 1 is the dishes block, so the scrolling list takes the spare height rather than
        // the name field.
        VBox.setVgrow(corps.children[1], Priority.ALWAYS)
        center = corps

        top = VBox(4.0, titre, sousTitre)
        bottom = VBox(8.0, message, HBox(8.0, boutonAnnuler, boutonEnregistrer).apply { alignment = Pos.CENTER_RIGHT })
        // Runs once at start, so an empty name or an empty selection disables the button before
        // any input.
        majValidation()
    }

    override val aDesModifications: Boolean
        get() {
            val o = original ?: return true // un nouveau menu est toujours une saisie en cours
            // The name is trimmed as enregistrer saves it, and List equality is order-sensitive,
            // so the same dishes in a different order than o.plats count as a change.
            return champNom.text.trim() != o.nom || platsChoisis() != o.plats
        }

    override val enCoursDEdition: String get() = original?.nom ?: champNom.text

    private fun platsChoisis(): List<Plat> = cases
        .filterValues { it.isSelected }
        .keys
        .mapNotNull { catalogue[it] }

    private fun majValidation() {
        message.text = when {
            // Only the first problem is shown: a blank name with no dish ticked reports the
            // missing name.
            champNom.text.isBlank() -> "Donnez un nom au menu."
            platsChoisis().isEmpty() -> "Choisissez au moins un plat."
            else -> ""
        }
        // The button state is derived only from the message text, so any non-empty message blocks
        // saving.
        boutonEnregistrer.isDisable = message.text.isNotEmpty()
    }

    private fun enregistrer() {
        val plats = platsChoisis()
        // A null original means creation, and the new menu is then kept, so a second save goes
        // through the update branch.
        original = if (original == null) {
            val menu = Menu.nouveau(champNom.text.trim(), plats, Instant.now())
            depot.enregistrerMenu(menu)
            menu
        } else {
            // Les étapes réelles ne sont gardées que pour les plats encore servis.
            val o = original!!
            // Keeps a recorded step only if some still-ticked dish has a step with that id, so
            // unticking a dish drops its entries.
            val etapesReellesGardees = o.etapesReelles.filterKeys { etapeId ->
                plats.any { plat -> plat.etapes.any { it.id == etapeId } }
            }
            depot.modifierMenu(
                o.copy(nom = champNom.text.trim(), plats = plats, etapesReelles = etapesReellesGardees),
                Instant.now(),
            )
        }
        // Runs after either branch, but a depot call that throws skips it.
        onTermine()
    }
}
