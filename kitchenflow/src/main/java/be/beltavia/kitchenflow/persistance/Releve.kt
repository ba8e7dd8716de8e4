package be.beltavia.kitchenflow.persistance

import java.time.Instant

/**
 * Relevé persistant d'un service et de ses étapes.
 */
data class Releve(
    val a: Instant,
    val enMarche: Boolean,
    val service: Instant,
    val tFinEstimee: Instant,
    val axe: Creneau,
    val largeur: Double,
    val etapes: List<ReleveEtape>,
)
