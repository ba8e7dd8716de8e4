package be.beltavia.kitchenflow.persistance

import java.time.Duration

/**
 * Réglages globaux de l'application : tolérances et options de calcul.
 *
 * Le format d'échange correspondant est [ParametresJson].
 *
 * @param toleranceRetardDefaut tolérance de retard globale servant de défaut.
 * @param terminerLesEtapesAmont terminer d'abord les étapes en amont.
 * @param modeDebug active le mode débug.
 */
data class Parametres(
    val toleranceRetardDefaut: Duration = TOLERANCE_RETARD_DEFAUT,
    val terminerLesEtapesAmont: Boolean = TERMINER_LES_ETAPES_AMONT_DEFAUT,
    val modeDebug: Boolean = MODE_DEBUG_DEFAUT,
) {
    companion object {
        /** Tolérance de retard par défaut : 20 s. */
        val TOLERANCE_RETARD_DEFAUT: Duration = Duration.ofSeconds(20)

        const val TERMINER_LES_ETAPES_AMONT_DEFAUT = true

        const val MODE_DEBUG_DEFAUT = false
    }
}

/** Vue du domaine vers l'échange. */
internal fun Parametres.versJson(version: Int): ParametresJson =
    ParametresJson(
        version = version,
        toleranceRetardDefautSecondes = toleranceRetardDefaut.seconds,
        terminerLesEtapesAmont = terminerLesEtapesAmont,
        modeDebug = modeDebug,
    )

/**
 * Vue de l'échange vers le domaine. Les champs absents prennent les valeurs par défaut de
 * [Parametres].
 *
 * @throws IllegalArgumentException si `version` est inconnue ou si la tolérance est négative.
 */
fun ParametresJson.versParametres(): Parametres {
    // Only format 1 is accepted; any other version is rejected before any field is read, so a
    // newer file never gets half-read.
    if (version != 1) invalide("version $version inconnue (format courant : 1)")
    toleranceRetardDefautSecondes?.let {
        // Zero is accepted as a tolerance; only negative values fail, and an absent field skips
        // this check.
        if (it < 0) invalide("tolerance_retard_defaut_secondes negative ($it)")
    }
    // Each absent field falls back to the same companion constant the constructor uses as its
    // default.
    return Parametres(
        toleranceRetardDefaut =
            toleranceRetardDefautSecondes?.let { Duration.ofSeconds(it) }
                ?: Parametres.TOLERANCE_RETARD_DEFAUT,
        terminerLesEtapesAmont = terminerLesEtapesAmont ?: Parametres.TERMINER_LES_ETAPES_AMONT_DEFAUT,
        modeDebug = modeDebug ?: Parametres.MODE_DEBUG_DEFAUT,
    )
}

/**
 * Returning Nothing lets callers treat each invalide call as ending the function.
 */
private fun invalide(message: String): Nothing = throw IllegalArgumentException(message)
