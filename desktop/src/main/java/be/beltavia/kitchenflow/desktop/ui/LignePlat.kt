package be.beltavia.kitchenflow.desktop.ui

import be.beltavia.kitchenflow.domain.Plat
import javafx.scene.control.TableRow

/**
 * Une ligne du tableau de plats.
 *
 * - clic droit → sélectionne la ligne et ouvre le menu (modifier / dupliquer / supprimer)
 * - double-clic → éditer le plat
 */
internal class LignePlat(vue: PlatsVue) : TableRow<Plat>() {

    /**
     * A new set of handlers for each row the table creates.
     */
    init {
        setOnMousePressed(ClicSourisLigne(this, vue))
        setOnMouseClicked(DoubleClicLigne(this, vue))
        setOnContextMenuRequested(MenuContextuelLigne(this, vue))
    }
}
