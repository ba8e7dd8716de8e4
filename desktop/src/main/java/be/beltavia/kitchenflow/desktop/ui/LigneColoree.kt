package be.beltavia.kitchenflow.desktop.ui

import javafx.scene.control.TableRow
import javafx.scene.input.MouseEvent

/**
 * Ligne du tableau dont le fond dépend de son contenu et de sa sélection.
 */
class LigneColoree(private val vue: TimelineVue) : TableRow<LigneTimeline?>() {
    init {
        // Filtre (capture) pour passer avant les handlers internes de sélection.
        addEventFilter(MouseEvent.MOUSE_PRESSED, FiltreClicLigne(this, vue))
    }

    /**
     * Both overrides restyle, since content and selection change separately on reused rows.
     */
    override fun updateItem(ligne: LigneTimeline?, vide: Boolean) = super.updateItem(ligne, vide).also { appliquerStyle() }

    override fun updateSelected(selection: Boolean) = super.updateSelected(selection).also { appliquerStyle() }

    private fun appliquerStyle() {
        style = when (val element = item) {
            null -> ""
            is LigneTimeline.Service -> vue.fondDeLigne(BANDEAU, isSelected)
            is LigneTimeline.Etape -> vue.fondDeLigne(vue.couleurDe(element.instance), isSelected)
        }
    }

    private companion object {
        /**
         * Fixed background for service banners, independent of step colour.
         */
        const val BANDEAU = "#F5F5F5"
    }
}
