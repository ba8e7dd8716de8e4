package be.beltavia.kitchenflow.desktop.ui

import javafx.geometry.Insets
import javafx.geometry.Pos
import javafx.scene.Node
import javafx.scene.control.CheckBox
import javafx.scene.control.Label
import javafx.scene.control.ScrollPane
import javafx.scene.layout.HBox

/** En-tête de section précédé d'une case « tout cocher ». */
internal fun titreDeSectionAvecTout(texte: String, tout: CheckBox) = HBox(
    6.0,
    tout,
    Label(texte).apply { style = "-fx-font-weight: bold;" },
).apply {
    alignment = Pos.CENTER_LEFT
    padding = Insets(4.0, 0.0, 0.0, 0.0)
}

/**
 * État d'une case « tout cocher » d'après les cases de la section :
 * cochée si toutes le sont, décochée si aucune ne l'est, indéterminée
 * sinon. Une section vide désactive la case.
 */
internal fun majCaseDeSection(box: CheckBox, etats: List<Boolean>) {
    // The emptiness check is needed because all() is true on an empty list; [true, false] is
    // neither all nor none, so indeterminate.
    val tous = etats.isNotEmpty() && etats.all { it }
    val aucun = etats.none { it }
    box.isIndeterminate = !tous && !aucun
    // Checked whenever at least one box is, so an indeterminate box also reads as selected.
    box.isSelected = !aucun
    // An empty list counts as none: unchecked, not indeterminate, and disabled.
    box.isDisable = etats.isEmpty()
}

/** Vrai s'il y a au moins une case modifiable et que toutes les cases modifiables sont cochées. */
internal fun casesToutesCochees(cases: Collection<CheckBox>) =
    cases.filter { !it.isDisable }.let { modifiables -> modifiables.isNotEmpty() && modifiables.all { it.isSelected } }

/** Contenu défilant dont la hauteur est bornée par [hauteurMax]. */
internal fun defilable(contenu: Node, hauteurMax: Double): ScrollPane = ListeDefilante(contenu, hauteurMax)
