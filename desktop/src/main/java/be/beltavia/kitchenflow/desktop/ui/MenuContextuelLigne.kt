/*
 * Shows the view's row menu at the pointer when a filled row requests a context menu.
 */
package be.beltavia.kitchenflow.desktop.ui

import javafx.event.EventHandler
import javafx.scene.input.ContextMenuEvent

internal class MenuContextuelLigne(
    private val ligne: LignePlat,
    private val vue: PlatsVue,
) : EventHandler<ContextMenuEvent> {
    override fun handle(evenement: ContextMenuEvent) {
        if (!ligne.isEmpty) {
            vue.menuLigne.show(ligne, evenement.screenX, evenement.screenY)
            // Consuming keeps the table's own menu from also opening; on empty rows the request is
            // left unconsumed, so it can reach that menu.
            evenement.consume()
        }
    }
}
