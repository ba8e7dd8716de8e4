package be.beltavia.kitchenflow.desktop.ui

import be.beltavia.kitchenflow.domain.Etape
import be.beltavia.kitchenflow.domain.Plat
import be.beltavia.kitchenflow.domain.Transition
import be.beltavia.kitchenflow.domain.enTexte
import be.beltavia.kitchenflow.persistance.DepotKitchenFlow
import be.beltavia.kitchenflow.persistance.Parametres
import be.beltavia.kitchenflow.session.EditeurEtape
import be.beltavia.kitchenflow.session.EditeurPlat

import java.time.Duration
import java.time.Instant

import javafx.beans.property.SimpleStringProperty
import javafx.collections.FXCollections
import javafx.collections.ObservableList
import javafx.geometry.Insets
import javafx.geometry.Pos
import javafx.scene.control.Button
import javafx.scene.control.ContextMenu
import javafx.scene.control.Label
import javafx.scene.control.MenuItem
import javafx.scene.control.Separator
import javafx.scene.control.SeparatorMenuItem
import javafx.scene.control.TableCell
import javafx.scene.control.TableColumn
import javafx.scene.control.TableRow
import javafx.scene.control.TableView
import javafx.scene.control.TextArea
import javafx.scene.control.TextField
import javafx.scene.control.Tooltip
import javafx.scene.input.KeyCode
import javafx.scene.input.MouseButton
import javafx.scene.layout.BorderPane
import javafx.scene.layout.HBox
import javafx.scene.layout.Priority
import javafx.scene.layout.VBox

/**
 * Édition d'un plat : son nom, sa description et ses étapes, présentées dans une [TableView] suivie d'une
 * ligne fantôme d'ajout.
 *
 * La logique reste dans [EditeurPlat] ; ce fichier la branche à l'interface.
 *
 * * **Ajout** : « Insérer une étape… », la touche **Insertion**, le menu de la ligne, ou un double-clic sur la
 *   ligne fantôme ; l'étape est insérée au-dessus de la ligne sélectionnée, à la fin si aucune étape ne l'est.
 * * **Modification** : double-clic sur une étape, **F2**, ou « Modifier… » ; **Suppr** retire l'étape.
 * * **Déplacement** : « Monter » / « Descendre ».
 * * **Minuteries** : « ▶ début » / « ⏰ fin » apparaissent dans leur propre colonne.
 * * **Étape tâche** : teintée dans la colonne « Étape ».
 *
 * @param platExistant le plat à modifier, ou `null` pour en créer un.
 * @param toleranceParDefaut la marge max proposée pour une étape créée ici.
 */
