/*
 * Shows a modal JavaFX form that edits one step through an EditeurEtape and reports whether the
 * user confirmed. The controls are first filled from the editor's values. After that, every user
 * change calls majValidation. It copies all the controls back into the editor with relever,
 * enables or hides the dependent controls, and shows the editor's validation message. The OK
 * button stays disabled while that message is non-null. The companion's montrer builds the dialog,
 * runs it modally and turns the chosen button into a boolean.
 */
package be.beltavia.kitchenflow.desktop.ui

import be.beltavia.kitchenflow.domain.Etape
import be.beltavia.kitchenflow.domain.TypeContrainte
import be.beltavia.kitchenflow.domain.enTexte
import be.beltavia.kitchenflow.session.EditeurEtape
import javafx.event.ActionEvent
import javafx.geometry.Insets
import javafx.scene.control.ButtonType
import javafx.scene.control.CheckBox
import javafx.scene.control.Dialog
import javafx.scene.control.Label
import javafx.scene.control.RadioButton
import javafx.scene.control.Separator
import javafx.scene.control.Spinner
import javafx.scene.control.TextArea
import javafx.scene.control.TextField
import javafx.scene.control.ToggleGroup
import javafx.scene.layout.HBox
import javafx.scene.layout.Region
import javafx.scene.layout.VBox
import javafx.stage.Window

/**
 * Dialogue d'édition d'une étape : nom, durée, type de contrainte, marge
 * (active seulement si le type est « flottant borné »), cases « attend la fin de… ».
 * Les validations relevées par [EditeurEtape.validation] bloquent l'OK en direct.
 */
