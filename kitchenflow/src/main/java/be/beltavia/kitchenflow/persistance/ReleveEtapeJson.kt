package be.beltavia.kitchenflow.persistance

import kotlinx.serialization.Serializable

/**
 * Étape d'une ligne de relevé du déroulement ([LigneDeroulementJson.etapes]). Les instants sont au
 * format ISO ; les repères réels valent null tant qu'ils sont absents.
 */
@Serializable
data class ReleveEtapeJson(
    val plat_id: String,
    val etape_id: String,
    val debut_prevu: String,
    val fin_prevue: String,
    val repere_debut: String? = null,
    val repere_fin: String? = null,
    val etat: String,
    val fin_effective: String,
    val tache: Boolean = false,
)
