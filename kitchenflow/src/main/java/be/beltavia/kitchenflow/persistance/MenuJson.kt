/*
 * Holds a menu as stored in JSON, read and written by kotlinx.serialization with snake_case keys;
 * dates and state stay plain strings.
 */
package be.beltavia.kitchenflow.persistance

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only id, nom and date_creation have no default, so decoding fails if any is absent; other
 * missing keys become null, PLANIFIE or empty lists.
 */
@Serializable
data class MenuJson(
    val id: String,
    val nom: String,
    @SerialName("heure_cible") val heureCible: String? = null,
    val etat: String = "PLANIFIE",
    @SerialName("date_creation") val dateCreation: String,
    @SerialName("date_modification") val dateModification: String? = null,
    val plats: List<String> = emptyList(),
    @SerialName("etapes_reelles") val etapesReelles: List<EtapeReelleJson> = emptyList(),
    @SerialName("en_marche") val enMarche: Boolean? = null,
    @SerialName("durees_ajustees") val dureesAjustees: List<DureeAjusteeJson> = emptyList(),
)
