package be.beltavia.kitchenflow.desktop.ui

import be.beltavia.kitchenflow.desktop.dateHeure
import be.beltavia.kitchenflow.desktop.resumeDeDescription
import be.beltavia.kitchenflow.domain.Plat
import be.beltavia.kitchenflow.domain.Transition
import be.beltavia.kitchenflow.domain.enTexte
import be.beltavia.kitchenflow.persistance.DepotKitchenFlow
import be.beltavia.kitchenflow.persistance.PlatUtiliseException
import java.time.Instant
import javafx.beans.property.SimpleStringProperty
import javafx.collections.FXCollections
import javafx.geometry.Insets
import javafx.geometry.Pos
import javafx.scene.control.Alert
import javafx.scene.control.Button
import javafx.scene.control.ButtonType
import javafx.scene.control.ContextMenu
import javafx.scene.control.Label
import javafx.scene.control.MenuItem
import javafx.scene.control.TableColumn
import javafx.scene.control.TableView
import javafx.scene.layout.BorderPane
import javafx.scene.layout.HBox
import javafx.scene.layout.Priority
import javafx.scene.layout.VBox
import javafx.util.Callback

/**
 * L'onglet *Plats* : la liste des plats.
 *
 * Un clic droit sélectionne la ligne visée et ouvre son menu (modifier,
 * dupliquer, supprimer) ; un double-clic ouvre le plat dans l'éditeur.
 */
