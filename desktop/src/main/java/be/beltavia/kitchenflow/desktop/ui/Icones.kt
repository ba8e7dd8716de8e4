package be.beltavia.kitchenflow.desktop.ui

import javafx.scene.Group
import javafx.scene.layout.StackPane
import javafx.scene.paint.Color
import javafx.scene.shape.Polygon
import javafx.scene.shape.Rectangle
import javafx.scene.shape.Shape
import javafx.scene.shape.StrokeLineJoin

/**
 * Icones dessinées de façon programmatique en `javafx.scene.shape` : un triangle de « play »
 * et deux barres d'« arrêt ». Les tracés sont définis sur un gabarit de 100 et mis à
 * l'échelle de la taille demandée.
 */
object Icones {

    /** Encre des pictogrammes. */
    internal val ENCRE: Color = Color.web("#1b1b1b")

    /** Taille des icônes des boutons d'action. */
    const val TAILLE_ACTION = 22.0

    private const val GABARIT = 100.0

    /** Triangle de lancement, pointé vers la droite. */
    fun demarrer(taille: Double, encre: Color = ENCRE): StackPane {
        // With taille 22 the factor is 0.22, so the apex (76, 50) lands at (16.72, 11).
        val echelle = taille / GABARIT
        return boite(taille, contour(echelle, TRAIT_DEMARRER, encre,
            Polygon(28.0 * echelle, 18.0 * echelle, 28.0 * echelle, 82.0 * echelle, 76.0 * echelle, 50.0 * echelle),
        ))
    }

    /**
     * Arrêt : deux barres verticales.
     * Remplies (sans contour).
     */
    fun arreter(taille: Double, encre: Color = ENCRE): StackPane {
        val facteurEchelle = taille / GABARIT
        val xPremiereBarre = 18.0
        val yHaut = 12.0
        // The bars sit at x 18 and 58 (18 + 24 + 16), spanning 18–82 and 12–88, centred in the 100
        // template.
        val barres = listOf(xPremiereBarre, xPremiereBarre + BARRE_LARGEUR + BARRE_ECART).map { x ->
            Rectangle(x * facteurEchelle, yHaut * facteurEchelle, BARRE_LARGEUR * facteurEchelle, BARRE_HAUTEUR * facteurEchelle)
                .apply { fill = encre }
        }
        return boite(taille, Group(*barres.toTypedArray()))
    }

    /** Encadre le glyphe dans un [StackPane] aux dimensions du dessin (ou `taille` si elles sont nulles). */
    private fun boite(taille: Double, dessin: Group): StackPane {
        // The box takes the drawn glyph's size, not taille: for arreter(22) that is about 14.08 by
        // 16.72. Fixed min, pref and max keep layouts from stretching it.
        val cadre = dessin.boundsInLocal
        val largeur = if (cadre.width > 0) cadre.width else taille
        val hauteur = if (cadre.height > 0) cadre.height else taille
        return StackPane(dessin).apply {
            minWidth = largeur
            prefWidth = largeur
            maxWidth = largeur
            minHeight = hauteur
            prefHeight = hauteur
            maxHeight = hauteur
        }
    }

    /** Applique aux formes un contour sans remplissage, d'épaisseur mise à l'échelle. */
    private fun contour(facteurEchelle: Double, epaisseurTrace: Double, encre: Color, vararg formes: Shape): Group {
        formes.forEach { forme ->
            forme.apply {
                fill = Color.TRANSPARENT
                stroke = encre
                // The stroke scales with the glyph: 12 × 0.22 = 2.64 at size 22.
                strokeWidth = epaisseurTrace * facteurEchelle
                strokeLineJoin = StrokeLineJoin.ROUND
            }
        }
        return Group(*formes)
    }

    // Épaisseur du trait du triangle « play ».
    private const val TRAIT_DEMARRER = 12.0

    // Géométrie des barres d'arrêt.
    private const val BARRE_LARGEUR = 24.0
    private const val BARRE_HAUTEUR = 76.0
    private const val BARRE_ECART = 16.0
}
