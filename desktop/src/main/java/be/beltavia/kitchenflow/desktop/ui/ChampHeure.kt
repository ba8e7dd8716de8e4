/*
 * Edits a LocalTime through two integer spinners, hours (0–23) and minutes (0–59), and reports
 * every change through surChangement.
 */
package be.beltavia.kitchenflow.desktop.ui

import java.time.LocalTime
import javafx.geometry.Pos
import javafx.scene.control.Label
import javafx.scene.layout.HBox

internal class ChampHeure(heureInitiale: LocalTime) : HBox(4.0) {

    private val heures = compteurEntier(0, 23, heureInitiale.hour)
    private val minutes = compteurEntier(0, 59, heureInitiale.minute)

    /** Appelé dès qu'une partie (heures ou minutes) change. */
    var surChangement: (() -> Unit)? = null

    init {
        for (compteur in listOf(heures, minutes)) {
            compteur.prefWidth = 78.0
            // Fires once per changed part, so setting heure from 10:30 to 11:45 calls
            // surChangement twice.
            compteur.valueProperty().addListener { _, _, _ -> surChangement?.invoke() }
        }
        alignment = Pos.CENTER_LEFT
        children.setAll(heures, Label(":"), minutes)
    }

    /**
     * Reading first commits any typed text, which can change a spinner and fire surChangement.
     */
    var heure: LocalTime
        get() = LocalTime.of(heures.valeurSaisie(), minutes.valeurSaisie())
        set(valeur) {
            heures.valueFactory.value = valeur.hour
            minutes.valueFactory.value = valeur.minute
        }
}
