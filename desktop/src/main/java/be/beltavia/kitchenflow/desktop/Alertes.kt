/*
 * Shows a modal error dialog for each title and message pair, and silently skips any pair already
 * shown.
 */
package be.beltavia.kitchenflow.desktop

import java.util.HashSet

import javafx.scene.control.Alert

/**
 * Fenêtres d'alerte. Chaque message n'est montré qu'une fois.
 */
object Alertes {
    private val dejaDites = HashSet<String>()

    fun erreur(
        titre: String,
        message: String,
    ) {
        // add returns false if the pair was already stored, so a repeat returns early; the newline
        // joins title and message into one key.
        if (!dejaDites.add("$titre\n$message")) return
        val alert = Alert(Alert.AlertType.ERROR)
        alert.title = titre
        alert.headerText = null
        alert.contentText = message
        alert.dialogPane.minWidth = 480.0
        alert.showAndWait()
    }
}
