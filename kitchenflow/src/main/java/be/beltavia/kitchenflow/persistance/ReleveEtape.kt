package be.beltavia.kitchenflow.persistance

import java.time.Instant

/** Une ligne du relevé : l'étape, sa borne prévue et son état. */
data class ReleveEtape(
    val platId: String,
    val etapeId: String,
    val debutPrevu: Instant,
    val finPrevue: Instant,
    val repereDebut: Instant?,
    val repereFin: Instant?,
    val etat: String,
    val finEffective: Instant,
    val tache: Boolean = false,
)
