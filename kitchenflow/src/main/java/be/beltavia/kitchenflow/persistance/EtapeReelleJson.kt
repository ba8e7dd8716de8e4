/*
 * Serializable record of a step's actual start and end, kept as strings. finReelle defaults to
 * null, so the JSON may omit it.
 */
package be.beltavia.kitchenflow.persistance

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class EtapeReelleJson(
    @SerialName("etape_id")
    val etapeId: String,
    @SerialName("debut_reelle")
    val debutReelle: String,
    @SerialName("fin_reelle")
    val finReelle: String? = null
)
