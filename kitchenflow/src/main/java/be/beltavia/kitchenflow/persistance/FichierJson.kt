package be.beltavia.kitchenflow.persistance

import kotlinx.serialization.Serializable

/**
 * Contenu sérialisé : les catalogues sont stockés en tables (plats/menus) où chaque
 * objet n'existe qu'une fois ; les menus référencent leurs plats par id.
 * `version` est obligatoire à la lecture ; les listes sont vides par défaut.
 */
@Serializable
data class FichierJson(
    val version: Int,
    val plats: List<PlatJson> = emptyList(),
    val menus: List<MenuJson> = emptyList(),
)