class PlatEditionVue(
    private val depot: DepotKitchenFlow,
    platExistant: Plat?,
    private val onTermine: () -> Unit,
    private val toleranceParDefaut: Duration = Parametres.TOLERANCE_RETARD_DEFAUT,
) : BorderPane(),
    EcranModifiable {
    /** Le plat édité ; `null` tant qu'il n'a pas été enregistré. */
    private var original: Plat? = platExistant

    /**
     * The editor starts from the existing dish, or from an empty state when `platExistant` is
     * null. It holds the working copy of the name, description and steps.
     */
    private val editeur = EditeurPlat(platExistant)

    /** Les lignes de la table : les étapes, suivies d'un `null` (la ligne d'ajout en fin de liste). */
    private val lignes: ObservableList<Etape?> = FXCollections.observableArrayList()

    private val listeEtapes = TableView<Etape?>(lignes)

    private val menuLigne: ContextMenu =
        ContextMenu(
            MenuItem("Insérer une étape au-dessus").apply { setOnAction { insererEtape(positionDInsertion()) } },
            SeparatorMenuItem(),
            MenuItem("Modifier…").apply { setOnAction { avecSelection(::modifierEtape) } },
            MenuItem("Retirer").apply { setOnAction { avecSelection(::retirerEtape) } },
            SeparatorMenuItem(),
            MenuItem("Monter").apply {
                setOnAction {
                    avecSelection { editeur.monter(it)
                        rafraichirLignes()
                    }
                }
            },
            MenuItem("Descendre").apply {
                setOnAction {
                    avecSelection { editeur.descendre(it)
                        rafraichirLignes()
                    }
                }
            },
        ).apply {
            // hors d'une étape, seule l'insertion reste disponible
            setOnShowing {
                // Index -1 (nothing selected) and the ghost row both fall outside the step
                // indices, so only insertion stays enabled there.
                val surUneEtape = ligneCourante() in editeur.etapes.indices
                // Items are matched by their label, so renaming the insert item means changing
                // this string too. Separators have no text, so they are disabled along with the
                // rest.
                items.forEach { it.isDisable = !surUneEtape && it.text != "Insérer une étape au-dessus" }
            }
        }

    private val champNom =
        TextField(editeur.nom).apply {
            promptText = "Ex. Quiche lorraine"
        }
    private val champDescription =
        TextArea(editeur.description ?: "").apply {
            promptText = "Optionnel — le plat, ou ses modes opératoires"
            isWrapText = true
            prefRowCount = 6
        }
    private val message =
        Label().apply {
            style = "-fx-text-fill: #B00020;"
        }
    private val boutonEnregistrer = Button("Enregistrer")

    private val commandes: List<Button>

    init {
        padding = Insets(16.0)

        // The title is fixed at construction and does not follow later edits of the name.
        val titre = Label(original?.let { "Modifier le plat « ${it.nom} »" } ?: "Nouveau plat")
        titre.style = "-fx-font-size: 18px; -fx-font-weight: bold;"

        val boutonInserer =
            Button("Insérer une étape…").apply {
                tooltip = Tooltip("Insère au-dessus de la ligne sélectionnée (à la fin si aucune ne l'est). Touche Insertion.")
                setOnAction { insererEtape(positionDInsertion()) }
            }
        val boutonModifier = Button("Modifier…").apply { setOnAction { avecSelection(::modifierEtape) } }
        val boutonRetirer = Button("Retirer").apply { setOnAction { avecSelection(::retirerEtape) } }
        val boutonMonter = Button("Monter").apply { setOnAction { avecSelection { editeur.monter(it); rafraichirLignes() } } }
        val boutonDescendre = Button("Descendre").apply { setOnAction { avecSelection { editeur.descendre(it); rafraichirLignes() } } }

        // Insertion is left out of this list because it is always available, even with no
        // selection.
        commandes = listOf(boutonModifier, boutonRetirer, boutonMonter, boutonDescendre)
        listeEtapes.selectionModel.selectedIndexProperty().addListener { _, _, _ -> majCommandes() }
        majCommandes()

        construireColonnes()
        listeEtapes.placeholder = Label("Aucune étape.")

        // — double-clic sur une étape pour la modifier, sur la ligne + pour en insérer une ;
        // un clic droit ouvre le menu de la ligne
        listeEtapes.setRowFactory {
            object : TableRow<Etape?>() {
                init {
                    setOnMousePressed { e ->
                        // le clic droit sélectionne la ligne sous la souris, pour que le menu s'applique à elle
                        if (e.button == MouseButton.SECONDARY && !isEmpty) listeEtapes.selectionModel.select(index)
                    }
                    setOnMouseClicked { e ->
                        if (e.button == MouseButton.PRIMARY && e.clickCount == 2 && !isEmpty) {
                            // A double-click on the ghost row selects it. Its index equals the
                            // step count, so `positionDInsertion` appends at the end.
                            if (index in editeur.etapes.indices) modifierEtape(index) else insererEtape(positionDInsertion())
                        }
                    }
                    setOnContextMenuRequested { e ->
                        if (!isEmpty) {
                            menuLigne.show(this, e.screenX, e.screenY)
                            // The event is consumed so it does not propagate further once the
                            // row's menu is shown.
                            e.consume()
                        }
                    }
                }
            }
        }
        listeEtapes.setOnKeyPressed { e ->
            when (e.code) {
                KeyCode.INSERT -> insererEtape(positionDInsertion())
                KeyCode.DELETE -> avecSelection(::retirerEtape)
                KeyCode.F2 -> avecSelection(::modifierEtape)
                else -> Unit
            }
        }
        // This is a preferred height only; it does not cap the table.
        listeEtapes.prefHeight = HAUTEUR_LISTE

        val barreEtapes = HBox(8.0, boutonInserer, boutonModifier, boutonRetirer, Separator(), boutonMonter, boutonDescendre)

        val boutonAnnuler = Button("Annuler").apply { setOnAction { onTermine() } }
        boutonEnregistrer.setOnAction { enregistrer() }
        boutonEnregistrer.style = "-fx-font-weight: bold;"

        // — assemblage des trois zones du panneau
        top = VBox(8.0, titre, message)

        val blocDescription = VBox(4.0, Label("Description"), champDescription)
        VBox.setVgrow(blocDescription, Priority.ALWAYS)
        // Both the block and the text area grow, so spare vertical space goes to the description.
        VBox.setVgrow(champDescription, Priority.ALWAYS)
        val corps =
            VBox(12.0, VBox(4.0, Label("Nom"), champNom), blocDescription, Separator(), Label("Étapes").apply { style = "-fx-font-weight: bold;" }, barreEtapes, listeEtapes)
        center = corps

        bottom =
            HBox(8.0, boutonAnnuler, boutonEnregistrer).apply {
                alignment = Pos.CENTER_RIGHT
            }

        // — réagit à la saisie
        champNom.textProperty().addListener { _, _, _ -> majValidation() }
        champDescription.textProperty().addListener { _, _, texte -> editeur.description = texte }
        rafraichirLignes()
        majValidation()
    }

    // — EcranModifiable —

    override val aDesModifications: Boolean get() = editeur.aDesModifications(original)

    /**
     * After a save the stored name is shown. Before the first save, the name being typed is shown.
     */
    override val enCoursDEdition: String get() = original?.nom ?: editeur.nom

    // — actions —

    /** Index de la ligne sélectionnée (la ligne fantôme comprise), `-1` si aucune ne l'est. */
    private fun ligneCourante(): Int = listeEtapes.selectionModel.selectedIndex

    private fun avecSelection(action: (Int) -> Unit) {
        val index = ligneCourante()
        // This does nothing when nothing is selected or when the ghost row is selected.
        if (index in editeur.etapes.indices) action(index)
    }

    /** Où insérer une étape : au-dessus de l'étape sélectionnée, à la fin sinon. */
    private fun positionDInsertion(): Int {
        val index = ligneCourante()
        // With 3 steps and nothing selected (-1), this returns 3 and the step is appended. With
        // step 1 selected, it returns 1, and the old step 1 moves to index 2.
        return if (index in editeur.etapes.indices) index else editeur.etapes.size
    }

    private fun majCommandes() {
        val selectionnee = ligneCourante() in editeur.etapes.indices
        commandes.forEach { it.isDisable = !selectionnee }
    }

    private fun insererEtape(position: Int) {
        val etape = saisirEtape(null) ?: return
        poserEtape(position, etape)
    }

    /** Insère directement une étape donnée, sans fenêtre. */
    internal fun poserEtape(
        position: Int,
        etape: Etape,
    ) {
        editeur.inserer(position, etape)
        // The new step is selected by its id so the selection follows it after the list is
        // rebuilt.
        rafraichirLignes(etape.id)
    }

    private fun modifierEtape(index: Int) {
        val existante = editeur.etapes.getOrNull(index) ?: return
        val etape = saisirEtape(existante) ?: return
        editeur.remplacer(index, etape)
        rafraichirLignes(etape.id)
    }

    /** Ouvre l'écran d'étape ([EtapeEditionVue]) et renvoie l'étape saisie, ou `null` si on l'a annulé. */
    private fun saisirEtape(existante: Etape?): Etape? {
        val edition = EditeurEtape(existante, existante?.transitionSuivante, toleranceParDefaut)
        // The step being edited is excluded by id from the steps it can refer to. For a new step,
        // every step is kept.
        val autres = editeur.etapes.filter { it.id != existante?.id }
        // `scene?.window` is null while the view is not attached; that value is passed through as
        // is.
        if (!EtapeEditionVue.montrer(scene?.window, edition, autres)) return null
        return edition.etape()
    }

    private fun retirerEtape(index: Int) {
        editeur.retirer(index)
        rafraichirLignes()
    }

    /**
     * Recharge la liste (les étapes + la ligne fantôme), met à jour les commandes et la validation, puis
     * sélectionne l'étape d'identifiant [selectionner] s'il est donné.
     */
    private fun rafraichirLignes(selectionner: String? = null) {
        // One trailing null is always appended, so `lignes` has one more row than there are steps.
        // The row at index `etapes.size` is the ghost row.
        lignes.setAll(editeur.etapes + listOf<Etape?>(null))
        // Every cell is rebuilt, so no reused row keeps the text of the ghost row it once was.
        listeEtapes.refresh()
        // Rebuilding the list may not change the selected index, so the commands are refreshed
        // explicitly rather than left to the selection listener.
        majCommandes()
        majValidation()
        if (selectionner == null) return
        // When several rows share the id, the first match is selected. An unknown id leaves the
        // selection unchanged.
        val position = lignes.indexOfFirst { it?.id == selectionner }
        if (position >= 0) listeEtapes.selectionModel.select(position)
    }

    /** Reporte le nom dans l'éditeur, affiche le problème éventuel et grise « Enregistrer » tant qu'il y en a un. */
    private fun majValidation() {
        // The field is copied into the editor first, so validation judges what is currently typed.
        editeur.nom = champNom.text
        val probleme = editeur.validation()
        message.text = probleme ?: ""
        message.isVisible = probleme != null
        // An unmanaged label takes no layout space, so the header collapses when there is no
        // problem to show.
        message.isManaged = probleme != null
        boutonEnregistrer.isDisable = probleme != null
    }

    private fun enregistrer() {
        editeur.nom = champNom.text
        val maintenant = Instant.now()
        val enregistre =
            when (val existant = original) {
                // On creation the name is trimmed, and a blank description is stored as null.
                null -> depot.creerPlat(editeur.nom.trim(), editeur.etapesPourLeDomaine(), maintenant, editeur.description?.trim()?.ifBlank { null }, editeur.transitionService)
                else -> depot.modifierPlat(editeur.plat(existant), maintenant)
            }
        // `original` is updated before `onTermine` so `aDesModifications` compares against what
        // was just saved.
        original = enregistre
        onTermine()
    }

    // — mise en forme de la table —

    private fun construireColonnes() {
        // Wait-for ids with no matching step are silently dropped from the "Attend" text.
        listeEtapes.columns.setAll(colonneEtape(), colonne("Durée", 90.0) { it.duree.enTexte() }, colonne("Suit", 215.0) { suiteEnTexte(it) }, colonne("Attend", 230.0) { etape -> etape.attendFinDe.mapNotNull { id -> editeur.etapes.firstOrNull { it.id == id }?.nom }.joinToString(", ") }, colonne("Minuteries", 150.0) { etape ->
                listOfNotNull(if (etape.alarmeDebut) "▶ début" else null, if (etape.alarmeFin) "⏰ fin" else null).joinToString(" · ")
            })
    }

    private fun colonneEtape(): TableColumn<Etape?, String> =
        TableColumn<Etape?, String>("Étape")
            .apply {
                prefWidth = 330.0
                isSortable = false
                // Parallel steps get a "‖ " prefix before their name. The ghost row yields a null
                // value.
                setCellValueFactory { SimpleStringProperty(it.value?.let { etape -> (if (etape.parallele) "‖ " else "") + etape.nom }) }
                setCellFactory {
                    object : TableCell<Etape?, String>() {
                        override fun updateItem(
                            texte: String?,
                            vide: Boolean,
                        ) {
                            super.updateItem(texte, vide)
                            // Cells are reused across rows, so the task style class and the inline
                            // style are reset on every update.
                            styleClass.remove(CLASSE_CELLULE_TACHE)
                            when {
                                vide -> {
                                    this.text = null
                                    this.style = ""
                                }
                                // la ligne fantôme (sa position, pas son contenu — une étape peut, en principe,
                                // s'appeler n'importe comment)
                                index == editeur.etapes.size -> {
                                    this.text = "$PSEUDO_LIGNE   (double-cliquez pour ajouter une étape)"
                                    this.style = "-fx-text-fill: #999999; -fx-font-style: italic;"
                                }
                                else -> {
                                    this.text = texte
                                    if (tableRow?.item?.tache == true) {
                                        this.style = TEINTE_TACHE
                                        styleClass.add(CLASSE_CELLULE_TACHE)
                                    } else {
                                        this.style = ""
                                    }
                                }
                            }
                        }
                    }
                }
            }

    private fun colonne(
        titre: String,
        largeur: Double,
        valeur: (Etape) -> String,
    ): TableColumn<Etape?, String> =
        TableColumn<Etape?, String>(titre).apply {
            prefWidth = largeur
            isSortable = false
            // The ghost row has no step, so these columns show an empty string for it.
            setCellValueFactory { SimpleStringProperty(it.value?.let(valeur) ?: "") }
        }

    /** Texte de la colonne « Suit » : la transition vers l'étape suivante, ou « en parallèle ». */
    private fun suiteEnTexte(etape: Etape): String =
        when {
            // A parallel step shows "en parallèle" whatever its transition is.
            etape.parallele -> "en parallèle"
            else ->
                when (val suite = etape.transitionSuivante) {
                    // A null transition marks the last step of the dish.
                    null -> "fin du plat"
                    is Transition.Strict -> "enchaîner immédiatement"
                    is Transition.FlottantLibre -> "attente libre"
                    is Transition.FlottantBorne -> "attendre au plus ${suite.margeMax.enTexte()}"
                }
        }

    private companion object {
        /** Libellé de la ligne fantôme. */
        const val PSEUDO_LIGNE = "＋  nouvelle étape"

        const val HAUTEUR_LISTE = 220.0
    }
}
