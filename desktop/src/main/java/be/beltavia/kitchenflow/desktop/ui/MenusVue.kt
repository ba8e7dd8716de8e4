package be.beltavia.kitchenflow.desktop.ui

import be.beltavia.kitchenflow.desktop.dateHeure
import be.beltavia.kitchenflow.desktop.hhmm
import be.beltavia.kitchenflow.domain.EtatMenu
import be.beltavia.kitchenflow.domain.Menu
import be.beltavia.kitchenflow.persistance.DepotKitchenFlow
import java.time.Instant
import javafx.beans.property.SimpleObjectProperty
import javafx.beans.property.SimpleStringProperty
import javafx.collections.FXCollections
import javafx.collections.ObservableList
import javafx.geometry.Insets
import javafx.geometry.Pos
import javafx.scene.control.Alert
import javafx.scene.control.Button
import javafx.scene.control.ButtonType
import javafx.scene.control.ContextMenu
import javafx.scene.control.Label
import javafx.scene.control.MenuItem
import javafx.scene.control.SeparatorMenuItem
import javafx.scene.control.TableCell
import javafx.scene.control.TableColumn
import javafx.scene.control.TableRow
import javafx.scene.control.TableView
import javafx.scene.control.Tooltip
import javafx.scene.input.MouseButton
import javafx.scene.layout.BorderPane
import javafx.scene.layout.HBox
import javafx.scene.layout.Priority
import javafx.scene.layout.VBox

/**
 * Onglet « Menus » : la liste des menus, avec des boutons et un menu contextuel (clic droit) pour
 * démarrer la préparation, modifier, dupliquer ou supprimer un menu.
 */
