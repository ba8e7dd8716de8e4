package be.beltavia.kitchenflow.desktop.ui

import be.beltavia.kitchenflow.session.SessionCuisine
import java.time.Instant
import javafx.scene.Scene
import javafx.stage.Modality
import javafx.stage.Stage
import javafx.stage.Window

/**
 * Implementation JavaFX de [FenetreGantt] : une fenetre non modale ([Modality.NONE]) abritant la
 * [GanttVue] de la session en cours. Un second appel a [montrer] ramene la fenetre deja ouverte
 * au premier plan.
 */
class FenetreGanttReelle(
    private val session: SessionCuisine,
    private val heureReelle: () -> Instant = { Instant.now() },
) : FenetreGantt {

    /** La fenetre ouverte ; `null` tant que rien n'est affiche (ou apres la fermeture). */
    private var fenetre: Stage? = null

    override fun montrer(fenetrePrincipale: Window?) {
        // A window is already open: bring it forward without building a second GanttVue.
        fenetre?.let { existante ->
            existante.toFront()
            return
        }
        val vue = GanttVue(session = session, heureReelle = heureReelle)
        val scene = Scene(vue, LARGEUR_FENETRE, HAUTEUR_FENETRE)
        javaClass.getResource("/kitchenflow.css")?.toExternalForm()?.let { scene.stylesheets.add(it) }

        val stage = Stage().apply {
            title = "Diagramme de Gantt — ${session.nomDuMenu}"
            initModality(Modality.NONE)
            this.scene = scene
        }
        // Closing the main window calls fermer() on this object, so it hides whichever stage is
        // current at that moment; with a null main window the Gantt window stays independent.
        fermerAvecLaPrincipale(fenetrePrincipale, this)
        // La vue est arretee a la fermeture de la fenetre.
        stage.setOnHidden {
            vue.arreter()
            // Clearing the field lets the next montrer() build a fresh view, since this one has
            // been stopped.
            fenetre = null
        }
        fenetre = stage
        stage.show()
    }

    override fun fermer() {
        // hide() fires the onHidden handler above, which stops the view; the explicit reset also
        // covers the case where no window exists.
        fenetre?.hide()
        fenetre = null
    }

    private companion object {
        const val LARGEUR_FENETRE = 1100.0
        const val HAUTEUR_FENETRE = 720.0
    }
}
