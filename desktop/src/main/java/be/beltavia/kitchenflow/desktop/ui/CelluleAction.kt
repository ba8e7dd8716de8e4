/*
 * Shows in a timeline table cell a single button that calls vue.agir on the row's step. The button
 * appears only for an unfinished step, while the session is running and when the possible
 * predicate accepts the step. It turns red with a white icon when the session says an action is
 * due.
 */
package be.beltavia.kitchenflow.desktop.ui

import be.beltavia.kitchenflow.domain.InstanceEtape

import javafx.scene.control.Button
import javafx.scene.control.TableCell
import javafx.scene.control.Tooltip
import javafx.scene.layout.StackPane
import javafx.scene.paint.Color

/**
 * Colonne qui ne porte que le bouton de l’action possible sur l’étape.
 */
class CelluleAction(
    libelle: String,
    derniere: Boolean,
    private val vue: TimelineVue,
    private val possible: (InstanceEtape) -> Boolean,
    private val pictogramme: (Double, Color) -> StackPane,
) : TableCell<LigneTimeline, LigneTimeline?>() {

    /**
     * The same button and tooltip serve every updateItem call; each call replaces only the
     * graphic, the style and the click handler.
     */
    private val bouton = Button()
    private val infobulle = Tooltip(libelle)

    init {
        // Classe de style propre à la dernière colonne.
        if (derniere) styleClass.add(CLASSE_CELLULE_DERNIERE)
    }

    override fun updateItem(ligne: LigneTimeline?, vide: Boolean) {
        super.updateItem(ligne, vide)
        val etape = ligne as? LigneTimeline.Etape
        val instance = etape?.instance
        text = null
        // Any failing condition leaves the cell without a graphic. This includes service rows,
        // whose cast gives a null instance.
        if (vide || instance == null ||
            instance.terminee || !vue.session.enMarche || !possible(instance)
        ) {
            graphic = null
            return
        }
        // The due state is checked against vue.maintenant() when the cell updates, so the red look
        // changes only when the cell is refreshed.
        val due = vue.session.attendUneAction(instance, vue.maintenant())
        val couleur = if (due) Color.WHITE else Icones.ENCRE
        bouton.graphic = pictogramme(Icones.TAILLE_ACTION, couleur)
        bouton.tooltip = infobulle
        bouton.style = if (due) "-fx-base: #C62828;" else ""
        bouton.setOnAction { vue.agir(instance) }
        graphic = bouton
    }
}
