package be.beltavia.kitchenflow.desktop.ui

import be.beltavia.kitchenflow.desktop.hhmm
import be.beltavia.kitchenflow.persistance.Deroulement
import javafx.scene.Scene
import javafx.stage.Modality
import javafx.stage.Stage
import javafx.stage.Window

/**
 * Ouvre la relecture d'un *Déroulement* dans une fenêtre à part ; la vue est
 * arrêtée quand la fenêtre se ferme.
 */
fun ouvrirRelecture(deroulement: Deroulement, proprietaire: Window?) {
    val vue = RelectureVue(deroulement)
    val fenetre = Stage().apply {
        title = "Relecture d'un déroulement — ${hhmm(deroulement.le)}"
        // Fenêtre indépendante, non modale.
        initModality(Modality.NONE)
        // With no owner, the window stands alone.
        proprietaire?.let { initOwner(it) }
        scene = Scene(vue, 1080.0, 760.0).also { scene ->
            scene.javaClass.getResource("/kitchenflow.css")
                ?.let { css -> scene.stylesheets.add(css.toExternalForm()) }
        }
        // Runs on any close, including the window's close button, so the view is always stopped.
        setOnHidden { vue.arreter() }
    }
    fenetre.show()
}
