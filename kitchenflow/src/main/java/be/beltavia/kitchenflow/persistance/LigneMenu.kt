package be.beltavia.kitchenflow.persistance

import be.beltavia.kitchenflow.domain.Menu

/**
 * Ligne de menu avec ses deux versions, globale et locale.
 *
 * - menuLocal non-null → une version locale du menu existe
 * - menuLocal null     → seule la version globale `menu` existe
 */
class LigneMenu(
    val menu      : Menu,
    val menuLocal : Menu? = null
)
