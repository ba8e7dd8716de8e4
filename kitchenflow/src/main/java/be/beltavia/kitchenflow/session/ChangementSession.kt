package be.beltavia.kitchenflow.session

import be.beltavia.kitchenflow.domain.Menu
import be.beltavia.kitchenflow.domain.Plat

/**
 * Modifications à propager à la session en cours.
 */
sealed interface ChangementSession {
    /** Le menu a été modifié. */
    data class MenuModifie(val menu: Menu) : ChangementSession

    /** Un plat a été modifié. */
    data class PlatModifie(val plat: Plat) : ChangementSession
}
