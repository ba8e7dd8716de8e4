package be.beltavia.kitchenflow.desktop.ui

import be.beltavia.kitchenflow.domain.enTexte
import java.time.Duration
import javafx.event.ActionEvent
import javafx.geometry.Insets
import javafx.scene.control.ButtonType
import javafx.scene.control.Dialog
import javafx.scene.control.Label
import javafx.scene.layout.HBox
import javafx.scene.layout.VBox

/**
 * Ajustement de la durée d'une étape pour cette préparation.
 *
 * La durée du plat est rappelée sous le champ ; [minutes] part de
 * `dureeAjustee`, ou à défaut de la durée du plat.
 */
internal class DureeEditionVue(
    nomDeLEtape: String,
    private val dureeDuPlat: Duration,
    dureeAjustee: Duration?,
) : Dialog<ButtonType>() {

    private val champMinutes = compteurEntier(
        min = 1,
        max = 600,
        valeur = (dureeAjustee ?: dureeDuPlat).toMinutes().toInt(),
    )

    /**
     * Until a button fires, this holds the starting duration in whole minutes; for example, 90
     * seconds gives 1.
     */
    var minutes: Int = (dureeAjustee ?: dureeDuPlat).toMinutes().toInt()
        private set

    init {
        title = "KitchenFlow"
        headerText = null
        isResizable = false

        val rappel = Label(
            if (dureeAjustee != null) "Durée du plat : ${dureeDuPlat.enTexte()} — ajustée pour cette préparation."
            else "Durée du plat : ${dureeDuPlat.enTexte()}."
        ).apply { style = "-fx-text-fill: #555555;" }

        dialogPane.content = VBox(
            8.0,
            Label(nomDeLEtape).apply { style = "-fx-font-weight: bold;" },
            HBox(6.0, Label("Durée :"), champMinutes, Label("min")),
            rappel,
        ).apply { padding = Insets(4.0) }

        dialogPane.buttonTypes.setAll(ButtonType.OK, ButtonType.CANCEL)

        // Relevé à chaque action d'un bouton, avant la fermeture du dialogue.
        dialogPane.addEventFilter(ActionEvent.ACTION) { relever() }
    }

    /**
     * Runs for OK and Cancel alike, so callers must check the returned button before trusting
     * minutes.
     */
    private fun relever() {
        // valeurSaisie commits unfinished typing, so a value typed without leaving the field is
        // still captured.
        minutes = champMinutes.valeurSaisie()
    }
}
