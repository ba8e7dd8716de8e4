/*
 * Serializable record pairing a step id, stored under the JSON key etape_id, with a duration.
 */
package be.beltavia.kitchenflow.persistance

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class DureeAjusteeJson(
    @SerialName("etape_id")
    val etapeId : String,
    val duree: Long
)
