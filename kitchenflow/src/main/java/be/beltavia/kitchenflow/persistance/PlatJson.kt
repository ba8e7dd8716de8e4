/*
 * Holds a dish in its JSON form through kotlinx.serialization, with snake_case keys mapped by
 * SerialName, and nests its steps as EtapeJson.
 */
package be.beltavia.kitchenflow.persistance

import be.beltavia.kitchenflow.domain.TypeContrainte
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only id and nom must be present; other missing keys fall back to null, STRICT, offset 0 or no
 * steps.
 */
@Serializable
data class PlatJson(
    val id: String,
    val nom: String,
    val description: String? = null,
    @SerialName("date_creation") val dateCreation: String? = null,
    @SerialName("date_modification") val dateModification: String? = null,
    @SerialName("transition_service") val transitionService: TypeContrainte = TypeContrainte.STRICT,
    @SerialName("marge_service") val margeService: Long? = null,
    val offset: Long = 0,
    val etapes: List<EtapeJson> = emptyList(),
)
