package be.beltavia.kitchenflow.persistance

import be.beltavia.kitchenflow.domain.Menu
import be.beltavia.kitchenflow.domain.Plat

/**
 * Contenu propre à KitchenFlow : les plats et les menus.
 */
data class ContenuKitchenFlow(
    val plats: List<Plat> = emptyList(),
    val menus: List<Menu> = emptyList(),
)
