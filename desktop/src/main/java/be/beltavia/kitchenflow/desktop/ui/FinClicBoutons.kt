package be.beltavia.kitchenflow.desktop.ui

import javafx.event.EventHandler
import javafx.scene.input.MouseEvent

/** Referme l’état de clic dès qu’aucun bouton de la souris n’est enfoncé. */
internal class FinClicBoutons(private val vue: TimelineVue) : EventHandler<MouseEvent> {
    override fun handle(evenement: MouseEvent) {
        // Only primary and secondary are checked, so a middle button still held counts as
        // released.
        if (!evenement.isPrimaryButtonDown && !evenement.isSecondaryButtonDown) {
            vue.clicEnCours = false
        }
    }
}
