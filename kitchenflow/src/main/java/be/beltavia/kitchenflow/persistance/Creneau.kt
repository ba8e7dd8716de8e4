package be.beltavia.kitchenflow.persistance

import java.time.Instant

/**
 * Intervalle de temps borné par [debut] et [fin].
 */
data class Creneau(val debut: Instant, val fin: Instant)
