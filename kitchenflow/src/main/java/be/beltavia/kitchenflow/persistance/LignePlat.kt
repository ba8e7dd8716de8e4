package be.beltavia.kitchenflow.persistance

import be.beltavia.kitchenflow.domain.Plat

/**
 * Ligne de plat.
 *
 * - `plat` : version globale
 * - `situation` : situation du plat
 * - `platLocal` : version locale, si elle existe
 * - `motif` : motif éventuel
 */
class LignePlat(
    val plat        : Plat,
    val situation   : SituationPlat,
    val platLocal   : Plat? = null,
    val motif       : String? = null
)
