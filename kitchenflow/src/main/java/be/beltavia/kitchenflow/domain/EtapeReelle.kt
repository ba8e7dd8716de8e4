package be.beltavia.kitchenflow.domain

import java.time.Instant

/**
 * Realisation reelle d'une etape pendant une execution : son debut effectif
 * et sa fin optionnelle.
 */
data class EtapeReelle(
    val debutReelle: Instant,
    val finReelle: Instant? = null,
) {
    init {
        // Equal instants are accepted as a zero-length run; only a fin before debut throws.
        require(finReelle == null || !finReelle.isBefore(debutReelle)) {
            "finReelle ($finReelle) anterieure au debut reel ($debutReelle)"
        }
    }

    val terminee: Boolean get() = finReelle != null
}