class PlatsVue(
    private val depot: DepotKitchenFlow,
    /** Ouvre l'éditeur de plat ; `null` pour un plat neuf. */
    val onEditer: (Plat?) -> Unit,
) : BorderPane() {

    private val plats = FXCollections.observableArrayList<Plat>()

    /** Le tableau de plats, lu aussi par ses lignes. */
    val table = TableView(plats)

    /**
     * Shared by every non-empty row; each item acts on the current selection, which
     * ClicSourisLigne sets on the right-button press.
     */
    val menuLigne: ContextMenu

    init {
        menuLigne = ContextMenu(
            MenuItem("Modifier").apply { setOnAction { selection()?.let(onEditer) } },
            MenuItem("Dupliquer").apply { setOnAction { selection()?.let(::dupliquer) } },
            MenuItem("Supprimer").apply { setOnAction { selection()?.let(::supprimer) } },
        )

        padding = Insets(16.0)
        val titre = Label("Plats").apply {
            style = "-fx-font-size: 18px; -fx-font-weight: bold;"
        }
        val sousTitre = Label("Un plat est une suite d'étapes, reliées par des contraintes de temps.").apply {
            style = "-fx-text-fill: #555555;"
        }

        val boutonNouveau = Button("Nouveau plat").apply { setOnAction { onEditer(null) } }
        val boutonModifier = Button("Modifier").apply { setOnAction { selection()?.let(onEditer) } }
        val boutonDupliquer = Button("Dupliquer").apply { setOnAction { selection()?.let(::dupliquer) } }
        val boutonSupprimer = Button("Supprimer").apply { setOnAction { selection()?.let(::supprimer) } }
        // Sans ligne sélectionnée, modifier, dupliquer et supprimer n'ont pas
        // de cible : on grise les boutons tant qu'il n'y a pas de sélection.
        val sousLaSelection = listOf(boutonModifier, boutonDupliquer, boutonSupprimer)
        // The listener fires only when the selection changes, so the initial disabled state is set
        // separately below.
        table.selectionModel.selectedItemProperty().addListener { _, _, choix ->
            sousLaSelection.forEach { it.isDisable = choix == null }
        }
        // The table starts with no selection, so the three buttons start disabled.
        sousLaSelection.forEach { it.isDisable = true }

        // Every row gets its own handlers for right-click, double-click and context menu.
        table.rowFactory = Callback { LignePlat(this@PlatsVue) }
        // Shown only over empty space: a non-empty row consumes the context-menu event and shows
        // menuLigne instead.
        table.contextMenu = ContextMenu(MenuItem("Nouveau plat").apply { setOnAction { onEditer(null) } })
        table.placeholder = Label("Aucun plat. Créez-en un pour commencer.")
        construireColonnes()
        center = table

        top = VBox(
            12.0,
            VBox(4.0, titre, sousTitre),
            HBox(8.0, boutonNouveau, boutonModifier, boutonDupliquer, boutonSupprimer),
        ).apply { alignment = Pos.CENTER_LEFT }

        VBox.setVgrow(table, Priority.ALWAYS)
        // Runs after the columns exist, so the first load is displayed at once.
        rafraichir()
    }

    private fun construireColonnes() {
        table.columns.setAll(
            colonne("Nom", 260.0) { it.nom },
            colonne("Description", 320.0) { resumeDeDescription(it.description) },
            colonne("Étapes", 70.0) { it.etapes.size.toString() },
            colonne("Durée totale", 110.0) { it.dureeTotale.enTexte() },
            colonne("Service", 210.0, ::serviceEnTexte),
            colonne("Modifié", 140.0) { plat -> plat.dateModification?.dateHeure() ?: "" },
        )
    }

    private fun colonne(
        titre: String,
        largeur: Double,
        valeur: (Plat) -> String,
    ): TableColumn<Plat, String> = TableColumn<Plat, String>(titre).apply {
        prefWidth = largeur
        // The value is computed when the cell asks for it and does not follow later changes to the
        // Plat; rafraichir reloads the list instead.
        setCellValueFactory { SimpleStringProperty(valeur(it.value)) }
    }

    /** L'élasticité de sortie, dite en français. */
    private fun serviceEnTexte(plat: Plat): String = when (val service = plat.transitionService) {
        is Transition.Strict -> "prêt à l'heure de service"
        is Transition.FlottantLibre -> "prêt n'importe quand avant"
        is Transition.FlottantBorne -> "prêt jusqu'à ${service.margeMax.enTexte()} avant"
    }

    /** Le plat désigné par le clic droit ou par la sélection des boutons. */
    private fun selection(): Plat? = table.selectionModel.selectedItem

    /**
     * Duplique le plat, puis sélectionne la copie.
     */
    private fun dupliquer(plat: Plat) {
        depot.dupliquerPlat(plat, Instant.now())
        rafraichir()
        // This selects the copy only if depot.plats() lists it last.
        table.selectionModel.selectLast()
    }

    /**
     * Supprime le plat sélectionné après confirmation. Un plat encore servi par
     * un menu ne peut pas l'être : c'est le dépôt qui le décide, et son refus
     * est relayé en une alerte qui dit par où commencer.
     */
    private fun supprimer(plat: Plat) {
        val confirme = Alert(
            Alert.AlertType.CONFIRMATION,
            "Le plat « ${plat.nom} » sera définitivement supprimé.",
            ButtonType.OK, ButtonType.CANCEL,
        ).apply {
            title = "KitchenFlow"
            headerText = "Supprimer ce plat ?"
        }.showAndWait().orElse(ButtonType.CANCEL) == ButtonType.OK
        if (!confirme) return

        try {
            // Refusal arrives as PlatUtiliseException; any other exception is not caught here.
            depot.supprimerPlat(plat.id)
        } catch (e: PlatUtiliseException) {
            // Le plat est servi par un menu : on le dit, et on dit où.
            Alert(
                Alert.AlertType.WARNING,
                "« ${plat.nom} » est utilisé par : ${e.menus.joinToString(", ")}.\n" +
                    "Retirez-le de ces menus avant de le supprimer.",
                ButtonType.OK,
            ).apply {
                title = "KitchenFlow"
                headerText = "Plat utilisé"
            }.showAndWait()
        }
        // Reloads whether the deletion succeeded or was refused.
        rafraichir()
    }

    private fun rafraichir() {
        // Replaces the whole list with the depot's current content.
        plats.setAll(depot.plats())
    }
}
