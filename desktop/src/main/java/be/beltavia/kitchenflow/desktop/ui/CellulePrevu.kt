package be.beltavia.kitchenflow.desktop.ui

import be.beltavia.kitchenflow.desktop.estCeJour
import be.beltavia.kitchenflow.desktop.hhmmOuDate

import java.time.ZoneId

import javafx.scene.control.TableCell

/** Heure prévue, en italique si elle n’est pas du jour de référence. */
class CellulePrevu(
    private val vue: TimelineVue,
) : TableCell<LigneTimeline, String?>() {
    override fun updateItem(texte: String?, vide: Boolean) {
        super.updateItem(texte, vide)
        val horaire = vue.horaireDe(tableRow?.item)
        text = if (vide) null else texte
        val jour = vue.jourReference
            ?: vue.maintenant().atZone(ZoneId.systemDefault()).toLocalDate()
        // Italic only when a schedule exists and falls on a day other than the reference.
        style = if (vide || horaire == null || horaire.estCeJour(jour)) ""
        else "-fx-font-style: italic;"
        // Le lecteur d’écran reçoit l’heure, ou la date pour un autre jour.
        accessibleText = if (vide) null else horaire?.let { it.hhmmOuDate(jour) }
    }
}
