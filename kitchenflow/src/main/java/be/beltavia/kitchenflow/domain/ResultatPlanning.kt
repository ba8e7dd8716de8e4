package be.beltavia.kitchenflow.domain

import java.time.Duration
import java.time.Instant

/**
 * Résultat complet d'un calcul de planning pour un menu.
 *
 * @property heureCible heure à laquelle le menu doit être prêt
 * @property tFinEstimee fin au plus tôt estimée du menu
 */
data class ResultatPlanning(
    val heureCible: Instant,
    val tFinEstimee: Instant,
    val instances: List<InstanceEtape>,
) {
    /** Début prévu le plus tôt parmi les instances ; échoue si aucune instance. */
    val heureDebutPlanning: Instant
        get() = instances.minOf { it.heureDebutPrevue }

    /** Fin effective la plus tardive parmi les instances, ou l'heure cible si aucune instance. */
    val serviceEffectif: Instant
        get() = instances.maxOfOrNull { it.finEffective } ?: heureCible

    /** Retard global : fin estimée − heure cible. */
    val retardGlobal: Duration
        get() = Duration.between(heureCible, tFinEstimee)

    /**
     * Keeps list order and returns an empty list for an unknown dish id. Unlike platEstEngage, it
     * counts every instance of the dish, whether on the critical path or not.
     */
    fun instancesDe(platId: String): List<InstanceEtape> =
        instances.filter { it.platId == platId }

    /** Le plat est engagé s'il a au moins une instance sur le chemin critique. */
    fun platEstEngage(platId: String): Boolean =
        instances.any { it.platId == platId && it.surCheminCritique }
}
