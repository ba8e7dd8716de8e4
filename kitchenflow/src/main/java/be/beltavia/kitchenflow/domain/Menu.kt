package be.beltavia.kitchenflow.domain

import java.time.Duration
import java.time.Instant
import java.util.UUID

/**
 * Un repas = un [Menu] : un ensemble de plats devant être prêts ensemble
 * à une heure donnée.
 *
 * @property etapesReelles etapes reellement executees, indexees par identifiant
 *   d'instance d'etape.
 * @property enMarche suivi de service en continu : null tant que le menu n'est
 *   pas engage.
 * @property dureesAjustees ajustements de duree, indexes par identifiant
 *   d'instance d'etape ; chaque duree est strictement positive.
 */
data class Menu(
    val id: String,
    val nom: String,
    val plats: List<Plat>,
    val heureCible: Instant? = null,
    val etat: EtatMenu = EtatMenu.PLANIFIE,
    val dateCreation: Instant,
    val dateModification: Instant? = null,
    val etapesReelles: Map<String, EtapeReelle> = emptyMap(),
    val enMarche: Boolean? = null,
    val dureesAjustees: Map<String, Duration> = emptyMap(),
) {
    /**
     * These checks run on every construction, copy() included, so a copy with a blank id or name,
     * no dishes, or a zero or negative adjusted duration throws IllegalArgumentException.
     */
    init {
        require(id.isNotBlank()) { "identifiant de menu vide" }
        require(nom.isNotBlank()) { "nom de menu vide" }
        require(plats.isNotEmpty()) { "un menu doit comporter au moins un plat" }
        // Les durees ajustees doivent etre strictement positives.
        require(dureesAjustees.values.all { !it.isNegative && !it.isZero }) {
            "duree ajustee nulle ou negative"
        }
    }

    companion object {
        /**
         * Each call draws a new random UUID and sets creation and modification to the same
         * instant; state stays PLANIFIE and enMarche null.
         */
        fun nouveau(nom: String, plats: List<Plat>, maintenant: Instant): Menu = Menu(
            id = UUID.randomUUID().toString(),
            nom = nom,
            plats = plats,
            dateCreation = maintenant,
            dateModification = maintenant,
        )
    }
}
