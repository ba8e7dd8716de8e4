/*
 * Makes a right-button press select the pressed row, since the row menu's actions act on the table
 * selection.
 */
package be.beltavia.kitchenflow.desktop.ui

import javafx.event.EventHandler
import javafx.scene.input.MouseButton
import javafx.scene.input.MouseEvent

internal class ClicSourisLigne(
    private val ligne: LignePlat,
    private val vue: PlatsVue,
) : EventHandler<MouseEvent> {
    override fun handle(evenement: MouseEvent) {
        // Empty rows are ignored.
        if (evenement.button == MouseButton.SECONDARY && !ligne.isEmpty) {
            vue.table.selectionModel.select(ligne.index)
        }
    }
}
