package be.beltavia.kitchenflow.desktop.ui

import javafx.stage.Window
import javafx.stage.WindowEvent

/**
 * Referme [fenetre] quand [principale] se ferme.
 */
internal fun fermerAvecLaPrincipale(principale: Window?, fenetre: FenetreGantt) {
    // addEventHandler adds to the main window's existing handlers instead of replacing them.
    principale?.addEventHandler(WindowEvent.WINDOW_HIDDEN) { fenetre.fermer() }
}
