package be.beltavia.kitchenflow.desktop.ui

import javafx.scene.layout.StackPane
import javafx.scene.paint.Color

/** Référence de méthode pour la fabrique d’icône « demarrer ». */
internal class FonctionDemarrer(private val icones: Icones) : (Double, Color) -> StackPane {
    /**
     * Binds the icon factory to one Icones instance.
     */
    override fun invoke(taille: Double, couleur: Color): StackPane =
        icones.demarrer(taille, couleur)
}
