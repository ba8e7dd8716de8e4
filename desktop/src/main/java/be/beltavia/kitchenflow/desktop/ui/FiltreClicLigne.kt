package be.beltavia.kitchenflow.desktop.ui

import javafx.event.EventHandler
import javafx.scene.input.MouseButton
import javafx.scene.input.MouseEvent

/**
 * Un clic primaire sans Ctrl sur une ligne déjà choisie, hors d’un bouton,
 * vide la sélection.
 */
internal class FiltreClicLigne(
    private val ligne: LigneColoree,
    private val vue: TimelineVue,
) : EventHandler<MouseEvent> {
    override fun handle(evenement: MouseEvent) {
        val item = ligne.item
        // Identity check: only the exact selected object counts, not an equal one.
        val dejaChoisie = item != null && item === ligne.tableView?.selectionModel?.selectedItem
        // Clicks on a button pass through, so a cell's button still acts on the selected row.
        if (dejaChoisie && !vue.surUnBouton(evenement.target) &&
            evenement.button == MouseButton.PRIMARY && !evenement.isControlDown
        ) {
            ligne.tableView.selectionModel.clearSelection()
            // Consumed in the filter so the row's own selection handling never sees the press.
            evenement.consume()
        }
    }
}
