package be.beltavia.kitchenflow.domain

import java.time.Duration

/**
 * Contrainte de la transition aval d'une [Etape] vers sa successeure — porte le [type]
 * métier ([TypeContrainte]) ET, pour [FlottantBorne] seulement, la marge maximale.
 */
sealed interface Transition {
    /**
     * Each variant returns one fixed enum value, so enum and sealed hierarchy map one-to-one.
     */
    val type: TypeContrainte

    data object Strict : Transition {
        override val type: TypeContrainte
            get() = TypeContrainte.STRICT
    }

    data object FlottantLibre : Transition {
        override val type: TypeContrainte
            get() = TypeContrainte.FLOTTANT_LIBRE
    }

    /** INVARIANT : marge strictement positive, verifiee a la construction. */
    data class FlottantBorne(val margeMax: Duration) : Transition {
        override val type: TypeContrainte
            get() = TypeContrainte.FLOTTANT_BORNE
        init {
            // Zero is rejected as well as negatives, so margeMax is never null or non-positive
            // when type is FLOTTANT_BORNE.
            require(!margeMax.isNegative && !margeMax.isZero) {
                "margeMax doit etre strictement positive (recu : $margeMax)"
            }
        }
    }
}

/** La marge du flottant borne ; null pour les autres transitions. */
val Transition.margeMax: Duration?
    get() = (this as? Transition.FlottantBorne)?.margeMax
