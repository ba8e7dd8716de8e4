package be.beltavia.kitchenflow.persistance

import be.beltavia.kitchenflow.domain.TypeContrainte
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Représentation JSON d'une étape d'une recette.
 */
@Serializable
data class EtapeJson(
    val id: String,
    val nom: String,
    val duree: Long,
    val instructions: String? = null,
    val tache: Boolean = false,
    @SerialName("alarme_debut") val alarmeDebut: Boolean = false,
    @SerialName("alarme_fin") val alarmeFin: Boolean = false,
    val parallele: Boolean = false,
    @SerialName("attend_fin_de") val attendFinDe: List<String> = emptyList(),
    @SerialName("type_contrainte") val typeContrainte: TypeContrainte? = null,
    @SerialName("marge_max") val margeMax: Long? = null,
    @SerialName("tolerance_secondes") val toleranceSecondes: Long? = null
)
