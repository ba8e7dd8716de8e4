/*
 * Opens the editor on a row's plat when that row is double-clicked with the primary button.
 */
package be.beltavia.kitchenflow.desktop.ui

import javafx.event.EventHandler
import javafx.scene.input.MouseButton
import javafx.scene.input.MouseEvent

internal class DoubleClicLigne(
    private val ligne: LignePlat,
    private val vue: PlatsVue,
) : EventHandler<MouseEvent> {
    override fun handle(evenement: MouseEvent) {
        if (evenement.button == MouseButton.PRIMARY &&
            evenement.clickCount == 2 &&
            !ligne.isEmpty
        ) {
            // If the row holds no item, the editor is not called.
            ligne.item?.let(vue.onEditer)
        }
    }
}
