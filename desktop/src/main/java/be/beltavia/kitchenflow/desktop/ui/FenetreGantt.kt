package be.beltavia.kitchenflow.desktop.ui

import javafx.stage.Window

/**
 * La fenêtre du Gantt, montrée et fermée à la demande.
 */
interface FenetreGantt {

    /** Montre le diagramme. */
    fun montrer(fenetrePrincipale: Window?)

    /** Referme le diagramme. */
    fun fermer()
}
