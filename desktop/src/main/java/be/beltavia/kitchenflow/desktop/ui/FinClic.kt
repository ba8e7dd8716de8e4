package be.beltavia.kitchenflow.desktop.ui

import javafx.event.EventHandler
import javafx.scene.input.MouseEvent

/** Fin du clic : plus aucun clic en cours. */
internal class FinClic(private val vue: TimelineVue) : EventHandler<MouseEvent> {
    override fun handle(evenement: MouseEvent) {
        // Clears unconditionally, whichever button was released.
        vue.clicEnCours = false
    }
}
