package be.beltavia.kitchenflow.desktop.ui

import javafx.scene.Node
import javafx.scene.control.ScrollPane

/**
 * ScrollPane transparent dont la hauteur preferee suit celle du contenu, plafonnee a [hauteurMax].
 */
internal class ListeDefilante(
    contenu: Node,
    /** Hauteur maximale au-dela de laquelle le contenu defile. */
    private val hauteurMax: Double,
) : ScrollPane(contenu) {

    init {
        // The content is stretched to the viewport width instead of scrolling horizontally.
        isFitToWidth = true
        style = "-fx-background-color: transparent;"
    }

    /**
     * Hauteur du contenu plus une marge de 12, plafonnee a [hauteurMax].
     */
    override fun computePrefHeight(width: Double): Double =
        minOf(content.prefHeight(width) + 12.0, hauteurMax)
}
