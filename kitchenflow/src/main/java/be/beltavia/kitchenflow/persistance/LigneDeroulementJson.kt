package be.beltavia.kitchenflow.persistance

import kotlinx.serialization.SerialName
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
    @SerialName("plat_id") val platId: String? = null,
    @SerialName("en_marche") val enMarche: Boolean? = null,
    val service: String? = null,
    @SerialName("t_fin_estimee") val tFinEstimee: String? = null,
    @SerialName("axe_debut") val axeDebut: String? = null,
    @SerialName("axe_fin") val axeFin: String? = null,
    val largeur: Double? = null,
    val etapes: List<ReleveEtapeJson>? = null,
)
