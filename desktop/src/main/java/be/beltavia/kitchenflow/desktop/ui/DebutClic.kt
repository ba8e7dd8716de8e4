package be.beltavia.kitchenflow.desktop.ui

import javafx.event.EventHandler
import javafx.scene.input.MouseEvent

/** Début d’un clic : note qu’un clic est en cours. */
internal class DebutClic(private val vue: TimelineVue) : EventHandler<MouseEvent> {
    override fun handle(evenement: MouseEvent) {
        // Set on every press; FinClic and FinClicBoutons reset it.
        vue.clicEnCours = true
    }
}
