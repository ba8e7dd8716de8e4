package be.beltavia.kitchenflow.desktop.ui

import javafx.scene.control.TableCell

/** Affiche le nom de l’étape : « Service » en gras, les tâches sur fond clair. */
class CelluleEtape : TableCell<LigneTimeline, String?>() {
    override fun updateItem(texte: String?, vide: Boolean) {
        super.updateItem(texte, vide)
        // Removed before adding, so a reused cell, service and empty rows included, neither keeps
        // nor duplicates the class or the task text.
        styleClass.remove(CLASSE_CELLULE_TACHE)
        accessibleText = null
        if (vide || texte == null) {
            text = null
            style = ""
        } else {
            // Exact, case-sensitive match; service rows get no task styling.
            if (texte == "Service") {
                // Bandeau de service : nom en gras.
                text = texte
                style = "-fx-font-weight: bold;"
            } else {
                text = texte
                // The cell value is only the name, so the row item is read to know whether it is a
                // task.
                val instance = (tableRow?.item as? LigneTimeline.Etape)?.instance
                val tache = instance?.tache == true
                style = if (tache) TEINTE_TACHE else ""
                if (tache) styleClass.add(CLASSE_CELLULE_TACHE)
                accessibleText = if (tache) "$texte — tâche" else null
            }
        }
    }
}