class EtapeEditionVue(
    private val editeur: EditeurEtape,
    private val autres: List<Etape> = emptyList(),
) : Dialog<ButtonType>() {

    /**
     * Each control starts from the editor's current value. The checkbox and radio states are set
     * later, in init.
     */
    private val champNom = TextField(editeur.nom)
    private val champMinutes = compteurEntier(1, 600, editeur.minutes)
    private val champInstructions = TextArea(editeur.instructions.orEmpty())
    private val caseTolerance = CheckBox("Tolérance au retard :")
    private val champTolerance = compteurEntier(0, 600, editeur.toleranceSecondes)
    private val noteTolerance = Label(
        "Un démarrage ou un arrêt qui tombe dans la tolérance après sa sonnerie" +
            " est considéré à l'heure : le planning ne bouge pas pour quelques secondes." +
            " Décochée, l'étape suit le défaut des paramètres (${editeur.toleranceParDefaut.enTexte()}).",
    ).apply { style = "-fx-text-fill: #555555;"; isWrapText = true; maxWidth = 420.0; minHeight = Region.USE_PREF_SIZE }
    private val caseTache = CheckBox("Tâche — un travail actif du cuisinier")
    private val noteTache = Label(
        "Une tâche est un travail actif du cuisinier ; une cuisson ou un préchauffage" +
            " avance seul. Deux tâches ne se chevauchent jamais : le planning les place" +
            " l'une après l'autre, tous plats confondus.",
    ).apply { style = "-fx-text-fill: #555555;"; isWrapText = true; maxWidth = 420.0; minHeight = Region.USE_PREF_SIZE }
    private val caseAlarmeDebut = CheckBox("Alarme au début de l'étape (à l'heure prévue)")
    private val caseAlarmeFin = CheckBox("Alarme à la fin de l'étape (durée écoulée)")
    private val strict = RadioButton()
    private val libre = RadioButton()
    private val borne = RadioButton()
    private val champMarge = compteurEntier(1, 600, editeur.margeMinutes)
    private val groupe = ToggleGroup()
    private val caseParallele =
        CheckBox("En parallèle — ne bloque pas les autres étapes")
    private val noteParallele = Label(
        "Une étape en parallèle doit être attendue par une autre." +
            "\nCochez « Attend la fin de… » dans le formulaire de l'étape qui doit l'attendre." +
            "\nSans cela, le plat ne pourra pas être enregistré.",
    ).apply { style = "-fx-text-fill: #555555;"; isWrapText = true; maxWidth = 420.0; minHeight = Region.USE_PREF_SIZE }
    /**
     * Pairs each other step with its own checkbox, in the order of autres. relever reads these
     * pairs back to rebuild the list of ids this step waits for.
     */
    private val casesAttente = autres.map { etape -> etape to CheckBox(etape.nom) }
    private val aucuneCible = Label()
        .apply { style = "-fx-text-fill: #777777;" }
    private val message = Label().apply { style = "-fx-text-fill: #B00020;" }

    /**
     * Copies the state of every control into the editor, overwriting all of its fields. This runs
     * before each validation and again when OK is clicked, so the editor always reflects what is
     * on screen.
     */
    private fun relever() {
        editeur.nom = champNom.text
        editeur.minutes = champMinutes.valeurSaisie()
        editeur.instructions = champInstructions.text
        editeur.tache = caseTache.isSelected
        editeur.alarmeDebut = caseAlarmeDebut.isSelected
        editeur.alarmeFin = caseAlarmeFin.isSelected
        editeur.tolerancePersonnalisee = caseTolerance.isSelected
        editeur.toleranceSecondes = champTolerance.valeurSaisie()
        // The radios share one toggle group, so at most one is selected. If neither libre nor
        // borne is selected, the type falls back to STRICT.
        editeur.type = when {
            libre.isSelected -> TypeContrainte.FLOTTANT_LIBRE
            borne.isSelected -> TypeContrainte.FLOTTANT_BORNE
            else -> TypeContrainte.STRICT
        }
        // The margin is copied even when its spinner is disabled, so the editor keeps the last
        // value entered.
        editeur.margeMinutes = champMarge.valeurSaisie()
        editeur.parallele = caseParallele.isSelected
        // Checked boxes that are hidden are still visible by the rule in majCibles, so no existing
        // link is dropped without the user seeing it.
        editeur.attendFinDe = casesAttente
            .filter { (_, case) -> case.isSelected }
            .map { (etape, _) -> etape.id }
    }

    /** Les types de contrainte, puis la marge active seulement si le type
     *  est « flottant borné », et l'OK bloqué si l'édition est incohérente. */
    private fun majValidation() {
        // relever must come first, so that validation() judges the values currently on screen
        // rather than stale ones.
        relever()
        val hors = caseParallele.isSelected
        // A parallel step does not take part in the chain's transitions, so all three transition
        // radios are locked while it is ticked.
        strict.isDisable = hors
        libre.isDisable = hors
        borne.isDisable = hors
        // For example, with borne selected and parallel unticked the margin is editable. Ticking
        // parallel, or choosing libre, disables it again.
        champMarge.isDisable = hors || !borne.isSelected
        champTolerance.isDisable = !caseTolerance.isSelected
        val idEdite = editeur.idEdite
        // A new step has no idEdite, so it can never count as already awaited. Its parallel note
        // therefore shows as soon as parallel is ticked.
        val estAttendue = idEdite != null && autres.any { idEdite in it.attendFinDe }
        noteParallele.isVisible = hors && !estAttendue
        // isManaged follows visibility so that a hidden note takes no space in the layout.
        noteParallele.isManaged = noteParallele.isVisible
        // La note de tâche n'apparaît que si la case est cochée.
        noteTache.isVisible = caseTache.isSelected
        noteTache.isManaged = noteTache.isVisible
        majCibles()
        val erreur = editeur.validation()
        message.text = erreur.orEmpty()
        // The safe call skips the button lookup when no OK button is found.
        dialogPane.lookupButton(ButtonType.OK)?.isDisable = erreur != null
        // Le dialogue se redimensionne quand les notes apparaissent ou disparaissent.
        dialogPane.scene?.window?.sizeToScene()
    }

    /**
     * Dans la chaîne, seules les étapes en parallèle sont proposées comme cibles ;
     * en parallèle, toutes les étapes le sont.
     */
    private fun majCibles() {
        // For example, with three other steps of which one is parallel, a chained step offers only
        // that one box. A parallel step offers all three.
        val dansLaChaine = !caseParallele.isSelected
        casesAttente.forEach { (etape, case) ->
            val proposee = !dansLaChaine || etape.parallele
            // Une case cochée reste visible, pour repérer le lien qu'il faut défaire.
            case.isVisible = proposee || case.isSelected
            case.isManaged = case.isVisible
        }
        // The placeholder appears only when no box is visible. That happens when there are no
        // other steps, or when a chained step has no parallel step to wait for.
        val rien = casesAttente.none { it.second.isVisible }
        aucuneCible.isVisible = rien
        aucuneCible.isManaged = rien
        aucuneCible.text =
            if (autres.isEmpty()) "(aucune autre étape)"
            else "(seules les étapes en parallèle peuvent être attendues)"
    }

    companion object {
        /** Ouvre le dialogue ; renvoie `true` si l'utilisateur a validé. */
        fun montrer(
            proprietaire: Window?,
            editeur: EditeurEtape,
            autres: List<Etape> = emptyList(),
        ): Boolean {
            // showAndWait blocks until the dialog closes. If the result is empty, it is treated as
            // CANCEL and the method returns false.
            val dialogue = EtapeEditionVue(editeur, autres)
            // The owner is set only when a window is given.
            proprietaire?.let(dialogue::initOwner)
            return dialogue.showAndWait().orElse(ButtonType.CANCEL) == ButtonType.OK
        }
    }

    /**
     * Initial states are assigned directly. Setting them in code does not fire the setOnAction
     * handlers, so no validation runs until the final call at the end.
     */
    init {
        title = "Étape"
        strict.text = "Stricte — enchaîner immédiatement"
        libre.text = "Flottante libre — attendre autant qu'on veut"
        borne.text = "Flottante bornée   Marge :"
        val aide = "Au-delà de cette marge, le plat peut perdre en qualité " +
            "— le planning, lui, n'est pas décalé."

        champNom.promptText = "Ex. Enfourner la pâte seule"
        champInstructions.prefRowCount = 3
        caseTache.isSelected = editeur.tache
        caseAlarmeDebut.isSelected = editeur.alarmeDebut
        caseAlarmeFin.isSelected = editeur.alarmeFin
        caseTolerance.isSelected = editeur.tolerancePersonnalisee
        caseParallele.isSelected = editeur.parallele
        // A box starts checked only if the editor already waits for that step's id. Each tick
        // revalidates, so an unticked link that is no longer offered disappears.
        casesAttente.forEach { (etape, case) ->
            case.isSelected = etape.id in editeur.attendFinDe
            case.setOnAction { majValidation() }
        }
        // The when covers the three TypeContrainte values that the editor's type can take.
        when (editeur.type) {
            TypeContrainte.STRICT -> strict.isSelected = true
            TypeContrainte.FLOTTANT_LIBRE -> libre.isSelected = true
            TypeContrainte.FLOTTANT_BORNE -> borne.isSelected = true
        }
        // Sharing one group makes the radios mutually exclusive. Each click revalidates, which
        // also enables or disables the margin spinner.
        listOf(strict, libre, borne).forEach { bouton ->
            bouton.toggleGroup = groupe
            bouton.setOnAction { majValidation() }
        }

        val contenu = VBox(
            10.0,
            VBox(4.0, Label("Nom"), champNom),
            VBox(4.0, Label("Durée"), HBox(6.0, champMinutes, Label("min"))),
            HBox(8.0, caseTolerance, champTolerance, Label("s")),
            noteTolerance,
            caseTache,
            noteTache,
            VBox(4.0, Label("Instructions"), champInstructions),
            Label("Minuteries — indépendantes du planning").apply {
                style = "-fx-font-weight: bold;"
            },
            caseAlarmeDebut,
            caseAlarmeFin,
            Label("Transition après cette étape").apply {
                style = "-fx-font-weight: bold;"
            },
            strict,
            libre,
            HBox(8.0, borne, champMarge, Label("min")),
            Label(aide).apply { style = "-fx-text-fill: #555555;"; isWrapText = true },
            Separator(),
            caseParallele,
            noteParallele,
            VBox(
                4.0,
                Label("Attend la fin de…").apply { style = "-fx-font-weight: bold;" },
            ).also {
                // The boxes are added in the order of autres, followed by the placeholder label at
                // the end.
                it.children.addAll(casesAttente.map { couple -> couple.second })
                it.children.add(aucuneCible)
            },
            message,
        )
        contenu.padding = Insets(12.0)
        dialogPane.content = contenu
        // The OK button exists only after this call, so the lookups in the later lines and in
        // majValidation depend on it running first.
        dialogPane.buttonTypes.setAll(ButtonType.OK, ButtonType.CANCEL)

        // Relève les champs dans l'éditeur avant la fermeture du dialogue.
        dialogPane.lookupButton(ButtonType.OK)?.addEventFilter(ActionEvent.ACTION) { relever() }

        // Typing in the name and changing any spinner both revalidate live, so OK is enabled or
        // disabled immediately.
        champNom.textProperty().addListener { _, _, _ -> majValidation() }
        champMinutes.valueProperty().addListener { _, _, _ -> majValidation() }
        champMarge.valueProperty().addListener { _, _, _ -> majValidation() }
        champTolerance.valueProperty().addListener { _, _, _ -> majValidation() }
        caseTache.setOnAction { majValidation() }
        caseTolerance.setOnAction { majValidation() }
        // Les cases « attend la fin de… » s'effacent ou réapparaissent selon la bascule.
        caseParallele.setOnAction { majValidation() }
        // This first pass sets the initial enabled states, the visibility of the notes and boxes,
        // the error message and the OK button state before the dialog appears.
        majValidation()
    }
}
