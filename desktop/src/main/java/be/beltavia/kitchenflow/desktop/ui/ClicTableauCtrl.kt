package be.beltavia.kitchenflow.desktop.ui

import javafx.event.EventHandler
import javafx.scene.input.MouseButton
import javafx.scene.input.MouseEvent

/** Clic dans le tableau : Ctrl+clic désélectionne, puis le focus suit la ligne choisie. */
internal class ClicTableauCtrl(private val vue: TimelineVue) : EventHandler<MouseEvent> {
    override fun handle(evenement: MouseEvent) {
        if (evenement.isControlDown && evenement.button == MouseButton.PRIMARY) {
            vue.table.selectionModel.clearSelection()
            evenement.consume()
        }
        // Runs after a Ctrl-clear too; the index is then -1, so focus moves only when a row stays
        // selected.
        if (vue.table.selectionModel.selectedIndex >= 0) {
            vue.table.focusModel.focus(vue.table.selectionModel.selectedIndex)
        }
    }
}
