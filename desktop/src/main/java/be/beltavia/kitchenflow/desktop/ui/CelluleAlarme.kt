/*
 * Shows the start and end alarm pictograms side by side for a step row. Each one is hidden when
 * the instance lacks that alarm, and vue.clignotement styles each one for its own moment.
 */
package be.beltavia.kitchenflow.desktop.ui

import be.beltavia.kitchenflow.session.MomentAlarme

import javafx.geometry.Pos
import javafx.scene.control.Label
import javafx.scene.control.TableCell
import javafx.scene.layout.HBox

/**
 * Affiche les pictogrammes d’alarme de début et de fin, chacun visible
 * selon l’étape.
 */
class CelluleAlarme(
    private val vue: TimelineVue,
) : TableCell<LigneTimeline, LigneTimeline?>() {

    private val debut: Label = pictogrammeDAlarme(true)
    private val fin: Label = pictogrammeDAlarme(false)
    /**
     * Both labels stay in the HBox even when invisible. JavaFX still lays out invisible nodes, so
     * the end icon keeps its place after a hidden start icon.
     */
    private val pictogrammes = HBox(2.0, debut, fin)

    override fun updateItem(ligne: LigneTimeline?, vide: Boolean) {
        super.updateItem(ligne, vide)
        val etape = ligne as? LigneTimeline.Etape
        val instance = etape?.instance
        text = null
        pictogrammes.alignment = Pos.CENTER_LEFT
        // Service rows and empty cells get no graphic. Their labels are left untouched until the
        // cell shows a step again.
        graphic = if (vide || instance == null) null else pictogrammes
        if (!vide && instance != null) {
            debut.isVisible = instance.alarmeDebut
            debut.style = vue.clignotement(instance, MomentAlarme.DEBUT)
            fin.isVisible = instance.alarmeFin
            fin.style = vue.clignotement(instance, MomentAlarme.FIN)
        }
    }
}
