package be.beltavia.kitchenflow.desktop.ui

import javafx.event.EventHandler
import javafx.scene.input.KeyCode
import javafx.scene.input.KeyEvent

/** Touche du tableau : Entrée agit sur l’étape choisie, Échap vide la sélection. */
internal class ToucheTimeline(private val vue: TimelineVue) : EventHandler<KeyEvent> {
    override fun handle(evenement: KeyEvent) {
        when (evenement.code) {
            // With nothing selected Enter does nothing; otherwise the selected step goes to agir.
            KeyCode.ENTER -> vue.etapeSelectionnee()?.let(vue::agir)
            KeyCode.ESCAPE -> vue.table.selectionModel.clearSelection()
            else -> Unit
        }
    }
}
