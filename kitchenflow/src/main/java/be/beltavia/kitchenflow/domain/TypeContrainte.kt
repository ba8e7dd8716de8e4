package be.beltavia.kitchenflow.domain

/**
 * Mode d'attente de la transition vers l'étape suivante.
 *
 * - [STRICT] : l'étape suivante doit suivre immédiatement.
 * - [FLOTTANT_LIBRE] : attente permise sans limite.
 * - [FLOTTANT_BORNE] : attente permise jusqu'à la marge maximale de [Transition.FlottantBorne].
 */
enum class TypeContrainte { STRICT, FLOTTANT_LIBRE, FLOTTANT_BORNE }