class MenusVue(
    private val depot: DepotKitchenFlow,
    /** Appelé pour démarrer la préparation du menu. */
    private val onPreparer: (Menu) -> Unit,
    /** Ouvre l'éditeur sur ce menu (null = un nouveau). */
    private val onEditer: (Menu?) -> Unit
) : BorderPane() {

    private val menus: ObservableList<Menu> = FXCollections.observableArrayList()
    private val table: TableView<Menu> = TableView(menus)

    /** Menu contextuel des lignes de la table. */
    private val menuLigne: ContextMenu = ContextMenu(
        MenuItem("Démarrer la préparation").apply { setOnAction { selection()?.let(onPreparer) } },
        SeparatorMenuItem(),
        MenuItem("Modifier").apply { setOnAction { selection()?.let(onEditer) } },
        MenuItem("Dupliquer").apply { setOnAction { selection()?.let(::dupliquer) } },
        MenuItem("Supprimer").apply { setOnAction { selection()?.let(::supprimer) } },
    )

    init {
        padding = Insets(16.0)

        val titre = Label("Menus").apply { style = "-fx-font-size: 18px; -fx-font-weight: bold;" }
        val sousTitre = Label("Un menu est un ensemble de plats, à cuisiner quand vous voulez.")
            .apply { style = "-fx-text-fill: #555555;" }

        // --- Les boutons d'action. ---
        val boutonNouveau = Button("Nouveau menu…").apply { setOnAction { onEditer(null) } }
        val boutonModifier = Button("Modifier").apply { setOnAction { selection()?.let(onEditer) } }
        val boutonDupliquer = Button("Dupliquer").apply { setOnAction { selection()?.let(::dupliquer) } }
        val boutonSupprimer = Button("Supprimer").apply { setOnAction { selection()?.let(::supprimer) } }

        // Modifier, Dupliquer et Supprimer n'ont de sens qu'avec une ligne choisie.
        val sousLaSelection = listOf(boutonModifier, boutonDupliquer, boutonSupprimer)
        table.selectionModel.selectedItemProperty().addListener { _, _, choisi ->
            sousLaSelection.forEach { it.isDisable = (choisi == null) }
        }
        // The listener only reacts to changes, and the table starts with nothing selected, so the
        // buttons start disabled.
        sousLaSelection.forEach { it.isDisable = true }

        // Le clic droit vise une ligne mais ne la sélectionne pas : on le fait pour que les actions
        // visent bien le menu du menu contextuel, pas l'éventuelle sélection précédente.
        //  - double-clic (bouton principal) → Modifier ;
        //  - clic secondaire → le menu contextuel des lignes.
        table.setRowFactory {
            object : TableRow<Menu>() {
                init {
                    // The press comes before the context-menu request, so the row is already
                    // selected when a row-menu action reads selection().
                    setOnMousePressed { event ->
                        if (event.button == MouseButton.SECONDARY && !isEmpty) table.selectionModel.select(index)
                    }
                    // Only a double click with the primary button on a filled row opens the
                    // editor.
                    setOnMouseClicked { event ->
                        if (event.button == MouseButton.PRIMARY && event.clickCount == 2 && !isEmpty)
                            item?.let(onEditer)
                    }
                    setOnContextMenuRequested { event ->
                        if (!isEmpty) {
                            menuLigne.show(this, event.screenX, event.screenY)
                            // Consuming the event stops the table's own context menu (only «
                            // Nouveau menu… ») from opening over the row menu.
                            event.consume()
                        }
                    }
                }
            }
        }

        // Clic droit dans la zone vide : uniquement « Nouveau menu… ».
        table.contextMenu = ContextMenu(MenuItem("Nouveau menu…").apply { setOnAction { onEditer(null) } })
        table.placeholder = Label("Aucun menu. Créez-en un pour choisir les plats d'un repas.")

        construireColonnes()

        this.center = table
        top = VBox(
            12.0,
            VBox(4.0, titre, sousTitre),
            HBox(8.0, boutonNouveau, boutonModifier, boutonDupliquer, boutonSupprimer),
        ).apply { alignment = Pos.CENTER_LEFT }
        VBox.setVgrow(table, Priority.ALWAYS)

        // This loads the initial list. After a duplicate or a delete, the list is reloaded in full
        // from the depot.
        rafraichir()
    }

    private fun construireColonnes() {
        table.columns.setAll(
            colonne("Nom", 240.0) { it.nom },
            colonne("Plats", 430.0) { menu -> menu.plats.joinToString(" + ") { it.nom } },
            colonne("État", 250.0, ::etatEnTexte),
            colonne("Modifié", 140.0) { (it.dateModification ?: it.dateCreation).dateHeure() },
            colonneDemarrer(),
        )
    }

    /** Dernière colonne : un bouton qui démarre la préparation du menu de la ligne. */
    private fun colonneDemarrer(): TableColumn<Menu, Menu?> {
        val colonne = TableColumn<Menu, Menu?>("")
        colonne.prefWidth = 64.0
        // The values are Menu objects with no order to sort by.
        colonne.isSortable = false
        // The cell value is the row's whole Menu, so the cell gets the menu itself for its button
        // and labels.
        colonne.setCellValueFactory { SimpleObjectProperty<Menu?>(it.value) }
        colonne.setCellFactory {
            object : TableCell<Menu, Menu?>() {
                private val bouton = Button().apply { graphic = Icones.demarrer(Icones.TAILLE_ACTION) }
                override fun updateItem(menu: Menu?, vide: Boolean) {
                    super.updateItem(menu, vide)
                    // Cells are reused from row to row, so an empty cell must drop its button or
                    // it would keep showing a stale one.
                    if (vide || menu == null) { text = null; graphic = null; return }
                    text = null
                    bouton.tooltip = Tooltip("Démarrer la préparation de « ${menu.nom} »")
                    bouton.accessibleText = "Démarrer la préparation de ${menu.nom}"
                    // The handler is set again on every update so a reused cell's button starts
                    // the menu now on its row, not an earlier one.
                    bouton.setOnAction { onPreparer(menu) }
                    graphic = bouton
                }
            }
        }
        return colonne
    }

    private fun colonne(
        libelle: String,
        largeurPx: Double,
        valeur: (Menu) -> String,
    ): TableColumn<Menu, String> {
        val colonne = TableColumn<Menu, String>(libelle)
        colonne.prefWidth = largeurPx
        colonne.setCellValueFactory { SimpleStringProperty(valeur(it.value)) }
        return colonne
    }

    /** Texte de la colonne « État » : vide pour un menu planifié, « En marche » pour un menu lancé. */
    private fun etatEnTexte(menu: Menu): String {
        // Only a menu in EN_COURS gets text; every other state shows an empty cell.
        if (menu.etat != EtatMenu.EN_COURS) return ""
        // `enMarche` fait foi ; à défaut, la présence d'étapes réelles indique que la préparation a commencé.
        val active = menu.enMarche ?: menu.etapesReelles.isNotEmpty()
        return when {
            // heureCible was checked for null in the same condition, so `!!` cannot throw here.
            active && menu.heureCible != null -> "En marche — service à ${menu.heureCible!!.hhmm()}"
            active -> "En marche"
            else -> ""
        }
    }

    /** Le menu sélectionné, ou `null` si rien n'est sélectionné. */
    private fun selection(): Menu? = table.selectionModel.selectedItem

    private fun dupliquer(menu: Menu) {
        val copie = depot.dupliquerMenu(menu, Instant.now())
        rafraichir()
        table.selectionModel.select(menus.indexOfFirst { it.id == copie.id })
    }

    private fun supprimer(menu: Menu) {
        val confirmation = Alert(
            Alert.AlertType.CONFIRMATION,
            "Le menu « ${menu.nom} » sera supprimé. Les plats, eux, sont conservés.",
            ButtonType.OK, ButtonType.CANCEL,
        ).apply {
            title = "KitchenFlow"
            headerText = "Supprimer ce menu ?"
        }
        // Fermer la boîte sans choisir vaut une annulation.
        val choix = confirmation.showAndWait().orElse(ButtonType.CANCEL)
        if (choix != ButtonType.OK) return
        depot.supprimerMenu(menu.id)
        rafraichir()
    }

    private fun rafraichir() {
        // Le plus récemment modifié en tête.
        menus.setAll(depot.menus().sortedByDescending { it.dateModification ?: it.dateCreation })
    }
}
