package be.beltavia.kitchenflow.persistance

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Étape d'une ligne de relevé du déroulement ([LigneDeroulementJson.etapes]). Les instants sont au
 * format ISO ; les repères réels valent null tant qu'ils sont absents.
 */
@Serializable
data class ReleveEtapeJson(
    @SerialName("plat_id") val platId: String,
    @SerialName("etape_id") val etapeId: String,
    @SerialName("debut_prevu") val debutPrevu: String,
    @SerialName("fin_prevue") val finPrevue: String,
    @SerialName("repere_debut") val repereDebut: String? = null,
    @SerialName("repere_fin") val repereFin: String? = null,
    val etat: String,
    @SerialName("fin_effective") val finEffective: String,
    val tache: Boolean = false,
)
