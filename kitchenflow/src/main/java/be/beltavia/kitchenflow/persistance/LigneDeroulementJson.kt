package be.beltavia.kitchenflow.persistance

import kotlinx.serialization.Serializable

/**
 * Ligne du déroulement. Seuls `version` et `type` sont obligatoires ;
 * les autres champs valent null quand ils sont absents du JSON.
 */
@Serializable
data class LigneDeroulementJson(
    val version: Int,
    val type: String,
    val a: String? = null,
    val application: String? = null,
    val le: String? = null,
    val zone: String? = null,
    val parametres: ParametresJson? = null,
    val plats: List<PlatJson>? = null,
    val menu: MenuJson? = null,
    val plat: PlatJson? = null,
    val plat_id: String? = null,
    val en_marche: Boolean? = null,
    val service: String? = null,
    val t_fin_estimee: String? = null,
    val axe_debut: String? = null,
    val axe_fin: String? = null,
    val largeur: Double? = null,
    val etapes: List<ReleveEtapeJson>? = null,
)
