package be.beltavia.kitchenflow.desktop.ui

import javafx.scene.control.Label

/** Jaune chaud d'une tâche. */
internal const val AMBRE_TACHE = "#FFF6DF"

/** Même jaune, en CSS inline. */
internal const val TEINTE_TACHE = "-fx-background-color: $AMBRE_TACHE; -fx-text-fill: #1b1b1b;"

/** Vert pâle des éléments hors tâche. */
internal const val VERT_NON_TACHE = "#E8F5E9"

// --- Classes de style ---
//
// Ces noms doivent correspondre aux classes utilisées dans la feuille de
// style, sinon rien ne s'applique.
internal const val CLASSE_LIGNE_MODE = "ligne-mode"
internal const val CLASSE_CELLULE_TACHE = "cellule-tache"
internal const val CLASSE_CELLULE_DERNIERE = "cellule-derniere"

/** Pictogrammes des alarmes : début et fin. */
internal const val PICTOGRAMME_DEBUT = "▶"
/**
 * Start and end alarms differ by both symbol and style class.
 */
internal const val PICTOGRAMME_FIN = "⏰"

internal const val CLASSE_PICTOGRAMME = "pictogramme-alarme"

// Classe propre à chaque sorte d'alarme, en plus de la classe commune.
internal const val CLASSE_PICTOGRAMME_DEBUT = "pictogramme-debut"
internal const val CLASSE_PICTOGRAMME_FIN = "pictogramme-fin"

/**
 * Each pictogram gets the shared class plus one for its kind, so the style sheet can style both
 * kinds together or separately.
 */
internal fun pictogrammeDAlarme(debut: Boolean): Label =
    Label(if (debut) PICTOGRAMME_DEBUT else PICTOGRAMME_FIN).apply {
        styleClass += CLASSE_PICTOGRAMME
        styleClass += if (debut) CLASSE_PICTOGRAMME_DEBUT else CLASSE_PICTOGRAMME_FIN
    }
