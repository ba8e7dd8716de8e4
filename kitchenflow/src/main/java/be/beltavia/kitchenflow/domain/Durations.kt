package be.beltavia.kitchenflow.domain

import java.time.Duration

/** Une duree est positive quand elle n'est ni nulle ni negative. */
val Duration.estPositive: Boolean
    get() = !isZero && !isNegative

/** Somme d'une collection de durees, `Duration.ZERO` si la collection est vide. */
fun Iterable<Duration>.somme(): Duration = fold(Duration.ZERO) { a, b -> a + b }

/**
 * Texte lisible d'une duree : "2 h 05", "2 h", "45 min" ou "30 s".
 *
 * Tronque a la seconde ; les minutes sont recalculees depuis le total de
 * secondes.
 */
fun Duration.enTexte(): String {
    // seconds drops the nanosecond part, so 59.9 s shows as "59 s".
    val total = this.seconds
    val heures = total / 3_600
    // Example: 7500 s gives 2 h and 5 min, shown as "2 h 05".
    val minutes = total % 3_600 / 60
    return when {
        heures > 0 && minutes > 0 -> "$heures h ${minutes.toString().padStart(2, '0')}"
        heures > 0 -> "$heures h"
        // Below one hour, 125 s shows as "2 min"; leftover seconds are dropped.
        total >= 60 -> "$minutes min"
        else -> "$total s"
    }
}
